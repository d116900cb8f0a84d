/*
 * Runs a per-player, time-limited BERSERK combat mode on the server in three variants, with all
 * state held in static maps keyed by player UUID. An activation request resolves the installed
 * variant through installedType, then tryActivate checks it, records the end, cooldown and reuse
 * ticks, applies attribute modifiers and sends a state packet to the client. tick ends the mode
 * once its time runs out, the player dies or the ware is removed. deactivate heals the player for
 * each kill counted during the run, strips the modifiers and notifies the client.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.BerserkStatePayload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BerserkAbility {
	public static final int MILITECH_DURATION_TICKS = 240;
	public static final int MILITECH_RECHARGE_TICKS = 500;
	public static final int MOORE_DURATION_TICKS = 220;
	public static final int MOORE_RECHARGE_TICKS = 700;
	public static final int ZETA_DURATION_TICKS = 220;
	public static final int ZETA_RECHARGE_TICKS = 500;
	/**
	 * Unprefixed aliases carry the Militech (BERSERK type) timings.
	 */
	public static final int DURATION_TICKS = MILITECH_DURATION_TICKS;
	public static final int RECHARGE_TICKS = MILITECH_RECHARGE_TICKS;

	private static final ResourceLocation ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "militech_berserk_attack_speed");
	private static final ResourceLocation MOVEMENT_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "militech_berserk_movement_speed");
	/**
	 * Share of the post-active cooldown that must pass before reuse. For example, with duration
	 * 240 and a 500-tick cooldown, 260 remain, and 260 × 0.0125 = 3.25 rounds up to 4, so the
	 * player can reuse at activation + 244.
	 */
	private static final double REUSE_CHARGE_FRACTION = 0.0125;
	/**
	 * Presence of a key here is what marks BERSERK as running for that player.
	 */
	private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
	/**
	 * Full-recharge end tick; tryActivate gates on REUSE_AVAILABLE_AT instead.
	 */
	private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
	private static final Map<UUID, Long> REUSE_AVAILABLE_AT = new HashMap<>();
	/**
	 * Kills counted during the current run; deactivate turns them into a heal.
	 */
	private static final Map<UUID, Integer> NEUTRALIZED_ENEMIES = new HashMap<>();
	private static final Map<UUID, CyberwareData.Type> ACTIVE_TYPE = new HashMap<>();

	private BerserkAbility() {
	}

	/**
	 * Priority is Zeta, then Moore, then Militech. Only if none is installed does it fall back to
	 * the last-installed slot, which it marks as installed in persistent data, then refreshes
	 * modifiers as a side effect.
	 */
	public static CyberwareData.Type installedType(ServerPlayer player) {
		if (CyberwareData.installed(player, CyberwareData.Type.ZETA_TECH_BERSERK)) return CyberwareData.Type.ZETA_TECH_BERSERK;
		if (CyberwareData.installed(player, CyberwareData.Type.MOORE_TECH_BERSERK)) return CyberwareData.Type.MOORE_TECH_BERSERK;
		if (CyberwareData.installed(player, CyberwareData.Type.BERSERK)) return CyberwareData.Type.BERSERK;
		// The slot is stored 1-based, so a missing key reads 0, becomes -1 and fails the range
		// check.
		int slot = player.getPersistentData().getInt("sandevistan.last_installed_cyberware") - 1;
		if (slot >= 0 && slot < CyberwareData.TYPES.size()) {
			CyberwareData.Type selected = CyberwareData.TYPES.get(slot);
			if (CyberwareData.isBerserk(selected)) {
				CompoundTag data = player.getPersistentData().getCompound("sandevistan.cyberware");
				data.putBoolean(selected.key, true);
				player.getPersistentData().put("sandevistan.cyberware", data);
				CyberwareData.updateModifiers(player);
				return selected;
			}
		}
		return null;
	}

	public static CyberwareData.Type activeType(ServerPlayer player) {
		return isActive(player) ? ACTIVE_TYPE.get(player.getUUID()) : null;
	}

	public static boolean isMilitechActive(ServerPlayer player) {
		return activeType(player) == CyberwareData.Type.BERSERK;
	}

	public static boolean isMooreTechActive(ServerPlayer player) {
		return activeType(player) == CyberwareData.Type.MOORE_TECH_BERSERK;
	}

	public static boolean isZetaTechActive(ServerPlayer player) {
		return activeType(player) == CyberwareData.Type.ZETA_TECH_BERSERK;
	}

	/**
	 * Returns true whenever a variant was resolved, even if tryActivate then refuses, for example
	 * because of cooldown or Sandevistan.
	 */
	public static boolean tryActivateFromRKey(ServerPlayer player) {
		CyberwareData.Type selected = installedType(player);
		if (selected == null) return false;
		tryActivate(player, selected);
		return true;
	}

	/** Compatibility entry point: R is a BERSERK key, not a specific ware key. */
	public static void tryActivate(ServerPlayer player) {
		tryActivateFromRKey(player);
	}

	/**
	 * Like the other variant entry points, this ignores which variant it names and uses whatever
	 * installedType resolves.
	 */
	public static void tryActivateMooreTech(ServerPlayer player) {
		tryActivateFromRKey(player);
	}

	public static void tryActivateZetaTech(ServerPlayer player) {
		tryActivateFromRKey(player);
	}

	public static void tryActivateMilitech(ServerPlayer player) {
		tryActivateFromRKey(player);
	}

	private static void tryActivate(ServerPlayer player, CyberwareData.Type type) {
		UUID id = player.getUUID();
		if (type == null || !CyberwareData.installed(player, type)) return;
		// While active, pressing with a different variant does nothing.
		if (isActive(player)) {
			// Pressing the same selected BERSERK key again turns it off immediately.
			if (activeType(player) == type) deactivate(player);
			return;
		}
		// BERSERK cannot be combined with an active Sandevistan.
		if (SandevistanAbility.isActive(player) || NewSandevistanRuntime.active(player)) {
			player.displayClientMessage(Component.translatable("message.sandevistan.berserk_incompatible"), true);
			return;
		}
		long now = player.level().getGameTime();
		// A player with no entry defaults to 0 and can activate immediately.
		if (now < REUSE_AVAILABLE_AT.getOrDefault(id, 0L)) {
			player.displayClientMessage(Component.translatable("message.sandevistan.berserk_cooldown"), true);
			return;
		}
		int duration = duration(type);
		// The cooldown counts from activation, so it includes the active time; postActiveCooldown
		// subtracts the duration back out.
		long cooldown = QuantumTunerAbility.adjustedCooldownTicks(player, recharge(type));
		ACTIVE_TYPE.put(id, type);
		ACTIVE_UNTIL.put(id, now + duration);
		COOLDOWN_UNTIL.put(id, now + cooldown);
		// Clamped so that a cooldown the tuner shortens below the duration adds no negative reuse
		// delay.
		long postActiveCooldown = Math.max(0L, cooldown - duration);
		REUSE_AVAILABLE_AT.put(id, now + duration + (long) Math.ceil(postActiveCooldown * REUSE_CHARGE_FRACTION));
		NEUTRALIZED_ENEMIES.put(id, 0);
		CyberpsychosisManager.onCyberwareUsed(player, type, 8.0F);
		// Must follow the ACTIVE_TYPE and ACTIVE_UNTIL writes, because applyAttributes picks
		// modifiers through isZetaTechActive and isMilitechActive.
		applyAttributes(player);
		PacketDistributor.sendToPlayer(player, new BerserkStatePayload(true, duration));
		player.level().playSound(null, player.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.75F, 0.75F);
		player.displayClientMessage(Component.translatable(type == CyberwareData.Type.ZETA_TECH_BERSERK ? "message.sandevistan.zeta_berserk_activated" : type == CyberwareData.Type.BERSERK ? "message.sandevistan.militech_berserk_activated" : "message.sandevistan.moore_berserk_activated"), true);
	}

	public static void tick(ServerPlayer player) {
		if (!ACTIVE_UNTIL.containsKey(player.getUUID())) return;
		CyberwareData.Type type = ACTIVE_TYPE.get(player.getUUID());
		// Ends the mode on death, on removal of the ware, or once game time reaches the stored end
		// tick, so the last active tick is now + duration − 1.
		if (!player.isAlive() || type == null || !CyberwareData.installed(player, type) || player.level().getGameTime() >= ACTIVE_UNTIL.getOrDefault(player.getUUID(), 0L)) {
			deactivate(player);
		}
	}

	public static boolean isActive(ServerPlayer player) {
		// Also requires being alive, so a dead player reads as inactive before tick cleans up the
		// maps.
		return ACTIVE_UNTIL.containsKey(player.getUUID()) && player.isAlive();
	}

	public static void syncAttributes(ServerPlayer player) {
		if (isActive(player)) applyAttributes(player);
	}

	/** Counts a kill toward the heal granted when BERSERK ends. */
	public static void healFromKill(ServerPlayer player) {
		// Kills outside an active run are ignored.
		if (isActive(player)) NEUTRALIZED_ENEMIES.merge(player.getUUID(), 1, Integer::sum);
	}

	public static void reduceCooldown(ServerPlayer player, double fraction) {
		UUID id = player.getUUID();
		long now = player.level().getGameTime();
		// Scales the remaining time rather than subtracting from it. For example, 100 ticks left
		// with fraction 0.25 leaves 75; any fraction of 1 or more collapses it to now. A missing
		// entry is written as now.
		COOLDOWN_UNTIL.put(id, now + (long) ((COOLDOWN_UNTIL.getOrDefault(id, now) - now) * Math.max(0.0, 1.0 - fraction)));
		REUSE_AVAILABLE_AT.put(id, now + (long) ((REUSE_AVAILABLE_AT.getOrDefault(id, now) - now) * Math.max(0.0, 1.0 - fraction)));
	}

	public static void reduceCooldownTicks(ServerPlayer player, long ticks) {
		UUID id = player.getUUID();
		long now = player.level().getGameTime();
		// Negative ticks are treated as 0, results never go below now, and a missing entry becomes
		// now.
		COOLDOWN_UNTIL.compute(id, (ignored, until) -> until == null ? now : Math.max(now, until - Math.max(0L, ticks)));
		REUSE_AVAILABLE_AT.compute(id, (ignored, until) -> until == null ? now : Math.max(now, until - Math.max(0L, ticks)));
	}

	public static void deactivate(ServerPlayer player) {
		UUID id = player.getUUID();
		CyberwareData.Type type = ACTIVE_TYPE.remove(id);
		boolean wasActive = ACTIVE_UNTIL.remove(id) != null;
		// Heals 25% of max health per counted kill, so two kills give 50%. This needs a real
		// active run and a living player.
		if (wasActive && NEUTRALIZED_ENEMIES.getOrDefault(id, 0) > 0 && player.isAlive()) {
			player.heal(player.getMaxHealth() * 0.25F * NEUTRALIZED_ENEMIES.get(id));
		}
		NEUTRALIZED_ENEMIES.remove(id);
		// Runs even when nothing was active, so a stray modifier is still cleared.
		removeAttributes(player);
		if (wasActive) PacketDistributor.sendToPlayer(player, new BerserkStatePayload(false, 0));
		if (wasActive && type != null) QuantumTunerAbility.onOtherCyberwareCompleted(player, type);
	}

	/**
	 * Any type other than Zeta or BERSERK falls through to the Moore values.
	 */
	private static int duration(CyberwareData.Type type) {
		return type == CyberwareData.Type.ZETA_TECH_BERSERK ? ZETA_DURATION_TICKS : type == CyberwareData.Type.BERSERK ? MILITECH_DURATION_TICKS : MOORE_DURATION_TICKS;
	}

	private static int recharge(CyberwareData.Type type) {
		return type == CyberwareData.Type.ZETA_TECH_BERSERK ? ZETA_RECHARGE_TICKS : type == CyberwareData.Type.BERSERK ? MILITECH_RECHARGE_TICKS : MOORE_RECHARGE_TICKS;
	}

	private static void applyAttributes(ServerPlayer player) {
		// Removing first keeps a repeated call, such as from syncAttributes, from adding a second
		// modifier with the same id.
		removeAttributes(player);
		if (isZetaTechActive(player)) {
			var attack = player.getAttribute(Attributes.ATTACK_SPEED);
			// ADD_MULTIPLIED_TOTAL scales the final value, so attack speed becomes ×1.20. Zeta
			// gets no movement bonus, and Moore gets neither bonus.
			if (attack != null) attack.addTransientModifier(new AttributeModifier(ATTACK_SPEED_ID, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			return;
		}
		if (!isMilitechActive(player)) return;
		var attack = player.getAttribute(Attributes.ATTACK_SPEED);
		// Militech gets ×1.30 attack speed and, below, ×1.20 movement speed.
		if (attack != null) attack.addTransientModifier(new AttributeModifier(ATTACK_SPEED_ID, 0.30, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		var movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (movement != null) movement.addTransientModifier(new AttributeModifier(MOVEMENT_SPEED_ID, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void removeAttributes(ServerPlayer player) {
		var attack = player.getAttribute(Attributes.ATTACK_SPEED);
		if (attack != null) attack.removeModifier(ATTACK_SPEED_ID);
		var movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (movement != null) movement.removeModifier(MOVEMENT_SPEED_ID);
	}
}
