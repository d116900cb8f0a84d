/*
 * Renders any Mob with the wide-armed player model and one fixed skin, chosen by name when the
 * renderer is built.
 */
package jp.valrotix.sandevistan.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * プレイヤーと同じ humanoid モデルに指定スキンを貼る汎用の描画。
 */
public final class CyberHumanRenderer<T extends Mob> extends HumanoidMobRenderer<T, PlayerModel<T>> {

    private final ResourceLocation texture;

    public CyberHumanRenderer(EntityRendererProvider.Context ctx, String skinName, float shadow) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), shadow);
        // For example, skinName "foo" resolves to sandevistan:textures/entity/foo.png.
        this.texture = ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "textures/entity/" + skinName + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }
}
