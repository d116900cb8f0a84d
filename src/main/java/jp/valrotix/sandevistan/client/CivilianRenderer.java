/*
 * Renders civilians with a player-style model, choosing per entity between the wide and slim arm
 * models and one of 100 skins, both derived from the entity's look value.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.sandevistan.city.CivilianEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * 市民の描画 — プレイヤーモデル + 専用スキンをエンティティの {@code look} で毎描画時に選ぶ。
 *
 * <p>見た目のバリエーションは 100 体ぶんの PNG を {@code textures/entity/civilian/} に
 * 持ち、{@code look} の値でロケーションを直接切替える。
 */
public class CivilianRenderer extends HumanoidMobRenderer<CivilianEntity, PlayerModel<CivilianEntity>> {

    private static final ResourceLocation[] TEX = new ResourceLocation[100];

    static {
        // The texture locations are built once, so per-frame texture lookups do no string work.
        for (int i = 0; i < TEX.length; i++)
            TEX[i] = ResourceLocation.fromNamespaceAndPath(
                    "sandevistan", "textures/entity/civilian/civ_" + i + ".png");
    }

    /** 幅広 (Steve 型) / スリム (Alex 型) の両モデル。 */
    private final PlayerModel<CivilianEntity> wide;
    private final PlayerModel<CivilianEntity> slim;

    public CivilianRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // Kept so render can switch this.model back to the wide model after a slim civilian has
        // been drawn.
        this.wide = this.model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public void render(CivilianEntity e, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buf, int light) {
        // Must be set before super.render, which draws whatever this.model holds; for example,
        // look 7 gives 7 % 4 == 3 and uses the slim model, while a negative look never yields 3
        // and stays wide.
        this.model = e.getLook() % 4 == 3 ? slim : wide;
        super.render(e, yaw, partialTick, pose, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(CivilianEntity e) {
        // floorMod keeps negative looks in range, e.g. look -1 maps to civ_99 and look 103 to
        // civ_3.
        return TEX[Math.floorMod(e.getLook(), TEX.length)];
    }
}
