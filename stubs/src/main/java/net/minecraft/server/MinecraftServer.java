package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code MinecraftServer}: holds its levels, players, commands and
 * data resources. The host builds it, adds its levels and drives its ticks; tasks handed to
 * {@link #execute} run at once.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private GameProfile singleplayerProfile;
    private int tickCount;

    /** Reads the advancements from the data resources, as the game does when a server starts. */
    public MinecraftServer() {
        advancements.reload(resourceManager);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    /** The overworld, or the first level added when there is none. */
    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        return level != null || levels.isEmpty() ? level : levels.values().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }

    public int getTickCount() { return tickCount; }

    /** Counts one server tick (the host ticks the levels and posts the tick events). */
    public void tickServer() { tickCount++; }

    public long getAverageTickTimeNanos() { return 0L; }

    public void execute(Runnable task) { task.run(); }

    /** A console source: no entity, at the overworld's origin, permission level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, null, 4);
    }

    public boolean isDedicatedServer() { return false; }

    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    public boolean isSingleplayerOwner(GameProfile profile) { return profile.equals(singleplayerProfile); }

    private Path worldPath = Path.of("world");

    /** The save directory; the stand-in writes nothing there. */
    public Path getWorldPath(LevelResource resource) { return worldPath; }

    /** Opens another save under this server (host plumbing: the game does it on a world switch). */
    public void setWorldPath(Path path) { worldPath = path; }
}
