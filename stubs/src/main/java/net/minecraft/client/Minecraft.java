/*
 * One shared client whose public fields are set from outside, with the GUI size fixed at 480 by
 * 270 and posted tasks run at once.
 */
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * Stand-in for Minecraft's client {@code Minecraft}: one plain instance whose public fields the
 * host fills in (player, level, connection, ...); screens open and close for real.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** Scaled GUI size the stand-in window reports to screens and the HUD. */
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public Screen screen;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public HitResult hitResult;
    public final File gameDirectory = new File(System.getProperty("java.io.tmpdir"), "standin-game");
    /** Stand-in plumbing: set by the host. */
    public ClientPacketListener connection;
    public MinecraftServer singleplayerServer;
    public ServerData currentServer;
    public Entity cameraEntity;
    public ResourceManager resourceManager;
    private final Window window = new Window();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final SkinManager skinManager = new SkinManager();
    /**
     * This tracker is fixed, so the partial tick is always 1, where Minecraft's value changes each
     * frame.
     */
    private final DeltaTracker timer = DeltaTracker.ONE;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen ({@code removed}) and initialises the new one at the GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** True while a pausing screen is open, as in single player. */
    public boolean isPaused() {
        // This pauses whenever a pausing screen is open, while Minecraft also needs a
        // single-player server that is not published to LAN.
        return screen != null && screen.isPauseScreen();
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public DeltaTracker getDeltaTracker() {
        return timer;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Runs the task at once on the calling thread, while Minecraft's tell queues it for the client
     * thread.
     */
    public void tell(Runnable task) {
        task.run();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * Always null here, where Minecraft returns the active overlay, such as the loading overlay.
     */
    public Overlay getOverlay() {
        return null;
    }

    public Window getWindow() {
        return window;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
