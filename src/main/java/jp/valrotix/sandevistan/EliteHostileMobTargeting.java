/*
 * On server ticks, Adam Smasher and MaxTac mobs scan every tenth tick for the nearest visible
 * hostile mob within 64 blocks and make it their target. An Adam Smasher that is neither tamed nor
 * sitting also turns toward that target, paths to it at speed 1.7, and strikes it when close
 * enough. The next allowed strike time is kept in the mob's persistent data as game time. Elites
 * are never chosen as targets, so they don't fight each other.
 */
package jp.valrotix.sandevistan;

import java.util.Comparator;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

@EventBusSubscriber(modid = "sandevistan")
public final class EliteHostileMobTargeting {
    private static final double SEARCH_RANGE = 64.0D;
    /**
     * 20.25 is 4.5 squared, so a hit lands within 4.5 blocks; comparing with distanceToSqr avoids
     * a square root.
     */
    private static final double ADAM_MELEE_RANGE_SQR = 20.25D;
    private static final long ADAM_MELEE_INTERVAL_TICKS = 10L;
    /**
     * Holds the earliest game time of the next strike. A missing key reads as 0, so the first
     * strike is allowed at once.
     */
    private static final String ADAM_NEXT_MELEE = "sandevistan.adam_hostile_mob_next_melee";

    private EliteHostileMobTargeting() {
    }

    @SubscribeEvent
    public static void chooseHostileMobTarget(EntityTickEvent.Post event) {
        var entity = event.getEntity();
        if (entity.level().isClientSide || !(entity instanceof Mob elite)) {
            return;
        }
        if (!(elite instanceof AdamSmasherEntity) && !(elite instanceof MaxTacEntity)) {
            return;
        }
        // Throttles the whole scan to once per 10 ticks, which is half a second at 20 ticks per
        // second.
        if (elite.tickCount % 10 != 0) {
            return;
        }
        // A tamed or sitting Adam Smasher is left entirely to its own AI and gets no forced
        // target.
        if (elite instanceof AdamSmasherEntity adam && (adam.isTamed() || adam.isOrderedToSit())) {
            return;
        }
        // inflate(64) gives a box reaching 64 blocks on every side, a cube rather than a sphere.
        // min on squared distance picks the nearest candidate, and null means none qualified.
        LivingEntity closestHostile = elite.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        elite.getBoundingBox().inflate(SEARCH_RANGE),
                        candidate -> isHostileTarget(elite, candidate))
            .stream()
            .min(Comparator.comparingDouble(elite::distanceToSqr))
            .orElse(null);
        if (closestHostile == null) {
            return;
        }
        elite.setTarget(closestHostile);
        if (elite instanceof AdamSmasherEntity adam && elite.level() instanceof ServerLevel level) {
            adam.getLookControl().setLookAt(closestHostile, 360.0F, 360.0F);
            adam.getNavigation().moveTo(closestHostile, 1.7D);
            long now = level.getGameTime();
            // Strikes are attempted only on scan ticks, so the interval acts as a floor. For
            // example, a hit at game time 100 stores 110, and the next scan can strike again only
            // if it falls at 110 or later.
            if (adam.distanceToSqr(closestHostile) <= ADAM_MELEE_RANGE_SQR
                    && adam.getPersistentData().getLong(ADAM_NEXT_MELEE) <= now) {
                adam.doHurtTarget(closestHostile);
                adam.getPersistentData().putLong(ADAM_NEXT_MELEE, now + ADAM_MELEE_INTERVAL_TICKS);
            }
        }
    }

    /**
     * Rejects self, dead or spectating entities, unseen ones, other Adam Smasher or MaxTac mobs,
     * and anything allied to the elite.
     */
    private static boolean isHostileTarget(Mob elite, LivingEntity candidate) {
        return candidate instanceof Enemy
                && candidate != elite
                && candidate.isAlive()
                && !candidate.isSpectator()
                && elite.hasLineOfSight(candidate)
                && !(candidate instanceof AdamSmasherEntity)
                && !(candidate instanceof MaxTacEntity)
                && !elite.isAlliedTo(candidate);
    }
}
