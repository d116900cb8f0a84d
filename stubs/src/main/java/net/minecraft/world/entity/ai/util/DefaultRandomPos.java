package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code DefaultRandomPos}: a random spot around the mob (no path check). */
public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        var r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical,
                r.nextInt(2 * horizontal + 1) - horizontal);
    }

    /** A spot up to {@code horizontal} blocks from the mob, on the side away from {@code from}. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        Vec3 dir = away.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : away.normalize();
        return mob.position().add(dir.x * horizontal, 0, dir.z * horizontal);
    }
}
