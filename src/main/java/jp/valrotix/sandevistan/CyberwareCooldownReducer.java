/*
 * Shortens or restores cyberware cooldowns for a player by fanning a single call out to each
 * ability's own cooldown method. reduceAll passes one fraction through to every system.
 * reduceAllTicks subtracts a tick count from each system. restoreCompletedCooldown sends ticks
 * only to the system that owns the given type. Each call is independent, so no call order is
 * required, and no state is kept here.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;

public final class CyberwareCooldownReducer {
    private CyberwareCooldownReducer() {
    }

    /**
     * The fraction is forwarded unchanged and unchecked to every system, so how it is bounded or
     * applied is up to each callee.
     */
    public static void reduceAll(ServerPlayer player, double fraction) {
        NewSandevistanRuntime.reduceCooldownFraction(player, fraction);
        SandevistanAbility.reduceCooldowns(player, fraction);
        BerserkAbility.reduceCooldown(player, fraction);
        KereznikovAbility.reduceCooldownFraction(player, fraction);
        ReflexTunerAbility.reduceCooldownFraction(player, fraction);
        SpareHeartAbility.reduceCooldownFraction(player, fraction);
        BloodPumpAbility.reduceCooldownFraction(player, fraction);
        MedicalSystem.reduceCooldownFraction(player, fraction);
        QuantumTunerAbility.reduceCooldownFraction(player, fraction);
    }

    public static void reduceAllTicks(ServerPlayer player, long ticks) {
        // Zero or negative counts return before any system is touched, so a caller may pass a raw
        // time difference without clamping it.
        if (ticks <= 0L) {
            return;
        }
        NewSandevistanRuntime.reduceCooldownTicks(player, ticks);
        // Only the Sandevistan variant currently installed is restored. A null result means none
        // is installed, and that step is skipped.
        CyberwareData.Type activeSandevistan = SandevistanAbility.installedSandevistanType(player);
        if (activeSandevistan != null) {
            SandevistanAbility.restoreCooldownTicks(player, activeSandevistan, ticks);
        }
        // Optical camo goes through the same per-type Sandevistan restore path and is restored
        // whether or not a Sandevistan is installed.
        SandevistanAbility.restoreCooldownTicks(player, CyberwareData.Type.OPTICAL_CAMO, ticks);
        BerserkAbility.reduceCooldownTicks(player, ticks);
        KereznikovAbility.reduceCooldownTicks(player, ticks);
        ReflexTunerAbility.reduceCooldownTicks(player, ticks);
        SpareHeartAbility.reduceCooldownTicks(player, ticks);
        BloodPumpAbility.reduceCooldownTicks(player, ticks);
        MedicalSystem.reduceCooldownTicks(player, ticks);
    }

    /**
     * Sends the ticks to the one ability that owns the type. Types with no case reach the default
     * branch and change nothing. Unlike reduceAllTicks, the tick count is not checked for zero or
     * negative values here.
     */
    public static void restoreCompletedCooldown(ServerPlayer player, CyberwareData.Type type, long ticks) {
        switch (type) {
            case SANDEVISTAN:
            case DAVID_SANDEVISTAN:
            case DYNALAR_SANDEVISTAN:
                SandevistanAbility.restoreCooldownTicks(player, type, ticks);
                break;
            case OPTICAL_CAMO:
                SandevistanAbility.restoreCooldownTicks(player, type, ticks);
                break;
            case BERSERK:
            case MOORE_TECH_BERSERK:
                BerserkAbility.reduceCooldownTicks(player, ticks);
                break;
            case KEREZNIKOV:
                KereznikovAbility.reduceCooldownTicks(player, ticks);
                break;
            case REFLEX_TUNER:
                ReflexTunerAbility.reduceCooldownTicks(player, ticks);
                break;
            case SPARE_HEART:
                SpareHeartAbility.reduceCooldownTicks(player, ticks);
                break;
            case BLOOD_PUMP:
                BloodPumpAbility.reduceCooldownTicks(player, ticks);
                break;
            default:
                break;
        }
    }
}
