/*
 * Adds a beam to the private BEAMS list in NekomataLogic by reflection, then sends electric sparks
 * at the muzzle and the impact point. The list and the Beam constructor are looked up together on
 * first use and cached; after a failure the lookup is repeated on the next shot.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.NekomataLogic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** FX on reflection-loaded beams. */
public final class NekoFx {
    private NekoFx() {}

    /**
     * A null spec gives false.
     */
    public static boolean is(GunLogic.Spec g) { return g != null && g.name().contains("NEKOMATA"); }

    private static java.util.List<Object> BEAMS;
    private static java.lang.reflect.Constructor<?> MAKE;

    public static void beam(ServerLevel level, Vec3 eye, Vec3 dest, float charge) {
        try {
            if (MAKE == null) {
                java.lang.reflect.Field beams = NekomataLogic.class.getDeclaredField("BEAMS");
                beams.setAccessible(true);
                BEAMS = (java.util.List<Object>) beams.get(null);
                Class<?> beam = Class.forName("jp.valrotix.sandevistan.NekomataLogic$Beam");
                MAKE = beam.getDeclaredConstructor(ServerLevel.class, Vec3.class, Vec3.class, float.class, long.class);
                MAKE.setAccessible(true);
            }
            // The float argument is 0.7 + 0.4 × charge, so charge 0.5 gives 0.9; the last argument
            // is the current game time.
            BEAMS.add(MAKE.newInstance(level, eye, dest, 0.7f + 0.4f * charge, level.getGameTime()));
        } catch (Throwable t) {
            // The sparks below are still sent when adding the beam fails.
            MAKE = null; // look it up again on the next shot
        }
        // sparks at the muzzle and at the impact
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                eye.x, eye.y, eye.z, 6 + Math.round(10 * charge), 0.15, 0.15, 0.15, 0.25);
        // The impact always gets 8 sparks, while the muzzle count grows with charge: charge 1
        // gives 6 + 10 = 16.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                dest.x, dest.y, dest.z, 8, 0.2, 0.2, 0.2, 0.2);
    }
}
