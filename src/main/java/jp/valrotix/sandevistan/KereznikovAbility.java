/*
 * Tracks a timed Kereznikov activation and its cooldown per player, keyed by UUID in two static
 * maps shared by every level. tryActivate checks that the cyberware is installed and the cooldown
 * has passed, then stamps both end times from the current game time. tick must run each tick per
 * player; it calls deactivate once the end time passes, the player dies or the cyberware is
 * removed. Other code can stretch an activation with extend or shorten the cooldown with the two
 * reduce methods. Duration and slow scale are stronger when the reflex tuner is also installed.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.KereznikovCooldownPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class KereznikovAbility {
    public static final int DURATION_TICKS = 75;
    public static final int COOLDOWN_TICKS = 120;
    private static final double TIME_SCALE = 0.15;
    private static final double RANGE = 24.0;
    private static final ResourceLocation MOVEMENT_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "kereznikov_self_movement");
    private static final ResourceLocation ATTACK_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "kereznikov_self_attack");
    /**
     * Game time at which each player's activation ends; an entry stays until deactivate removes
     * it, even after that time has passed.
     */
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
    /**
     * Game time at which each player may activate again; entries are only ever overwritten here,
     * never removed.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private KereznikovAbility() {
    }

    public static void tryActivate(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.KEREZNIKOV)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.kereznikov_required"), true);
            return;
        }
        long time = player.level().getGameTime();
        // A player with no entry reads 0, which no game time is below, so a first activation is
        // never blocked.
        long readyAt = COOLDOWN_UNTIL.getOrDefault(player.getUUID(), 0L);
        if (time < readyAt) {
            // The packet carries the remaining ticks, e.g. readyAt 500 at time 440 sends 60.
            PacketDistributor.sendToPlayer(player, new KereznikovCooldownPayload((int) (readyAt - time)));
            player.displayClientMessage(Component.translatable("message.sandevistan.kereznikov_cooldown"), true);
            return;
        }
        ACTIVE_UNTIL.put(player.getUUID(), time + durationTicks(player));
        COOLDOWN_UNTIL.put(player.getUUID(), time + QuantumTunerAbility.adjustedCooldownTicks(player, COOLDOWN_TICKS));
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.KEREZNIKOV, 4.0F);
        // Liveness is checked again after the cyberpsychosis call so no packet or message goes to
        // a player who died during it; both timers are already set by then.
        if (!player.isAlive()) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new KereznikovCooldownPayload(COOLDOWN_TICKS));
        player.displayClientMessage(Component.translatable("message.sandevistan.kereznikov_activated"), true);
    }

    public static void tick(ServerPlayer player) {
        long time = player.level().getGameTime();
        long activeUntil = ACTIVE_UNTIL.getOrDefault(player.getUUID(), 0L);
        // activeUntil is 0 only when the player has no entry, so players who never activated or
        // were already deactivated are skipped instead of being released again every tick.
        if ((activeUntil <= time || !player.isAlive() || !CyberwareData.installed(player, CyberwareData.Type.KEREZNIKOV)) && activeUntil != 0L) {
            deactivate(player);
        }
    }

    /**
     * Clears the activation, releases this player's time-dilation sources and removes both speed
     * modifiers by their ids before notifying the quantum tuner that this cyberware has finished.
     */
    public static void deactivate(ServerPlayer player) {
        ACTIVE_UNTIL.remove(player.getUUID());
        TimeDilationManager.releaseSource(TimeDilationManager.kereznikovFieldId(player));
        WorldTimeDilation.releaseSource(player);
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOVEMENT_ID);
        }
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attack != null) {
            attack.removeModifier(ATTACK_ID);
        }
        QuantumTunerAbility.onOtherCyberwareCompleted(player, CyberwareData.Type.KEREZNIKOV);
    }

    public static boolean isActive(ServerPlayer player) {
        // Strict greater-than matches tick, which deactivates once the end time is less than or
        // equal to the current time.
        return ACTIVE_UNTIL.getOrDefault(player.getUUID(), 0L) > player.level().getGameTime();
    }

    /**
     * Only lengthens an activation that still has an entry, and only by a positive amount; e.g. an
     * end time of 1075 extended by 20 becomes 1095.
     */
    public static void extend(ServerPlayer player, long ticks) {
        Long activeUntil = ACTIVE_UNTIL.get(player.getUUID());
        if (activeUntil != null && ticks > 0L) {
            ACTIVE_UNTIL.put(player.getUUID(), activeUntil + ticks);
        }
    }

    public static boolean tuned(ServerPlayer player) {
        return CyberwareData.installed(player, CyberwareData.Type.REFLEX_TUNER);
    }

    public static long durationTicks(ServerPlayer player) {
        return tuned(player) ? 112L : DURATION_TICKS;
    }

    public static double slowScale(ServerPlayer player) {
        return tuned(player) ? 0.10D : TIME_SCALE;
    }

    /**
     * True while any entry exists, including one that has expired but has not yet been cleared by
     * tick.
     */
    public static boolean hasAnyActive() {
        return !ACTIVE_UNTIL.isEmpty();
    }

    /**
     * Moves the ready time earlier but never before now, and treats negative ticks as zero; e.g.
     * time 100, readyAt 200, ticks 150 gives max(100, 50) = 100.
     */
    public static void reduceCooldownTicks(ServerPlayer player, long ticks) {
        long time = player.level().getGameTime();
        UUID id = player.getUUID();
        long readyAt = COOLDOWN_UNTIL.getOrDefault(id, 0L);
        if (readyAt > time) {
            COOLDOWN_UNTIL.put(id, Math.max(time, readyAt - Math.max(0L, ticks)));
        }
    }

    /**
     * Scales the remaining cooldown by 1 minus fraction, floored at zero; e.g. time 100, readyAt
     * 200, fraction 0.25 gives 100 + 75 = 175, and a fraction of 1 or more makes it ready now. A
     * missing entry defaults to now, so nothing is written.
     */
    public static void reduceCooldownFraction(ServerPlayer player, double fraction) {
        long time = player.level().getGameTime();
        long readyAt = COOLDOWN_UNTIL.getOrDefault(player.getUUID(), time);
        if (readyAt > time) {
            COOLDOWN_UNTIL.put(player.getUUID(), time + (long) ((readyAt - time) * Math.max(0.0D, 1.0D - fraction)));
        }
    }

}
