package net.minecraft.world.level;

/** Stand-in for Minecraft's {@code LevelReader}: a readable world. */
public interface LevelReader extends BlockGetter {
}
