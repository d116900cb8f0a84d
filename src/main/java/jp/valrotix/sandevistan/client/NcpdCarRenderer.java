/*
 * Draws NCPD cars and armored vans on the client, and registers the renderers for them and for
 * street cars on the mod event bus. Each constructed renderer fixes a model index into CarModels
 * and the two textures derived from its id. Each render call turns the pose to the interpolated
 * heading, squashes it by the crush amount, flips and doubles it, draws the body and wheels, and
 * optionally adds a glow pass. It pops the pose before calling the base renderer.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.PoliceCarRegistry;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;

/**
 * NCPD car / armored van renderer: the shared car models from {@link CarModels}
 * scaled up 2x, with the body's glow on a separate eyes pass while the car is
 * less than half crushed. The crush dent scales the whole pose.
 */
public final class NcpdCarRenderer extends EntityRenderer<PoliceCarEntity> {
    private final ResourceLocation TEX;
    private final ResourceLocation GLOW;
    private final int model;

    public NcpdCarRenderer(EntityRendererProvider.Context context) {
        this(context, 24, 2.0F);
    }

    /**
     * The model must be a valid index into CarModels.IDS; the id picks both textures, so id "x"
     * gives textures/entity/car/x.png and x_glow.png.
     */
    NcpdCarRenderer(EntityRendererProvider.Context context, int model, float shadowRadius) {
        super(context);
        this.model = model;
        String name = CarModels.IDS[model];
        this.TEX = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/car/" + name + ".png");
        this.GLOW = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/car/" + name + "_glow.png");
        this.shadowRadius = shadowRadius;
    }

    @Override
    public void render(PoliceCarEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        // face the car's heading
        float heading = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - heading));
        float crush = entity.crushAmount(partialTick);
        if (crush > 0.0F) {
            // The crush widens and lengthens the car while flattening it; crush 0.5 gives scales
            // 1.125, 0.56 and 1.075, and crush 1 reaches the 0.12 height floor.
            poseStack.scale(1.0F + 0.25F * crush,
                    Math.max(0.12F, 1.0F - 0.88F * crush),
                    1.0F + 0.15F * crush);
        }
        // Flips X and Y into the Y-down space that ModelPart geometry is built in; without it the
        // car draws upside down.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // double the model's size
        poseStack.scale(2.0F, 2.0F, 2.0F);
        ModelPart body = CarModels.model(model);
        body.render(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                light, OverlayTexture.NO_OVERLAY);
        // The wheels share the body's texture and transformed pose; their spin angle comes from
        // the entity and this model's wheel radius.
        CarModels.renderWheels(model, WheelSpin.angle(entity, CarModels.wheelRadius(model), partialTick),
                poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                light, OverlayTexture.NO_OVERLAY);
        if (crush < 0.5F) {
            // The eyes render type with FULL_BRIGHT keeps the glow texture lit regardless of world
            // light, drawn over the same pose as the body.
            body.render(poseStack, buffers.getBuffer(RenderType.eyes(GLOW)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        // The pose is popped first, so the base renderer's drawing does not inherit the car's
        // rotation, crush or scaling.
        poseStack.popPose();
        super.render(entity, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PoliceCarEntity entity) {
        return TEX;
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
            // The police car gets model 24 with shadow radius 2.0 through the public constructor,
            // while the van below gets model 25 with radius 2.4.
            event.registerEntityRenderer(PoliceCarRegistry.POLICE_CAR, NcpdCarRenderer::new);
            event.registerEntityRenderer(PoliceCarRegistry.ARMORED_VAN,
                    context -> new NcpdCarRenderer(context, 25, 2.4F));
            event.registerEntityRenderer(jp.valrotix.sandevistan.extra.ExtraContent.STREET_CAR, StreetCarRenderer::new);
        }
    }
}
