/*
 * Produces server-side charge effects for CyberSkeletonEntity. charge reads the entity's private
 * wellTicks counter by reflection. While it is positive, each tick sends blue and white dust and
 * sparks at two shoulder points, with intensity rising as the counter falls, plus a beacon hum
 * every 5 ticks. The last value is kept in persistent data "sande_crush_glow", so the first tick
 * after charging ends sends one spark burst and removes that key.
 */
package jp.valrotix.sandevistan.extra;

import java.lang.reflect.Field;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberSkeletonEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class SkeletonCharge {

    private static final net.minecraft.core.particles.DustParticleOptions BLUE =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.25f, 0.6f, 1.0f), 1.6f);
    private static final net.minecraft.core.particles.DustParticleOptions CORE =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.75f, 0.92f, 1.0f), 0.9f);
    /**
     * The counter value taken as the start of the charge: at 26 the ramp is 0.
     */
    private static final int WELL_TICKS = 26;
    /**
     * The Field is looked up on first use and cached for every later call.
     */
    private static Field wellTicksField;
    /**
     * Once set by any reflection failure, it stays set, and charge returns 0 for every skeleton
     * from then on.
     */
    private static boolean failed;

    private SkeletonCharge() {
    }

    public static int charge(CyberSkeletonEntity skeleton) {
        if (failed) return 0;
        try {
            if (wellTicksField == null) {
                wellTicksField = CyberSkeletonEntity.class.getDeclaredField("wellTicks");
                wellTicksField.setAccessible(true);
            }
            return wellTicksField.getInt(skeleton);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            failed = true;
            return 0;
        }
    }

    public static Vec3[] shoulders(CyberSkeletonEntity skeleton) {
        // The forward vector is (-sin yaw, cos yaw) and the perpendicular is (-fz, fx). The centre
        // sits 0.42 widths opposite the forward direction at 84% height, and the two points lie
        // 0.36 widths to either side. Example: width 1 at yaw 0 puts the points at x ±0.36 and z
        // -0.42 from the entity.
        float yaw = skeleton.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -fz;
        double rz = fx;
        double width = skeleton.getBbWidth();
        double forward = width * 0.42;
        double shoulder = width * 0.36;
        double up = skeleton.getBbHeight() * 0.84;
        Vec3 centre = skeleton.position().add(-fx * forward, up, -fz * forward);
        return new Vec3[] {
                centre.add(rx * shoulder, 0, rz * shoulder),
                centre.add(-rx * shoulder, 0, -rz * shoulder),
        };
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CyberSkeletonEntity skeleton)) return;
        if (!(skeleton.level() instanceof ServerLevel level)) return;
        int ticks = charge(skeleton);
        // Read before it is overwritten below, so it holds the previous tick's value and signals
        // that charging just stopped.
        int fadeRef = skeleton.getPersistentData().getInt("sande_crush_glow");
        if (ticks > 0) {
            skeleton.getPersistentData().putInt("sande_crush_glow", ticks);
            // The ramp climbs from 0 toward 1 as the counter falls. Example: ticks 13 gives ramp
            // 0.5, so 5 blue dust, 4 sparks and a hum pitch of 1.8.
            float ramp = 1.0f - ticks / (float) WELL_TICKS;
            for (Vec3 hand : shoulders(skeleton)) {
                int rate = 3 + (int) (ramp * 5);
                level.sendParticles(BLUE, hand.x, hand.y, hand.z,
                        rate, 0.12, 0.12, 0.12, 0.0);
                level.sendParticles(CORE, hand.x, hand.y, hand.z,
                        2, 0.04, 0.04, 0.04, 0.0);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hand.x, hand.y, hand.z,
                        2 + (int) (ramp * 4), 0.18, 0.18, 0.18, 0.08);
                // Every third tick, each shoulder gets a jagged arc of six spark points toward a
                // random spot up to 0.6 blocks out horizontally and up to 0.8 blocks up, each
                // point jittered by up to 0.06 blocks.
                if (skeleton.tickCount % 3 == 0) {
                    Vec3 stray = hand.add((level.random.nextDouble() - 0.5) * 1.2,
                            level.random.nextDouble() * 0.8,
                            (level.random.nextDouble() - 0.5) * 1.2);
                    for (int seg = 0; seg <= 5; seg++) {
                        Vec3 jit = hand.lerp(stray, seg / 5.0).add(
                                (level.random.nextDouble() - 0.5) * 0.12,
                                (level.random.nextDouble() - 0.5) * 0.12,
                                (level.random.nextDouble() - 0.5) * 0.12);
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, jit.x, jit.y, jit.z,
                                1, 0, 0, 0, 0);
                    }
                }
            }
            if (skeleton.tickCount % 5 == 0) {
                // The hum plays 2 blocks above the feet, and its pitch rises with the ramp from
                // 1.6 toward 2.0.
                level.playSound(null, skeleton.getX(), skeleton.getY() + 2, skeleton.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 0.6f,
                        1.6f + ramp * 0.4f);
            }
        } else if (fadeRef > 0) {
            // The key is removed first, so the 24-spark burst at each shoulder happens only once
            // per charge.
            skeleton.getPersistentData().remove("sande_crush_glow");
            for (Vec3 hand : shoulders(skeleton)) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hand.x, hand.y, hand.z,
                        24, 0.3, 0.3, 0.3, 0.35);
            }
        }
    }
}
