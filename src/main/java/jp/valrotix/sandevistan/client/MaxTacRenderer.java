/*
 * Renders the live entity with a MaxTacModel baked from its registered layer and one fixed base
 * texture, puts the optics glow layer on top, and passes 0.52 to the superclass as the shadow
 * radius.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.MaxTacEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class MaxTacRenderer extends HumanoidMobRenderer<MaxTacEntity, MaxTacModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/max_tac.png");

    public MaxTacRenderer(EntityRendererProvider.Context context) {
        super(context, new MaxTacModel(context.bakeLayer(MaxTacModel.LAYER)), 0.52F);
        this.addLayer(new MaxTacOpticsLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(MaxTacEntity entity) {
        return TEXTURE;
    }
}
