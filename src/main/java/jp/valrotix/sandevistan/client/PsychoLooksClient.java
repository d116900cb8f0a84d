/*
 * Adds client-side rendering for player-form cyberpsycho entities. On the game bus, a Pre and Post
 * pair of render handlers puts another item in the main hand while a Point Blank gun renders. They
 * share the SWAPPED map, keyed by entity, so the swap depends on Post running for the same entity
 * after Pre. On the mod bus, a render layer is attached to the cyberpsycho renderer. That layer
 * draws wider arms, monowire devices and mantis blades by rendering relative to the parent model's
 * own arm parts.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.PsychoCyberware;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.extra.PointBlankGuns;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;

/** Draws the cyberware of player-like cyberpsychos on the player model's arms, and
 *  shows a stand-in item for Point Blank guns while they render. */
public final class PsychoLooksClient {
    private PsychoLooksClient() {}

    /**
     * Installed cyberware counts only when the entity is in player form, so every check in the
     * layer goes through here and is false for other forms.
     */
    private static boolean has(CyberpsychoEntity e, CyberwareData.Type t) {
        return e.isPlayerCyberpsycho() && PsychoCyberware.has(e, t);
    }

    /** Any of the three arm replacements (plain, thermal, toxic). */
    static boolean gorilla(CyberpsychoEntity e) {
        return has(e, CyberwareData.Type.GORILLA_ARMS) || has(e, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || has(e, CyberwareData.Type.TOXIC_GORILLA_ARMS);
    }

    /** Swaps a gun in the main hand for its stand-in item during the render, then puts it back. */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
    public static final class Game {
        private Game() {}

        @SubscribeEvent
        public static void pre(RenderLivingEvent.Pre<?, ?> e) {
            if (!(e.getEntity() instanceof CyberpsychoEntity p)) return;
            ItemStack held = p.getMainHandItem();
            if (!PointBlankGuns.isGun(held)) return;
            ItemStack standIn = PointBlankGuns.standIn(held);
            // An empty result means there is no replacement, so the gun stays in hand and nothing
            // is recorded for post to restore.
            if (standIn.isEmpty()) return;
            // The original stack is recorded before the slot is overwritten so post can put that
            // same instance back; the entity holds a copy of the returned item, not the item
            // itself.
            SWAPPED.put(p, held);
            p.setItemSlot(EquipmentSlot.MAINHAND, standIn.copy());
        }

        @SubscribeEvent
        public static void post(RenderLivingEvent.Post<?, ?> e) {
            if (!(e.getEntity() instanceof CyberpsychoEntity p)) return;
            // remove both reads and clears the entry, so a render with no swap gets null and
            // leaves the slot untouched, and a repeated Post does nothing.
            ItemStack held = SWAPPED.remove(p);
            if (held != null) p.setItemSlot(EquipmentSlot.MAINHAND, held);
        }
    }

    /**
     * Weak keys let an entity be dropped from the map even if no Post ever removed its entry.
     */
    private static final Map<CyberpsychoEntity, ItemStack> SWAPPED = new WeakHashMap<>();

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void layers(EntityRenderersEvent.AddLayers e) {
            // The layer is added only when the model is a PlayerModel, because Layer reads the
            // arms and sleeves from it; the raw cast to RenderLayerParent relies on this check.
            if (e.getRenderer(SandevistanMod.CYBERPSYCHO.get()) instanceof LivingEntityRenderer r
                    && r.getModel() instanceof PlayerModel<?>) {
                r.addLayer(new Layer((RenderLayerParent) r));
            }
        }
    }

    private static final class Layer extends RenderLayer<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>> {
        Layer(RenderLayerParent<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buf, int light, CyberpsychoEntity entity,
                           float ls, float lsa, float pt, float ticks, float yaw, float pitch) {
            if (entity.isInvisible() || !entity.isPlayerCyberpsycho()) return;
            PlayerModel<CyberpsychoEntity> m = getParentModel();
            // A zero second argument is passed, and this one overlay value is reused for every
            // opaque pass so the extra parts share the body's damage tint.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
            /** Every branch rides the real arm parts, so it follows their animation. */
            if (gorilla(entity)) {
                ResourceLocation tex = getTextureLocation(entity);
                ModelPart[] arms = {
                        m.rightArm, m.leftArm, m.rightSleeve, m.leftSleeve};
                // Each part's scales are saved so the 1.25 widening on X and Z (1.0 becomes 1.25)
                // lasts only for this pass; yScale is restored too, though it is not changed.
                float[][] saved = new float[arms.length][];
                for (int i = 0; i < arms.length; i++) {
                    saved[i] = new float[]{arms[i].xScale, arms[i].yScale, arms[i].zScale};
                    arms[i].xScale *= 1.25F;
                    arms[i].zScale *= 1.25F;
                }
                // The finally block restores the scales even if a render call throws, since the
                // parent model would otherwise keep the wider arms for its normal pass next frame.
                try {
                    m.rightArm.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(tex)),
                            light, overlay);
                    m.leftArm.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(tex)),
                            light, overlay);
                    // Sleeves use a translucent render type, while the arms below them use cutout.
                    m.rightSleeve.render(pose, buf.getBuffer(RenderType.entityTranslucent(tex)),
                            light, overlay);
                    m.leftSleeve.render(pose, buf.getBuffer(RenderType.entityTranslucent(tex)),
                            light, overlay);
                } finally {
                    for (int i = 0; i < arms.length; i++) {
                        arms[i].xScale = saved[i][0];
                        arms[i].yScale = saved[i][1];
                        arms[i].zScale = saved[i][2];
                    }
                }
            }
            /** The device on each arm, plus a full-bright glow pass. */
            if (has(entity, CyberwareData.Type.MONOWIRE)) {
                for (boolean left : new boolean[]{false, true}) {
                    // Push and pop keep one arm's transform from leaking into the other arm, and
                    // translateAndRotate moves to that arm's pivot and rotation.
                    pose.pushPose();
                    (left ? m.leftArm : m.rightArm).translateAndRotate(pose);
                    MonowireClient.device(left).render(pose,
                            buf.getBuffer(RenderType.entityCutoutNoCull(MonowireClient.ARM_TEX)),
                            light, overlay);
                    // The same geometry is drawn again with the glow texture at 0xF000F0, full
                    // packed block and sky light, and with no overlay, so it stays bright in
                    // darkness and ignores damage tint.
                    MonowireClient.device(left).render(pose,
                            buf.getBuffer(RenderType.eyes(MonowireClient.ARM_GLOW)),
                            0xF000F0, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
            }
            /** Blades on both arms while the main hand holds something. */
            if (has(entity, CyberwareData.Type.MANTIS_BLADES) && !entity.getMainHandItem().isEmpty()) {
                // Uses the same per-arm push, attach and pop pattern as the monowire pass.
                for (boolean left : new boolean[]{false, true}) {
                    pose.pushPose();
                    (left ? m.leftArm : m.rightArm).translateAndRotate(pose);
                    MantisClient.draw(pose, buf, light, overlay, left, 0f);
                    pose.popPose();
                }
            }
        }
    }
}
