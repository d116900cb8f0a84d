/*
 * Routes player damage onto police cars. ray hurts the nearest car along a shot line, cone hits
 * cars in a forward cone, touch hits every car around the player, and punch deals a heavy
 * bare-fist hit for players with gorilla-arm cyberware. Every path filters through ok, which
 * accepts only living police cars the player is not riding. Damage is always applied as a player
 * attack from the shooter.
 */
package jp.valrotix.sandevistan.extra;

import java.util.Optional;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.PoliceCarEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class CarHits {
    private CarHits() {
    }

    static boolean ok(ServerPlayer player, Entity entity) {
        return entity instanceof PoliceCarEntity car && car.isAlive() && !car.hasPassenger(player);
    }

    /**
     * Cuts the line short at the first collider block, then hurts the car whose box (grown by 0.1)
     * the line enters nearest to from; returns whether the hurt was accepted.
     */
    public static boolean ray(ServerLevel level, ServerPlayer shooter, Vec3 from, Vec3 dir,
                              double range, float damage) {
        Vec3 to = from.add(dir.scale(range));
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        if (block.getType() == HitResult.Type.BLOCK) {
            to = block.getLocation();
        }
        PoliceCarEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(shooter,
                new AABB(from, to).inflate(1.0), e -> ok(shooter, e))) {
            Optional<Vec3> crossing = entity.getBoundingBox().inflate(0.1).clip(from, to);
            if (crossing.isPresent() && crossing.get().distanceToSqr(from) < bestDist) {
                bestDist = crossing.get().distanceToSqr(from);
                best = (PoliceCarEntity) entity;
            }
        }
        if (best == null) {
            return false;
        }
        return best.hurt(shooter.damageSources().playerAttack(shooter), damage);
    }

    /**
     * Counts cars whose hurt was accepted; range uses the box point closest to the eye, so a long
     * car counts by its near edge.
     */
    public static int cone(ServerPlayer shooter, double range, float damage) {
        if (!(shooter.level() instanceof ServerLevel level)) {
            return 0;
        }
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getLookAngle();
        int hit = 0;
        for (Entity entity : level.getEntities(shooter,
                shooter.getBoundingBox().inflate(range + 2.0), e -> ok(shooter, e))) {
            AABB box = entity.getBoundingBox();
            Vec3 nearest = new Vec3(
                    Math.max(box.minX, Math.min(eye.x, box.maxX)),
                    Math.max(box.minY, Math.min(eye.y, box.maxY)),
                    Math.max(box.minZ, Math.min(eye.z, box.maxZ)));
            Vec3 toward = box.getCenter().subtract(eye);
            if (nearest.distanceTo(eye) > range) {
                continue;
            }
            // A dot product of at least 0.3 keeps cars whose centre lies within about 72.5 degrees
            // of the look direction.
            if (toward.normalize().dot(look) < 0.3) {
                continue;
            }
            if (entity.hurt(shooter.damageSources().playerAttack(shooter), damage)) {
                hit++;
            }
        }
        return hit;
    }

    /**
     * Hurts every accepted car whose box touches the player's box grown by radius, with no
     * separate distance check.
     */
    public static void touch(ServerPlayer shooter, double radius, float damage) {
        if (!(shooter.level() instanceof ServerLevel level)) {
            return;
        }
        for (Entity entity : level.getEntities(shooter,
                shooter.getBoundingBox().inflate(radius), e -> ok(shooter, e))) {
            entity.hurt(shooter.damageSources().playerAttack(shooter), damage);
        }
    }

    /**
     * Any of the three gorilla-arm types counts; any throwable from the lookup is treated as not
     * installed.
     */
    static boolean gorilla(ServerPlayer player) {
        try {
            return CyberwareData.installed(player, CyberwareData.Type.GORILLA_ARMS)
                    || CyberwareData.installed(player, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                    || CyberwareData.installed(player, CyberwareData.Type.TOXIC_GORILLA_ARMS);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs at LOW priority and skips events that earlier handlers already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void punch(AttackEntityEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !ok(player, event.getTarget())) {
            return;
        }
        if (!player.getMainHandItem().isEmpty() || !gorilla(player)) {
            return;
        }
        // Cancels the normal attack and deals 45 times the charge, with the charge floored at 0.2,
        // so damage ranges from 9 to 45; e.g. half charge gives 22.5. The attack ticker is then
        // reset so the next punch has to recharge.
        event.setCanceled(true);
        float charge = player.getAttackStrengthScale(0.5f);
        player.resetAttackStrengthTicker();
        player.swing(InteractionHand.MAIN_HAND, true);
        event.getTarget().hurt(player.damageSources().playerAttack(player),
                45.0f * Math.max(0.2f, charge));
    }
}
