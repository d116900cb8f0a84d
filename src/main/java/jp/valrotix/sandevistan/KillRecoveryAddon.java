/*
 * Exposes the kill recovery item already registered in the main mod class under this name.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class KillRecoveryAddon {
    public static final DeferredItem<CyberwareTokenItem> KILL_RECOVERY = SandevistanMod.KILL_RECOVERY;

    private KillRecoveryAddon() {
    }
}
