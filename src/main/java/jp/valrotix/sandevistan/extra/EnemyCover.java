/*
 * Adds a cover-seeking goal to eligible mobs as they join a server level. TakeCover fires when its
 * target is alive, visible and between 4 and 40 blocks away, and only if the mob was hurt since
 * the last such check or wins a 1-in-80 roll. find then tests random nearby spots with a block ray
 * from the target's eyes. The goal moves to the spot, then holds there standing or crouching, and
 * stop sets a cooldown.
 */
package jp.valrotix.sandevistan.extra;

import java.util.EnumSet;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.MaxTacEntity;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.NcpdEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Police and armed enemies take cover from their target: they run to a nearby
 * spot out of the target's sight and stand or crouch there for a while.
 * Bosses, cyberpsychos and MaxTac don't.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class EnemyCover {
    private EnemyCover() {}

    /**
     * The order matters: cyberpsychos and bosses are rejected before the police rule, so a police
     * boss gets no goal, and other mobs qualify only when armed and not MaxTac.
     */
    static boolean eligible(LivingEntity e) {
        if (!(e instanceof PathfinderMob)) return false;
        if (e instanceof CyberpsychoEntity) return false;
        if (Stealth.boss(e)) return false;
        if (e instanceof NcpdEntity) return true; // police always take cover
        return WeaponDrops.armedEnemy(e)
                && !(e instanceof MaxTacEntity)
                && !(e instanceof MaxTacOperatorEntity);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        if (!(e.getEntity() instanceof PathfinderMob m)) return;
        if (!eligible(m)) return;
        // Priority 1 is high in this selector; the goal claims only the MOVE flag, so goals using
        // other flags can still run beside it.
        m.goalSelector.addGoal(1, new TakeCover(m));
    }

    /**
     * Casts a ray from the target's eyes to a point eye blocks above the spot, using block
     * collision shapes and ignoring fluids; the spot is hidden when a block is hit first.
     */
    static boolean hidden(PathfinderMob m,
                          LivingEntity t,
                          double x, double y, double z, double eye) {
        Vec3 se = t.getEyePosition();
        Vec3 spot = new Vec3(x, y + eye, z);
        HitResult hr = m.level().clip(new ClipContext(se, spot,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, t));
        return hr.getType() == HitResult.Type.BLOCK;
    }

    /**
     * Phase 0 travels to spot within 60 ticks; phase 1 holds there for 30 to 69 ticks.
     */
    static final class TakeCover extends Goal {
        final PathfinderMob m;
        Vec3 spot;
        /**
         * cooldown counts canUse calls, not ticks, and is set only by stop.
         */
        int phase, timer, cooldown;
        boolean crouch;
        TakeCover(PathfinderMob mob) {
            m = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }
        LivingEntity target() {
            LivingEntity t = m.getTarget();
            return t != null && t.isAlive() ? t : null;
        }
        @Override public boolean canUse() {
            // While cooling down, each call uses up one step without checking anything else.
            if (cooldown > 0) { cooldown--; return false; }
            LivingEntity t = target();
            if (t == null || !m.hasLineOfSight(t)) return false;
            if (m.distanceToSqr(t) > 40 * 40 || m.distanceToSqr(t) < 4 * 4) return false;
            // take cover when just hurt, otherwise on a 1-in-80 roll
            boolean hurt = lastHealth >= 0 && m.getHealth() < lastHealth;
            // Health is stored only when the range filters pass, so damage taken while out of
            // range is still seen at the next passing check.
            lastHealth = m.getHealth();
            if (!hurt && m.getRandom().nextInt(80) != 0) return false;
            return find(t);
        }
        /**
         * Starts at -1, so the first passing check never counts as hurt.
         */
        float lastHealth = -1f;
        boolean find(LivingEntity t) {
            BlockPos at = m.blockPosition();
            for (int tries = 0; tries < 28; tries++) {
                // dx and dz each range from -8 to 8, a 17 by 17 area around the mob.
                int dx = m.getRandom().nextInt(17) - 8, dz = m.getRandom().nextInt(17) - 8;
                // Each column is tried from one block above down to two below; a spot needs a
                // sturdy top face beneath it and two blocks of empty collision space.
                for (int dy = 1; dy >= -2; dy--) {
                    BlockPos s = at.offset(dx, dy, dz);
                    if (!m.level().getBlockState(s.below()).isFaceSturdy(m.level(), s.below(),
                            Direction.UP)) continue;
                    if (!m.level().getBlockState(s).getCollisionShape(m.level(), s).isEmpty()) continue;
                    if (!m.level().getBlockState(s.above()).getCollisionShape(m.level(), s.above()).isEmpty()) continue;
                    double cx = s.getX() + 0.5, cz = s.getZ() + 0.5;
                    // Spots more than 32 blocks from the target are rejected.
                    if (t.distanceToSqr(cx, s.getY(), cz) > 32 * 32) continue;
                    // A spot that hides the mob's full eye height is taken as standing cover;
                    // failing that, hiding a point 0.9 blocks up means crouching cover.
                    if (hidden(m, t, cx, s.getY(), cz, m.getEyeHeight())) {
                        spot = new Vec3(cx, s.getY(), cz);
                        crouch = false; return true;
                    }
                    if (hidden(m, t, cx, s.getY(), cz, 0.9)) {
                        spot = new Vec3(cx, s.getY(), cz);
                        crouch = true; return true;
                    }
                }
            }
            return false;
        }
        @Override public void start() {
            phase = 0; timer = 60;
            // 1.3 is the navigation speed modifier, faster than the mob's normal walk.
            m.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.3);
        }
        @Override public boolean canContinueToUse() {
            // Ends when the target is lost or the current phase's timer runs out, so slow travel
            // can end the goal before the spot is reached.
            return target() != null && timer > 0;
        }
        @Override public void tick() {
            timer--;
            LivingEntity t = target();
            if (t != null) m.getLookControl().setLookAt(t, 30f, 30f);
            if (phase == 0) {
                // Arrival means within about 0.9 blocks (the square root of 0.8), or that the path
                // has ended even if the spot was never reached.
                if (m.position().distanceToSqr(spot) < 0.8 || m.getNavigation().isDone()) {
                    phase = 1; timer = 30 + m.getRandom().nextInt(40);
                    m.getNavigation().stop();
                }
            } else {
                // Navigation is stopped on every hold tick to keep the mob in place.
                m.getNavigation().stop();
                m.setPose(crouch ? Pose.CROUCHING
                        : Pose.STANDING);
            }
        }
        @Override public void stop() {
            // The pose is reset because the hold may have left the mob crouching.
            m.setPose(Pose.STANDING);
            // The next cover attempt waits 60 to 119 canUse calls.
            cooldown = 60 + m.getRandom().nextInt(60);
            spot = null;
        }
    }
}
