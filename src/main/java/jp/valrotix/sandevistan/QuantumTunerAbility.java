/*
 * Quantum tuner cuts all cyberware cooldowns by up to 1000 ticks whenever one of two independent
 * per-player gates fires. The first gate opens when another piece of cyberware completes, at most
 * once per 3600 ticks. The second is polled by tickDuringSandevistan and fires at most once per
 * 1200 ticks. A 1.15 rate multiplier shortens other cooldowns, and callers can cut the first
 * gate's wait by a fraction.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player trigger times are game-tick timestamps keyed by UUID. Nothing in this class removes an
 * entry.
 */
public final class QuantumTunerAbility {
    private static final long COOLDOWN_TICKS = 20L * 60L;
    private static final long OUTSIDE_COOLDOWN_TICKS = 20L * 60L * 3L;
    private static final long MAX_RECOVERY_TICKS = 20L * 50L;
    private static final Map<UUID, Long> NEXT_TRIGGER = new HashMap<>();
    private static final Map<UUID, Long> NEXT_SANDEVISTAN_TRIGGER = new HashMap<>();

    private QuantumTunerAbility() {
    }

    public static void onOtherCyberwareCompleted(ServerPlayer player, CyberwareData.Type completed) {
        if (!CyberwareData.installed(player, CyberwareData.Type.QUANTUM_TUNER)) {
            return;
        }
        long now = player.level().getGameTime();
        // A player with no entry defaults to 0, so their first trigger always passes.
        long next = NEXT_TRIGGER.getOrDefault(player.getUUID(), 0L);
        if (now < next) {
            return;
        }
        NEXT_TRIGGER.put(player.getUUID(), now + OUTSIDE_COOLDOWN_TICKS);
        CyberwareCooldownReducer.reduceAllTicks(player, MAX_RECOVERY_TICKS);
        player.displayClientMessage(Component.translatable("message.sandevistan.quantum_tuner_trigger"), true);
    }

    public static void tickDuringSandevistan(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.QUANTUM_TUNER)) {
            return;
        }
        long now = player.level().getGameTime();
        long next = NEXT_SANDEVISTAN_TRIGGER.getOrDefault(player.getUUID(), 0L);
        if (now < next) {
            return;
        }
        NEXT_SANDEVISTAN_TRIGGER.put(player.getUUID(), now + COOLDOWN_TICKS);
        CyberwareCooldownReducer.reduceAllTicks(player, MAX_RECOVERY_TICKS);
        player.displayClientMessage(Component.translatable("message.sandevistan.quantum_tuner_trigger"), true);
    }

    public static double cooldownRateMultiplier(ServerPlayer player) {
        return CyberwareData.installed(player, CyberwareData.Type.QUANTUM_TUNER) ? 1.15 : 1.0;
    }

    public static long adjustedCooldownTicks(ServerPlayer player, long baseTicks) {
        // Divides by the multiplier, e.g. a base of 700 with the tuner gives 700 / 1.15 = 608.7,
        // rounded to 609; the floor of 1 keeps a zero or negative base from yielding a
        // non-positive cooldown.
        return Math.max(1L, Math.round(baseTicks / cooldownRateMultiplier(player)));
    }

    public static void reduceCooldownFraction(ServerPlayer player, double fraction) {
        long now = player.level().getGameTime();
        // A missing entry defaults to now, which leaves 0 remaining and changes nothing; e.g. 500
        // ticks left with a fraction of 0.25 become 375, and any fraction of 1 or more ends the
        // wait at now.
        long remaining = NEXT_TRIGGER.getOrDefault(player.getUUID(), now) - now;
        if (remaining > 0) {
            NEXT_TRIGGER.put(player.getUUID(), now + (long) (remaining * Math.max(0.0, 1.0 - fraction)));
        }
    }
}
