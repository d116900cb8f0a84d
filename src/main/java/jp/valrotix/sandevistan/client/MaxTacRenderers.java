/*
 * Client-side renderers for two entity types, registered on the mod event bus when renderer
 * registration fires. The operator is drawn as a humanoid model enlarged by 5%, with two layers
 * stacked on the base pass: a full-bright glow tinted by the entity's role, and arm-mounted blades
 * for role 0 only. The ship uses a single shared model part built on first use from fixed cubes.
 * It faces its interpolated yaw, is pitched by how far it moved in the last tick, and is drawn
 * twice under one pose: a lit textured pass and a full-bright glow pass.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.sandevistan.GunRegistry;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.MaxTacShipEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;

public final class MaxTacRenderers {

    private MaxTacRenderers() {}

    /**
     * Client-only listener on the mod event bus; it only wires the two entity types to their
     * renderers, each built from the context the event supplies.
     */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers renderers) {
            renderers.registerEntityRenderer(GunRegistry.MAXTAC_SHIP, Ship::new);
            renderers.registerEntityRenderer(GunRegistry.MAXTAC_OPERATOR, Operator::new);
        }
    }

    public static final class Operator
            extends HumanoidMobRenderer<MaxTacOperatorEntity, HumanoidModel<MaxTacOperatorEntity>> {

        private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "textures/entity/max_tac.png");
        private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "textures/entity/max_tac_glow.png");

        public Operator(EntityRendererProvider.Context context) {
            // The base model is baked from MaxTacModel.LAYER, and 0.55 is the shadow radius in
            // blocks.
            super(context, new HumanoidModel<>(context.bakeLayer(MaxTacModel.LAYER)), 0.55f);
            // Layers draw in the order added and after the base model, so the glow goes down
            // before the blades, and both see the limb pose already set for this frame.
            addLayer(new Optics(this));
            addLayer(new Blades(this));
        }

        @Override
        public ResourceLocation getTextureLocation(MaxTacOperatorEntity entity) {
            return TEX;
        }

        @Override
        protected void scale(MaxTacOperatorEntity entity, PoseStack pose, float partialTick) {
            // Uniform 5% enlargement applied before the model draws; the layers inherit it because
            // they share the same pose stack.
            pose.scale(1.05f, 1.05f, 1.05f);
        }
    }

    private static final class Optics
            extends RenderLayer<MaxTacOperatorEntity, HumanoidModel<MaxTacOperatorEntity>> {

        Optics(RenderLayerParent<MaxTacOperatorEntity, HumanoidModel<MaxTacOperatorEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource source, int packedLight,
                           MaxTacOperatorEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // glow tint per operator role
            int color = switch (entity.role()) {
                // Role 0 switches between green and red by its sandevistan flag; any role other
                // than 0 to 2 falls to purple. Every value carries a full 0xFF alpha in its top
                // byte.
                case 0 -> entity.sandevistan() ? 0xFF60FF70 : 0xFFFF3030;
                case 1 -> 0xFF40E0FF;
                case 2 -> 0xFFFF8A20;
                default -> 0xFFC060FF;
            };
            // Redraws the whole parent model with the glow texture under the eyes render type at
            // 0xF000F0, the maximum packed block and sky light, so the tint does not dim with the
            // surroundings.
            getParentModel().renderToBuffer(pose,
                    source.getBuffer(RenderType.eyes(Operator.GLOW)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, color);
        }
    }

    /**
     * Mantis blades on both arms, drawn only for role 0.
     */
    private static final class Blades
            extends RenderLayer<MaxTacOperatorEntity, HumanoidModel<MaxTacOperatorEntity>> {

        Blades(RenderLayerParent<MaxTacOperatorEntity, HumanoidModel<MaxTacOperatorEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource source, int packedLight,
                           MaxTacOperatorEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // Other roles draw no blades.
            if (entity.role() != 0) return;
            // A white-overlay progress of 0 gives no white flash, but the overlay still follows
            // the entity's hurt state, so the blades redden with the body.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
            // Each arm gets its own push and pop, so the right arm's transform is discarded before
            // the left one is applied. Without the pop, the left blade would be placed relative to
            // the right arm.
            pose.pushPose();
            // Moves the stack to the arm's pivot and rotation as posed this frame, so the blade
            // swings with the arm.
            getParentModel().rightArm.translateAndRotate(pose);
            MantisClient.draw(pose, source, packedLight, overlay, false);
            pose.popPose();
            pose.pushPose();
            getParentModel().leftArm.translateAndRotate(pose);
            // The last argument is false for the right arm and true for the left.
            MantisClient.draw(pose, source, packedLight, overlay, true);
            pose.popPose();
        }
    }

    /**
     * The ship, drawn from a hand-built cube model with an emissive glow pass.
     */
    public static final class Ship extends EntityRenderer<MaxTacShipEntity> {

        private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "textures/entity/maxtac_ship.png");
        private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "textures/entity/maxtac_ship_glow.png");
        /**
         * Shared by every Ship renderer and set only by model(); it stays null until the first
         * call.
         */
        private static ModelPart model;

        public Ship(EntityRendererProvider.Context context) {
            super(context);
            // A wide shadow, 2.5 blocks in radius, for the large hull.
            this.shadowRadius = 2.5f;
        }

        /**
         * Builds one cube from its texture offset (u, v), its origin corner (x, y, z) and its size
         * in model units. The cube has no inflation, is unmirrored, sits on a 256x256 texture and
         * has all six faces.
         */
        private static ModelPart.Cube c(int u, int v, float x, float y, float z,
                                        float sx, float sy, float sz) {
            return new ModelPart.Cube(u, v, x, y, z, sx, sy, sz, 0f, 0f, 0f, false,
                    256f, 256f, EnumSet.allOf(Direction.class));
        }

        /** Lazily built ship model on a 256x256 texture. */
        static ModelPart model() {
            // Built once on the first call; later calls return the same part.
            if (model == null) {
                // All cubes sit in one part with no children, so they share a single default pose.
                // Model units are sixteenths of a block before the renderer's 4x scale, so the
                // 52-long hull spans 52 / 16 * 4 = 13 blocks.
                model = new ModelPart(List.of(
                        c(0, 0, -7.5f, -5f, -26f, 15f, 10f, 52f),
                        c(135, 0, -5f, -7.5f, -20f, 10f, 2.5f, 44f),
                        c(0, 63, -6f, 5f, -18f, 12f, 1.5f, 34f),
                        c(93, 63, 7.5f, -2f, -10f, 1.5f, 6f, 20f),
                        c(137, 63, -9f, -2f, -10f, 1.5f, 6f, 20f),
                        c(181, 63, 9f, -3f, -21f, 6f, 10f, 9f),
                        c(212, 63, 9f, -3f, 13f, 6f, 10f, 9f),
                        c(0, 100, -15f, -3f, -21f, 6f, 10f, 9f),
                        c(31, 100, -15f, -3f, 13f, 6f, 10f, 9f),
                        c(62, 100, -6.5f, -4f, -32f, 13f, 8f, 6f),
                        c(101, 100, -5f, 5f, -31f, 10f, 2f, 9f),
                        c(140, 100, 7.4f, -3.5f, -24f, 0.4f, 2.5f, 8f),
                        c(158, 100, -7.8f, -3.5f, -24f, 0.4f, 2.5f, 8f),
                        c(176, 100, -7f, -7f, 18f, 14f, 2f, 8f),
                        c(221, 100, -5f, -2.5f, -35f, 10f, 5f, 3f),
                        c(0, 120, -1.5f, 6.5f, -26f, 3f, 2f, 6f),
                        c(19, 120, 10f, 7f, -19.5f, 4f, 1f, 6f),
                        c(40, 120, 10f, 7f, 14.5f, 4f, 1f, 6f),
                        c(61, 120, -14f, 7f, -19.5f, 4f, 1f, 6f),
                        c(82, 120, -14f, 7f, 14.5f, 4f, 1f, 6f),
                        c(103, 120, 7.5f, -1f, -18f, 1.5f, 3f, 3f),
                        c(113, 120, 7.5f, -1f, 16f, 1.5f, 3f, 3f),
                        c(123, 120, -9f, -1f, -18f, 1.5f, 3f, 3f),
                        c(133, 120, -9f, -1f, 16f, 1.5f, 3f, 3f),
                        c(143, 120, -0.5f, 7f, -31f, 1f, 1f, 5f),
                        c(156, 120, 7.6f, -4.6f, -29f, 0.6f, 0.8f, 1.2f),
                        c(161, 120, -8.2f, -4.6f, -29f, 0.6f, 0.8f, 1.2f),
                        c(166, 120, -0.3f, -9.5f, -12f, 0.6f, 2f, 0.6f),
                        c(170, 120, -0.5f, -8.3f, 20f, 1f, 0.8f, 1f),
                        c(175, 120, 6.5f, -6.5f, 25f, 1f, 1f, 1f),
                        c(180, 120, -7.5f, -6.5f, 25f, 1f, 1f, 1f)), Map.of());
            }
            return model;
        }

        @Override
        public void render(MaxTacShipEntity entity, float yaw, float partial,
                           PoseStack pose, MultiBufferSource source, int packedLight) {
            pose.pushPose();
            // face the body yaw, then pitch forward by horizontal speed
            float bodyYaw = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
            // The yaw is interpolated by the partial tick, so turning stays smooth between ticks;
            // subtracting it from 180 turns the model to face the body yaw.
            pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
            // This is the displacement over the last whole tick and is not interpolated, so the
            // pitch changes once per tick.
            double dx = entity.getX() - entity.xo;
            double dz = entity.getZ() - entity.zo;
            double speed = Math.sqrt(dx * dx + dz * dz);
            // pitch is 9x the horizontal speed, capped at 12 degrees
            float pitch = (float) Math.min(12.0, speed * 9.0);
            // For example, a ship moving 0.5 blocks per tick pitches 4.5 degrees; from about 1.33
            // blocks per tick it stays at 12.
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            // Flips X and Y into model space, where Y points down, as the cube coordinates assume.
            pose.scale(-1f, -1f, 1f);

            // Applied after the flip, so both passes draw the ship at four times its model size.
            pose.scale(4f, 4f, 4f);
            // Lit pass using the world light; cutout with no face culling.
            model().render(pose, source.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                    packedLight, OverlayTexture.NO_OVERLAY);
            // The glow pass reuses the same pose and model at full-bright 0xF000F0, so it lines up
            // exactly with the lit hull.
            model().render(pose, source.getBuffer(RenderType.eyes(GLOW)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY);
            // Popped before the base render, so anything the superclass draws, such as a name tag,
            // uses the untransformed stack.
            pose.popPose();
            super.render(entity, yaw, partial, pose, source, packedLight);
        }

        @Override
        public ResourceLocation getTextureLocation(MaxTacShipEntity entity) {
            return TEX;
        }
    }
}
