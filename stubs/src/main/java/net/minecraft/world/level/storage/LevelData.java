package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's {@code LevelData}: a level's clocks and weather. */
public interface LevelData {
    long getGameTime();
    long getDayTime();
    boolean isRaining();
}
