package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code LandRandomPos}: as {@link DefaultRandomPos} (no ground check). */
public final class LandRandomPos {
    private LandRandomPos() {}

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        return DefaultRandomPos.getPosAway(mob, horizontal, vertical, from);
    }
}
