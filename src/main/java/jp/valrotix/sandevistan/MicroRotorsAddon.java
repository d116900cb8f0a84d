/*
 * Exposes the micro rotors item registered in SandevistanMod under a second reference.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

/** マイクロローターのアイテム参照。 */
public final class MicroRotorsAddon {
    public static final DeferredItem<CyberwareTokenItem> MICRO_ROTORS = SandevistanMod.MICRO_ROTORS;

    private MicroRotorsAddon() {}
}
