/*
 * Wires the mod's client side. It defines nine key bindings and registers them, entity renderers
 * and player-model layers during start-up. Each client tick it turns key presses into cyberware
 * actions. The nested ClientEvents class keeps its input state in static fields, so presses are
 * edge-detected or counted across ticks rather than per call. Many actions send a payload to the
 * server and also change local HUD state in SandevistanHud at once, so the local view does not
 * wait for a reply. onClientTick is the single per-tick driver, running the key migration first
 * and then the input handlers in a fixed order.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import java.io.File;
import java.util.Optional;

import jp.valrotix.arasakatower.ArasakaTowerMod;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterKeyMappingsEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;
import jp.valrotix.nf.neoforge.client.event.ViewportEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.AiasRoundEntity;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.GunRegistry;
import jp.valrotix.sandevistan.LexingtonRoundEntity;
import jp.valrotix.sandevistan.ProjectileLauncherFireChargeEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.network.ActivateAnyBerserkPayload;
import jp.valrotix.sandevistan.network.ActivateBloodPumpPayload;
import jp.valrotix.sandevistan.network.ActivateKereznikovPayload;
import jp.valrotix.sandevistan.network.ActivateOpticalCamoPayload;
import jp.valrotix.sandevistan.network.ActivateProjectileLauncherPayload;
import jp.valrotix.sandevistan.network.AiasFirePayload;
import jp.valrotix.sandevistan.network.AiasScopePayload;
import jp.valrotix.sandevistan.network.CyberSkeletonActionPayload;
import jp.valrotix.sandevistan.network.DoubleJumpPayload;
import jp.valrotix.sandevistan.network.LexingtonFirePayload;
import jp.valrotix.sandevistan.network.LexingtonReloadPayload;
import jp.valrotix.sandevistan.network.ToggleKiroshiPayload;
import jp.valrotix.sandevistan.network.UseGorillaArmsPayload;
import jp.valrotix.sandevistan.progress.PerkStamina;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

import org.lwjgl.glfw.GLFW;

/**
 * Holds the key bindings and the start-up listeners on the mod bus; it only has static members and
 * a private constructor, so it is never instantiated.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SandevistanClient {
    private static final double ADAM_COMMAND_RANGE = 1024.0;

    private static final KeyMapping ACTIVATE = new KeyMapping(
            "key.sandevistan.activate",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.sandevistan");
    private static final KeyMapping OPTICAL_CAMO = new KeyMapping(
            "key.sandevistan.optical_camo",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            "key.categories.sandevistan");
    private static final KeyMapping KIROSHI_TOGGLE = new KeyMapping(
            "key.sandevistan.kiroshi_toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.sandevistan");
    private static final KeyMapping GORILLA_THROW = new KeyMapping(
            "key.sandevistan.gorilla_throw",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.sandevistan");
    /**
     * Default left Control; a successful dash from this key opens the window that the Kereznikov
     * trigger depends on.
     */
    private static final KeyMapping DASH = new KeyMapping(
            "key.sandevistan.dash",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_CONTROL,
            "key.categories.sandevistan");
    private static final KeyMapping CYBER_SLAM = new KeyMapping(
            "key.sandevistan.cyber_skeleton_slam",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.sandevistan");
    private static final KeyMapping BLOOD_PUMP = new KeyMapping(
            "key.sandevistan.blood_pump",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.categories.sandevistan");
    private static final KeyMapping CYBERWARE_STATUS = new KeyMapping(
            "key.sandevistan.cyberware_status",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_I,
            "key.categories.sandevistan");
    /**
     * Acted on by how long it is held in onClientTick rather than by clicks; its queued clicks are
     * drained and ignored there.
     */
    private static final KeyMapping PROJECTILE_LAUNCHER = new KeyMapping(
            "key.sandevistan.projectile_launcher_c",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.sandevistan");

    private SandevistanClient() {
    }

    /** Current key names in operating-system display order. */
    public static String[] slotKeys() {
        // Read on every call, so a binding changed in the controls screen shows up at once; the
        // order is Blood Pump, Optical Camo, then the activate key.
        return new String[]{
                BLOOD_PUMP.getTranslatedKeyMessage().getString(),
                OPTICAL_CAMO.getTranslatedKeyMessage().getString(),
                ACTIVATE.getTranslatedKeyMessage().getString()};
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // Each binding is registered here so it appears in the controls screen and is saved with
        // the options.
        event.register(ACTIVATE);
        event.register(OPTICAL_CAMO);
        event.register(KIROSHI_TOGGLE);
        event.register(GORILLA_THROW);
        event.register(DASH);
        event.register(CYBER_SLAM);
        event.register(BLOOD_PUMP);
        event.register(CYBERWARE_STATUS);
        event.register(PROJECTILE_LAUNCHER);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is given a renderer factory; the game supplies the Context when it
        // builds the renderers.
        event.registerEntityRenderer(SandevistanMod.PROJECTILE_LAUNCHER_FIRE_CHARGE.get(), ProjectileLauncherFireChargeRenderer::new);
        event.registerEntityRenderer(SandevistanMod.LEXINGTON_ROUND.get(), LexingtonRoundRenderer::new);
        // Aias rounds are intentionally invisible.
        event.registerEntityRenderer(SandevistanMod.AIAS_ROUND.get(), AiasRoundRenderer::new);
        event.registerEntityRenderer(SandevistanMod.ADAM_BEAM_CUBE.get(), AdamBeamCubeRenderer::new);
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Install the hammer pose and the arm layers on every player model at bake time.
        for (PlayerSkin.Model model : event.getSkins()) {
            // getSkin may give null for a model type with no player renderer, so that type is
            // skipped.
            PlayerRenderer renderer = event.getSkin(model);
            if (renderer == null) {
                continue;
            }
            // The slim flag selects the thin-armed variant of the model for the hammer pose.
            HammerPose.install(renderer, model == PlayerSkin.Model.SLIM, event.getEntityModels());
            GorillaArmsRenderer.addLayer(renderer);
            LauncherClient.addLayer(renderer);
        }
        // The Cyberpsycho uses the same humanoid model and gets its models swapped as well.
        HammerPose.swapModels(event.getRenderer(SandevistanMod.CYBERPSYCHO.get()), event.getEntityModels());
        try {
            // Failures while installing these optional models are ignored.
            TautModels.install(event.getRenderer(GunRegistry.MAXTAC_OPERATOR));
        } catch (Throwable ignored) {
        }
        try {
            TautModels.install(event.getRenderer(ArasakaTowerMod.NETRUNNER.get()));
        } catch (Throwable ignored) {
        }
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
    public static final class ClientEvents {
        /**
         * Jump key state of the previous tick, so handleReinforcedTendonJump reacts only to a
         * fresh press.
         */
        private static boolean jumpWasDown;
        /**
         * Starts true so the first airborne tick is treated as a take-off and records whether jump
         * was held then.
         */
        private static boolean wasGrounded = true;
        /**
         * True while the jump key that started the current jump is still held; the double jump
         * waits for its release.
         */
        private static boolean waitingForInitialJumpRelease;
        /**
         * Allows one double jump per time in the air; cleared on landing or when the tendon is not
         * installed.
         */
        private static boolean doubleJumpUsed;

        /**
         * Jump state of the previous tick while riding a CyberSkeletonEntity; the release is what
         * triggers the charged jump.
         */
        private static boolean cyberSkeletonJumpWasDown;
        /**
         * Ticks the jump key has been held while riding, capped at 20 and sent on release.
         */
        private static int cyberSkeletonJumpCharge;
        /**
         * Edge detection for the skeleton attack, so holding the button acts only once.
         */
        private static boolean cyberSkeletonAttackWasDown;
        /** Edge-detect for the Kereznikov dash-attack trigger (attack pressed while dashing). */
        private static boolean attackWasDown;
        /** Same for the use button. */
        private static boolean useWasDown;
        /** Ticks until the next Aias round while left mouse is held. */
        private static int aiasAutoFireCooldown;
        /** Scope state of the previous tick. */
        private static boolean aiasScopeWasDown;
        /**
         * Counts down while scoping; when the check finds it at zero the scope branch runs again
         * and it is reset to 5.
         */
        private static int aiasScopeHeartbeat;

        /**
         * Ticks left after a dash in which an attack or use press triggers the Kereznikov; set to
         * 12 by a successful dash.
         */
        private static int kereznikovDashWindow;
        /**
         * Local record of whether the gorilla arms carry a mob; set by a grab that had a target
         * and cleared by the next tap.
         */
        private static boolean gorillaArmHoldingMob;
        /**
         * Ticks of forced arm pose after a launcher shot; set to 5 and decremented near the end of
         * each client tick.
         */
        private static int projectileLauncherArmPoseTicks;

        /**
         * Ticks the launcher key has been held in-game; compared with RELOAD_HOLD while held and
         * again on release.
         */
        private static int launcherHeld;

        /**
         * Dividing line between a reload tap (released after 1 to 7 held ticks) and a firing hold
         * (reaching 8).
         */
        private static final int RELOAD_HOLD = 8;
        /** Set once the key migration has been checked this session. */
        private static boolean keysMigrated;

        @SubscribeEvent
        public static void fireLexingtonIntoEmptySpace(PlayerInteractEvent.LeftClickEmpty event) {
            Minecraft minecraft = Minecraft.getInstance();
            // Only the local player's own swing at empty air, with the Lexington in the main hand,
            // gets past this guard.
            if (event.getEntity() != minecraft.player
                    || !event.getEntity().getMainHandItem().is(SandevistanMod.LEXINGTON.get())) {
                return;
            }
            new LexingtonFirePayload(true);
        }

        /**
         * While the pose timer runs, sets the local player's third-person right arm angles before
         * the model renders; the angles are radians, so -1.72 is about 99 degrees.
         */
        @SubscribeEvent
        public static void poseProjectileLauncherArm(RenderPlayerEvent.Pre event) {
            Minecraft minecraft = Minecraft.getInstance();
            if (projectileLauncherArmPoseTicks <= 0 || event.getEntity() != minecraft.player) {
                return;
            }
            PlayerModel<?> model = event.getRenderer().getModel();
            model.rightArm.xRot = -1.72f;
            model.rightArm.yRot = -0.18f;
            model.rightArm.zRot = 0.04f;
            // The sleeve is the outer skin layer and is copied so it matches the arm under it.
            model.rightSleeve.xRot = model.rightArm.xRot;
            model.rightSleeve.yRot = model.rightArm.yRot;
            model.rightSleeve.zRot = model.rightArm.zRot;
        }

        /**
         * First-person counterpart: while the same pose ticks run it moves and tilts only the
         * main-hand rendering; the off hand is untouched.
         */
        @SubscribeEvent
        public static void poseProjectileLauncherFirstPersonArm(RenderHandEvent event) {
            if (projectileLauncherArmPoseTicks <= 0 || event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }
            // The translation comes first, so the two rotations (X by -78 degrees, then Y by -12)
            // pivot around the moved origin.
            event.getPoseStack().translate(0.10D, -0.30D, 0.32D);
            event.getPoseStack().mulPose(Axis.XP.rotationDegrees(-78.0f));
            event.getPoseStack().mulPose(Axis.YP.rotationDegrees(-12.0f));
        }

        @SubscribeEvent
        public static void zoomAiasSight(ViewportEvent.ComputeFov event) {
            // Deliberately leaves the field of view unchanged.
        }

        /**
         * Resets the mod's key binds to their defaults once; a marker file in the config
         * folder records that this has been done.
         */
        private static void migrateKeys(Minecraft minecraft) {
            // Without loaded options it returns before setting the flag, so the check is retried
            // on the next tick.
            if (keysMigrated || minecraft.options == null) {
                return;
            }
            // Set before the marker check so the file system is looked at only once per session,
            // whatever the outcome.
            keysMigrated = true;
            File marker = new File(minecraft.gameDirectory, "config/sandevistan_keys_v265.done");
            if (marker.exists()) {
                return;
            }
            try {
                BLOOD_PUMP.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_Z));
                OPTICAL_CAMO.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_X));
                ACTIVATE.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_C));
                PROJECTILE_LAUNCHER.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_R));
                DASH.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_LEFT_CONTROL));
                ScanClient.SCAN.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_C));
                // Rebuilds the key lookup after the setKey calls so the new keys take effect at
                // once; options.save then writes them to disk.
                KeyMapping.resetMapping();
                minecraft.options.save();
                // The marker is created only after the save; if anything throws earlier, no marker
                // exists and the reset is tried again next session.
                marker.getParentFile().mkdirs();
                marker.createNewFile();
            } catch (Throwable ignored) {
            }
        }

        /**
         * Runs once per client tick after the game's own tick. The order of handlers matters
         * because several read the same key in one tick: attack is read by the Aias auto-fire, the
         * Kereznikov trigger and the skeleton attack.
         */
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            migrateKeys(minecraft);
            // Runs on every tick while there is no living local player, so HUD effects are wiped
            // on death and before a world is loaded.
            if (minecraft.player == null || !minecraft.player.isAlive()) {
                SandevistanHud.clearActiveVisuals();
                // Never leave the afterimage trail dangling across a respawn.
                AfterimageRenderer.clear();
            }

            // Aias sight: the scope state is rebuilt when it changes, and every few ticks
            // while the use-key stays held in-game.
            boolean scoping = minecraft.player != null && minecraft.screen == null
                    && minecraft.player.getMainHandItem().is(SandevistanMod.AIAS.get())
                    && minecraft.options.keyUse.isDown();
            // Post-decrement: after a reset to 5 the checks see 5, 4, 3, 2, 1, 0, so a held scope
            // repeats on every sixth tick, while a change of state acts at once.
            if (scoping != aiasScopeWasDown || (scoping && aiasScopeHeartbeat-- <= 0)) {
                new AiasScopePayload(scoping);
                aiasScopeHeartbeat = 5;
            }
            aiasScopeWasDown = scoping;

            // Holding attack with the Aias repeats a fire payload every few ticks.
            if (minecraft.player != null && minecraft.screen == null
                    && minecraft.player.getMainHandItem().is(SandevistanMod.AIAS.get())
                    && minecraft.options.keyAttack.isDown()) {
                // Same post-decrement pattern: a cooldown of 0 acts on the first held tick, and
                // resetting to 3 repeats every fourth tick; the else branch zeroes it so a new
                // press acts at once.
                if (aiasAutoFireCooldown-- <= 0) {
                    new AiasFirePayload(true);
                    aiasAutoFireCooldown = 3;
                }
            } else {
                aiasAutoFireCooldown = 0;
            }

            // consumeClick drains one queued press per loop, so several presses between ticks each
            // act; presses made while a screen is open are consumed and dropped.
            while (ACTIVATE.consumeClick()) {
                if (minecraft.screen == null) {
                    // Shift with the Lexington or Aias reloads; otherwise the key toggles the operating system.
                    if (minecraft.player != null && minecraft.player.isShiftKeyDown()
                            && (minecraft.player.getMainHandItem().is(SandevistanMod.LEXINGTON.get())
                            || minecraft.player.getMainHandItem().is(SandevistanMod.AIAS.get()))) {
                        new LexingtonReloadPayload(true);
                        continue;
                    }
                    activateOperatingSystem(minecraft);
                }
            }

            while (OPTICAL_CAMO.consumeClick()) {
                if (minecraft.player == null || !CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.OPTICAL_CAMO)) {
                    continue;
                }
                // The camo state is read before the packet goes out so the HUD flips to the
                // opposite of what it showed; the packet is sent either way.
                boolean wasActive = SandevistanHud.isCamoActive(minecraft.player);
                PacketDistributor.sendToServer(new ActivateOpticalCamoPayload());
                if (wasActive) {
                    SandevistanHud.clearCamo();
                } else {
                    SandevistanHud.beginCamo(minecraft.player);
                }
            }

            while (BLOOD_PUMP.consumeClick()) {
                if (minecraft.player != null) {
                    PacketDistributor.sendToServer(new ActivateBloodPumpPayload());
                }
            }
            // Opens the cyberware status panel.
            while (CYBERWARE_STATUS.consumeClick()) {
                // Opens only over the world, so a press while another screen is open is dropped.
                if (minecraft.player != null && minecraft.screen == null) {
                    minecraft.setScreen(new CyberwareStatusScreen());
                }
            }
            boolean launcherEquipped = minecraft.player != null && CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.PROJECTILE_LAUNCHER);
            // Queued presses are discarded; the launcher acts on hold and release.
            while (PROJECTILE_LAUNCHER.consumeClick()) {
            }
            // Holding the key for RELOAD_HOLD ticks fires the launcher; a shorter tap reloads.
            if (launcherEquipped && minecraft.screen == null && PROJECTILE_LAUNCHER.isDown()) {
                // Pre-increment compared with ==, so the shot is tried on exactly the eighth held
                // tick; the count keeps rising past 8, so one hold fires at most once. The cost is
                // 50 times PerkStamina.costMult; if the HUD cannot pay it, nothing fires for that
                // hold.
                if (++launcherHeld == RELOAD_HOLD && SandevistanHud.trySpendStamina(
                        50.0f * PerkStamina.costMult(ProgressClient.current(),
                                5, null, false, 0, false))) {
                    // Set before the packet so the pose starts this tick; the decrement later in
                    // the same tick leaves 4.
                    projectileLauncherArmPoseTicks = 5;
                    PacketDistributor.sendToServer(new ActivateProjectileLauncherPayload(true));
                }
            } else {
                // A release after 1 to 7 held ticks counts as a tap; 0 means the key was not held
                // in-game, and 8 or more was a firing hold.
                if (launcherEquipped && launcherHeld > 0 && launcherHeld < RELOAD_HOLD) {
                    // A short tap reloads.
                    NekomataClient.reloadHeld();
                }
                launcherHeld = 0;
            }

            while (GORILLA_THROW.consumeClick()) {
                // Armed mantis blades take the key first: the press becomes a leap and gorilla
                // arms are not checked.
                if (minecraft.player != null && minecraft.screen == null
                        && MantisClient.armed(minecraft.player)) {
                    MantisClient.leap(minecraft.player);
                    continue;
                }
                // Gorilla arms grab the targeted living entity, or throw the one already held.
                if (minecraft.player == null || !(
                        CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.GORILLA_ARMS)
                                || CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                                || CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.TOXIC_GORILLA_ARMS))) {
                    continue;
                }
                // Stays -1 unless a living entity is under the crosshair.
                int entityId = -1;
                if (minecraft.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity) {
                    entityId = hit.getEntity().getId();
                }
                // While actively carrying, the next tap is the 50-stamina throw.
                if (gorillaArmHoldingMob && !SandevistanHud.trySpendStamina(50.0f)) {
                    continue;
                }
                // Sent even with -1 when not carrying; the local flag only becomes true when a
                // target id was sent.
                PacketDistributor.sendToServer(new UseGorillaArmsPayload(entityId));
                // Example: a tap on a zombie sets the flag; the next tap pays 50 stamina, sends
                // the throw and clears it; a tap at empty air while carrying nothing leaves it
                // false.
                if (gorillaArmHoldingMob) {
                    gorillaArmHoldingMob = false;
                } else if (entityId >= 0) {
                    gorillaArmHoldingMob = true;
                }
            }
            while (KIROSHI_TOGGLE.consumeClick()) {
                if (minecraft.player != null && CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.KIROSHI)) {
                    // The local scan effect starts before the toggle is sent, so it does not wait
                    // for the server.
                    KiroshiOreVisionRenderer.beginScan(minecraft.player);
                    PacketDistributor.sendToServer(new ToggleKiroshiPayload());
                }
            }

            if (projectileLauncherArmPoseTicks > 0) {
                projectileLauncherArmPoseTicks--;
            }

            // A successful dash opens a short window for the Kereznikov trigger.
            while (DASH.consumeClick()) {
                // PerkClient.dash reports whether a dash happened; only then is the window opened.
                if (PerkClient.dash(minecraft)) {
                    kereznikovDashWindow = 12;
                }
            }
            // Called after the dash loop, so a dash and an attack press in the same tick can
            // already trigger.
            handleKereznikovTrigger(minecraft);

            while (CYBER_SLAM.consumeClick()) {
                // Only acts while riding a CyberSkeletonEntity; action 1 is sent with a value of
                // 0.
                if (minecraft.player != null && minecraft.player.getVehicle() instanceof CyberSkeletonEntity) {
                    PacketDistributor.sendToServer(new CyberSkeletonActionPayload(1, 0));
                }
            }
            // These three handlers run last, and each keeps its own previous-tick state.
            handleCyberSkeletonJump(minecraft);
            handleCyberSkeletonAttack(minecraft);
            handleReinforcedTendonJump(minecraft);
        }

        @SubscribeEvent
        public static void spendStaminaWhenLocalArrowIsFired(EntityJoinLevelEvent event) {
            Minecraft minecraft = Minecraft.getInstance();
            if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof AbstractArrow arrow)
                    || minecraft.player == null || arrow.getOwner() != minecraft.player) {
                return;
            }
            SandevistanHud.trySpendStamina(40.0f);
        }

        private static void activateOperatingSystem(Minecraft minecraft) {
            if (minecraft.player == null || !minecraft.player.isAlive()) {
                return;
            }
            LocalPlayer player = minecraft.player;
            // Shift while riding a cyber skeleton turns the key into skeleton action 0 instead of
            // the activation below.
            if (player.getVehicle() instanceof CyberSkeletonEntity && player.isShiftKeyDown()) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(0, 0));
                return;
            }

            // The activation always goes to the server; the HUD toggles locally for Sandevistan variants.
            PacketDistributor.sendToServer(new ActivateAnyBerserkPayload());
            // Only Sandevistan variants change local HUD state; other installed cyberware is left
            // to the server. DYNALAR_SANDEVISTAN is looked up by name through Enum.valueOf.
            if (CyberwareData.clientInstalled(player, CyberwareData.Type.SANDEVISTAN)
                    || CyberwareData.clientInstalled(player, CyberwareData.Type.DAVID_SANDEVISTAN)
                    || CyberwareData.clientInstalled(player, CyberwareData.Type.DEBUG_SANDEVISTAN)
                    || CyberwareData.clientInstalled(player, Enum.valueOf(CyberwareData.Type.class, "DYNALAR_SANDEVISTAN"))) {
                if (SandevistanHud.isSandevistanActive(player)) {
                    SandevistanHud.clearSandevistan();
                } else {
                    SandevistanHud.beginSandevistan(player);
                }
            }
        }

        /**
         * The edge states are updated on every tick, even outside the window, so a button already
         * held when the dash starts is not a fresh press.
         */
        private static void handleKereznikovTrigger(Minecraft minecraft) {
            boolean attack = minecraft.options.keyAttack.isDown();
            boolean use = minecraft.options.keyUse.isDown();
            if (kereznikovDashWindow > 0) {
                // Decremented before the check, so a window of 12 gives 12 checks, counting the
                // dash tick itself.
                kereznikovDashWindow--;
                // A fresh attack or use press inside the dash window triggers the Kereznikov.
                if ((attack && !attackWasDown) || (use && !useWasDown)) {
                    if (minecraft.player != null && CyberwareData.clientInstalled(minecraft.player, CyberwareData.Type.KEREZNIKOV)) {
                        PacketDistributor.sendToServer(new ActivateKereznikovPayload());
                        // The window closes only when the payload is sent; without the Kereznikov
                        // installed, presses are ignored until the window runs out.
                        kereznikovDashWindow = 0;
                    }
                }
            }
            attackWasDown = attack;
            useWasDown = use;
        }

        /**
         * Charge-and-release jump while riding: each held tick adds 1 up to 20, and releasing
         * sends action 3 with the charge, e.g. 7 held ticks send 7 and 30 send 20.
         */
        private static void handleCyberSkeletonJump(Minecraft minecraft) {
            // Off the skeleton the state is cleared, so a later ride starts with no charge and no
            // stale press.
            if (minecraft.player == null || !(minecraft.player.getVehicle() instanceof CyberSkeletonEntity)) {
                cyberSkeletonJumpWasDown = false;
                cyberSkeletonJumpCharge = 0;
                return;
            }
            boolean jumpDown = minecraft.options.keyJump.isDown();
            if (jumpDown) {
                cyberSkeletonJumpCharge = Math.min(20, cyberSkeletonJumpCharge + 1);
            }
            if (!jumpDown && cyberSkeletonJumpWasDown) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(3, cyberSkeletonJumpCharge));
                cyberSkeletonJumpCharge = 0;
            }
            cyberSkeletonJumpWasDown = jumpDown;
        }

        /**
         * Sends action 2 once per fresh attack press while riding; leaving the skeleton clears the
         * edge state.
         */
        private static void handleCyberSkeletonAttack(Minecraft minecraft) {
            if (minecraft.player == null || !(minecraft.player.getVehicle() instanceof CyberSkeletonEntity)) {
                cyberSkeletonAttackWasDown = false;
                return;
            }
            boolean attackDown = minecraft.options.keyAttack.isDown();
            if (attackDown && !cyberSkeletonAttackWasDown) {
                PacketDistributor.sendToServer(new CyberSkeletonActionPayload(2, 0));
            }
            cyberSkeletonAttackWasDown = attackDown;
        }

        private static int findAdamCommandTargetId(Minecraft minecraft) {
            LocalPlayer player = minecraft.player;
            if (player == null || minecraft.level == null) {
                return -1;
            }
            Vec3 eye = player.getEyePosition(1.0f);
            Vec3 fallbackEnd = eye.add(player.getViewVector(1.0f).scale(ADAM_COMMAND_RANGE));
            Vec3 blockEnd = player.pick(ADAM_COMMAND_RANGE, 1.0f, false).getLocation();
            if (eye.distanceToSqr(blockEnd) > ADAM_COMMAND_RANGE * ADAM_COMMAND_RANGE) {
                blockEnd = fallbackEnd;
            }
            LivingEntity best = null;
            double bestDistance = eye.distanceToSqr(blockEnd);
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (!(entity instanceof LivingEntity living) || living == player || !living.isAlive() || !living.isPickable()) {
                    continue;
                }
                Optional<Vec3> hit = living.getBoundingBox().inflate(0.75D).clip(eye, blockEnd);
                if (hit.isEmpty()) {
                    continue;
                }
                double distance = eye.distanceToSqr(hit.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = living;
                }
            }
            return best != null ? best.getId() : -1;
        }

        /**
         * Client-side double jump for the reinforced tendon: the first jump is the normal one, and
         * the second needs a fresh jump press in mid-air.
         */
        private static void handleReinforcedTendonJump(Minecraft minecraft) {
            if (minecraft.player == null) {
                jumpWasDown = false;
                wasGrounded = true;
                waitingForInitialJumpRelease = false;
                doubleJumpUsed = false;
                return;
            }
            LocalPlayer player = minecraft.player;
            boolean reinforcedInstalled = CyberwareData.clientInstalled(player, CyberwareData.Type.REINFORCED_TENDON);
            // Anything other than free fall counts as grounded here, including water, lava,
            // gliding, flying or being allowed to fly, spectating, riding and climbing, so the
            // double jump is offered only in an ordinary fall.
            boolean grounded = player.onGround()
                    || player.isInWater()
                    || player.isInLava()
                    || player.isFallFlying()
                    || player.getAbilities().flying
                    || player.getAbilities().mayfly
                    || player.isSpectator()
                    || player.isPassenger()
                    || player.onClimbable();
            boolean jumpDown = minecraft.options.keyJump.isDown();

            if (!reinforcedInstalled) {
                doubleJumpUsed = false;
                waitingForInitialJumpRelease = false;
            } else if (grounded) {
                doubleJumpUsed = false;
                // A player can keep Space held during a jump. The actual double jump is available
                // only after the original jump key is physically released and pressed again.
                waitingForInitialJumpRelease = jumpDown;
            } else {
                // On the first airborne tick, whether jump is held at take-off is recorded, so a
                // jump started with the key held must be let go first.
                if (wasGrounded) {
                    waitingForInitialJumpRelease = jumpDown;
                }
                if (waitingForInitialJumpRelease && !jumpDown) {
                    waitingForInitialJumpRelease = false;
                }
                // Example: press to jump, release, press again in mid-air. Take-off records the
                // held key, the release clears the wait, and the new press is a fresh edge, so the
                // jump fires once.
                if (!waitingForInitialJumpRelease && !doubleJumpUsed && jumpDown && !jumpWasDown) {
                    doubleJumpUsed = true;
                    Vec3 before = player.getDeltaMovement();
                    // jumpFromGround sets the normal jump speed, which is then scaled (about 0.42
                    // becomes about 0.66); Math.max keeps an upward speed the player already had
                    // if it is larger.
                    player.jumpFromGround();
                    Vec3 motion = player.getDeltaMovement();
                    // Scales the launch speed by sqrt(2.5), giving 2.5 times the normal jump height.
                    player.setDeltaMovement(motion.x, Math.max(before.y, motion.y * Math.sqrt(2.5D)), motion.z);

                    // The server is told about the double jump only if its stamina could be spent.
                    if (SandevistanHud.trySpendStamina(20.0f)) {
                        PacketDistributor.sendToServer(new DoubleJumpPayload());
                        PerkClient.onDoubleJump();
                    }
                }
            }
            // Stored last so the next tick compares against this tick's key and ground state.
            jumpWasDown = jumpDown;
            wasGrounded = grounded;
        }
    }

    /**
     * No render method is overridden, so drawing is left to the base EntityRenderer; only the
     * flame texture lookup is supplied.
     */
    private static final class ProjectileLauncherFireChargeRenderer extends EntityRenderer<ProjectileLauncherFireChargeEntity> {
        private ProjectileLauncherFireChargeRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(ProjectileLauncherFireChargeEntity entity) {
            return ResourceLocation.withDefaultNamespace("textures/particle/flame.png");
        }
    }

    /**
     * Like the fire-charge renderer: the base EntityRenderer with the flame texture lookup.
     */
    private static final class LexingtonRoundRenderer extends EntityRenderer<LexingtonRoundEntity> {
        private LexingtonRoundRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(LexingtonRoundEntity entity) {
            return ResourceLocation.withDefaultNamespace("textures/particle/flame.png");
        }
    }

    /**
     * Base EntityRenderer as well, with only the crit particle texture supplied.
     */
    private static final class AiasRoundRenderer extends EntityRenderer<AiasRoundEntity> {
        private AiasRoundRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(AiasRoundEntity entity) {
            return ResourceLocation.withDefaultNamespace("textures/particle/crit.png");
        }
    }
}
