/*
 * Re-exposes the bone-marrow cyberware item held in SandevistanMod so callers can reach it through
 * this holder.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class HighDensityBoneMarrowAddon {

    public static final DeferredItem<CyberwareTokenItem> HIGH_DENSITY_BONE_MARROW = SandevistanMod.HIGH_DENSITY_BONE_MARROW;

    private HighDensityBoneMarrowAddon() {}
}
