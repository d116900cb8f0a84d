/*
 * Renders tower humanoids with the player-shaped model, a texture fixed per renderer, and an
 * optional size scale. The scale sizes both the shadow and the drawn body, and one type is lowered
 * to fit its seated pose. withGorillaArms adds a layer that redraws both arms enlarged, once with
 * the entity's light and once glowing at full brightness with a tint that depends on the blade
 * operative variant. That layer changes the scale of the shared arm parts for its draw calls and
 * puts back the old values after each arm.
 */
package jp.valrotix.arasakatower.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.arasakatower.BladeOperativeEntity;
import jp.valrotix.arasakatower.YorinobuEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class TowerHumanRenderer<T extends Mob> extends HumanoidMobRenderer<T, TowerHumanModel<T>> {

    private final ResourceLocation texture;
    /**
     * Uniform size factor; 1.0 means no change.
     */
    private final float scale;

    public TowerHumanRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture) {
        this(ctx, texture, 1.0F);
    }

    public TowerHumanRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture, float scale) {
        // The shadow follows the scale: 1.2 gives a 0.6 radius.
        super(ctx, new TowerHumanModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5F * scale);
        this.texture = texture;
        this.scale = scale;
    }

    /**
     * Returns this so it can be chained on the constructor call when the renderer is registered.
     */
    public TowerHumanRenderer<T> withGorillaArms() {
        addLayer(new GorillaLayer<>(this));
        return this;
    }

    @Override
    protected void scale(T entity, PoseStack poseStack, float partialTickTime) {
        // At 1.0 the pose stack is left untouched.
        if (scale != 1.0F) {
            poseStack.scale(scale, scale, scale);
        }
    }

    @Override
    public Vec3 getRenderOffset(T entity, float partialTicks) {
        // Lowered to match the seated pose
        if (entity instanceof YorinobuEntity) {
            // Drops the body 0.62 blocks so the seated legs meet the ground or seat.
            return new Vec3(0.0D, -0.62D, 0.0D);
        }
        return super.getRenderOffset(entity, partialTicks);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }

    private static final class GorillaLayer<T extends Mob> extends RenderLayer<T, TowerHumanModel<T>> {

        private static final ResourceLocation TEX =
                ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/gorilla_arms.png");
        private static final ResourceLocation GLOW =
                ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/gorilla_arms_glow.png");

        GorillaLayer(RenderLayerParent<T, TowerHumanModel<T>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                           T entity, float limbSwing, float limbSwingAmount, float partialTicks,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            TowerHumanModel<T> model = getParentModel();
            // Glow tint, chosen per blade operative variant
            int color = -54742;
            if (entity instanceof BladeOperativeEntity op) {
                color = switch (op.variant()) {
                    case 1 -> -30182;
                    case 2 -> -10682566;
                    default -> -54742;
                };
            }
            // The base pass uses this so the arms show the same hurt tint as the body; the glow
            // pass uses no overlay.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);

            // Render enlarged copies of the arms, then restore their original scale
            for (ModelPart arm : new ModelPart[]{model.rightArm, model.leftArm}) {
                float sx = arm.xScale;
                float sy = arm.yScale;
                float sz = arm.zScale;
                arm.xScale = sx * 1.5F;
                arm.yScale = sy * 1.08F;
                arm.zScale = sz * 1.45F;
                // The same enlarged arm is drawn twice: first cut-out with the entity's light,
                // then the glow texture at full brightness tinted with color.
                arm.render(poseStack, bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEX)), packedLight, overlay);
                arm.render(poseStack, bufferSource.getBuffer(RenderType.eyes(GLOW)), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
                arm.xScale = sx;
                arm.yScale = sy;
                arm.zScale = sz;
            }
        }
    }
}
