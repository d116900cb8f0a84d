package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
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

    /**
     * What the player looks at, into {@code Minecraft.hitResult}: the nearest pickable entity along
     * the view within 3 blocks, else the block within 4.5 (the game's reaches), else a miss.
     */
    public void pick(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.level == null) return;
        HitResult block = camera.pick(4.5, partialTick, false);
        Vec3 eye = camera.getEyePosition(partialTick), view = camera.getViewVector(1.0F).scale(3.0);
        double reach = Math.min(9.0, block.getType() == HitResult.Type.MISS ? 9.0 : eye.distanceToSqr(block.getLocation()));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, eye.add(view),
                camera.getBoundingBox().expandTowards(view).inflate(1.0), e -> !e.isSpectator() && e.isPickable(), reach);
        mc.hitResult = entity != null ? entity : block;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
