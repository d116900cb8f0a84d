/*
 * Exposes the Leroy tendon system item already registered in the main mod class under this name.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class LeroyTendonSystemAddon {
    public static final DeferredItem<CyberwareTokenItem> LEROY_TENDON_SYSTEM = SandevistanMod.LEROY_TENDON_SYSTEM;

    private LeroyTendonSystemAddon() {
    }
}
