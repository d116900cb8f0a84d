/*
 * Runs the Monowire on the client. It turns attack and bind key presses into MonowirePayload
 * requests, and it keeps swing and bind state for each entity from both local prediction and
 * server broadcasts. The input handlers and onSwing all write to SWINGS, BINDS and LAST_SWING;
 * onSwing skips the local player's own echo for 6 ticks after a predicted strike. Each frame,
 * render walks nearby wielders, and drawFor emits a taut wire, fading stroke arcs, a Verlet Rope
 * and target rings as camera-facing ribbons into the lightning buffer. firstPersonHands stores the
 * device tip in fpTip, and drawFor uses it for 300 ms to anchor the first-person wire.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import jp.valrotix.arasakatower.NetrunnerEntity;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;
import jp.valrotix.nf.neoforge.client.event.RenderArmEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.SandeBoost;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.network.MonowirePayload;
import jp.valrotix.sandevistan.network.QuickImmunoblockerPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the Monowire: strike input, the bind key, the wire and slash ribbons in the
 * lightning pass, the first-person hands and the arm-mounted device model.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class MonowireClient {

    /**
     * Stroke arcs play for SWING_TICKS and then fade over FADE_TICKS, so a swing is drawn for 13
     * ticks in all. COMBO_RESET_TICKS is the longest gap between strikes that still advances the
     * local combo.
     */
    private static final float SWING_TICKS = 5f;
    private static final float FADE_TICKS = 8f;
    private static final int COMBO_RESET_TICKS = 30;

    /** A swing start time and its combo code. */
    private record Swing(float start, int combo) {}

    /** Live swings by attacker entity id. */
    private static final Map<Integer, Swing> SWINGS = new Int2ObjectOpenHashMap<>();

    /** Bound target id by bearer entity id. */
    private static final Map<Integer, Integer> BINDS = new Int2ObjectOpenHashMap<>();

    /** Verlet rope state per bearer. */
    private static final Map<Integer, Rope> ROPES = new Int2ObjectOpenHashMap<>();

    /** Time of each bearer's last swing, used for the taut rest pose. */
    private static final Map<Integer, Float> LAST_SWING = new Int2ObjectOpenHashMap<>();

    /** Arm angles (radians) of the taut rest pose. */
    public static final float TAUT_X = -1.1f, TAUT_Y = 0.15f;

    /** Bind keys, resolved once by name. */
    private static KeyMapping[] vKeys;
    /** Local rate gate for bind requests; the server re-validates. */
    private static long nextBind;
    /**
     * Local strike gate: the earliest game tick for the next strike, the tick of the last strike,
     * and the current combo step 0..2. lastLocalSwing starts far in the past, so the first strike
     * always starts at combo 0.
     */
    private static long nextLocalSwing;
    private static long lastLocalSwing = -1000L;
    private static int localCombo;

    /**
     * Base texture of the device, drawn with the cutout entity render type by every device render
     * below.
     */
    static final ResourceLocation ARM_TEX = ResourceLocation.fromNamespaceAndPath("sandevistan",
            "textures/entity/monowire_arm.png");
    /**
     * Glow texture, drawn with the eyes render type at packed light 0xF000F0 so it stays bright
     * regardless of world light.
     */
    static final ResourceLocation ARM_GLOW = ResourceLocation.fromNamespaceAndPath("sandevistan",
            "textures/entity/monowire_arm_glow.png");

    private MonowireClient() {}

    /**
     * Interpolated game time in ticks, or 0 when no level is loaded. Every swing start and age in
     * this class is measured on this clock; for example, game time 1200 with partial tick 0.25
     * gives 1200.25.
     */
    private static float now(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0f : mc.level.getGameTime() + partialTick;
    }

    // ---- server broadcast ----

    /** The local player's swing is predicted; its echo shortly after is ignored. */
    private static long predictedAt = -1000;

    /**
     * Applies a server broadcast for one entity. Code -1 clears its bind. Codes of 100 and up bind
     * it to entity code-100 and start a combo-0 swing, so 142 binds to entity 42. Any other code
     * is a combo step and starts a swing, except for the local player within 6 ticks of its
     * predicted strike, which input already recorded. Swing starts use partial tick 0.
     */
    public static void onSwing(int entityId, int code) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (code == -1) {
            BINDS.remove(entityId);
        } else if (code >= 100) {
            // Codes from 100 up carry the bound target id.
            BINDS.put(entityId, code - 100);
            SWINGS.put(entityId, new Swing(now(0f), 0));
            LAST_SWING.put(entityId, now(0f));
        } else if (mc.player == null || entityId != mc.player.getId()
                || mc.level.getGameTime() - predictedAt >= 6) {
            SWINGS.put(entityId, new Swing(now(0f), code));
            LAST_SWING.put(entityId, now(0f));
        }
    }

    /** Whether the wielder rests in the taut pose: unbound, free off-hand and no swing for 60 ticks. */
    public static boolean taut(Entity e, float partialTick) {
        // Non-wielders and bound bearers never rest taut. For players, a held off-hand item or
        // armed mantis blades also break the pose, and anything thrown by the mantis check is
        // treated as not armed.
        if (e == null || !wields(e) || BINDS.containsKey(e.getId())) return false;
        if (e instanceof Player p) {
            if (!p.getOffhandItem().isEmpty()) return false;
            try {
                if (MantisClient.armed(p)) return false;
            } catch (Throwable ignored) {
            }
        }
        // A missing entry counts as rested, so a wielder who never swung shows the taut pose at
        // once. Example: with the last swing at 100.0, time 159.5 gives 59.5 ticks and false,
        // while 160.0 gives true.
        Float last = LAST_SWING.get(e.getId());
        float nowT = now(partialTick);
        if (last != null && last > nowT) { // time jumped back: stale entry
            LAST_SWING.remove(e.getId());
            last = null;
        }
        return last == null || nowT - last >= 60f;
    }

    /** The two hand positions of the taut pose, right first. */
    private static Vec3[] tautHands(LivingEntity e, float partialTick) {
        // Offsets scale with s, the bounding-box height over 1.8. Shoulders sit 1.375·s up (1.1·s
        // when crouching) and 0.37·s to each side, and an arm 0.66·s long is tilted by TAUT_X and
        // TAUT_Y. With s=1 each hand ends about 0.58 forward, 0.30 below the shoulder and 0.09
        // inward, so the right hand is 0.28 right and the left hand 0.28 left.
        double s = e.getBbHeight() / 1.8;
        float rad = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot)
                * Mth.DEG_TO_RAD;
        // Forward and right unit vectors come from the interpolated body yaw only; head pitch and
        // head yaw play no part.
        Vec3 fwd = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        Vec3 right = new Vec3(-Mth.cos(rad), 0, -Mth.sin(rad));
        Vec3 shoulder = e.getPosition(partialTick)
                .add(0, (e.isCrouching() ? 1.1 : 1.375) * s, 0);
        double len = 0.66 * s;
        double reachOut = len * -Math.sin(TAUT_X);
        double forward = reachOut * Math.cos(TAUT_Y);
        double across = reachOut * Math.sin(TAUT_Y);
        double drop = -len * Math.cos(TAUT_X);
        Vec3 r = shoulder.add(right.scale(0.37 * s - across)).add(fwd.scale(forward)).add(0, drop, 0);
        Vec3 l = shoulder.add(right.scale(-0.37 * s + across)).add(fwd.scale(forward)).add(0, drop, 0);
        return new Vec3[] {r, l};
    }

    /**
     * A player wields when CyberMaskClient.installed(p, 1, MONOWIRE) holds, the main hand is
     * empty, the mount is not a CyberSkeletonEntity, and the player is neither spectator nor
     * invisible. A MaxTacOperatorEntity must be alive with role 1. A NetrunnerEntity must be alive
     * and either aggressive or holding a live swing in SWINGS. Every other entity is false.
     */
    static boolean wields(Entity e) {
        if (e instanceof Player p) {
            return CyberMaskClient.installed(p, 1, CyberwareData.Type.MONOWIRE)
                    && p.getMainHandItem().isEmpty()
                    && !(p.getVehicle() instanceof CyberSkeletonEntity)
                    && !p.isSpectator() && !p.isInvisible();
        }
        if (e instanceof MaxTacOperatorEntity t)
            return t.isAlive() && t.role() == 1;
        if (e instanceof NetrunnerEntity n)
            return n.isAlive()
                    && (n.isAggressive() || SWINGS.containsKey(n.getId()));
        return false;
    }

    // ---- input ----

    /** While riding the cyber skeleton, pick-block requests a quick immunoblocker. */
    @SubscribeEvent
    public static void skeletonPick(ClientTickEvent.Pre event) {
        // Drains every queued pick-block click in one tick, so several presses send a single
        // QuickImmunoblockerPayload. With a screen open, or when the player is not riding the
        // skeleton, the clicks are left queued for other handlers.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) return;
        if (!(player.getVehicle() instanceof CyberSkeletonEntity)) return;
        boolean fired = false;
        while (mc.options.keyPickItem.consumeClick()) fired = true;
        if (fired) {
            PacketDistributor.sendToServer(QuickImmunoblockerPayload.INSTANCE);
        }
    }

    /** Pick-block with an immunoblocker carried requests a quick deploy; attacking while wielding
     * the Monowire sends a strike instead of vanilla melee. */
    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        // Runs before vanilla acts on a use, attack or pick key. Cancelling stops the vanilla
        // action, and setSwingHand decides whether the arm swing animation still plays.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.screen != null) return;
        if (e.isPickBlock()) {
            // The immunoblocker counts as carried if the inventory contains a matching stack or
            // the off-hand holds one.
            boolean carrying = player.getInventory().contains(
                            new ItemStack(SandevistanMod.IMMUNOBLOCKER.get()))
                    || player.getOffhandItem().is(
                            SandevistanMod.IMMUNOBLOCKER.get());
            boolean noBlock = !(mc.hitResult != null
                    && mc.hitResult.getType() != HitResult.Type.MISS);
            // In creative, pick-block on a block keeps its vanilla copy.
            if (carrying && (!player.getAbilities().instabuild || noBlock)) {
                e.setCanceled(true);
                e.setSwingHand(false);
                PacketDistributor.sendToServer(QuickImmunoblockerPayload.INSTANCE);
            }
            return;
        }
        // Only attacks by a current wielder continue past here; every other key event keeps its
        // vanilla behaviour.
        if (!e.isAttack() || !wields(player)) return;
        // Blocks within reach are still mined normally.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                && mc.hitResult.getLocation().distanceTo(player.getEyePosition()) < 3.0) return;
        // Vanilla melee is cancelled before the rate gate, so a click dropped by the gate still
        // swings the arm but sends no payload.
        e.setCanceled(true);
        e.setSwingHand(true);
        long now = mc.level.getGameTime();
        // A gate more than 40 ticks ahead can only come from game time moving backward, for
        // example after a world change. It is cleared so strikes are not blocked for that long.
        if (nextLocalSwing - now > 40) nextLocalSwing = 0; // stale gate
        if (now < nextLocalSwing) return;
        // The strike interval is 10 ticks divided by the SandeBoost factor, rounded and at least
        // 1. A factor of 2 gives 5 ticks; a factor of 25 rounds to 0 and is raised to 1.
        nextLocalSwing = now + Math.max(1L, Math.round(10.0
                / SandeBoost.client(player, SandevistanHud.isSandevistanActive(player), 1)));
        // Steps cycle 0, 1, 2 while strikes come within 30 ticks of each other, and a longer pause
        // restarts at 0. Example: strikes at ticks 100, 110, 125, 130 give 0, 1, 2, 0, and a
        // further strike at 200 gives 0.
        localCombo = now - lastLocalSwing > COMBO_RESET_TICKS ? 0 : (localCombo + 1) % 3;
        lastLocalSwing = now;
        Vec3 eye = player.getEyePosition();
        // Finds the nearest live, non-spectator living entity other than the player's own mount
        // along a 6.5-block look ray; the last argument is the squared range, 42.25. The hit
        // entity's id goes into the payload, or -1 when nothing is hit.
        EntityHitResult pick = ProjectileUtil.getEntityHitResult(player, eye,
                eye.add(player.getLookAngle().scale(6.5)),
                player.getBoundingBox().expandTowards(player.getLookAngle().scale(6.5)).inflate(1),
                t -> t instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                        && t != player.getVehicle(),
                6.5 * 6.5);
        boolean canHang = pick != null;
        // The first two combo steps sometimes turn into one of the diagonal strokes.
        int predictedCombo = localCombo;
        // A 35% roll on steps 0 and 1 replaces them with combo 3 or 4 at even odds; step 2 is
        // never replaced. The chosen code is both sent and drawn locally, so the server and client
        // show the same stroke.
        if (predictedCombo < 2 && player.getRandom().nextFloat() < 0.35f)
            predictedCombo = player.getRandom().nextBoolean() ? 3 : 4;
        PacketDistributor.sendToServer(
                new MonowirePayload(predictedCombo, canHang ? pick.getEntity().getId() : -1));
        // predictedAt makes onSwing ignore the server's echo of this strike for 6 ticks, so the
        // local arc is not restarted.
        predictedAt = now;
        SWINGS.put(player.getId(), new Swing(now(0f), predictedCombo));
        LAST_SWING.put(player.getId(), now(0f));
        // The vanilla attack strength ticker is reset as a normal attack would reset it.
        player.resetAttackStrengthTicker();
    }

    /** The key mappings that trigger a bind, found by name. */
    private static KeyMapping[] vKeys(Minecraft mc) {
        // Built on the first call and cached for the session. Only mappings named
        // key.sandevistan.gorilla_throw or key.sandevistan.projectile_launcher_c are kept, in the
        // order of the options list.
        if (vKeys == null) {
            ArrayList<KeyMapping> bindKeys = new ArrayList<>();
            for (KeyMapping km : mc.options.keyMappings)
                if (km.getName().equals("key.sandevistan.gorilla_throw")
                        || km.getName().equals("key.sandevistan.projectile_launcher_c")) bindKeys.add(km);
            vKeys = bindKeys.toArray(new KeyMapping[0]);
        }
        return vKeys;
    }

    /** The bind keys leap with the mantis blades, otherwise request a Monowire bind. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void vKey(ClientTickEvent.Pre event) {
        // High priority runs this before normal-priority handlers of the same tick event, so the
        // bind keys' clicks are consumed here first.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        boolean monowire = wields(player);
        boolean mantis = MantisClient.armed(player);
        if (!monowire && !mantis) return;
        // Clicks are drained even while a screen is open, so presses made in a menu do not fire
        // once it closes; the screen check comes only after draining.
        boolean pressed = false;
        for (KeyMapping km : vKeys(mc)) {
            while (km.consumeClick()) pressed = true;
        }
        if (!pressed) return;
        if (mc.screen != null) return;
        // Armed mantis blades take precedence: the press becomes a leap and no Monowire request is
        // sent.
        if (mantis) {
            MantisClient.leap(player);
            return;
        }
        // Rate gate, skipped while already bound.
        long now = mc.level.getGameTime();
        // Uses the same stale-gate rule as strikes. Bind requests are limited to one per 10 ticks,
        // but a player who is already bound is not gated.
        if (nextBind - now > 40) nextBind = 0; // stale gate
        if (!BINDS.containsKey(player.getId()) && now < nextBind) return;
        nextBind = now + 10;
        // The bind search reaches 9 blocks, farther than a strike's 6.5. It sends code 10 with the
        // picked entity's id, or -1.
        double range = 9.0;
        Vec3 eye = player.getEyePosition();
        EntityHitResult pick = ProjectileUtil.getEntityHitResult(player, eye,
                eye.add(player.getLookAngle().scale(range)),
                player.getBoundingBox().expandTowards(player.getLookAngle().scale(range)).inflate(1),
                t -> t instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                        && t != player.getVehicle(), range * range);
        PacketDistributor.sendToServer(new MonowirePayload(10,
                pick != null ? pick.getEntity().getId() : -1));
        player.swing(InteractionHand.MAIN_HAND);
    }

    // ---- world rendering ----

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, at the AFTER_PARTICLES stage only; every other stage returns
        // immediately.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // pt is this frame's partial tick, and t is the matching interpolated game time used for
        // swing ages and ring rotation.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = now(pt);
        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer tube = buffers.getBuffer(RenderType.lightning());
        Matrix4f mat = event.getPoseStack().last().pose();
        boolean anyRendered = false;
        for (Entity e : mc.level.entitiesForRendering()) {
            // Only wielders within 64 blocks.
            if (!(e instanceof LivingEntity living) || e.distanceToSqr(camPos) > 4096.0 || !wields(e)) continue;
            anyRendered = true;
            drawFor(living, tube, mat, camPos, cam, pt, t, mc);
        }
        // Swings older than 15 ticks are dropped. Drawing ends at 13 ticks, so pruning never cuts
        // an arc short. Pruning also ends the NetrunnerEntity wield condition that depends on a
        // live swing.
        SWINGS.entrySet().removeIf(en -> t - en.getValue().start() > 15f);
        // Ropes not drawn for two seconds are dropped.
        long cutoff = System.nanoTime() - 2_000_000_000L;
        // Rope expiry uses wall-clock nanoseconds, like Rope.lastNanos, not game ticks, so a
        // paused game still expires them by real time.
        ROPES.values().removeIf(r -> r.lastNanos < cutoff);
        // The batch is flushed only when at least one wielder was drawn.
        if (anyRendered) buffers.endBatch(RenderType.lightning());
    }

    /**
     * Picks where the wire leaves the body. It then draws either the taut rest wire and returns,
     * or, in order, the fading stroke arcs, the simulated rope and the rings around a bound
     * target.
     */
    private static void drawFor(LivingEntity player, VertexConsumer tube,
            Matrix4f pose, Vec3 camPos, Camera cam, float partialTick, float t, Minecraft mc) {
        // First person means this entity is the camera entity and the camera is not detached. Only
        // then is the hand taken from the camera or from the tip drawn by firstPersonHands.
        boolean fps = player == mc.getCameraEntity() && !cam.isDetached();
        double s = player.getBbHeight() / 1.8;
        Vec3 feet = player.getPosition(partialTick);
        float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot)
                * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // Stroke frame: a is perpendicular to the view and the vertical, b completes it.
        Vec3 view = player.getViewVector(partialTick);
        // a is horizontal and perpendicular to the look direction. When looking straight up or
        // down the cross product is nearly zero, so the body's right vector is used instead. b = a
        // × view then serves as the stroke's up axis.
        Vec3 a = view.cross(new Vec3(0, 1, 0));
        a = a.lengthSqr() < 1e-4 ? right : a.normalize();
        Vec3 b = a.cross(view).normalize();

        Vec3 hand, front;
        if (fps) {
            Vector3f lv = cam.getLookVector();
            Vector3f uv = cam.getUpVector();
            Vector3f lf = cam.getLeftVector();
            Vec3 lk = new Vec3(lv.x(), lv.y(), lv.z());
            Vec3 up = new Vec3(uv.x(), uv.y(), uv.z());
            Vec3 camRight = new Vec3(-lf.x(), -lf.y(), -lf.z());
            // Fallback hand in front of the camera when no fresh device tip is known; camRight is the
            // negated left vector.
            hand = cam.getPosition().add(lk.scale(0.55)).add(camRight.scale(0.36)).add(up.scale(-0.32));
            // Use the tip of the first-person device while it is fresh.
            if (MonowireClient.fpTip != null && System.nanoTime() - fpTipNanos < 300_000_000L) {
                // The hand plate is drawn at a fixed FOV; scale its offsets to the current one.
                double fovZoom = Math.tan(Math.toRadians(mc.options.fov().get()) * .5)
                        / Math.tan(Math.toRadians(35));
                // Only x and y are scaled to the FOV; depth is used as is. At FOV 70 the factor is
                // tan 35° / tan 35° = 1, and at FOV 90 it is tan 45° / tan 35° ≈ 1.43. The tip's z
                // is negated because the hand pose space has negative z ahead, while lk points
                // ahead.
                hand = cam.getPosition()
                        .add(camRight.scale(MonowireClient.fpTip.x * fovZoom))
                        .add(up.scale(MonowireClient.fpTip.y * fovZoom))
                        .add(lk.scale(-MonowireClient.fpTip.z));
            }
            // In first person the arcs and the rope start at the same point.
            front = hand;
        } else {
            // In third person the idle hand sits 0.7·s above the feet and 0.37·s to the right.
            // Arcs, and a rope that is lashing or bound, start from front instead, 1.3·s up and
            // 0.30·s ahead.
            hand = feet.add(0, 0.7 * s, 0).add(right.scale(0.37 * s)).add(fwd.scale(0.06));
            front = feet.add(0, 1.3 * s, 0).add(right.scale(0.33 * s)).add(fwd.scale(0.30 * s));
        }

        // Taut rest pose: a slightly sagging wire between the hands, third person only.
        if (!fps && taut(player, partialTick)) {
            // The wire has 13 points from the left hand to the right, lowered along a half sine by
            // up to 0.03 at the middle. The rope is then removed, so leaving the pose creates a
            // fresh one through computeIfAbsent and reset.
            Vec3[] anchors = tautHands(player, partialTick);
            List<Vec3> line = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                double u = i / 12.0;
                line.add(anchors[1].add(anchors[0].subtract(anchors[1]).scale(u))
                        .add(0, -0.03 * Math.sin(Math.PI * u), 0));
            }
            wire(tube, pose, camPos, line, 0.95f);
            ROPES.remove(player.getId());
            return;
        }

        Swing sw = SWINGS.get(player.getId());
        // Without a swing the age is 1e9, so lash is false and the arc block below is skipped.
        float age = sw == null ? 1e9f : t - sw.start();
        boolean lash = age >= 0 && age < SWING_TICKS;
        // The arc radius and the lashing rope length scale with body size, but never drop below
        // 0.8 of the standard-size value.
        double reach = 5.5249999999999995 * Math.max(0.8, s);
        // strokes receives a as its side axis and b as its up axis.
        List<Stroke> strokes = sw == null ? List.of() : strokes(sw.combo(), view, a, b);

        if (sw != null && age < SWING_TICKS + FADE_TICKS) {
            // fade holds at 1 during the swing and then falls linearly; age 9 gives 1 - 4/8 = 0.5,
            // and it reaches 0 at 13. Each stroke starts after its own delay, and its progress is
            // capped at 1, so finished strokes stay fully drawn until the fade ends.
            float fade = age < SWING_TICKS ? 1f : 1f - (age - SWING_TICKS) / FADE_TICKS;
            for (Stroke sk : strokes) {
                float p = (age - sk.delay) / sk.duration;
                if (p <= 0) continue;
                drawArc(tube, pose, camPos, front, reach, sk, Math.min(1f, p), fade);
            }
        }

        Integer boundId = BINDS.get(player.getId());
        Entity target = boundId == null ? null : mc.level.getEntity(boundId);
        // While lashing or bound the rope leaves from front; otherwise it hangs from the hand.
        Vec3 anchor = lash || target != null ? front : hand;
        Rope rope = ROPES.computeIfAbsent(player.getId(), k -> new Rope());
        long nowNs = System.nanoTime();
        // dt is real seconds since this rope's last step. It is 0.016 for a new rope and capped at
        // 0.05, so a long stall does not fling the rope.
        double dt = rope.lastNanos == 0 ? 0.016 : Math.min(0.05, (nowNs - rope.lastNanos) / 1e9);
        rope.lastNanos = nowNs;
        // A new rope, or an anchor more than 8 blocks (64 squared) from the rope's first point, is
        // reset to hang straight down.
        if (!rope.init || rope.points[0].distanceToSqr(anchor) > 64) rope.reset(anchor); // teleport
        Vec3 bTarget = null;
        double targetLen = Rope.IDLE_LEN * s;
        if (target != null) {
            bTarget = target.getPosition(partialTick).add(0, target.getBbHeight() * 0.55, 0);
            // A bound rope is 3% longer than the straight distance, and at least 1 block. It ends
            // at the target's point 0.55 of its height up.
            targetLen = Math.max(1, anchor.distanceTo(bTarget) * 1.03);
        } else if (lash) {
            targetLen = reach;
        }
        // Lengthen fast, shorten slowly.
        rope.len += (targetLen - rope.len) * Math.min(1, dt * (targetLen > rope.len ? 30 : 6));

        // Substep the simulation so it does not depend on the frame rate.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.008));
        // The length update above eases toward targetLen at a rate of 30 per second when growing
        // and 6 when shrinking; at dt 0.016 that covers 48% or 9.6% of the gap. Substeps last at
        // most 8 ms, so dt 0.05 gives ceil(6.25) = 7 steps of about 7.1 ms.
        double sdt = dt / steps;
        for (int i = 0; i < steps; i++) {
            // Each substep uses the last stroke whose progress lies in (0, 1], at an angle
            // interpolated linearly from its start to its end. When staggered strokes overlap, the
            // later one in the list steers the rope. The age does not advance between substeps.
            Stroke st = null;
            double stAngle = 0;
            if (lash) {
                for (Stroke sk : strokes) {
                    float p = (age - sk.delay) / sk.duration;
                    if (p > 0 && p <= 1) {
                        st = sk;
                        stAngle = sk.startAngle + (sk.endAngle - sk.startAngle) * p;
                    }
                }
            }
            rope.step(mc.level, anchor, sdt, st, stAngle, bTarget);
        }
        // The simulated rope is skipped only in first person when not lashing, not bound, not
        // drooping, and a device tip younger than 300 ms exists; in that case firstPersonHands
        // draws the short hand cable instead. The rope is brighter while lashing, 1.0 against 0.8.
        Vec3[] pts = rope.points;

        // In first person the idle rope is hidden while the hand cable is drawn.
        if (!fps || lash || target != null || MonowireClient.fpDangle || MonowireClient.fpTip == null
                || System.nanoTime() - MonowireClient.fpTipNanos >= 300_000_000L)
        wire(tube, pose, camPos, Arrays.asList(pts), lash ? 1.0f : 0.8f);

        // Rings around a bound target.
        if (target != null && bTarget != null) {
            // Three rings at -0.25, 0.05 and 0.35 of the target's height around its chest point,
            // with a radius of 0.62 of its width. Each ring has 21 points so it closes, spins 0.15
            // radians per tick, and wobbles 0.04 up and down twice per turn.
            double orbit = target.getBbWidth() * 0.62;
            for (double lay : new double[] {-0.25, 0.05, 0.35}) {
                List<Vec3> ring = new ArrayList<>();
                Vec3 rc = bTarget.add(0, lay * target.getBbHeight(), 0);
                for (int i = 0; i <= 20; i++) {
                    double th = i / 20.0 * Math.PI * 2 + t * 0.15;
                    ring.add(rc.add(Math.cos(th) * orbit, Math.sin(th * 2) * 0.04, Math.sin(th) * orbit));
                }
                wire(tube, pose, camPos, ring, 1f);
            }
        }
    }

    // ---- verlet rope with distance constraints and block contact ----

    private static final class Rope {
        /**
         * N segments join N+1 points, and points[0] is set to the anchor on every step. prev holds
         * the last positions, so velocity is implicit as points minus prev.
         */
        static final int N = 26;
        static final double IDLE_LEN = 2.6, GRAVITY = -24.0;
        final Vec3[] points = new Vec3[N + 1], prev = new Vec3[N + 1];
        /**
         * The current rest length, eased toward a target each frame; each segment's rest length is
         * len / N.
         */
        double len = IDLE_LEN;
        long lastNanos; // 0 = never stepped
        boolean init;

        /**
         * Lays the points straight down from the anchor over IDLE_LEN, with prev equal to points,
         * so the rope starts at rest.
         */
        void reset(Vec3 anchor) {
            for (int i = 0; i <= N; i++) {
                points[i] = anchor.add(0, -(i * IDLE_LEN) / N, 0);
                prev[i] = points[i];
            }
            init = true;
        }

        /**
         * One substep: integrate, steer toward an active stroke, pin the ends, relax the distances
         * 12 times, then lift points out of blocks.
         */
        void step(Level level, Vec3 anchor, double dt, Stroke st, double angle, Vec3 target) {
            double seg = len / N;
            for (int i = 1; i <= N; i++) { // verlet with damping + gravity
                // Keeps 98.5% of the last motion and adds GRAVITY·dt²; for example -24 × 0.008² ≈
                // -0.0015 blocks in an 8 ms substep.
                Vec3 vel = points[i].subtract(prev[i]).scale(0.985);
                prev[i] = points[i];
                points[i] = points[i].add(vel).add(0, GRAVITY * dt * dt, 0);
            }
            points[0] = anchor;
            if (st != null) {
                double dir = Math.signum(st.endAngle - st.startAngle);
                for (int i = 1; i <= N; i++) {
                    // The goal for point i lies len·u along the stroke direction, at an angle that
                    // trails the current angle by (1-u)·0.55 radians against the sweep. Points
                    // near the anchor trail most, and the tip at u=1 sits on the angle exactly.
                    // The tip moves 55% of the way per substep and inner points 0.22·√u of it, so
                    // about 0.16 at the middle.
                    double u = (double) i / N;
                    // Points further out lag behind the stroke angle, pulled softly toward it.
                    Vec3 goal = anchor.add(st.dir(angle - (1 - u) * 0.55 * dir).scale(len * u));
                    points[i] = points[i].add(goal.subtract(points[i]).scale(i == N ? 0.55 : 0.22 * Math.sqrt(u)));
                }
            }
            // A bound target pins the end point.
            if (target != null) points[N] = target;
            // With a target, points[N] was pinned just above. Each pass corrects a segment by
            // diff·d: the correction is split evenly between two free points, or given entirely to
            // the free side next to a pinned end. Twelve passes run over all segments in order
            // from the anchor out.
            for (int it = 0; it < 12; it++) { // distance constraints
                for (int i = 0; i < N; i++) {
                    Vec3 d = points[i + 1].subtract(points[i]);
                    double dist = d.length();
                    if (dist < 1e-6) continue;
                    double diff = (dist - seg) / dist;
                    // A pinned end leaves the whole correction to its neighbour.
                    boolean pa = i == 0, pb = target != null && i + 1 == N;
                    if (pa && pb) {}
                    else if (pa) points[i + 1] = points[i + 1].subtract(d.scale(diff));
                    else if (pb) points[i] = points[i].add(d.scale(diff));
                    else {
                        points[i] = points[i].add(d.scale(diff * 0.5));
                        points[i + 1] = points[i + 1].subtract(d.scale(diff * 0.5));
                    }
                }
            }
            // Contact checks only the block containing each point. A point less than 0.6 below the
            // top of its collision shape is lifted to 0.02 above it; deeper points are left where
            // they are. A pinned tip is skipped.
            for (int i = 1; i <= N; i++) { // soft block contact
                if (target != null && i == N) continue;
                Vec3 pt = points[i];
                BlockPos bp = BlockPos.containing(pt);
                VoxelShape shape = level.getBlockState(bp).getCollisionShape(level, bp);
                if (shape.isEmpty()) continue;
                double topY = bp.getY() + shape.max(Direction.Axis.Y);
                if (pt.y < topY + 0.02 && topY - pt.y < 0.6) {
                    points[i] = new Vec3(pt.x, topY + 0.02, pt.z);
                    // Friction: keep only part of the horizontal velocity.
                    Vec3 vel = points[i].subtract(prev[i]);
                    // prev is rebuilt so the next step keeps 55% of the horizontal velocity and
                    // none of the vertical.
                    prev[i] = points[i].subtract(vel.x * 0.55, 0, vel.z * 0.55);
                }
            }
        }
    }

    // ---- combo strokes ----

    /** One arc stroke: the direction at angle θ is axisA·cosθ + axisB·sinθ. */
    private record Stroke(Vec3 axisA, Vec3 axisB, double startAngle, double endAngle, float delay, float duration) {
        /**
         * Every stroke built in strokes pairs the unit view vector with a unit axis perpendicular
         * to it, so dir returns a unit vector and scaling it by a radius gives a point on the arc.
         */
        Vec3 dir(double th) { return axisA.scale(Math.cos(th)).add(axisB.scale(Math.sin(th))); }
    }

    /**
     * Builds the arcs for a combo code. Code 0 sweeps the view/up plane from 80° to -50°; 1 sweeps
     * sideways from 85° to -85°; 3 and 4 sweep the two diagonals. Any other code, including 2,
     * gives two diagonal strokes, the second starting 2 ticks later, and both finish by tick 5.
     * Every sweep crosses straight ahead. pi holds the degree-to-radian factor.
     */
    private static List<Stroke> strokes(int combo, Vec3 view, Vec3 side, Vec3 up) {
        List<Stroke> s = new ArrayList<>(2);
        double pi = Math.PI / 180;
        switch (combo) {
            case 0 -> s.add(new Stroke(view, up, 80 * pi, -50 * pi, 0, 5));
            case 1 -> s.add(new Stroke(view, side, 85 * pi, -85 * pi, 0, 5));
            case 3 -> s.add(new Stroke(view, up.add(side).normalize(), 80 * pi, -55 * pi, 0, 5));
            case 4 -> s.add(new Stroke(view, up.subtract(side).normalize(), 80 * pi, -55 * pi, 0, 5));
            default -> { // two staggered diagonal strokes
                s.add(new Stroke(view, up.add(side).normalize(), 80 * pi, -60 * pi, 0, 2.75f));
                s.add(new Stroke(view, up.subtract(side).normalize(), 80 * pi, -60 * pi, 2, 3f));
            }
        }
        return s;
    }

    // ---- ribbon rendering ----

    private static void drawArc(VertexConsumer tube, Matrix4f pose, Vec3 camPos, Vec3 center,
            double radius, Stroke sk, float progress, float fade) {
        // Samples 29 points over the drawn part of the stroke, with u running from 0 to progress.
        // Brightness peaks at the leading end and falls by 1.4 per unit of u behind it, with a
        // floor of 0.15. At progress 1: u=1 gives 1, u=0.5 gives 0.3 and u=0 gives 0.15, each then
        // scaled by fade.
        int substeps = 28;
        List<Vec3> pts = new ArrayList<>(substeps + 1);
        float[] intensity = new float[substeps + 1];
        for (int i = 0; i <= substeps; i++) {
            double u = (double) i / substeps * progress;
            double th = sk.startAngle + (sk.endAngle - sk.startAngle) * u;
            // Slight outward bulge in the middle of the arc.
            double bulge = radius * (0.92 + 0.08 * Math.sin(Math.PI * u));
            pts.add(center.add(sk.dir(th).scale(bulge)));
            intensity[i] = fade * Math.max(0.15f, 1f - (float) (progress - u) * 1.4f);
        }
        // Outer glow, core, highlight.
        ribbon(tube, pose, camPos, pts, 0.32f, 1.00f, 0.42f, 0.05f, intensity, 0.30f);
        ribbon(tube, pose, camPos, pts, 0.10f, 1.00f, 0.70f, 0.25f, intensity, 0.80f);
        ribbon(tube, pose, camPos, pts, 0.035f, 1.00f, 0.95f, 0.80f, intensity, 1.00f);
    }

    /** A wire: glow plus core ribbon at uniform brightness. */
    private static void wire(VertexConsumer tube, Matrix4f pose, Vec3 camPos, List<Vec3> pts, float brightness) {
        // Uses two ribbon layers with the same alpha at every point, so unlike an arc the wire has
        // no tapering envelope.
        float[] alpha = new float[pts.size()];
        Arrays.fill(alpha, brightness);
        ribbon(tube, pose, camPos, pts, 0.10f, 1.00f, 0.38f, 0.04f, alpha, 0.45f);
        ribbon(tube, pose, camPos, pts, 0.03f, 1.00f, 0.85f, 0.55f, alpha, 1.00f);
    }

    /**
     * Samples steps+1 points of a cubic Bézier from p0 to p3 with control points p1 and p2, using
     * the weights w³, 3w²u, 3wu² and u³. steps must be positive; with 0, u is 0/0.
     */
    private static List<Vec3> bezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int steps) {
        List<Vec3> out = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double u = (double) i / steps, w = 1 - u;
            out.add(p0.scale(w * w * w).add(p1.scale(3 * w * w * u))
                    .add(p2.scale(3 * w * u * u)).add(p3.scale(u * u * u)));
        }
        return out;
    }

    /** One camera-facing ribbon along the points, drawn double-sided. */
    private static void ribbon(VertexConsumer vc, Matrix4f pose, Vec3 camPos, List<Vec3> pts,
            float half, float r, float g, float b, float[] envelope, float alphaMul) {
        // Points are made camera-relative first, so side = segment × midpoint lies across both the
        // segment and the view ray, which turns the strip toward the camera. Each edge is pushed
        // half·0.5 either way, so the strip is half wide in total. Segments shorter than 1e-4
        // blocks, or seen end-on, are skipped.
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 pa = pts.get(i).subtract(camPos);
            Vec3 pb = pts.get(i + 1).subtract(camPos);
            Vec3 seg = pb.subtract(pa);
            if (seg.lengthSqr() < 1e-8) continue;
            Vec3 side = seg.cross(pa.add(pb).scale(0.5));
            if (side.lengthSqr() < 1e-10) continue;
            Vec3 off = side.normalize().scale(half * 0.5);
            // Alpha is taken per end from the envelope times alphaMul and clamped to 0..1, so the
            // strip blends smoothly between points.
            float aa = Mth.clamp(envelope[i] * alphaMul, 0, 1);
            float ab = Mth.clamp(envelope[i + 1] * alphaMul, 0, 1);
            vertex(vc, pose, pa.add(off), r, g, b, aa);
            vertex(vc, pose, pa.subtract(off), r, g, b, aa);
            vertex(vc, pose, pb.subtract(off), r, g, b, ab);
            vertex(vc, pose, pb.add(off), r, g, b, ab);
            // Back face.
            vertex(vc, pose, pb.add(off), r, g, b, ab);
            vertex(vc, pose, pb.subtract(off), r, g, b, ab);
            vertex(vc, pose, pa.subtract(off), r, g, b, aa);
            vertex(vc, pose, pa.add(off), r, g, b, aa);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Vec3 v,
                               float r, float g, float b, float a) {
        // Writes only the position through the pose matrix, plus the color; no texture, light or
        // normal is set.
        vc.addVertex(pose, (float) v.x, (float) v.y, (float) v.z)
            .setColor(r, g, b, a);
    }

    // ---- the arm device ----

    private static ModelPart device;

    /**
     * Built once on first use from three textured boxes on a 32×16 texture, in arm-local pixel
     * units with all faces shown. The same instance is shared by every renderer below.
     */
    static ModelPart device() {
        if (device == null) {
            EnumSet<Direction> faces = EnumSet.allOf(Direction.class);
            List<ModelPart.Cube> cubes = List.of(
                    new ModelPart.Cube(0, 0, -3.55f, 3.5f, -1.4f, 0.7f, 5.0f, 2.8f, 0f, 0f, 0f, false,
                            32f, 16f, faces),
                    new ModelPart.Cube(0, 8, -3.35f, 8.0f, -1.9f, 0.5f, 2.2f, 3.8f, 0f, 0f, 0f, false,
                            32f, 16f, faces),
                    new ModelPart.Cube(16, 0, -3.75f, 7.6f, -0.5f, 0.6f, 0.9f, 1.0f, 0f, 0f, 0f, false,
                            32f, 16f, faces));
            device = new ModelPart(cubes, Map.of());
        }
        return device;
    }

    private static ModelPart leftDevice;

    /** The device for either arm; the left one is the right one mirrored across the arm's pivot. */
    static ModelPart device(boolean left) {
        if (!left) return device();
        // Cached like the right model: the right device is wrapped as a child named device and
        // mirrored by xScale -1.
        if (leftDevice == null) {
            leftDevice = new ModelPart(List.of(), Map.of("device", device()));
            leftDevice.xScale = -1f;
        }
        return leftDevice;
    }

    /** First-person device tip in camera space, and when it was last set. */
    private static Vec3 fpTip;
    /**
     * Wall-clock stamp of fpTip. drawFor accepts the tip for 300 ms, so when the hand pass stops
     * running the world wire falls back to the camera estimate.
     */
    private static long fpTipNanos;
    /** First-person hand poses: elbow x, y, z then hand x, y, z. */
    private static final float[] FP_REST = {0.40f, -0.34f, -1.10f, 0.80f, -0.95f, -0.82f},
            FP_UP = {0.60f, 0.05f, -1.05f, 0.92f, -0.55f, -0.82f}, // raise
            FP_CUT = {-0.22f, -0.55f, -1.18f, 0.40f, -0.95f, -0.86f}, // cut
            FP_DANGLE = {0.36f, -0.40f, -1.05f, 0.78f, -1.00f, -0.80f}, // post-swing droop
            FP_LEFT_DOWN = {0.60f, -1.05f, -0.95f, 0.90f, -1.55f, -0.70f}, // left hand lowered
            FP_LEFT_PULL = {0.46f, -0.42f, -1.00f, 0.84f, -1.00f, -0.78f};
    /**
     * Pose values are in the hand render space, where negative z is ahead and negative y is down;
     * x is mirrored for the left arm. The hands droop for DANGLE_TICKS after the latest swing.
     */
    private static final float DANGLE_TICKS = 60f;
    /** Whether the hands are still drooping after the last swing. */
    private static boolean fpDangle;
    /**
     * Start tick of the newest swing seen by the hand pass. -1000 means none, which keeps the
     * droop age far above 60.
     */
    private static float fpLastSwing = -1000f;

    /**
     * Moves each entry of p a fraction k toward target, in place; k=0 keeps p and k=1 copies
     * target.
     */
    private static void mixP(float[] p, float[] target, float k) {
        for (int i = 0; i < p.length; i++) p[i] += (target[i] - p[i]) * k;
    }

    /**
     * Clamps to 0..1 and eases in and out: 0.5 stays 0.5, and 0.25 gives 0.15625.
     */
    private static float smoothstep(float h) {
        float x = Mth.clamp(h, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** Progress 0..1 of the local swing animation over 7 ticks, or -1 if none. */
    private static float localSwing(Player self, float partialTick) {
        // The arm animation runs 7 ticks, longer than SWING_TICKS, so the arm finishes returning
        // after the arc ends. For example, a start at 100 and time 103.5 give 0.5; a start in the
        // future gives -1.
        Swing sw = SWINGS.get(self.getId());
        if (sw == null) return -1;
        float p = (now(partialTick) - sw.start()) / 7f;
        return p >= 0 && p < 1 ? p : -1;
    }

    /** Replaces the first-person hands with both arms, the device and the idle cable between them. */
    @SubscribeEvent
    public static void firstPersonHands(RenderHandEvent event) {
        // Returns without touching the event unless the player wields, the off-hand is empty and
        // the mantis blades are not armed; anything thrown by the mantis check counts as not
        // armed.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;
        if (self == null || !wields(self) || !self.getOffhandItem().isEmpty()) return;
        try {
            if (MantisClient.armed(self)) return;
        } catch (Throwable ignored) {
        }
        // Both hands are drawn in the main-hand pass.
        if (event.getHand() == InteractionHand.OFF_HAND) { event.setCanceled(true); return; }
        // The off-hand pass is already cancelled above. The main-hand pass is replaced only when
        // the player's renderer is a PlayerRenderer, because its hand methods are used below.
        if (!(mc.getEntityRenderDispatcher().getRenderer(self) instanceof PlayerRenderer prx))
            return;
        event.setCanceled(true);
        float pt = event.getPartialTick();
        float eq = event.getEquipProgress();
        float sw = localSwing(self, pt);
        boolean bound = BINDS.containsKey(self.getId());
        Swing freshSwing = SWINGS.get(self.getId());
        float nowS = now(pt);
        // fpLastSwing only moves forward, so it outlives the SWINGS entry, which is pruned after
        // 15 ticks, and keeps the droop running for the full 60.
        if (freshSwing != null && freshSwing.start() <= nowS)
            fpLastSwing = Math.max(fpLastSwing, freshSwing.start());
        if (fpLastSwing > nowS) fpLastSwing = -1000f; // time jumped back
        float droopAge = nowS - fpLastSwing;
        fpDangle = droopAge >= 0 && droopAge < DANGLE_TICKS;
        // Full droop, easing back over the last 10 ticks.
        float dAmt = fpDangle ? 1f - smoothstep((droopAge - 50f) / 10f) : 0f;
        // dAmt gives full droop until age 50, then eases out; age 55 gives 1 - smoothstep(0.5) =
        // 0.5. bob is a slow sway of 0.012 shared by both arms.
        float bob = Mth.sin((self.tickCount + pt) * 0.08f) * 0.012f;
        Vec3[] tips = new Vec3[2];
        PoseStack ps = event.getPoseStack();
        for (int side = 0; side < 2; side++) {
            boolean rightSide = side == 0;
            float sign = rightSide ? 1f : -1f;
            // Each arm starts from a copy of FP_REST, and mixP only ever works on copies, so the
            // shared pose arrays stay unchanged.
            float[] p = FP_REST.clone();
            if (sw >= 0) {
                // Right arm: from 0 to 0.3 it eases from rest to raised, from 0.3 to 0.65 from
                // raised to cut, and from 0.65 to 1 from cut back to rest; sw 0.475 is halfway
                // from FP_UP to FP_CUT. The left arm lowers over the first 35%.
                if (rightSide) { // raise, cut, return
                    if (sw < 0.3f) mixP(p, FP_UP, smoothstep(sw / .3f));
                    else if (sw < .65f) { float[] f = FP_UP.clone(); mixP(f, FP_CUT, smoothstep((sw - .3f) / .35f)); p = f; }
                    else { float[] f = FP_CUT.clone(); mixP(f, FP_REST, smoothstep((sw - .65f) / .35f)); p = f; }
                } else mixP(p, FP_LEFT_DOWN, smoothstep(sw / .35f));
            } else if (fpDangle) {
                if (rightSide) mixP(p, FP_DANGLE, dAmt);
                else mixP(p, FP_LEFT_DOWN, dAmt);
            }
            // Equip progress lowers both joints by up to 0.6, and the sign mirrors x for the left
            // arm.
            float ex = p[0] * sign, ey = p[1] - eq * 0.6f + bob, ez = p[2];
            float hx = p[3] * sign, hy = p[4] - eq * 0.6f + bob, hz = p[5];
            // Arm frame: y along hand → elbow, x roughly sideways, z completing it.
            Vector3f along = new Vector3f(ex - hx, ey - hy, ez - hz).normalize();
            // across starts as -x and is made perpendicular to along by removing its projection;
            // depth = across × along completes the frame. JOML takes these Matrix4f arguments
            // column by column, so the columns are across, along, depth and the elbow position.
            // The model's origin is therefore placed at the elbow.
            Vector3f across = new Vector3f(-1f, 0f, 0f);
            across.sub(new Vector3f(along).mul(across.dot(along))).normalize();
            Vector3f depth = new Vector3f(across).cross(along);
            Matrix4f frame = new Matrix4f(across.x, across.y, across.z, 0f, along.x,
                    along.y, along.z, 0f, depth.x, depth.y, depth.z, 0f, ex, ey, ez, 1f);
            Matrix3f normalFrame = new Matrix3f(across.x, across.y, across.z, along.x, along.y,
                    along.z, depth.x, depth.y, depth.z);
            // The normal matrix gets the same rotation so the hand's lighting follows the arm.
            ps.pushPose();
            ps.last().pose().mul(frame);
            ps.last().normal().mul(normalFrame);
            // Together with the next translate this moves 4/16 toward the arm's own side and 0.75
            // along the arm toward the hand, where the vanilla hand model is drawn.
            ps.translate(-sign / 16f, -0.625f, 0f);
            ps.pushPose();
            ps.translate(5f * sign / 16f, -0.125f, 0f);
            if (rightSide) {
                prx.renderRightHand(ps, event.getMultiBufferSource(), event.getPackedLight(), self);
                // The same device offset as firstPersonArm, applied after the right hand is drawn
                // so the device sits on it.
                ps.translate(-0.3125f, 0.125f, 0f);
                device().render(ps,
                        event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(ARM_TEX)),
                        event.getPackedLight(), OverlayTexture.NO_OVERLAY);
                device().render(ps, event.getMultiBufferSource().getBuffer(RenderType.eyes(ARM_GLOW)),
                        0xF000F0, OverlayTexture.NO_OVERLAY);
            } else {
                prx.renderLeftHand(ps, event.getMultiBufferSource(), event.getPackedLight(), self);
            }
            ps.popPose();
            ps.popPose();
            // The tip is 0.04 from the elbow toward the hand, in hand space. Only the right tip is
            // stored in fpTip; both tips are used for the cable.
            tips[side] = new Vec3(ex - along.x * 0.04f, ey - along.y * 0.04f, ez - along.z * 0.04f);
        }
        fpTip = tips[0];
        fpTipNanos = System.nanoTime();
        // Idle cable between the hands.
        if (sw < 0 && !bound && !fpDangle) {
            // The cable runs from the left tip to the right with 17 points and a 0.025 sag. It is
            // drawn only when idle, unbound and not drooping, and the pulse moves its alpha by
            // 0.15 at 0.9 radians per tick.
            List<Vec3> fpCable = new ArrayList<>();
            int n = 16;
            for (int i = 0; i <= n; i++) {
                double u = (double) i / n;
                fpCable.add(tips[1].add(tips[0].subtract(tips[1]).scale(u))
                        .add(0, -0.025 * Math.sin(Math.PI * u), 0));
            }
            VertexConsumer vc = event.getMultiBufferSource().getBuffer(RenderType.lightning());
            // After both pops, ps is back at the event's base pose, and the tips are already in
            // that space, so the camera offset passed to ribbon is zero.
            Matrix4f mat = ps.last().pose();
            float[] pulse = new float[fpCable.size()];
            Arrays.fill(pulse, 0.85f + 0.15f * Mth.sin((self.tickCount + pt) * 0.9f));
            ribbon(vc, mat, Vec3.ZERO, fpCable, 0.030f, 1f, 0.35f, 0.05f, pulse, 0.45f);
            ribbon(vc, mat, Vec3.ZERO, fpCable, 0.011f, 1f, 0.62f, 0.25f, pulse, 0.9f);
            ribbon(vc, mat, Vec3.ZERO, fpCable, 0.0040f, 1f, 0.92f, 0.7f, pulse, 1f);
        }
    }

    /**
     * Adds the device over the vanilla right arm only when the player has the Monowire installed
     * according to CyberwareData.clientInstalled. The arm itself is not cancelled and still draws.
     */
    @SubscribeEvent public static void firstPersonArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (event.getArm() != HumanoidArm.RIGHT
                || !CyberwareData.clientInstalled(player, CyberwareData.Type.MONOWIRE)) return;
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(-0.3125f, 0.125f, 0.0f);
        device().render(ps, event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(ARM_TEX)),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        device().render(ps, event.getMultiBufferSource().getBuffer(RenderType.eyes(ARM_GLOW)),
                0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /** Renders the device on the right arm of players with the Monowire installed. */
    private static final class ArmLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        ArmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        /**
         * Skips invisible players. translateAndRotate moves into the right arm's pose so the
         * device follows its swing. The base layer takes the body's overlay coordinates, so it
         * tints with the player, while the glow uses no overlay.
         */
        @Override public void render(PoseStack ps, MultiBufferSource buffers, int light,
                AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            if (!CyberwareData.clientInstalled(player, CyberwareData.Type.MONOWIRE)
                    || player.isInvisible()) return;
            ps.pushPose();
            this.getParentModel().rightArm.translateAndRotate(ps);
            int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
            device().render(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(ARM_TEX)),
                    light, overlay);
            device().render(ps, buffers.getBuffer(RenderType.eyes(ARM_GLOW)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
    }

    /**
     * Listens on the mod bus, where the renderer layer event used below is fired.
     */
    @EventBusSubscriber(modid = "sandevistan",
            value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        /**
         * Adds an ArmLayer to the renderer of each player skin model, so every PlayerRenderer gets
         * the device layer.
         */
        @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer pr)
                    pr.addLayer(new ArmLayer(pr));
            }
        }
    }
}
