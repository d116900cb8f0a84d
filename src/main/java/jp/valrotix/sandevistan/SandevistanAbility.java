/*
 * Keeps per-player Sandevistan and optical camo state in static sets and maps keyed by player
 * UUID, and routes key presses and server ticks to the right handler. Activation and per-tick
 * Sandevistan work go to NewSandevistanRuntime, while the camo charge, countdown and invisibility
 * are handled here. Camo spends its whole charge on activation, counts a duration down each tick
 * while active, then refills toward a cap. deactivate tears down Sandevistan state, releases time
 * dilation and removes attribute modifiers. Other cyberware can refill either charge through
 * reduceCooldowns and restoreCooldownTicks.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class SandevistanAbility {
    private static final int    DURATION_TICKS         = 120; // 6 seconds
    private static final int    RECHARGE_TICKS         = 500; // 25 seconds
    private static final int    CAMO_DURATION_TICKS    = 140; // 7 seconds
    private static final int    CAMO_RECHARGE_TICKS    = 1000; // 50 seconds
    private static final double SANDEVISTAN_RECHARGE_PER_TICK = 0.24D;
    private static final double CAMO_RECHARGE_PER_TICK = 0.14D;
    private static final double MIN_ACTIVATION_CHARGE_FRACTION = 1.00D;
    private static final double RANGE                  = 100.0;
    private static final ResourceLocation PLAYER_MOVEMENT_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "apogee_movement_speed");
    private static final ResourceLocation PLAYER_JUMP_STRENGTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "apogee_jump_strength");
    private static final ResourceLocation PLAYER_STEP_HEIGHT_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "apogee_step_height");
    private static final double PLAYER_MOVEMENT_SPEED_MULTIPLIER = 2.0D;
    private static final double PLAYER_JUMP_STRENGTH_MULTIPLIER = 0.5D;
    private static final double PLAYER_STEP_HEIGHT_BONUS = 63.4D;
    private static final double AIR_DRAG_COMPENSATION = 1.0D / 0.91D;
    private static final double MAX_SANDEVISTAN_AIR_SPEED = 1.25D;

    /**
     * A UUID in this set marks a running Sandevistan; deactivate removes it, and isActive also
     * requires the player to be alive.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final Set<UUID> CAMO_ACTIVE = new HashSet<>();
    /**
     * Charges are counted in ticks; every reader uses getOrDefault with the cap, so a player with
     * no entry counts as fully charged.
     */
    private static final Map<UUID, Double> CHARGE = new HashMap<>();
    private static final Map<UUID, Double> CAMO_CHARGE = new HashMap<>();
    private static final Map<UUID, Integer> ACTIVE_DURATION = new HashMap<>();
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> CAMO_DURATION = new HashMap<>();
    private static final Map<UUID, Float> APOGEE_HP_FLOOR = new HashMap<>();

    private SandevistanAbility() {}

    public static void tryActivate(ServerPlayer player) {
        // The same key is offered to Berserk first, and the Sandevistan toggle runs only when that
        // call returns false.
        if (!BerserkAbility.tryActivateFromRKey(player)) {
            NewSandevistanRuntime.toggle(player);
        }
    }

    /**
     * The checks run in a fixed order (debug, Dynalar, David, plain), so with several installed
     * the earliest one wins; null means none is installed.
     */
    public static CyberwareData.Type installedSandevistanType(ServerPlayer player) {
        CyberwareData.Type dynalar = dynalarType();
        if (CyberwareData.installed(player, CyberwareData.Type.DEBUG_SANDEVISTAN)) {
            return CyberwareData.Type.DEBUG_SANDEVISTAN;
        }
        if (CyberwareData.installed(player, dynalar)) {
            return dynalar;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.DAVID_SANDEVISTAN)) {
            return CyberwareData.Type.DAVID_SANDEVISTAN;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.SANDEVISTAN)) {
            return CyberwareData.Type.SANDEVISTAN;
        }
        return null;
    }

    /**
     * Returns 0.5 for every player; the argument is not read.
     */
    public static double timeScaleFor(ServerPlayer player) {
        return 0.5D;
    }

    /**
     * Pressing again while camo is active turns it off instead of re-activating.
     */
    public static void tryActivateOpticalCamo(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (CAMO_ACTIVE.contains(uuid)) {
            deactivateOpticalCamo(player);
            return;
        }
        if (!CyberwareData.installed(player, CyberwareData.Type.OPTICAL_CAMO)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.requires_camo"), true);
            return;
        }
        // Activation needs only 1.0 charge, but the next line zeroes it, so the whole stored
        // charge is spent. At the base rate a full refill is 140 / 0.14 = 1000 ticks.
        if (CAMO_CHARGE.getOrDefault(uuid, (double) CAMO_DURATION_TICKS) < 1.0D) {
            player.displayClientMessage(Component.translatable("message.sandevistan.camo_cooldown"), true);
            return;
        }
        CAMO_CHARGE.put(uuid, 0.0D);
        CAMO_ACTIVE.add(uuid);
        CAMO_DURATION.put(uuid, CAMO_DURATION_TICKS);
        // Usage is reported before the alive check, so it is counted even if the later effects are
        // skipped.
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.OPTICAL_CAMO, 4.0f);
        if (player.isAlive()) {
            // A 30-tick invisibility with hidden particles; tickOpticalCamo reapplies it every
            // tick so it cannot lapse while camo is active.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false, true));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65f, 2.0f);
            player.displayClientMessage(Component.translatable("message.sandevistan.camo_activated"), true);
        }
    }

    public static void tick(ServerPlayer player) {
        NewSandevistanRuntime.tick(player);
        tickOpticalCamo(player);
    }

    /**
     * Safe to call for a player who is not active: each removal is then a no-op, and the exit
     * sound and Quantum Tuner notice depend on wasActive.
     */
    public static void deactivate(ServerPlayer player) {
        NewSandevistanRuntime.stop(player);
        UUID uuid = player.getUUID();
        boolean wasActive = ACTIVE.remove(uuid);
        ACTIVE_DURATION.remove(uuid);
        ACTIVE_UNTIL.remove(uuid);
        APOGEE_HP_FLOOR.remove(uuid);
        TimeDilationManager.releaseSource(uuid);
        WorldTimeDilation.releaseSource(player);
        // This runs after the player leaves ACTIVE, so their own entry cannot keep the global
        // dilation alive; it is forced off only when no Sandevistan, Kereznikov or Reflex Tuner
        // user remains.
        if (!hasAnyTimeDilationActive()) {
            TimeDilationManager.forceReleaseAll();
            WorldTimeDilation.forceReleaseAll();
            TimeDilationManager.clearOrphanedModifiers(player);
        }
        AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.removeModifier(PLAYER_MOVEMENT_SPEED_ID);
        }
        AttributeInstance jumpStrength = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jumpStrength != null) {
            jumpStrength.removeModifier(PLAYER_JUMP_STRENGTH_ID);
        }
        AttributeInstance stepHeight = player.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight != null) {
            stepHeight.removeModifier(PLAYER_STEP_HEIGHT_ID);
        }
        if (wasActive && player.isAlive()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SandevistanMod.SANDEVISTAN_EXIT.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
        }
        if (wasActive) {
            // installedSandevistanType can return null here if the implant is no longer installed.
            QuantumTunerAbility.onOtherCyberwareCompleted(player, installedSandevistanType(player));
        }
    }

    /**
     * Idempotent: the effect is removed and completion is reported only if camo was actually
     * active.
     */
    public static void deactivateOpticalCamo(ServerPlayer player) {
        if (CAMO_ACTIVE.remove(player.getUUID())) {
            player.removeEffect(MobEffects.INVISIBILITY);
            QuantumTunerAbility.onOtherCyberwareCompleted(player, CyberwareData.Type.OPTICAL_CAMO);
        }
        CAMO_DURATION.remove(player.getUUID());
    }

    private static void tickOpticalCamo(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (CAMO_ACTIVE.contains(uuid)) {
            // Camo ends at once if the player dies or the implant is removed.
            if (!player.isAlive() || !CyberwareData.installed(player, CyberwareData.Type.OPTICAL_CAMO)) {
                deactivateOpticalCamo(player);
                return;
            }
            // A fresh activation stores 140, so the first tick leaves 139 and camo ends on the
            // tick the count reaches 0, after 140 ticks.
            int remaining = CAMO_DURATION.getOrDefault(uuid, CAMO_DURATION_TICKS) - 1;
            CAMO_DURATION.put(uuid, Math.max(0, remaining));
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false, true));
            if (remaining <= 0) {
                deactivateOpticalCamo(player);
            }
            // Returning here means the charge never refills while camo is running.
            return;
        }
        // Camo charge is capped at 140 and refills at 0.14 per tick.
        double charge = CAMO_CHARGE.getOrDefault(uuid, (double) CAMO_DURATION_TICKS);
        if (charge < CAMO_DURATION_TICKS) {
            // The base rate is scaled by the Quantum Tuner multiplier, and Math.min keeps the
            // charge from going past the cap.
            double rate = CAMO_RECHARGE_PER_TICK * QuantumTunerAbility.cooldownRateMultiplier(player);
            CAMO_CHARGE.put(uuid, Math.min(CAMO_DURATION_TICKS, charge + rate));
        }
    }

    public static boolean isOpticalCamoActive(ServerPlayer player) {
        return CAMO_ACTIVE.contains(player.getUUID()) && player.isAlive();
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.contains(player.getUUID()) && player.isAlive();
    }

    /**
     * True only with the plain Sandevistan installed and no David Sandevistan.
     */
    public static boolean isNormalApogeeActive(ServerPlayer player) {
        return isActive(player)
                && CyberwareData.installed(player, CyberwareData.Type.SANDEVISTAN)
                && !CyberwareData.installed(player, CyberwareData.Type.DAVID_SANDEVISTAN);
    }

    /**
     * 0 when the player has no stored floor.
     */
    public static float normalApogeeHpFloor(ServerPlayer player) {
        return APOGEE_HP_FLOOR.getOrDefault(player.getUUID(), 0f);
    }

    static boolean hasAnyActive() {
        return !ACTIVE.isEmpty();
    }

    private static boolean hasAnyTimeDilationActive() {
        return hasAnyActive()
                || KereznikovAbility.hasAnyActive()
                || ReflexTunerAbility.hasAnyActive();
    }

    /**
     * Extends the end tick by 10% of the ticks left, never less than 1. With 60 left it adds 6;
     * with 4 left round(0.4) is 0, so it adds 1. With no stored end tick the default is now, so
     * nothing changes.
     */
    public static void onEnemyNeutralized(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!isNormalApogeeActive(player)) return;
        long now = player.level().getGameTime();
        long until = ACTIVE_UNTIL.getOrDefault(uuid, now);
        if (until > now) {
            ACTIVE_UNTIL.put(uuid, until + Math.max(1L, Math.round((until - now) * 0.10D)));
        }
    }

    /**
     * Restores a fraction of the missing charge. Sandevistan charge is skipped while it is
     * running, but camo charge is always restored.
     */
    public static void reduceCooldowns(ServerPlayer player, double fraction) {
        UUID uuid = player.getUUID();
        CyberwareData.Type sandevistanType = installedSandevistanType(player);
        if (!ACTIVE.contains(uuid)) {
            // With no Sandevistan installed, cooldownFor(null) is 120, because null is not the
            // Dynalar type.
            restoreRemaining(CHARGE, uuid, cooldownFor(sandevistanType), fraction);
        }
        restoreRemaining(CAMO_CHARGE, uuid, CAMO_DURATION_TICKS, fraction);
    }

    /**
     * Converts elapsed ticks into charge at the type's own rate and caps it. For example, 100
     * ticks add 14 to camo, or 30 to a Dynalar, capped at 180.
     */
    public static void restoreCooldownTicks(ServerPlayer player, CyberwareData.Type type, long ticks) {
        UUID uuid = player.getUUID();
        if (type == CyberwareData.Type.OPTICAL_CAMO) {
            CAMO_CHARGE.put(uuid, Math.min(
                    CAMO_DURATION_TICKS,
                    CAMO_CHARGE.getOrDefault(uuid, (double) CAMO_DURATION_TICKS) + ticks * CAMO_RECHARGE_PER_TICK));
        } else {
            CyberwareData.Type sandevistanType = installedSandevistanType(player);
            if (sandevistanType == null || ACTIVE.contains(uuid)) {
                return;
            }
            int maxCharge = cooldownFor(sandevistanType);
            CHARGE.put(uuid, Math.min(
                    maxCharge,
                    CHARGE.getOrDefault(uuid, (double) maxCharge) + ticks * rechargePerTick(sandevistanType)));
        }
    }

    private static CyberwareData.Type dynalarType() {
        // Looked up by name; Enum.valueOf throws IllegalArgumentException if no constant has that
        // name.
        return CyberwareData.Type.valueOf("DYNALAR_SANDEVISTAN");
    }

    private static boolean isDynalar(CyberwareData.Type type) {
        return type == dynalarType();
    }

    private static int durationFor(CyberwareData.Type type) {
        if (type == CyberwareData.Type.DAVID_SANDEVISTAN) return 160;
        if (isDynalar(type)) return 180;
        return 160;
    }

    /**
     * The charge cap in ticks: 180 for Dynalar and 120 otherwise.
     */
    private static int cooldownFor(CyberwareData.Type type) {
        return isDynalar(type) ? 180 : 120;
    }

    /**
     * With the fraction at 1.0, this equals the full cap.
     */
    private static double minimumActivationCharge(CyberwareData.Type type) {
        return cooldownFor(type) * MIN_ACTIVATION_CHARGE_FRACTION;
    }

    private static double rechargePerTick(CyberwareData.Type type) {
        return isDynalar(type) ? 0.30D : SANDEVISTAN_RECHARGE_PER_TICK;
    }

    /**
     * Closes the given fraction of the gap to the cap. With cap 120, current 40 and fraction 0.5,
     * it gives 40 + 80 × 0.5 = 80. A fraction of 1 fills it, and 0 leaves it unchanged.
     */
    private static void restoreRemaining(Map<UUID, Double> chargeMap, UUID uuid, int maxTicks, double fraction) {
        double current = chargeMap.getOrDefault(uuid, (double) maxTicks);
        double remaining = maxTicks - current;
        chargeMap.put(uuid, Math.min(maxTicks, current + remaining * fraction));
    }

    private static void recharge(Map<UUID, Double> chargeMap, UUID uuid, int maxTicks, double ticksPerTick) {
        double charge = chargeMap.getOrDefault(uuid, (double) maxTicks);
        if (charge < maxTicks) {
            chargeMap.put(uuid, Math.min(maxTicks, charge + ticksPerTick));
        }
    }

    /**
     * Only mobs targeting this player within 128 blocks on every axis are cleared.
     * CamoHooks.skipClear can skip the whole sweep.
     */
    private static void clearNearbyMobTargets(ServerPlayer player) {
        if (CamoHooks.skipClear(player)) return;
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128.0),
                candidate -> candidate.getTarget() == player)) {
            mob.setTarget(null);
        }
    }

    private static void doublePlayerMovementSpeed(ServerPlayer player) {
    }

    private static void increasePlayerJumpStrength(ServerPlayer player) {
        AttributeInstance jumpStrength = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jumpStrength == null) {
            return;
        }
        // Removing by id first makes repeated calls replace the modifier instead of colliding with
        // the one already applied.
        jumpStrength.removeModifier(PLAYER_JUMP_STRENGTH_ID);
        jumpStrength.addTransientModifier(new AttributeModifier(
                PLAYER_JUMP_STRENGTH_ID,
                PLAYER_JUMP_STRENGTH_MULTIPLIER,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void increasePlayerStepHeight(ServerPlayer player) {
        AttributeInstance stepHeight = player.getAttribute(Attributes.STEP_HEIGHT);
        if (stepHeight == null) {
            return;
        }
        // Cleared first for the same reason as the jump modifier; ADD_VALUE adds 63.4 directly to
        // step height.
        stepHeight.removeModifier(PLAYER_STEP_HEIGHT_ID);
        stepHeight.addTransientModifier(new AttributeModifier(
                PLAYER_STEP_HEIGHT_ID,
                PLAYER_STEP_HEIGHT_BONUS,
                AttributeModifier.Operation.ADD_VALUE));
    }

    private static void preserveAirMomentum(ServerPlayer player) {
    }
}
