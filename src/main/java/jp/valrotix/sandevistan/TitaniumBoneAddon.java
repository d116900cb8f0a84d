/*
 * Exposes the titanium bone item registered in SandevistanMod through a holder class of its own.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class TitaniumBoneAddon {
    public static final DeferredItem<CyberwareTokenItem> TITANIUM_BONE = SandevistanMod.TITANIUM_BONE;

    private TitaniumBoneAddon() {
    }
}
