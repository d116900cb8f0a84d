package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's {@code GameRenderer}: holds the main camera; a frame turns the player
 * by the mouse, posts the level's last render stage and draws the HUD (the world and screens are
 * not drawn).
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public void render(DeltaTracker delta, boolean renderLevel) {
        Minecraft mc = Minecraft.getInstance();
        mc.mouseHandler.turnPlayer();
        if (!renderLevel || mc.level == null) return;
        // The level itself is not drawn; Forge's last level stage is posted, with plain matrices.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL,
                new LevelRenderer(), new Matrix4f(), new Matrix4f(), 0, mainCamera, new Frustum()));
        if (!mc.options.hideGui) mc.gui.render(new GuiGraphics(), delta);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
