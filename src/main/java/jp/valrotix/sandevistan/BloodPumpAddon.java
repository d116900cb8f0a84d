/*
 * Re-exposes the mod's blood pump item handle under a second class.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class BloodPumpAddon {
	public static final DeferredItem<BloodPumpItem> BLOOD_PUMP = SandevistanMod.BLOOD_PUMP;
	private BloodPumpAddon() {}
}
