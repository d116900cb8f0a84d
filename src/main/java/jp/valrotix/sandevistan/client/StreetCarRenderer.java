/*
 * Draws street car entities. A model number in 0..23 selects a CarModels model with its own
 * texture plus a glow overlay drawn at full brightness. Any other number falls back to the police
 * car model, textured by one of six paint textures. All texture locations are built once at class
 * load from CarModels.IDS.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jp.valrotix.sandevistan.extra.StreetCarEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class StreetCarRenderer extends EntityRenderer<StreetCarEntity> {
    /**
     * Indexed by car.paint() and used only for the fallback model, so paint must be 0..5.
     */
    private static final ResourceLocation[] TEX = new ResourceLocation[6];
    /** per-model textures and their _glow overlays. */
    private static final ResourceLocation[] CAR = new ResourceLocation[24];
    private static final ResourceLocation[] GLOW = new ResourceLocation[24];
    static {
        for (int i = 0; i < 6; i++) {
            TEX[i] = ResourceLocation.fromNamespaceAndPath(
                    "sandevistan", "textures/entity/street_car_" + i + ".png");
        }
        // Class loading needs CarModels.IDS to have at least 24 entries.
        for (int i = 0; i < 24; i++) {
            CAR[i] = ResourceLocation.fromNamespaceAndPath(
                    "sandevistan", "textures/entity/car/" + CarModels.IDS[i] + ".png");
            GLOW[i] = ResourceLocation.fromNamespaceAndPath(
                    "sandevistan", "textures/entity/car/" + CarModels.IDS[i] + "_glow.png");
        }
    }

    public StreetCarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.2F;
    }

    @Override
    public void render(StreetCarEntity car, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // rotLerp takes the short way across the 360° wrap, so the car does not spin when yaw
        // crosses it.
        float yaw = Mth.rotLerp(partialTicks, car.yRotO, car.getYRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        // wrecked cars visibly crumple
        float crush = car.crushAmount(partialTicks);
        if (crush > 0.0F) {
            // Crush widens the car and flattens it. At crush 0.5 the scale is (1.125, 0.56,
            // 1.075), and at 1 it is (1.25, 0.12, 1.15). The 0.12 floor caps the flattening when
            // crush goes above 1.
            poseStack.scale(1.0F + 0.25F * crush, Math.max(0.12F, 1.0F - 0.88F * crush), 1.0F + 0.15F * crush);
        }
        // flip into model space, then scale the model up by 2
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.scale(2.0F, 2.0F, 2.0F);
        int model = car.model();
        // The same range check as in getTextureLocation, so the fallback model always gets a TEX
        // paint texture.
        if (model >= 0 && model < CAR.length) {
            CarModels.model(model).render(poseStack,
                    buffer.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(car))),
                    packedLight, OverlayTexture.NO_OVERLAY);
            // emissive overlay at full brightness
            CarModels.model(model).render(poseStack,
                    buffer.getBuffer(net.minecraft.client.renderer.RenderType.eyes(GLOW[model])),
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } else {
            PoliceVehicleRenderers.Car.model().render(poseStack,
                    buffer.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(car))),
                    packedLight, OverlayTexture.NO_OVERLAY);
        }
        // Popping before super.render keeps the base renderer's drawing free of the car's
        // rotation, squash and scale.
        poseStack.popPose();
        super.render(car, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(StreetCarEntity car) {
        int model = car.model();
        return model >= 0 && model < CAR.length ? CAR[model] : TEX[car.paint()];
    }
}
