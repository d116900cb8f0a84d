/*
 * Exposes the Dynalar Sandevistan deferred item from SandevistanMod under a second name, in a
 * class that cannot be instantiated.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class DynalarSandevistanAddon {
    public static final DeferredItem<CyberwareTokenItem> DYNALAR_SANDEVISTAN = SandevistanMod.DYNALAR_SANDEVISTAN;

    private DynalarSandevistanAddon() {
    }
}
