package net.minecraft.util;

/** Stand-in for Minecraft's {@code Mth}: the math helpers this project calls. */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    private Mth() {
    }

    /**
     * These use exact Math.sin and Math.cos, unlike Minecraft, which reads a precomputed lookup
     * table, so results can differ slightly from the game's.
     */
    public static float sin(double value) { return (float) Math.sin(value); }
    public static float cos(double value) { return (float) Math.cos(value); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(double value) { return (int) Math.floor(value); }
    public static int ceil(double value) { return (int) Math.ceil(value); }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static long clamp(long value, long min, long max) { return Math.min(Math.max(value, min), max); }
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /** The angle in degrees, wrapped into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Interpolates between two angles the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /** Moves value towards target by at most step. */
    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    /** Like {@link #approach}, for angles: turns the short way round. */
    public static float approachDegrees(float value, float target, float step) {
        float diff = wrapDegrees(target - value);
        return approach(value, value + diff, step);
    }
}
