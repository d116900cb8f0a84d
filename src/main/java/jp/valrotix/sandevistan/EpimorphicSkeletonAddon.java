/*
 * Exposes the epimorphic skeleton item holder from SandevistanMod as a constant here.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class EpimorphicSkeletonAddon{
    public static final DeferredItem<CyberwareTokenItem> EPIMORPHIC_SKELETON=SandevistanMod.EPIMORPHIC_SKELETON;
    private EpimorphicSkeletonAddon(){}
}
