/*
 * A render layer for any living entity drawn on a PlayerModel. It redraws the parent model with
 * the red-eyes texture in the eyes render type at full brightness. Cyberpsychos flagged as player
 * cyberpsychos are skipped.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Draws a fullbright red-eyes overlay, except on player cyberpsychos. */
public final class RedEyesLayer<T extends LivingEntity> extends RenderLayer<T, PlayerModel<T>> {
    private static final ResourceLocation TEX =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/red_eyes.png");

    public RedEyesLayer(RenderLayerParent<T, PlayerModel<T>> p) {
        super(p);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Entities that are not cyberpsychos always get the overlay.
        if (entity instanceof CyberpsychoEntity psycho && psycho.isPlayerCyberpsycho()) return;
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(TEX));
        // Full brightness makes the eyes glow whatever the world light, and no overlay means no
        // hurt tint. Opaque white leaves the texture colours unchanged.
        this.getParentModel().renderToBuffer(poseStack, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
