/*
 * Reinforced tendon grants one mid-air double jump per airborne stretch, followed by a 200-tick
 * fall immunity. USED_DOUBLE_JUMPS marks a spent jump; tick clears it on ground, in water or lava,
 * while climbing, flying or riding, or in spectator mode. SAFE_LANDINGS holds the immunity
 * deadline. While it lasts, tick keeps resetting fall distance in the air, and consumeFallImmunity
 * spends it once.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ReinforcedTendonAbility {
    /**
     * Vertical speed scales by sqrt(2.5), about 1.58, which ignoring drag gives 2.5 times the jump
     * height.
     */
    private static final double SECOND_JUMP_VELOCITY_MULTIPLIER = Math.sqrt(2.5);
    private static final Set<UUID> USED_DOUBLE_JUMPS = new HashSet<>();
    private static final Map<UUID, Long> SAFE_LANDINGS = new HashMap<>();
    private static final long FALL_PROTECTION_TICKS = 4L * 50L;

    private ReinforcedTendonAbility() {
    }

    public static void tick(ServerPlayer player) {
        // Dead or unequipped players lose both their jump and their immunity state.
        if (!player.isAlive() || !isEquipped(player)) {
            USED_DOUBLE_JUMPS.remove(player.getUUID());
            SAFE_LANDINGS.remove(player.getUUID());
        } else if (canReset(player)) {
            USED_DOUBLE_JUMPS.remove(player.getUUID());
        }
        long protectedUntil = SAFE_LANDINGS.getOrDefault(player.getUUID(), 0L);
        // An expired or absent deadline is dropped; a live one keeps fall distance at zero on
        // every airborne tick until it expires.
        if (protectedUntil <= player.level().getGameTime()) {
            SAFE_LANDINGS.remove(player.getUUID());
            return;
        }
        if (!player.onGround()) {
            player.resetFallDistance();
        }
    }

    public static void tryDoubleJump(ServerPlayer player) {
        // The set add is evaluated last, so only a real attempt marks the jump spent; add
        // returning false means the jump was already used in this airborne stretch.
        if (!isEquipped(player) || canReset(player) || !USED_DOUBLE_JUMPS.add(player.getUUID())) {
            return;
        }
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.REINFORCED_TENDON, 1.0F);
        // Stops here if the player is no longer alive after the usage call.
        if (!player.isAlive()) {
            return;
        }
        Vec3 previous = player.getDeltaMovement();
        player.jumpFromGround();
        Vec3 jumped = player.getDeltaMovement();
        // Keeps the larger of the current and the boosted upward speed, e.g. a jumped.y of 0.42
        // becomes about 0.66; the horizontal velocity from the jump is kept as is.
        player.setDeltaMovement(
                jumped.x,
                Math.max(previous.y, jumped.y * SECOND_JUMP_VELOCITY_MULTIPLIER),
                jumped.z
        );
        player.hasImpulse = true;
        player.resetFallDistance();
        SAFE_LANDINGS.put(player.getUUID(), player.level().getGameTime() + FALL_PROTECTION_TICKS);
    }

    public static void clear(ServerPlayer player) {
        USED_DOUBLE_JUMPS.remove(player.getUUID());
        SAFE_LANDINGS.remove(player.getUUID());
    }

    public static boolean consumeFallImmunity(ServerPlayer player) {
        Long safeUntil = SAFE_LANDINGS.get(player.getUUID());
        // The immunity is one-shot: a live deadline is removed and reported as true once, and an
        // expired one is removed and reported as false.
        if (safeUntil == null || safeUntil <= player.level().getGameTime()) {
            SAFE_LANDINGS.remove(player.getUUID());
            return false;
        }
        SAFE_LANDINGS.remove(player.getUUID());
        return true;
    }

    private static boolean isEquipped(ServerPlayer player) {
        return CyberwareData.installed(player, CyberwareData.Type.REINFORCED_TENDON);
    }

    private static boolean canReset(ServerPlayer player) {
        return player.onGround()
                || player.isInWater()
                || player.isInLava()
                || player.isFallFlying()
                || player.getAbilities().flying
                || player.getAbilities().mayfly
                || player.isSpectator()
                || player.isPassenger()
                || player.onClimbable();
    }
}
