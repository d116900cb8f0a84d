package net.minecraft.world.level;

/** Stand-in for Minecraft's {@code LevelHeightAccessor}: the build height range. */
public interface LevelHeightAccessor {
    int getMinBuildHeight();
    int getMaxBuildHeight();
}
