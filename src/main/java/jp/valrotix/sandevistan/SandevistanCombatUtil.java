/*
 * Stateless steering helpers for mobs. They pick the incoming projectile that will pass closest
 * soonest, sidestep it, and move toward or away from a target. Each method reads current positions
 * and velocities and writes navigation goals or velocity directly.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class SandevistanCombatUtil {
    private SandevistanCombatUtil() {}

    public static Projectile findIncomingProjectile(Mob mob, double radius) {
        Projectile closest = null;
        double bestTime = Double.MAX_VALUE;
        for (Projectile projectile : mob.level().getEntitiesOfClass(
                Projectile.class,
                mob.getBoundingBox().inflate(radius),
                candidate -> candidate.isAlive() && !candidate.isRemoved())) {
            Entity owner = projectile.getOwner();
            // Projectiles from the mob itself or its allies are ignored; a projectile with no
            // owner still counts as a threat.
            if (owner == mob || owner != null && mob.isAlliedTo(owner)) {
                continue;
            }
            Vec3 velocity = projectile.getDeltaMovement();
            double speedSqr = velocity.lengthSqr();
            // A squared speed below 0.0025 means under 0.05 blocks per tick, treated as not
            // moving.
            if (speedSqr < 0.0025D) {
                continue;
            }
            Vec3 center = mob.position().add(0.0, mob.getBbHeight() * 0.5D, 0.0);
            Vec3 origin = center.subtract(projectile.position());
            // Ticks until closest approach, (origin · v) / |v|². A projectile 10 blocks away
            // moving 2 per tick straight at the mob gives 20 / 4 = 5.
            double time = origin.dot(velocity) / speedSqr;
            // Negative means moving away; anything past 12 ticks is too far ahead to react to.
            if (time < 0.0D || time > 12.0D) {
                continue;
            }
            Vec3 closestPoint = origin.subtract(velocity.scale(time));
            // The miss distance must fall inside this radius, which is never below 1.35. A mob 0.6
            // wide gives 1.3, so 1.35 applies.
            double threatRadius = Math.max(1.35D, mob.getBbWidth() * 0.75D + 0.85D);
            if (closestPoint.lengthSqr() > threatRadius * threatRadius) {
                continue;
            }
            // Among threats, the one arriving soonest wins.
            if (time < bestTime) {
                bestTime = time;
                closest = projectile;
            }
        }
        return closest;
    }

    public static void dodgeProjectile(Mob mob, Projectile projectile, double horizontalSpeed) {
        if (projectile == null) {
            return;
        }
        Vec3 velocity = projectile.getDeltaMovement();
        Vec3 side = new Vec3(velocity.x, 0.0D, velocity.z);
        // A nearly vertical projectile has no usable horizontal heading, so the mob's own facing
        // is used instead.
        if (side.lengthSqr() < 0.00001D) {
            side = mob.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        }
        if (side.lengthSqr() < 0.00001D) {
            return;
        }
        side = side.normalize();
        // (-z, 0, x) turns the heading 90 degrees. The parity of the entity id picks the side, so
        // each mob always dodges to the same side of the projectile's path.
        Vec3 dodge = new Vec3(-side.z, 0.0D, side.x);
        if ((mob.getId() & 1) == 0) {
            dodge = dodge.scale(-1.0D);
        }
        Vec3 current = mob.getDeltaMovement();
        mob.getNavigation().stop();
        // Stopping navigation keeps the path from overriding the dodge. Vertical speed is kept at
        // 0.08 or more for a small hop.
        mob.setDeltaMovement(dodge.x * horizontalSpeed, Math.max(current.y, 0.08D), dodge.z * horizontalSpeed);
        mob.hasImpulse = true;
    }

    public static void closeGap(Mob mob, LivingEntity target, double speed) {
        if (target == null || !target.isAlive()) {
            return;
        }
        // Does nothing if the target is null or dead.
        mob.getNavigation().moveTo(target, speed);
    }

    public static void openRange(Mob mob, LivingEntity target, double speed, double distance) {
        if (target == null || !target.isAlive()) {
            return;
        }
        Vec3 away = mob.position().subtract(target.position());
        away = new Vec3(away.x, 0.0D, away.z);
        // If the mob and target share a horizontal position, the reverse of the mob's facing is
        // used instead.
        if (away.lengthSqr() < 0.00001D) {
            Vec3 look = mob.getLookAngle();
            away = new Vec3(-look.x, 0.0D, -look.z);
        }
        if (away.lengthSqr() < 0.00001D) {
            return;
        }
        away = away.normalize();
        double x = mob.getX() + away.x * distance;
        double z = mob.getZ() + away.z * distance;
        mob.getNavigation().moveTo(x, mob.getY(), z, speed);

        Vec3 current = mob.getDeltaMovement();
        // Keeps 35% of the current horizontal velocity plus a 0.32 push away; a current x of 0.2
        // moving straight away becomes 0.07 + 0.32 = 0.39.
        mob.setDeltaMovement(current.x * 0.35D + away.x * 0.32D, current.y, current.z * 0.35D + away.z * 0.32D);
        mob.hasImpulse = true;
    }
}
