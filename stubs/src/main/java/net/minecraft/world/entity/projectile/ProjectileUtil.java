package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code ProjectileUtil}: segment-versus-box hit tests. */
public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The entity in the box whose (slightly grown) box the segment enters first, or null. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter) {
        return nearest(level, projectile, from, to, box, filter, 0.3, Double.MAX_VALUE);
    }

    /** As above for a shooter's reach: the nearest hit within {@code maxDistSqr} of {@code from}. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            double maxDistSqr) {
        return nearest(shooter.level(), shooter, from, to, box, filter, 0.0, maxDistSqr);
    }

    private static EntityHitResult nearest(Level level, Entity self, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            double grow, double maxDistSqr) {
        EntityHitResult best = null;
        double bestD = maxDistSqr;
        for (Entity e : level.getEntities(self, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(grow);
            Vec3 at = bb.contains(from) ? from : bb.clip(from, to).orElse(null);
            if (at == null) continue;
            double d = from.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = new EntityHitResult(e, at);
            }
        }
        return best;
    }

    /** What the entity hits moving by its current motion this tick: the first block or entity on the way. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.position(), motion = projectile.getDeltaMovement(), to = from.add(motion);
        HitResult hit = projectile.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult e = getEntityHitResult(projectile.level(), projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return e != null ? e : hit;
    }
}
