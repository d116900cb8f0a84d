package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** Stand-in for Minecraft's {@code ServerLevelAccessor}: a world on the server side. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
