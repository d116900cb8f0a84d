/*
 * Runs a timed heal-over-time stored in the player's persistent data: activate sets an end tick
 * 600 ticks ahead and a first heal 20 ticks ahead, and tick heals 6% of max health every 20 ticks
 * until the end, then clears. tick also drives MedicalSystem.tick on every call.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;

public final class BounceBackAbility {
	private static final String END_TICK = "sandevistan.bounce_back_end_tick";
	private static final String NEXT_HEAL_TICK = "sandevistan.bounce_back_next_heal_tick";

	private BounceBackAbility() {
	}

	public static void activate(ServerPlayer player) {
		long now = player.level().getGameTime();
		player.getPersistentData().putLong(END_TICK, now + 600L);
		player.getPersistentData().putLong(NEXT_HEAL_TICK, now + 20L);
	}

	public static void tick(ServerPlayer player) {
		MedicalSystem.tick(player);
		long end = player.getPersistentData().getLong(END_TICK);
		// getLong yields 0 for a missing key, so 0 means no heal is running.
		if (end <= 0L) return;
		long now = player.level().getGameTime();
		if (now > end || !player.isAlive()) {
			clear(player);
			return;
		}
		long next = player.getPersistentData().getLong(NEXT_HEAL_TICK);
		if (next <= 0L) next = now + 20L;
		if (now >= next) {
			// Thirty pulses over 600 ticks add up to 180% of max health if the player stays alive.
			player.heal(player.getMaxHealth() * 0.06F);
			player.getPersistentData().putLong(NEXT_HEAL_TICK, now + 20L);
		}
	}

	public static void clear(ServerPlayer player) {
		player.getPersistentData().remove(END_TICK);
		player.getPersistentData().remove(NEXT_HEAL_TICK);
	}
}
