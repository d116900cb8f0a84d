/*
 * Draws every mob except hallucinations as a black, player-shaped figure while
 * CyberpsychosisClientState reports the silhouette stage. On each living-entity pre-render event
 * it borrows the local player's PlayerModel from that player's renderer. It poses the model from
 * the mob's walk animation and yaw, draws it with a fixed texture and tint, and cancels the event
 * so the mob's own renderer is skipped. The model instance belongs to the player renderer, so
 * drawShadow overwrites its pose each time.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.sandevistan.HallucinationEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class CyberpsychosisSilhouetteRenderer {
    private static final ResourceLocation SHADOW_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/hallucination_shadow.png");

    private CyberpsychosisSilhouetteRenderer() {
    }

    /**
     * Replaces normal mob rendering with a player-shaped black shadow while the
     * local player's Cyberpsychosis is at least 75% but below 100%.
     */
    @SubscribeEvent
    public static void renderMobAsShadow(RenderLivingEvent.Pre<?, ?> event) {
        if (!CyberpsychosisClientState.hasMobSilhouettes()) {
            return;
        }
        // Only Mob instances are swapped, so players and other non-mob living entities render
        // normally.
        if (!(event.getEntity() instanceof Mob mob) || mob instanceof HallucinationEntity) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer player = minecraft.player;
        if (player == null) {
            return;
        }

        // The player's renderer matches their skin, so the figure gets the same wide or slim arms.
        EntityRenderer<? super AbstractClientPlayer> renderer =
                minecraft.getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();

        drawShadow(model, mob, event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource());
        // Cancelling stops the mob's own renderer for this frame.
        event.setCanceled(true);
    }

    private static void drawShadow(PlayerModel<?> model, Mob mob, float partialTick,
                                   PoseStack poseStack, MultiBufferSource buffers) {
        float walk = mob.walkAnimation.position(partialTick);
        // Capping speed at 1 limits the swing to 1.25 radians for arms and 1.4 for legs.
        float walkSpeed = Math.min(1.0F, mob.walkAnimation.speed(partialTick));

        // The model is shared, so flags left from its last use are reset.
        model.setAllVisible(true);
        model.young = false;
        model.crouching = false;
        model.head.setRotation(0.0F, 0.0F, 0.0F);
        model.hat.copyFrom(model.head);
        model.body.setRotation(0.0F, 0.0F, 0.0F);
        // Each arm swings opposite the leg on its side. At walk 0 and speed 1: right arm -1.25,
        // left arm 1.25, right leg 1.4, left leg -1.4.
        model.rightArm.setRotation(Mth.cos(walk * 0.6662F + Mth.PI) * 1.25F * walkSpeed, 0.0F, 0.0F);
        model.leftArm.setRotation(Mth.cos(walk * 0.6662F) * 1.25F * walkSpeed, 0.0F, 0.0F);
        model.rightLeg.setRotation(Mth.cos(walk * 0.6662F) * 1.4F * walkSpeed, 0.0F, 0.0F);
        model.leftLeg.setRotation(Mth.cos(walk * 0.6662F + Mth.PI) * 1.4F * walkSpeed, 0.0F, 0.0F);

        // Mostly opaque black tint (ARGB). Light 15728880 is full brightness.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(SHADOW_TEXTURE));
        // push and pop keep these transforms out of the rest of the frame. rotLerp interpolates
        // yaw across the ±180 wrap. scale(-1, -1, 1) turns model space, where y points down, the
        // right way up. The 1.5-block lift puts y 24 (the feet) at the mob's position.
        poseStack.pushPose();
        poseStack.translate(0.0, 1.5, 0.0);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, mob.yRotO, mob.getYRot())));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        model.renderToBuffer(poseStack, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xE0000000);
        poseStack.popPose();
    }
}
