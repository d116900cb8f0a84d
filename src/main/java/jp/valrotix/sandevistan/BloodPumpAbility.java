/*
 * Uses a medical item from the inventory with a cooldown when the Blood Pump is installed, and
 * otherwise falls back to the generic medical item use.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BloodPumpAbility {
	private static final long COOLDOWN_TICKS = 1200L;
	private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

	private BloodPumpAbility() {
	}

	public static void activate(ServerPlayer player) {
		if (!CyberwareData.installed(player, CyberwareData.Type.BLOOD_PUMP)) {
			MedicalSystem.useInventoryMedical(player);
			return;
		}
		long now = player.level().getGameTime();
		// Returns without a message while on cooldown.
		if (now < COOLDOWNS.getOrDefault(player.getUUID(), 0L)) return;
		var bounceBack = SandevistanMod.BOUNCE_BACK_MK3.get();
		var maxDoc = SandevistanMod.MAXDOC_MK5.get();
		// Only the first BOUNCE_BACK_MK3 or MAXDOC_MK5 stack is used. The charge is taken before
		// the item, so a failed charge leaves the item and cooldown untouched.
		for (var stack : player.getInventory().items) {
			if (!stack.is(bounceBack) && !stack.is(maxDoc)) continue;
			if (!MedicalSystem.tryConsumeCharge(player)) return;
			stack.shrink(1);
			// Heals 90% of max health in one step.
			player.heal(player.getMaxHealth() * 0.90F);
			CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.BLOOD_PUMP, 3.0F);
			COOLDOWNS.put(player.getUUID(), now + QuantumTunerAbility.adjustedCooldownTicks(player, COOLDOWN_TICKS));
			QuantumTunerAbility.onOtherCyberwareCompleted(player, CyberwareData.Type.BLOOD_PUMP);
			return;
		}
	}

	public static void reduceCooldownFraction(ServerPlayer player, double fraction) {
		long now = player.level().getGameTime();
		long until = COOLDOWNS.getOrDefault(player.getUUID(), now);
		// Only shortens a cooldown that is still running; an expired or absent one is left alone.
		if (until > now) COOLDOWNS.put(player.getUUID(), now + (long) ((until - now) * Math.max(0.0, 1.0 - fraction)));
	}

	public static void reduceCooldownTicks(ServerPlayer player, long ticks) {
		long now = player.level().getGameTime();
		long until = COOLDOWNS.getOrDefault(player.getUUID(), now);
		if (until > now) COOLDOWNS.put(player.getUUID(), Math.max(now, until - Math.max(0L, ticks)));
	}
}
