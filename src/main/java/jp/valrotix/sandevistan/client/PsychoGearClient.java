/*
 * Holds a cyberware bit mask per cyberpsycho entity id on the client, filled through put. The has
 * method tests the bit at a type's enum ordinal. A mod-bus handler adds a layer to the cyberpsycho
 * renderer, but only when that renderer uses a PlayerModel. Each frame the layer reads the mask
 * and draws mantis blades on both arms through MantisClient.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraftforge.api.distmarker.Dist;

/** Client-side store of which cyberware each cyberpsycho has installed, as a bit mask per entity id. */
public final class PsychoGearClient {
    /**
     * Entity id to mask; a missing key means the gear is unknown.
     */
    private static final Map<Integer, Long> MASKS = new ConcurrentHashMap<>();

    private PsychoGearClient() {}

    public static void put(int id, long mask) {
        // Once the map holds more than 512 entries, it is wiped before the insert. Every other
        // entity then reads as unknown until put is called again.
        if (MASKS.size() > 512) {
            MASKS.clear();
        }
        MASKS.put(id, mask);
    }

    /** -1 when no mask is known for this entity. */
    public static long mask(int id) {
        // An all-ones mask equals this sentinel, so it also reads as unknown.
        return MASKS.getOrDefault(id, -1L);
    }

    static boolean has(CyberpsychoEntity psycho, CyberwareData.Type type) {
        long mask = mask(psycho.getId());
        // Example: a type with ordinal 3 is tested against bit 0b1000; unknown entities have
        // nothing.
        return mask != -1L && (mask & (1L << type.ordinal())) != 0;
    }

    /** Draws mantis blades over a cyberpsycho's arms. */
    private static final class Layer
            extends RenderLayer<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>> {
        Layer(RenderLayerParent<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light,
            CyberpsychoEntity psycho, float limbSwing, float swingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (psycho.isInvisible()) return;
            // Blades show only with an empty main hand.
            if (!PsychoGearClient.has(psycho, CyberwareData.Type.MANTIS_BLADES)
                || !psycho.getMainHandItem().isEmpty()) return;
            // Overlay coordinates with zero white flash, keeping the entity's hurt tint on the
            // blades.
            int overlay = LivingEntityRenderer.getOverlayCoords(psycho, 0f);
            poseStack.pushPose();
            // Moves the pose into the arm's space so the blade follows the arm. Push and pop keep
            // the change from reaching the left arm.
            this.getParentModel().rightArm.translateAndRotate(poseStack);
            // The last argument is false for the right arm and true for the left.
            MantisClient.draw(poseStack, buffer, light, overlay, false);
            poseStack.popPose();

            poseStack.pushPose();
            this.getParentModel().leftArm.translateAndRotate(poseStack);
            MantisClient.draw(poseStack, buffer, light, overlay, true);
            poseStack.popPose();
        }
    }

    @EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD, modid = "sandevistan")
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // The unchecked cast is reached only after the instance and model checks. Any other
            // renderer gets no layer.
            Object renderer = event.getRenderer(SandevistanMod.CYBERPSYCHO.get());
            if (renderer instanceof LivingEntityRenderer<?, ?>
                && ((LivingEntityRenderer<?, ?>) renderer).getModel() instanceof PlayerModel) {
                //noinspection unchecked
                ((LivingEntityRenderer<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>>) renderer)
                    .addLayer(new Layer((LivingEntityRenderer<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>>) renderer));
            }
        }
    }
}
