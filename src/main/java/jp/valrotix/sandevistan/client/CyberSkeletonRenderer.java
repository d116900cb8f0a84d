/*
 * Renders the cyber skeleton mob at 1.6× scale and adds three layers that draw on top of its
 * model. PilotLayer redraws the riding player's body and head inside the torso, using that
 * player's own model and skin. GlowLayer draws an emissive pass whose brightness pulses, or
 * flickers when the skeleton is broken. GunMountLayer places up to six item stacks along the
 * forearms, three per side. Every layer positions itself from the parent model's part transforms,
 * so it follows the skeleton's animation.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import jp.valrotix.sandevistan.CyberSkeletonEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class CyberSkeletonRenderer extends MobRenderer<CyberSkeletonEntity, CyberSkeletonModel> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/cyber_skeleton.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/cyber_skeleton_glow.png");

    public CyberSkeletonRenderer(EntityRendererProvider.Context ctx) {
        // The last argument is the shadow radius, 2.4.
        super(ctx, new CyberSkeletonModel(ctx.bakeLayer(CyberSkeletonModel.LAYER)), 2.4f);
        addLayer(new PilotLayer(this));
        addLayer(new GlowLayer(this));
        addLayer(new GunMountLayer(this, ctx.getItemRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(CyberSkeletonEntity e) {
        return TEXTURE;
    }

    @Override
    protected void scale(CyberSkeletonEntity entity, PoseStack pose, float partialTick) {
        float s = 1.6f;
        // Applied uniformly before the model and its layers render, so every layer inherits the
        // 1.6 factor.
        pose.scale(s, s, s);
    }

    private static final class PilotLayer extends RenderLayer<CyberSkeletonEntity, CyberSkeletonModel> {

        PilotLayer(RenderLayerParent<CyberSkeletonEntity, CyberSkeletonModel> parent) {
            super(parent);
        }

        @Override
        public void render(
                PoseStack pose,
                MultiBufferSource buffer,
                int light,
                CyberSkeletonEntity entity,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            // Only a client player riding as the first passenger is drawn; mobs or other riders
            // get no pilot.
            if (!(entity.getFirstPassenger() instanceof AbstractClientPlayer player)) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Skipped for the local player in first person, so the body does not surround the
            // camera.
            if (player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                return;
            }
            // Reuses the rider's own PlayerRenderer model so the skin UVs and the slim or wide
            // arms match; any other renderer type draws nothing.
            EntityRenderer<? super AbstractClientPlayer> baseRenderer = mc.getEntityRenderDispatcher().getRenderer(player);
            if (!(baseRenderer instanceof PlayerRenderer playerRenderer)) {
                return;
            }
            PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
            ResourceLocation skin = player.getSkin().texture();
            pose.pushPose();
            // Root, then torso transforms put the pilot in torso-local space, so the following
            // offsets, lean and scale move with the torso.
            getParentModel().root().translateAndRotate(pose);
            getParentModel().torso().translateAndRotate(pose);
            pose.translate(0.0f, -37.0f / 32.0f, -0.10f);
            pose.mulPose(Axis.XP.rotation(CyberSkeletonModel.PILOT_LEAN));
            float pilotScale = 0.625f;
            // 0.625 cancels the renderer's 1.6 scale (0.625 × 1.6 = 1.0).
            pose.scale(pilotScale, pilotScale, pilotScale);
            float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
            // Head yaw relative to the skeleton body is clamped to ±75°, e.g. head 100° against
            // body 0° renders at 75°.
            float yawMinusBody = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -75.0f, 75.0f);
            float pitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
            // The shared player model may still hold another player's animated pose, so these
            // parts are reset before the head angles are set.
            model.body.resetPose();
            model.jacket.resetPose();
            model.head.resetPose();
            model.hat.resetPose();
            model.head.yRot = yawMinusBody * Mth.DEG_TO_RAD;
            // Subtracts the torso's rest xRot plus the lean that the pose already carries, so the
            // player's pitch reads relative to the world rather than the tilted torso.
            model.head.xRot = pitch * Mth.DEG_TO_RAD
                    - (getParentModel().torso().getInitialPose().xRot + CyberSkeletonModel.PILOT_LEAN);
            model.hat.copyFrom(model.head);
            boolean hat = player.isModelPartShown(PlayerModelPart.HAT);
            boolean jacket = player.isModelPartShown(PlayerModelPart.JACKET);
            // A translucent render type lets the hat and jacket overlay pixels show through where
            // the skin is transparent.
            VertexConsumer vertex = buffer.getBuffer(RenderType.entityTranslucent(skin));
            int overlay = OverlayTexture.NO_OVERLAY;
            // The visibility flags belong to the player renderer's shared model and are restored
            // after drawing, so normal rendering of that player is unchanged.
            boolean prevBody = model.body.visible;
            boolean prevHead = model.head.visible;
            boolean prevHat = model.hat.visible;
            boolean prevJacket = model.jacket.visible;
            model.body.visible = true;
            model.head.visible = true;
            model.hat.visible = hat;
            model.jacket.visible = jacket;
            model.body.render(pose, vertex, light, overlay);
            model.head.render(pose, vertex, light, overlay);
            if (hat) {
                model.hat.render(pose, vertex, light, overlay);
            }
            if (jacket) {
                model.jacket.render(pose, vertex, light, overlay);
            }
            model.body.visible = prevBody;
            model.head.visible = prevHead;
            model.hat.visible = prevHat;
            model.jacket.visible = prevJacket;
            pose.popPose();
        }
    }

    private static final class GlowLayer extends RenderLayer<CyberSkeletonEntity, CyberSkeletonModel> {

        GlowLayer(RenderLayerParent<CyberSkeletonEntity, CyberSkeletonModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, CyberSkeletonEntity entity,
                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.isInvisible()) return;
            // A broken skeleton shows 0.55 while sin(age × 1.7) exceeds 0.6 and 0.08 otherwise,
            // giving a harsh flicker; an intact one pulses between 0.70 and 1.00 over about 42
            // ticks (2π / 0.15).
            float b = entity.isBroken()
                    ? (Mth.sin(ageInTicks * 1.7f) > 0.6f ? 0.55f : 0.08f)
                    : 0.85f + 0.15f * Mth.sin(ageInTicks * 0.15f);
            // For example, brightness 0.85 becomes grey 216 in each colour channel.
            int v = Mth.clamp((int) (b * 255f), 0, 255);
            // The eyes render type with packed light 0xF000F0 draws at full brightness regardless
            // of surroundings.
            VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
            getParentModel().renderToBuffer(
                    pose, vc, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.color(255, v, v, v));
        }
    }

    private static final class GunMountLayer extends RenderLayer<CyberSkeletonEntity, CyberSkeletonModel> {

        /** 前腕に対する銃の取付位置 (pt): 横方向、スロットごとの縦位置、前後。 */
        private static final float SIDE_X = 7.55f;
        /**
         * Offsets are in model pixels and divided by 16 when applied; slot i uses MOUNT_Y[i % 3],
         * so both arms share the same three heights.
         */
        private static final float[] MOUNT_Y = {3.6f, 10.6f, 17.4f};
        private static final float MOUNT_Z = 0.4f;
        /** 銃の前後傾き (rad)。 */
        private static final float TILT = 0.3f;

        private final ItemRenderer items;

        GunMountLayer(RenderLayerParent<CyberSkeletonEntity, CyberSkeletonModel> parent, ItemRenderer items) {
            super(parent);
            this.items = items;
        }

        private static String id(ItemStack s) {
            return BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        }

        /**
         * Per-item render scale; items not listed here use 0.53125.
         */
        private static float scaleFor(ItemStack s) {
            return switch (id(s)) {
                case "sandevistan:lexington" -> 0.5625f;
                case "sandevistan:aias" -> 0.50f;
                case "sandevistan:overture" -> 0.53125f;
                case "sandevistan:tsunami_nekomata" -> 0.4875f;
                default -> 0.53125f;
            };
        }

        /** 銃モデルの横幅の半分 (pt)。 */
        private static float halfWidth(ItemStack s) {
            return switch (id(s)) {
                case "sandevistan:lexington" -> 1.2f;
                case "sandevistan:aias" -> 1.4f;
                case "sandevistan:overture" -> 1.55f;
                case "sandevistan:tsunami_nekomata" -> 1.33f;
                default -> flat(s) ? 0.6f : 1.2f;
            };
        }

        /** 銃モデルの長さ (pt)。 */
        private static float lengthFor(ItemStack s) {
            return switch (id(s)) {
                case "sandevistan:lexington" -> 12.4f;
                case "sandevistan:aias" -> 36.8f;
                case "sandevistan:tsunami_nekomata" -> 44.0f;
                default -> 14.0f;
            };
        }

        /** mod 外のアイテムは平面アイコンとして扱い、90° 立てて置く。 */
        private static boolean flat(ItemStack s) {
            // Any item outside the sandevistan namespace counts as flat, which also selects its
            // default half width.
            return !id(s).startsWith("sandevistan:");
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, CyberSkeletonEntity entity,
                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                float netHeadYaw, float headPitch) {
            // Empty slots are skipped, so each mounted stack is placed independently of the
            // others.
            for (int i = 0; i < 6; i++) {
                ItemStack gun = entity.getGun(i);
                if (gun.isEmpty()) continue;
                boolean right = i >= 3; // 0-2 = 左, 3-5 = 右
                // The sign flips every sideways offset, so the left arm's mounts mirror the right
                // arm's.
                float mirror = right ? 1f : -1f;

                pose.pushPose();
                // Applies each part's transform down the chain to the forearm, so mounted items
                // follow the arm animation.
                ModelPart[] chain = getParentModel().forearmChain(right);
                for (ModelPart p : chain) p.translateAndRotate(pose);
                // 前腕上の取付位置へ移動して傾ける。
                pose.translate(mirror * SIDE_X / 16f, MOUNT_Y[i % 3] / 16f, MOUNT_Z / 16f);
                pose.mulPose(Axis.XP.rotation(TILT));
                float s = scaleFor(gun);
                // 銃の横幅の半分 (スケール後) + わずかな隙間だけ外側へずらす。
                float w = halfWidth(gun) * s;
                // For example, an aias item gives 1.4 × 0.5 = 0.7, plus 0.02, so it shifts 0.72 /
                // 16 = 0.045 outward to keep its inner side clear of the arm.
                pose.translate(mirror * (w + 0.02f) / 16f, 0f, 0f);
                pose.mulPose(Axis.ZP.rotationDegrees(180f));
                // Stands a flat icon on edge so its face points sideways from the arm.
                if (flat(gun)) pose.mulPose(Axis.YP.rotationDegrees(90f));
                pose.scale(s, s, s);
                // The NONE display context leaves out the item model's display transforms, so only
                // the pose built above positions the item.
                items.renderStatic(gun, net.minecraft.world.item.ItemDisplayContext.NONE,
                        light, OverlayTexture.NO_OVERLAY, pose, buffer, entity.level(),
                        entity.getId() * 7 + i);
                pose.popPose();
            }
        }
    }
}
