/*
 * Renders Optical Camo cyberpsychos with the slim player model, the Alex skin and two extra layers
 * for the face and eyes. A visible entity renders normally. For an invisible one, render sets
 * renderingCamo, which makes getTextureLocation return a transparent texture, and clears the
 * entity's invisible flag for the length of the call, so the base renderer draws the body and its
 * layers instead of treating the entity as hidden; both changes are undone in a finally block.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.sandevistan.OpticalCamoCyberpsychoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Full-body camouflage renderer for Optical Camo cyberpsychos, including their slim/alex skin. */
public final class OpticalCyberpsychoRenderer extends HumanoidMobRenderer<OpticalCamoCyberpsychoEntity, PlayerModel<OpticalCamoCyberpsychoEntity>> {
    private static final ResourceLocation ALEX = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/slim/alex.png");
    private static final ResourceLocation TRANSPARENT = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/transparent_player.png");
    private static final ResourceLocation FACE_FIX = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/face_fix_alex.png");
    /**
     * Instance state shared between render and getTextureLocation; it is true only inside render's
     * try block, so the texture choice depends on being asked during that pass.
     */
    private boolean renderingCamo;

    public OpticalCyberpsychoRenderer(EntityRendererProvider.Context ctx) {
        // The true argument selects the slim-arm model to match the Alex skin; 0.5 is the shadow
        // radius.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5f);
        this.addLayer(new FaceFixLayer<>(this, FACE_FIX));
        this.addLayer(new RedEyesLayer<>(this));
    }

    @Override
    public ResourceLocation getTextureLocation(OpticalCamoCyberpsychoEntity entity) {
        return renderingCamo ? TRANSPARENT : ALEX;
    }

    @Override
    public void render(OpticalCamoCyberpsychoEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        boolean hiddenByEffect = entity.isInvisible();
        if (!hiddenByEffect) {
            super.render(entity, yaw, partialTick, pose, buffer, packedLight);
            return;
        }
        // Render with the transparent texture while temporarily clearing the invisible flag.
        renderingCamo = true;
        // This changes the entity's own flag, so anything reading it during this call sees false;
        // the finally block restores true even if rendering throws, so the entity stays invisible
        // outside this pass.
        entity.setInvisible(false);
        try {
            super.render(entity, yaw, partialTick, pose, buffer, packedLight);
        } finally {
            entity.setInvisible(true);
            renderingCamo = false;
        }
    }
}
