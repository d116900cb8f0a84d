/*
 * Supplies client renderers for the NCPD officer mob and for the police car and armored van
 * entities, and registers all three on the client mod event bus. The officer renderer uses a
 * player-model subclass that overrides arm poses while the officer holds an item, and it picks a
 * texture for each entity. Both vehicle renderers apply the same heading rotation, crush
 * flattening and axis flip. They then draw one lazily built cube model that the car owns and the
 * van borrows, differing only in texture, shadow radius and final scale.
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
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.PoliceCarRegistry;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;

public final class PoliceVehicleRenderers {
    private PoliceVehicleRenderers() {}

    /** NCPD humanoid; texture picked by cyber, heavy or uniform variant. */
    public static final class Officer extends HumanoidMobRenderer<NcpdEntity, PlayerModel<NcpdEntity>> {
        /**
         * Numbered uniform textures ncpd_0 to ncpd_3, filled by the static block below; the array
         * length also bounds the variant clamp in getTextureLocation.
         */
        private static final ResourceLocation[] TEX = new ResourceLocation[4];
        private static final ResourceLocation HEAVY_TEX = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/ncpd_heavy.png");
        private static final ResourceLocation CYBER_TEX = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/ncpd_cyber.png");
        static {
            for (int i = 0; i < TEX.length; i++) {
                TEX[i] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                        "textures/entity/ncpd_" + i + ".png");
            }
        }

        /**
         * Bakes the vanilla player layer into an OfficerModel; 0.5F is the shadow radius handed to
         * HumanoidMobRenderer.
         */
        public Officer(EntityRendererProvider.Context context) {
            super(context, new OfficerModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        }

        @Override
        public ResourceLocation getTextureLocation(NcpdEntity entity) {
            // The checks run in order, so an officer that is both enhanced and heavy shows the
            // cyber texture; otherwise the variant is clamped, so a variant of 7 draws ncpd_3 and
            // -1 draws ncpd_0 instead of indexing out of range.
            if (entity.enhanced()) return CYBER_TEX;
            if (entity.heavy()) return HEAVY_TEX;
            return TEX[Mth.clamp(entity.variant(), 0, TEX.length - 1)];
        }
    }

    public static final class OfficerModel extends PlayerModel<NcpdEntity> {
        public OfficerModel(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(NcpdEntity entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // The vanilla pose is computed first and then overridden; with an empty main hand the
            // method returns here and the vanilla arms and sleeves are kept as they are.
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            if (entity.getMainHandItem().isEmpty()) return;

            // Slow idle sway of plus or minus 0.03 rad; the 0.067 factor gives a period of about
            // 94 ticks (2π / 0.067).
            float sway = Mth.sin(ageInTicks * 0.067F) * 0.03F;
            boolean rifle = entity.carriesRifle();

            // Aiming pose: the right arm points forward at -1.45 rad pitch and adds the head's
            // pitch and yaw, so the weapon follows where the officer looks.
            if (entity.isAggressive()) {
                this.rightArm.xRot = -1.45F + this.head.xRot + sway;
                this.rightArm.yRot = -0.12F + this.head.yRot;
                this.rightArm.zRot = 0.0F;

                // A shielded officer holds the left arm lower and turned outward without following
                // the head; an unshielded one raises the left hand to the weapon, yawed wider for
                // a rifle (0.58 rad) than for other items (0.45 rad).
                if (entity.shielded()) {
                    this.leftArm.xRot = -0.9F + sway;
                    this.leftArm.yRot = 0.5F;
                    this.leftArm.zRot = 0.0F;
                } else {
                    this.leftArm.xRot = -1.5F + this.head.xRot + sway;
                    this.leftArm.yRot = (rifle ? 0.58F : 0.45F) + this.head.yRot;
                    this.leftArm.zRot = 0.0F;
                }
            } else if (rifle) {
                // Rifle carried at rest
                this.rightArm.xRot = -0.62F + sway;
                this.rightArm.yRot = -0.32F;
                this.rightArm.zRot = 0.06F;
                this.leftArm.xRot = -0.98F + sway;
                this.leftArm.yRot = 0.86F;
                this.leftArm.zRot = -0.12F;
            }

            // Sleeves copy the final arm rotations so the outer skin layer matches whichever
            // branch ran; an officer holding an item who is neither aggressive nor carrying a
            // rifle falls through with the vanilla arm pose.
            this.rightSleeve.copyFrom(this.rightArm);
            this.leftSleeve.copyFrom(this.leftArm);
        }
    }

    /** Armored van renderer, reuses the Car model with its own texture and a larger scale. */
    public static final class Van extends EntityRenderer<PoliceCarEntity> {
        private static final ResourceLocation TEX =
                ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/armored_van.png");

        /**
         * The larger shadow (2.67 against the car's 2.0) roughly follows the van's larger scale.
         */
        public Van(EntityRendererProvider.Context c) { super(c); this.shadowRadius = 2.67F; }

        @Override
        public void render(PoliceCarEntity e, float yaw, float pt, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            // The pose is popped before super.render, so the rotation and scaling here do not
            // carry into the base renderer's drawing.
            pose.pushPose();
            // Interpolates yaw between the previous and current tick by partial tick pt, taking
            // the shorter way around the wrap.
            float yr = Mth.rotLerp(pt, e.yRotO, e.getYRot());
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yr));
            float cr = e.crushAmount(pt);
            // Crush squash: cr = 0.5 scales to 1.125 wide, 0.56 tall and 1.075 long, and cr = 1
            // gives 1.25, 0.12 and 1.15; the 0.12 height floor only takes effect when cr exceeds
            // 1.
            if (cr > 0) pose.scale(1.0F + 0.25F * cr, Math.max(0.12F, 1.0F - 0.88F * cr),
                    1.0F + 0.15F * cr);
            // Flips X and Y so cubes defined with negative Y upward draw upright in world space.
            pose.scale(-1.0F, -1.0F, 1.0F);
            // Van scale, slightly taller than wide, against the car's uniform CAR_SCALE / 16 =
            // 2.0; it is applied after the crush and flip, so it multiplies both.
            pose.scale(2.6F, 2.7F, 2.6F);
            // Borrows the car's cube geometry; those UVs are laid out for a 128x128 sheet, so
            // armored_van.png has to follow the same layout.
            Car.model().render(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                    light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            super.render(e, yaw, pt, pose, buffer, light);
        }

        @Override public ResourceLocation getTextureLocation(PoliceCarEntity e) { return TEX; }
    }

    /** Police car renderer built from ModelPart cubes; the model is shared with the van. */
    public static final class Car extends EntityRenderer<PoliceCarEntity> {
        private static final ResourceLocation TEX =
                ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/police_car.png");
        /**
         * Null until model() first runs; after that the same instance is returned to both Car and
         * Van.
         */
        private static ModelPart model;
        /**
         * Sheet size given to every cube's UV mapping; police_car.png is read as a 128-pixel
         * layout.
         */
        static final int TEX_SIZE = 128;
        /**
         * Divided by 16 model pixels per block in render, giving a uniform scale of 2.0.
         */
        static final float CAR_SCALE = 32.0F;

        public Car(EntityRendererProvider.Context c) { super(c); this.shadowRadius = 2.0F; }

        private static ModelPart.Cube cube(int u, int v, float x, float y, float z,
                                           float w, float h, float d) {
            // Zero inflation, no mirroring, and all six faces generated for every cube.
            return new ModelPart.Cube(u, v, x, y, z, w, h, d, 0.0F, 0.0F, 0.0F, false,
                    TEX_SIZE, TEX_SIZE, EnumSet.allOf(Direction.class));
        }

        static ModelPart model() {
            if (model == null) {
                // Cube coordinates are model pixels with negative Y up before the flip; the 24 by
                // 40 hull becomes 3 by 5 blocks at scale 2.0. The empty map means the part has no
                // children.
                model = new ModelPart(List.of(
                        cube(0, 0, -12, -10, -20, 24, 6, 40),     // "body" hull
                        cube(0, 46, -12, -4, -20, 24, 2, 40),     // "underbody"
                        cube(0, 88, -9, -16, -11, 18, 6, 22),     // "cabin" greenhouse
                        cube(36, 116, -6, -18, -4, 12, 2, 2),     // light bar
                        cube(64, 116, -6, -18.5F, -1, 6, 2, 1),   //  left lens
                        cube(78, 116, 0, -18.5F, -1, 6, 2, 1),    //  right lens
                        cube(80, 88, -15, -4, -14, 3, 4, 6),      // "wheels" FL
                        cube(98, 88, 12, -4, -14, 3, 4, 6),       // FR
                        cube(0, 116, -15, -4, 8, 3, 4, 6),        // RL
                        cube(18, 116, 12, -4, 8, 3, 4, 6)         // RR
                ), Map.of());
            }
            return model;
        }

        @Override
        public void render(PoliceCarEntity e, float yaw, float pt, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            pose.pushPose();
            float yr = Mth.rotLerp(pt, e.yRotO, e.getYRot());
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yr)); // face model to heading
            float cr = e.crushAmount(pt);
            if (cr > 0) pose.scale(1.0F + 0.25F * cr, Math.max(0.12F, 1.0F - 0.88F * cr),
                    1.0F + 0.15F * cr); // flatten while crushed
            pose.scale(-1.0F, -1.0F, 1.0F);
            pose.scale(CAR_SCALE / 16.0F, CAR_SCALE / 16.0F, CAR_SCALE / 16.0F);
            model().render(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                    light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            super.render(e, yaw, pt, pose, buffer, light);
        }

        @Override public ResourceLocation getTextureLocation(PoliceCarEntity e) { return TEX; }
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // NCPD is resolved with get() at registration time, while the two police vehicle types
            // are passed as they are.
            event.registerEntityRenderer(SandevistanMod.NCPD.get(), Officer::new);
            event.registerEntityRenderer(PoliceCarRegistry.POLICE_CAR, Car::new);
            event.registerEntityRenderer(PoliceCarRegistry.ARMORED_VAN, Van::new);
        }
    }
}
