package net.minecraft.world.level;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's {@code LevelAccessor}: a world that can be read and changed. */
public interface LevelAccessor extends LevelReader {
    RandomSource getRandom();
}
