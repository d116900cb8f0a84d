package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's {@code ServerLevelData}: a level's clocks (held and returned); no rain; spawn at (0, 64, 0). */
public class ServerLevelData implements LevelData {
    private long gameTime, dayTime;
    private final BlockPos spawn = new BlockPos(0, 64, 0);

    @Override public long getGameTime() { return gameTime; }
    public void setGameTime(long t) { gameTime = t; }
    @Override public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    @Override public boolean isRaining() { return false; }
    public BlockPos getSpawnPos() { return spawn; }
}
