/*
 * Adds a second pass over the live entity's model, already posed by its renderer, and draws it
 * with the glow texture in the eyes render type. It ignores the incoming packed light and the
 * animation arguments.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.sandevistan.MaxTacEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class MaxTacOpticsLayer extends RenderLayer<MaxTacEntity, MaxTacModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/max_tac_glow.png");

    public MaxTacOpticsLayer(RenderLayerParent<MaxTacEntity, MaxTacModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, MaxTacEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.eyes(TEXTURE));
        // A fixed light value and untinted opaque white are used, so the pass neither changes with
        // world light nor takes a tint.
        this.getParentModel().renderToBuffer(poseStack, consumer, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
