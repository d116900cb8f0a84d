/*
 * Draws the mech through MechModel, baked from its layer, with a 1.10 shadow radius and a
 * MechGlowLayer on top, binding one fixed texture for every mech.
 */
package jp.valrotix.arasakatower.client;

import jp.valrotix.arasakatower.MechEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class MechRenderer extends MobRenderer<MechEntity, MechModel> {

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/arasaka_mech.png");

    public MechRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MechModel(ctx.bakeLayer(MechModel.LAYER)), 1.10F);
        this.addLayer(new MechGlowLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(MechEntity entity) {
        return TEX;
    }
}
