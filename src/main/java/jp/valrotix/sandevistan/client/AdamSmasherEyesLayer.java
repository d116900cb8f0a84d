/*
 * Adds emissive passes over the Adam Smasher model: the whole model is drawn again at full
 * brightness with the eyes texture, and while the entity is roaring with a visible right arm, that
 * arm is drawn once more with a beam-glow texture whose brightness pulses over time.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.sandevistan.AdamSmasherEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;

public final class AdamSmasherEyesLayer extends RenderLayer<AdamSmasherEntity, AdamSmasherModel<AdamSmasherEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/adam_smasher_eyes.png");
    private static final ResourceLocation BEAM_GLOW = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/adam_smasher_beam_glow.png");

    public AdamSmasherEyesLayer(RenderLayerParent<AdamSmasherEntity, AdamSmasherModel<AdamSmasherEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            AdamSmasherEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        AdamSmasherModel<AdamSmasherEntity> model = getParentModel();
        // RenderType.eyes draws without world lighting, so the texture's visible pixels glow at
        // any light level; the white ARGB tint leaves the texture colours unchanged.
        model.renderToBuffer(poseStack, bufferSource.getBuffer(RenderType.eyes(TEXTURE)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        if (entity.getPose() == Pose.ROARING && model.rightArm.visible) {
            // The sine keeps the factor between 0.30 and 1.00, so glow swings between 76 and 255;
            // at ageInTicks * 0.9, one cycle takes about 7 ticks.
            int glow = (int) (255.0F * (0.65F + 0.35F * Mth.sin(ageInTicks * 0.9F)));
            // Puts glow into all three colour channels with full alpha, giving an opaque grey tint
            // that dims the glow texture evenly.
            int color = 0xFF000000 | glow << 16 | glow << 8 | glow;
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.eyes(BEAM_GLOW));
            // Only the arm part is drawn, on the pose the parent renderer left on the stack, so
            // the glow lines up with the arm.
            model.rightArm.render(poseStack, consumer, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, color);
        }
    }
}
