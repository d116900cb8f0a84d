package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code ServerPlayer}: the server side of a player (connection may be null). */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    /** Moves the player, into the given level if it is another one. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    public void sendSystemMessage(Component message, boolean actionBar) { displayClientMessage(message, actionBar); }

    public BlockPos getRespawnPosition() { return respawnPosition; }

    /**
     * Stores only the dimension and position, and ignores angle, forced and message. The game also
     * keeps the angle and the forced flag, and can tell the player that the point was set.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        respawnDimension = dimension;
        respawnPosition = pos;
    }

    public ServerStatsCounter getStats() { return stats; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public void awardStat(Stat<?> stat) { stats.increment(this, stat, 1); }

    public Entity getCamera() { return camera == null ? this : camera; }

    /**
     * Grants every permission level in this stub. The game compares the level with the player's
     * operator permission level.
     */
    public boolean hasPermissions(int level) { return true; }

    private int containerCounter;

    /**
     * Opens the provider's menu here and, as the open-screen packet would in this in-process game,
     * the client's own menu of that type with its registered screen.
     */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.containerMenu = menu.getType().create(containerCounter, mc.player.getInventory());
            MenuScreens.create(mc.player.containerMenu, mc, provider.getDisplayName());
        }
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu here and its screen on the client. */
    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.screen != null) mc.setScreen(null);
    }
}
