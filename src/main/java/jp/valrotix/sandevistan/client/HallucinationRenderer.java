/*
 * Renders HallucinationEntity with the wide-armed player model, one fixed texture for every
 * instance, and no ground shadow.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.HallucinationEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * 幻覚の描画。プレイヤーモデルに影のテクスチャを貼り、足元の影は出さない。
 */
public final class HallucinationRenderer extends HumanoidMobRenderer<HallucinationEntity, PlayerModel<HallucinationEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sandevistan",
            "textures/entity/hallucination_shadow.png");

    public HallucinationRenderer(EntityRendererProvider.Context ctx) {
        // The false picks the wide arm layout that matches ModelLayers.PLAYER, and the 0f shadow
        // radius is what removes the shadow.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(HallucinationEntity entity) {
        return TEXTURE;
    }
}
