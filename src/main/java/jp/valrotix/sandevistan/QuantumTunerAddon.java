/*
 * Exposes the quantum tuner item from SandevistanMod through this addon class.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class QuantumTunerAddon {
    public static final DeferredItem<CyberwareTokenItem> QUANTUM_TUNER = SandevistanMod.QUANTUM_TUNER;

    private QuantumTunerAddon() {
    }
}
