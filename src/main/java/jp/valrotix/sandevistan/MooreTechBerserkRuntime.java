/*
 * Keeps a timed activation of the MOORE_TECH_BERSERK cyberware for each player, stored as
 * game-time deadlines in two static maps keyed by UUID. toggle starts or ends a run. tick ends a
 * run once its deadline passes or the cyberware is no longer installed, and stop drops the
 * deadline. The state lives only in memory and is shared by every level.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class MooreTechBerserkRuntime {
    public static final int DURATION_TICKS = 220;
    public static final int COOLDOWN_TICKS = 700;
    /**
     * No entry means inactive; a value is the game time at which the run ends.
     */
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private MooreTechBerserkRuntime() {
    }

    /**
     * A dead player reads as inactive even while an entry remains.
     */
    public static boolean active(ServerPlayer player) {
        return ACTIVE_UNTIL.containsKey(player.getUUID()) && player.isAlive();
    }

    public static void toggle(ServerPlayer player) {
        if (active(player)) {
            stop(player);
            return;
        }
        if (!CyberwareData.installed(player, CyberwareData.Type.MOORE_TECH_BERSERK)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.berserk_required"), true);
            return;
        }
        if (SandevistanAbility.isActive(player) || BerserkAbility.isActive(player)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.berserk_incompatible"), true);
            return;
        }
        // Both deadlines are set from the same start, so the cooldown includes the run. A run
        // started at 1000 ends at 1220, and a new one is allowed from 1700.
        long gameTime = player.level().getGameTime();
        if (gameTime < COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.berserk_cooldown"), true);
            return;
        }
        ACTIVE_UNTIL.put(player.getUUID(), gameTime + DURATION_TICKS);
        COOLDOWN_UNTIL.put(player.getUUID(), gameTime + COOLDOWN_TICKS);
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.MOORE_TECH_BERSERK, 8.0F);
        player.level().playSound(null, player.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.75F, 0.75F);
        player.displayClientMessage(Component.translatable("message.sandevistan.moore_berserk_activated"), true);
    }

    public static void tick(ServerPlayer player) {
        if (!active(player)) {
            return;
        }
        // A run only times out here, so this must be called regularly; the run ends on the first
        // tick at or after its deadline.
        if (!CyberwareData.installed(player, CyberwareData.Type.MOORE_TECH_BERSERK) || player.level().getGameTime() >= ACTIVE_UNTIL.getOrDefault(player.getUUID(), 0L)) {
            stop(player);
        }
    }

    public static void stop(ServerPlayer player) {
        ACTIVE_UNTIL.remove(player.getUUID());
    }
}
