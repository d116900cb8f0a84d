/*
 * Renders the Adam Smasher mob as a humanoid model enlarged 1.58 times with a 0.92 shadow radius,
 * adds the emissive eyes layer on top, and lifts the model while it is knocked down or sitting.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.sandevistan.AdamSmasherEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class AdamSmasherRenderer
        extends HumanoidMobRenderer<AdamSmasherEntity, AdamSmasherModel<AdamSmasherEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/adam_smasher.png");

    public AdamSmasherRenderer(EntityRendererProvider.Context context) {
        super(context, new AdamSmasherModel<>(context.bakeLayer(AdamSmasherModel.LAYER)), 0.92F);
        addLayer(new AdamSmasherEyesLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(AdamSmasherEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(AdamSmasherEntity entity, PoseStack poseStack, float partialTickTime) {
        if (entity.isKnockedDown()) {
            // Raise the model gradually as the knockdown animation settles.
            float progress = (entity.getKnockdownAnimationTicks() - 8.0F) / 16.0F;
            // Up to tick 8 settle stays 0, and from tick 24 on it stays 1; at tick 16 it is 0.5,
            // which lifts the model 0.24 + 0.405 = 0.645 blocks.
            float settle = Math.max(0.0F, Math.min(1.0F, progress));
            // The translation comes before the scale, so these offsets are in unscaled block
            // units.
            poseStack.translate(0.0D, 0.24D + 0.81D * settle, 0.0D);
            poseStack.scale(1.58F, 1.58F, 1.58F);
        } else if (entity.isOrderedToSit()) {
            poseStack.translate(0.0D, 0.55D, 0.0D);
            poseStack.scale(1.58F, 1.58F, 1.58F);
        } else {
            poseStack.scale(1.58F, 1.58F, 1.58F);
        }
    }
}
