package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a face texture (a skin-layout sheet, transparent outside the face) over the model's head,
 * except on player cyberpsychos, who keep their source player's face.
 */
public final class FaceFixLayer<T extends LivingEntity> extends RenderLayer<T, PlayerModel<T>> {
    private final ResourceLocation texture;

    public FaceFixLayer(RenderLayerParent<T, PlayerModel<T>> parent, ResourceLocation texture) {
        super(parent);
        this.texture = texture;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (entity instanceof CyberpsychoEntity psycho && psycho.isPlayerCyberpsycho()) return;
        // Translucent, as the afterimages draw it; the body's overlay so the face flashes when hurt.
        this.getParentModel().head.render(poseStack, buffer.getBuffer(RenderType.entityTranslucent(texture)),
                packedLight, LivingEntityRenderer.getOverlayCoords(entity, 0.0F));
    }
}
