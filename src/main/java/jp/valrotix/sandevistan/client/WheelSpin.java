/*
 * Keeps a wheel angle for each vehicle, advances it once per game tick by forward distance over
 * radius, and interpolates between the last two ticks.
 */
package jp.valrotix.sandevistan.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Derives each vehicle's wheel angle from its forward movement. */
public final class WheelSpin {

    /**
     * Each array holds the current angle, the previous angle and the last processed tickCount;
     * weak keys let dropped entities fall out.
     */
    private static final Map<Entity, float[]> STATE = new WeakHashMap<>();

    private WheelSpin() {}

    /** @return wheel rotation in radians, interpolated for the partial tick. */
    public static float angle(Entity vehicle, float radius, float partialTick) {
        float[] state = STATE.computeIfAbsent(vehicle, e -> new float[]{0f, 0f, e.tickCount});
        if (state[2] != vehicle.tickCount) {
            double dx = vehicle.getX() - vehicle.xo;
            double dz = vehicle.getZ() - vehicle.zo;
            float yaw = vehicle.getYRot() * Mth.DEG_TO_RAD;
            // Projects horizontal movement onto the facing direction, so reversing gives a
            // negative distance.
            double forward = dx * -Mth.sin(yaw) + dz * Mth.cos(yaw);
            if (Math.abs(forward) > 3.0) {
                forward = 0.0; // teleport, not driving
            }
            state[1] = state[0];
            // Distance divided by radius gives rolling without slip; wrapping at 128π keeps float
            // precision.
            state[0] = (float) ((state[0] + forward / Math.max(0.05f, radius)) % (Math.PI * 128.0));
            // A wrap jumps far more than 10, so the previous angle snaps forward instead of
            // lerping back through it.
            if (Math.abs(state[0] - state[1]) > 10f) {
                state[1] = state[0];
            }
            state[2] = vehicle.tickCount;
        }
        return Mth.lerp(partialTick, state[1], state[0]);
    }
}
