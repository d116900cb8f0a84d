/*
 * Tracks a player's cyberpsychosis meter from 0 to 100 in persistent data. The meter rises when
 * installed cyberware is used while humanity used exceeds capacity. It drops by days while the
 * player is not overloaded. Reaching 100 starts a 60-tick warning: tick either cancels it once the
 * overload has cleared, or, when it ends, spawns a named cyberpsycho in the player's place and
 * kills the player. Reads go through progress, which repairs bad values, and sync pushes the meter
 * to the client with severity 0, 1 or 2. A static in-memory map keeps isTransforming true for 100
 * ticks after a transform.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.CyberpsychosisSyncPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CyberpsychosisManager {
    private static final String KEY = "sandevistan.cyberpsychosis";
    private static final String LAST_RECOVERY_DAY = "sandevistan.cyberpsychosis_recovery_day";
    private static final String PENDING_UNTIL = "sandevistan.cyberpsychosis_pending_until";
    private static final String LAST_GAIN_PREFIX = "sandevistan.cyberpsychosis_last_gain_";
    private static final float MAX = 100F;
    /**
     * Caps how far the overload ratio can scale a single use.
     */
    private static final float MAX_MULTIPLIER = 3F;
    private static final float MAX_GAIN_PER_USE = 24F;
    private static final int TRANSFORM_WARNING_TICKS = 60;
    /**
     * Holds the game time until which a transformed player still counts as transforming. It is
     * kept only in memory, keyed by player UUID.
     */
    private static final Map<UUID, Long> TRANSFORM_DEATH_UNTIL = new HashMap<>();

    private CyberpsychosisManager() {
    }

    public static float progress(ServerPlayer player) {
        float progress = player.getPersistentData().getFloat(KEY);
        if (Float.isFinite(progress) && progress >= 0F && progress <= MAX) {
            return progress;
        }
        // Valid values up to and including 100 are returned above. Otherwise NaN or infinity
        // becomes 0 and out-of-range values clamp to 0..99, so 150 becomes 99, not 100. Any
        // pending transform is also cancelled, so a corrupt value cannot start one.
        float clamped = Float.isFinite(progress) ? Math.max(0F, Math.min(MAX - 1F, progress)) : 0F;
        player.getPersistentData().putFloat(KEY, clamped);
        player.getPersistentData().remove(PENDING_UNTIL);
        return clamped;
    }

    public static int overload(ServerPlayer player) {
        // Points of humanity used beyond capacity, or 0 when within capacity.
        return Math.max(0, CyberwareData.humanityUsed(player) - CyberwareData.humanityCapacity(player));
    }

    public static void onCyberwareUsed(ServerPlayer player, CyberwareData.Type type, float drawn) {
        if (!player.isAlive() || type == null || !CyberwareData.installed(player, type)
                || !Float.isFinite(drawn) || drawn <= 0F) {
            return;
        }
        int overload = overload(player);
        if (overload <= 0) {
            return;
        }
        long now = player.level().getGameTime();
        String gainKey = LAST_GAIN_PREFIX + type.key;
        long last = player.getPersistentData().getLong(gainKey);
        // Gain happens at most once per cyberware type per game tick. The stored tick is per type,
        // so two implants used in the same tick both count. A stored 0 counts as unset.
        if (last > 0L && now == last) {
            return;
        }
        player.getPersistentData().putLong(gainKey, now);

        int capacity = CyberwareData.humanityCapacity(player);
        // The multiplier is 1 plus overload over capacity, capped at 3, and fixed at 2 when
        // capacity is 0. Example: capacity 20, overload 10 and a draw of 8 give 8 × 1.5 = 12,
        // under the cap of 24.
        float multiplier = capacity <= 0
                ? 2.0F
                : Math.min(MAX_MULTIPLIER, 1.0F + (float) overload / (float) capacity);
        float gain = Math.min(MAX_GAIN_PER_USE, drawn * multiplier);

        // progress() repairs a corrupt stored value before the gain is added.
        float next = Math.min(MAX, progress(player) + gain);
        player.getPersistentData().putFloat(KEY, next);

        if (next >= MAX) {
            // Only the first hit of 100 sets the deadline, sends the messages and syncs. Later
            // uses while pending leave the meter at 100 and add nothing.
            if (!player.getPersistentData().contains(PENDING_UNTIL)) {
                player.getPersistentData().putLong(
                        PENDING_UNTIL,
                        now + TRANSFORM_WARNING_TICKS
                );
                player.displayClientMessage(
                        Component.translatable("message.sandevistan.humanity_loss"),
                        false
                );
                player.displayClientMessage(
                        Component.translatable("message.sandevistan.cyberpsychosis_title"),
                        false
                );
                sync(player, 2);
            }
            return;
        }

        // Severity is 1 from 50 up, tested on the raw value. 49.6 rounds to 50 and is labelled
        // danger, but severity stays 0.
        sync(player, next >= 50F ? 1 : 0);
        int percent = Math.round(next);
        player.displayClientMessage(Component.translatable(
                "message.sandevistan.cyberpsychosis_status",
                percent,
                stageComponent(percent),
                overload
        ), true);
    }

    /**
     * Bands on the rounded percent: below 25 normal, 25–49 early, 50–74 danger, 75–99 terminal,
     * 100 complete.
     */
    private static Component stageComponent(int percent) {
        return Component.translatable(
                percent >= 100 ? "screen.sandevistan.cyberpsychosis.complete"
                        : percent >= 75 ? "screen.sandevistan.cyberpsychosis.terminal"
                        : percent >= 50 ? "screen.sandevistan.cyberpsychosis.danger"
                        : percent >= 25 ? "screen.sandevistan.cyberpsychosis.early"
                        : "screen.sandevistan.cyberpsychosis.normal"
        );
    }

    public static void tick(ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        long now = player.level().getGameTime();
        float progress = progress(player);

        // A missing deadline reads as 0 and this block is skipped.
        long pending = player.getPersistentData().getLong(PENDING_UNTIL);
        if (pending > 0L) {
            // Clearing the overload during the warning cancels the transform and sets the meter to
            // 99, one overloaded use away from restarting it.
            if (overload(player) <= 0) {
                player.getPersistentData().remove(PENDING_UNTIL);
                player.getPersistentData().putFloat(KEY, MAX - 1F);
                sync(player, 0);
            } else {
                if (now >= pending && progress >= MAX) {
                    player.getPersistentData().remove(PENDING_UNTIL);
                    transform(player);
                    return;
                }
            }
        }
        // Every 100 ticks the meter is re-sent with severity 0.
        if (player.tickCount % 100 == 0) {
            sync(player, 0);
        }
        // Recovery is checked every 200 ticks; while overloaded or at 0 progress the check only
        // records the day. A stored day of 0 counts as unset, so the first check only records the
        // day. After that, 10 points come off per elapsed day: 35 two days later becomes 15.
        if (player.tickCount % 200 == 0) {
            // The day index is day time divided by 24000 ticks.
            long day = player.level().getDayTime() / 24_000L;
            long last = player.getPersistentData().getLong(LAST_RECOVERY_DAY);
            if (last == 0L || overload(player) > 0 || progress <= 0F) {
                player.getPersistentData().putLong(LAST_RECOVERY_DAY, day);
            } else if (day > last && progress > 0F) {
                float recovered = Math.max(0F, progress - 10F * (day - last));
                player.getPersistentData().putFloat(KEY, recovered);
                player.getPersistentData().putLong(LAST_RECOVERY_DAY, day);
                sync(player, 0);
                player.displayClientMessage(Component.translatable(
                        "message.sandevistan.humanity_stable",
                        Math.round(recovered)
                ), true);
            }
        }
    }

    /**
     * A meter left at exactly 100 is kept here. Removing the deadline means the next overloaded
     * use starts a fresh warning.
     */
    public static void validateAndSync(ServerPlayer player) {
        progress(player);
        player.getPersistentData().remove(PENDING_UNTIL);
        sync(player, 0);
    }

    /**
     * True during the post-transform window, while a warning is pending, or whenever the meter is
     * at 100. Expired window entries are pruned here when read.
     */
    public static boolean isTransforming(ServerPlayer player) {
        Long deathUntil = TRANSFORM_DEATH_UNTIL.get(player.getUUID());
        if (deathUntil != null && player.level().getGameTime() >= deathUntil) {
            TRANSFORM_DEATH_UNTIL.remove(player.getUUID());
            deathUntil = null;
        }
        return deathUntil != null
                || player.getPersistentData().getLong(PENDING_UNTIL) > 0L
                || progress(player) >= MAX;
    }

    /**
     * Resets the meter to 0 and cancels any pending transform. The recovery day is left as it is.
     */
    public static void clearAfterRevive(ServerPlayer player) {
        player.getPersistentData().putFloat(KEY, 0F);
        player.getPersistentData().remove(PENDING_UNTIL);
        sync(player, 0);
    }

    /**
     * After a respawn the transform death is over: its marker goes, so a later death is judged
     * on its own, and the meter copied onto the new player is sent to its client.
     */
    public static void afterRespawn(ServerPlayer player) {
        TRANSFORM_DEATH_UNTIL.remove(player.getUUID());
        sync(player, 0);
    }

    /**
     * Unlike progress(), an invalid value becomes 0 here instead of being clamped. A meter at 100
     * carries over, but a pending deadline never does.
     */
    public static void copy(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        float progress = oldPlayer.getPersistentData().getFloat(KEY);
        if (!Float.isFinite(progress) || progress < 0F || progress > MAX) {
            progress = 0F;
        }
        newPlayer.getPersistentData().putFloat(KEY, progress);
        newPlayer.getPersistentData().putLong(
                LAST_RECOVERY_DAY,
                oldPlayer.getPersistentData().getLong(LAST_RECOVERY_DAY)
        );
        newPlayer.getPersistentData().remove(PENDING_UNTIL);
    }

    /**
     * Progress is sent in hundredths of a percent, clamped to 0..10000: 37.456 becomes 3746.
     */
    private static void sync(ServerPlayer player, int severity) {
        int centiPercent = Math.max(
                0,
                Math.min(10_000, Math.round(progress(player) * 100F))
        );
        PacketDistributor.sendToPlayer(
                player,
                new CyberpsychosisSyncPayload(centiPercent, severity)
        );
    }

    private static void transform(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !player.isAlive()) {
            return;
        }
        // The installed mask is read before anything changes, so the entity can be given the
        // player's cyberware set.
        int savedCyberware = CyberwareData.installedMask(player);
        var entityType = SandevistanMod.CYBERPSYCHO.get();
        CyberpsychoEntity psycho = entityType.create(level);
        // If the entity can't be created, and likewise if it can't be added below, the meter drops
        // to 99 and the player is left alive. One more overloaded use restarts the warning.
        if (psycho == null) {
            player.getPersistentData().putFloat(KEY, MAX - 1F);
            sync(player, 0);
            return;
        }

        psycho.moveTo(
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot()
        );
        psycho.setCustomName(Component.literal(player.getGameProfile().getName()));
        psycho.setCustomNameVisible(true);
        psycho.setSourcePlayer(player, savedCyberware);
        PsychoSource.store(player, psycho);
        if (!level.addFreshEntity(psycho)) {
            player.getPersistentData().putFloat(KEY, MAX - 1F);
            sync(player, 0);
            return;
        }
        // Equipment and arsenal are copied only once the entity is in the world.
        psycho.inheritPlayerEquipmentAndDefense(player);
        PsychoArsenal.inherit(player, psycho);
        // The 100-tick marker is set before the kill, so isTransforming reports true while that
        // death is handled.
        TRANSFORM_DEATH_UNTIL.put(player.getUUID(), level.getGameTime() + 100L);
        player.getPersistentData().putFloat(KEY, 0F);
        player.getPersistentData().remove(PENDING_UNTIL);
        sync(player, 2);
        player.displayClientMessage(
                Component.translatable("message.sandevistan.humanity_loss"),
                false
        );
        player.displayClientMessage(
                Component.translatable("message.sandevistan.cyberpsychosis_title"),
                false
        );
        // Maximum-float generic kill damage ends the player's life.
        player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
    }
}
