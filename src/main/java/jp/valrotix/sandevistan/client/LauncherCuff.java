/*
 * Draws a small box-shaped cuff on a player's right arm when that player has the projectile
 * launcher cyberware installed and is not invisible. Third-person drawing comes from a render
 * layer that the mod-bus handler attaches to each player renderer. The first-person arm is handled
 * by a game-bus arm event. Both paths check has, move the pose onto the right arm, call draw and
 * restore the pose, sharing one lazily built model part.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderArmEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class LauncherCuff {
    /**
     * Built on the first call to cuff() and reused for every later draw.
     */
    private static ModelPart cuff;

    private LauncherCuff() {
    }

    static ModelPart cuff() {
        if (cuff == null) {
            // One cube with texture offset (40, 40), its corner at (-3.5, 6.5, -2.5) in arm space,
            // and size 5 by 3 by 5, grown 0.15 on each axis. It is mapped on a 128 by 128 texture
            // with all six faces and has no child parts.
            cuff = new ModelPart(List.of(new ModelPart.Cube(40, 40, -3.5f, 6.5f, -2.5f, 5f, 3f, 5f, 0.15f, 0.15f, 0.15f, false, 128, 128, EnumSet.allOf(Direction.class))), Map.of());
        }
        return cuff;
    }

    static boolean has(AbstractClientPlayer player) {
        // Invisible players are excluded so the cuff never floats over an arm that isn't drawn.
        return CyberwareData.clientInstalled(player, CyberwareData.Type.PROJECTILE_LAUNCHER) && !player.isInvisible();
    }

    static void draw(PoseStack stack, MultiBufferSource buffers, int light) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(NorrisClient.TEXTURE));
        // NO_OVERLAY means the cuff gets no hurt tint, while the packed light is passed through
        // unchanged.
        cuff().render(stack, consumer, light, OverlayTexture.NO_OVERLAY);
    }

    @SubscribeEvent
    public static void firstPerson(RenderArmEvent event) {
        var player = event.getPlayer();
        // Left-arm events are dropped because the cuff is only placed on the right arm.
        if (event.getArm() != HumanoidArm.RIGHT || !has(player)) return;
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
            var model = renderer.getModel();
            var stack = event.getPoseStack();
            stack.pushPose();
            // Applies the right arm's current pose so the cuff moves with the first-person arm;
            // push and pop keep this transform off the event's stack afterwards.
            model.rightArm.translateAndRotate(stack);
            draw(stack, event.getMultiBufferSource(), event.getPackedLight());
            stack.popPose();
        }
    }

    static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limb, float amount, float partialTick, float ageInTicks, float yaw, float pitch) {
            if (!has(player)) return;
            stack.pushPose();
            // The parent model's arm has already been posed for this frame, so the cuff follows
            // the animated arm.
            getParentModel().rightArm.translateAndRotate(stack);
            draw(stack, buffers, light);
            stack.popPose();
        }
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // Each skin model has its own renderer, so a layer is added to each one that is a
            // PlayerRenderer.
            for (PlayerSkin.Model skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.addLayer(new Layer(renderer));
                }
            }
        }
    }
}
