/*
 * Client-side handling for piloting a cyber skeleton and for the visual effects tied to it. Three
 * key mappings, the use key and the jump key are polled each client tick and forwarded to the
 * server or to the ridden skeleton, but only while the local player rides one. Camera shake and
 * mob flattening are started by external calls to shake and flatten and store their state in
 * static fields. The tick handler counts that state down and expires it, and the camera and
 * living-render events read it. squashPre pushes a pose and squashPost pops it, and the two are
 * kept paired through the PUSHED set.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterKeyMappingsEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;
import jp.valrotix.nf.neoforge.client.event.ViewportEvent;
import jp.valrotix.nf.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.network.CyberSkeletonActionPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class MechClientEvents {
    public static final KeyMapping FLIGHT = new KeyMapping("key.sandevistan.cyber_skeleton_flight", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.sandevistan");
    public static final KeyMapping CRUSH = new KeyMapping("key.sandevistan.cyber_skeleton_crush", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, "key.categories.sandevistan");
    public static final KeyMapping MAGNET = new KeyMapping("key.sandevistan.cyber_skeleton_magnet", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.sandevistan");
    /**
     * Use-key state sent in the last trigger packet, so a packet goes out only when the state
     * changes.
     */
    private static boolean triggerWasDown;

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(FLIGHT);
            event.register(CRUSH);
            event.register(MAGNET);
        }

        @SubscribeEvent
        public static void clientExtensions(RegisterClientExtensionsEvent event) {
            // give these guns a crossbow-hold arm pose unless another extension is already registered
            IClientItemExtensions extensions = new IClientItemExtensions() {
                @Override
                public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                    return HumanoidModel.ArmPose.CROSSBOW_HOLD;
                }
            };
            for (String id : new String[] { "lexington", "aias", "tsunami_nekomata" }) {
                // An id with no registered item resolves to air, and the check below skips it.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", id));
                if (item != Items.AIR && !event.isItemRegistered(item)) {
                    event.registerItem(extensions, item);
                }
            }
        }
    }

    private MechClientEvents() {
    }

    /**
     * True when the entity rides a CyberSkeletonEntity; used to hide the pilot and suppress its
     * hands and clicks.
     */
    static boolean isPilot(Entity entity) {
        return entity != null && entity.getVehicle() instanceof CyberSkeletonEntity;
    }

    // ----- screen shake -----

    private static float shakeStrength;
    /**
     * Ticks left on the active shake; the tick handler lowers it by one each tick.
     */
    private static int shakeTicks;
    /**
     * Starting tick count of the active shake; the fade divides by it, with a floor of 1 to avoid
     * division by zero.
     */
    private static int shakeMax;

    public static void shake(float strength, int ticks) {
        // A new shake is accepted only if it is at least as strong as what remains of the current
        // one. For example, strength 1.0 with 5 of 10 ticks left leaves 0.5, so a 0.4 shake is
        // ignored and a 0.6 shake replaces it.
        if (strength >= shakeStrength * ((float) shakeTicks / Math.max(1, shakeMax))) {
            shakeStrength = strength;
            shakeTicks = ticks;
            shakeMax = ticks;
        }
    }

    @SubscribeEvent
    public static void cameraShake(ViewportEvent.ComputeCameraAngles event) {
        if (shakeTicks <= 0) {
            return;
        }
        // Subtracting the partial tick makes the fade shrink smoothly between ticks instead of in
        // one-tick steps.
        float fade = (shakeTicks - (float) event.getPartialTick()) / Math.max(1, shakeMax);
        float intensity = shakeStrength * fade;
        double t = (Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0) + event.getPartialTick();
        // Pitch, yaw and roll use three sines with different frequencies and phases, so the axes
        // do not move in lockstep.
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 2.9) * 2.2 * intensity));
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 2.3 + 1) * 1.6 * intensity));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 3.7 + 2) * 2.8 * intensity));
    }

    // ----- flattened mobs (entity -> totalTicks<<40 | gametime) -----

    private static final Int2LongOpenHashMap FLAT = new Int2LongOpenHashMap();

    /**
     * Records the entity id with the current game time in the low 40 bits and the duration in the
     * bits above. Without a loaded level the call does nothing.
     */
    public static void flatten(int entityId, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = mc.level.getGameTime();
        FLAT.put(entityId, (now & 0xFF_FFFF_FFFFL) | ((long) ticks << 40));
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean piloting = mc.player != null && mc.player.getVehicle() instanceof CyberSkeletonEntity;
        // Every queued click is drained each tick even when not piloting, so presses made on foot
        // are not kept for later.
        while (FLIGHT.consumeClick()) {
            if (piloting) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(4, 0));
            }
        }
        while (CRUSH.consumeClick()) {
            if (piloting) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(5, 0));
            }
        }
        while (MAGNET.consumeClick()) {
            if (piloting) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(6, 0));
            }
        }
        // mirror the held use-key state to the server while piloting, and its release afterwards
        boolean triggerDown = piloting && mc.options.keyUse.isDown() && mc.screen == null;
        if (triggerDown != triggerWasDown) {
            triggerWasDown = triggerDown;
            // When the pilot dismounts while holding use, triggerDown becomes false, and this
            // still sends the release.
            if (mc.player != null && (piloting || !triggerDown)) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(7, triggerDown ? 1 : 0));
            }
        }
        // mirror the jump (ascend) key to the skeleton
        if (piloting && mc.player.getVehicle() instanceof CyberSkeletonEntity skeletonEntity) {
            skeletonEntity.setClientAscend(mc.options.keyJump.isDown());
        }

        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (mc.level == null) {
            FLAT.clear();
        } else if (!FLAT.isEmpty()) {
            long now = mc.level.getGameTime();
            // Removes entries whose duration has elapsed. With ticks 40 stored at game time 1000,
            // the entry is dropped at 1041, the first time now - 1000 exceeds 40.
            FLAT.int2LongEntrySet().removeIf(entry -> now - (entry.getLongValue() & 0xFF_FFFF_FFFFL) > (entry.getLongValue() >>> 40));
        }
    }

    @SubscribeEvent
    public static void hidePilot(RenderPlayerEvent.Pre event) {
        if (isPilot(event.getEntity())) {
            // Cancelling stops the riding player's model from being drawn at all.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void pilotInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (isPilot(Minecraft.getInstance().player) && (event.isAttack() || event.isUseItem())) {
            event.setCanceled(true);
            // Also suppresses the arm swing that the cancelled attack or use would otherwise play.
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void hideFirstPersonArms(RenderHandEvent event) {
        if (isPilot(Minecraft.getInstance().player)) {
            event.setCanceled(true);
        }
    }

    // ----- flatten squash render -----

    private static final IntOpenHashSet PUSHED = new IntOpenHashSet();

    @SubscribeEvent
    public static void squashPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Only entities with a live flatten entry get squashed; the others return before pushing a
        // pose.
        if (FLAT.isEmpty() || !FLAT.containsKey(entity.getId())) {
            return;
        }
        long data = FLAT.get(entity.getId());
        long start = data & 0xFF_FFFF_FFFFL;
        long total = data >>> 40;
        // The partial tick is added so the squash animates between ticks.
        float age = entity.level().getGameTime() - start + event.getPartialTick();
        // first 3 ticks: flatten; then stay flat; last 10 ticks: pop back
        float flat;
        if (age < 3f) {
            flat = age / 3f;
        } else if (age < total - 10) {
            flat = 1f;
        } else {
            // For total 40, age 30 gives 1.0 and age 35 gives 0.5. Past total the clamp keeps the
            // value at 0.
            flat = Mth.clamp((total - age) / 10f, 0f, 1f);
        }
        if (entity.isDeadOrDying()) {
            // A dead or dying entity stays fully flat, whatever its phase.
            flat = Math.max(flat, 1f);
        }
        // damped wobble on the vertical scale for a few ticks after flattening
        float vib = 0f;
        if (age > 3f && age < 8f) {
            // The wobble runs from age 3 to 8 with amplitude 0.08, which falls linearly to zero at
            // age 8.
            vib = Mth.sin((age - 3f) * 2.4f) * 0.08f * ((8f - age) / 5f);
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // At full flatness the height is 0.06 of normal and the width 1.55 times normal. The 0.06
        // floor keeps the model from collapsing to zero height.
        float scaleY = Math.max(0.06f, 1f - 0.94f * flat) + vib;
        float scaleXZ = 1f + 0.55f * flat;
        pose.scale(scaleXZ, scaleY, scaleXZ);
        // Records the push, so squashPost pops only for entities that were pushed here, even if
        // the FLAT entry expires between Pre and Post.
        PUSHED.add(entity.getId());
    }

    @SubscribeEvent
    public static void squashPost(RenderLivingEvent.Post<?, ?> event) {
        if (PUSHED.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }
}
