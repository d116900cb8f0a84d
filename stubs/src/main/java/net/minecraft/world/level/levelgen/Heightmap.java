package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's {@code Heightmap}: only the kinds of surface a height is asked for. */
public class Heightmap {
    /** Which blocks count as the surface. */
    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
