/*
 * Counts down a per-entity cooldown on each server tick of a player-derived cyberpsycho that has
 * the projectile launcher source cyberware. When the cooldown is spent it fires a fire charge from
 * near the hand at the target, if range and line of sight allow. Each shot resets the cooldown to
 * a random interval, plays a sound and sends smoke at the muzzle.
 */
package jp.valrotix.sandevistan;

import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.sandevistan.norris.JamesNorrisEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PlayerCyberpsychoLauncher {
    private static final int FIRST_COOLDOWN = 60;
    private static final int INTERVAL = 180;
    /**
     * Weak keys let an entry go away once its entity is no longer referenced; entries are kept per
     * entity object, not per UUID.
     */
    private static final Map<CyberpsychoEntity, Integer> COOLDOWN = new WeakHashMap<>();

    private PlayerCyberpsychoLauncher() {
    }

    public static void tick(CyberpsychoEntity entity) {
        if (entity.level().isClientSide || !entity.isPlayerCyberpsycho() || !PsychoSource.has(entity, CyberwareData.Type.PROJECTILE_LAUNCHER))
            return;
        // An entity without an entry starts at 60, so its first shot comes at least 60 calls after
        // it qualifies.
        int time = COOLDOWN.getOrDefault(entity, FIRST_COOLDOWN);
        if (time > 0) {
            COOLDOWN.put(entity, time - 1);
            return;
        }
        LivingEntity target = entity.getTarget();
        // Once the countdown reaches 0 it stays there, so a missing or out-of-range target only
        // delays the shot until one qualifies.
        if (target == null || !target.isAlive()) return;
        double distance = entity.distanceTo(target);
        // Fire only at targets between 7 and 40 blocks away that are in line of sight.
        if (distance <= 7.0D || distance >= 40.0D || !entity.hasLineOfSight(target)) return;

        ServerLevel level = (ServerLevel) entity.level();
        // 180 plus 0 to 99 gives 180 to 279 ticks before the next shot.
        COOLDOWN.put(entity, INTERVAL + entity.getRandom().nextInt(100));
        Vec3 muzzle = hand(entity).add(0.0D, 0.2D, 0.0D);
        // Aims half a block below the target's eyes.
        Vec3 direction = target.getEyePosition().add(0.0D, -0.5D, 0.0D).subtract(muzzle).normalize();
        ProjectileLauncherFireChargeEntity fireCharge = new ProjectileLauncherFireChargeEntity(level, entity, direction);
        fireCharge.setPos(muzzle.x, muzzle.y, muzzle.z);
        level.addFreshEntity(fireCharge);
        JamesNorrisEntity.LAUNCHED.put(fireCharge, Boolean.TRUE);

        entity.swing(InteractionHand.MAIN_HAND);
        entity.playSound(SandevistanMod.PROJECTILE_LAUNCHER_FIRE.get(), 1.4F, 0.9F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 6, 0.1D, 0.1D, 0.1D, 0.03D);
    }

    /**
     * Estimates the firing point as 1.1 blocks along the look direction, 0.45 blocks along the
     * body's sideways axis (-X at yaw 0) and 0.55 blocks below the eyes.
     */
    static Vec3 hand(LivingEntity entity) {
        float yaw = entity.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        Vec3 forward = entity.getLookAngle().scale(1.1D);
        Vec3 eyes = entity.getEyePosition().add(forward).add(right.scale(0.45D)).add(0.0D, -0.55D, 0.0D);
        return eyes;
    }
}
