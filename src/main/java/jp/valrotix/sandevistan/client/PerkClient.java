/*
 * Keeps a client copy of the server-sent perk state and uses it, with perk levels from
 * ProgressClient, to spend stamina, move the player, time gunfire, block attacks and draw HUD
 * text. State arrives through applyState as 14 ints, with bit flags in the first, followed by
 * smart-lock triples. Game-bus handlers run on client ticks, attack input, entity joins, GUI and
 * hand rendering, and report actions to the server through send. Static timestamps such as swapAt,
 * dashUntil and slideNext link the tick handler, dash and canFire. The nested ModBus registers key
 * mappings, egg tint colors and entity renderers.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterColorHandlersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterKeyMappingsEvent;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.progress.PerkNet;
import jp.valrotix.sandevistan.progress.PerkStamina;
import jp.valrotix.sandevistan.progress.ProgressData;
import jp.valrotix.sandevistan.progress.WeaponCategory;
import jp.valrotix.sandevistan.psycho.NamedPsychoEggItem;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

import org.lwjgl.glfw.GLFW;

/** All client-side perk plumbing: keybinds, server state, skill input, and the
 *  continuous passive effects. */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class PerkClient {

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private PerkClient() {}

    // ===== Keybinds =====
    public static final KeyMapping FOCUS = new KeyMapping(
            "key.sandevistan.focus", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.sandevistan");
    /**
     * Both keys are registered in ModBus.keys and polled in tick, where each click sends action 4
     * for focus or 5 for overclock.
     */
    public static final KeyMapping OVERCLOCK = new KeyMapping(
            "key.sandevistan.overclock", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.sandevistan");

    // ===== Server-confirmed state =====
    private static int[] state = new int[14];
    /**
     * Throttle for the stamina report in tick: reportClock counts ticks since the last send and
     * lastReported holds the last sent value. Starting at -1 lets the first real value go out.
     */
    private static int lastReported = -1, reportClock = 0;
    /**
     * Refreshed from SandevistanHud.stamina() at the end of every tick.
     */
    private static float staminaMirror = 100f;

    /**
     * May be null before any progress snapshot has arrived, so callers must handle null.
     */
    static ProgressData data() { return ProgressClient.current(); }

    /**
     * Returns 0 when there is no progress data, so every perk check treats a missing snapshot as
     * an unowned perk.
     */
    static int lv(String id) {
        ProgressData d = data();
        return d == null ? 0 : d.perkLevel(id);
    }

    /**
     * The action codes used in this class are 0 stamina report, 1 dash, 2 slide, 3 camo on/off, 4
     * focus, 5 overclock, 6 melee target and 7 double jump.
     */
    static void send(int action, int value) {
        PacketDistributor.sendToServer(new PerkNet.Action(action, value));
    }

    // 14 state fields, then lock triples for SmartLockHud.
    public static void applyState(float stamina, List<Integer> raw) {
        // A new array is built and then swapped in, so readers never see a half-filled state. A
        // short raw list leaves the missing fields at 0.
        int[] s = new int[14];
        for (int i = 0; i < s.length && i < raw.size(); i++) s[i] = raw.get(i);
        state = s;
        int lockBase = 14;
        // A partial triple is dropped. For example, 20 ints give (20-14)/3 = 2 triples, so 6 ints
        // are copied. A list of 10 gives -4/3 = -1, which is clamped to 0 locks.
        int lockTriples = Math.max(0, (raw.size() - lockBase) / 3);
        int[] lk = new int[lockTriples * 3];
        for (int i = 0; i < lk.length; i++) lk[i] = raw.get(lockBase + i);
        SmartLockHud.locks = lk;
        // Granted stamina is added, never overwritten.
        if (stamina != 0f) SandevistanHud.grantStamina(stamina);
    }

    /**
     * Tests one bit of state[0]. This class reads bits 1, 2, 4, 8, 32, 64 and 256.
     */
    static boolean flag(int bit) { return (state[0] & bit) != 0; }

    // === Passive accessors for mixins =================================
    /** Mantis leaps at double distance while the leap is charged. */
    public static double mantisLeapRange() {
        // Returns 32 blocks with bit 32 set and 16 otherwise.
        return flag(32) ? 32.0D : 16.0D;
    }

    /**
     * Combines the progress snapshot with the server's state[1] value.
     */
    public static float regenMult() {
        return PerkStamina.regenMult(data(), state[1]);
    }

    /**
     * The checks run in a fixed order and the first match wins. An empty hand with both mantis
     * blades and monowire installed counts as BLADE. Anything unmatched is OTHER.
     */
    static WeaponCategory heldCategory(LocalPlayer p) {
        ItemStack held = p.getMainHandItem();
        if (held.isEmpty()) {
            // Bare hand: classify by the installed arm cyberware.
            if (CyberwareData.clientInstalled(p, CyberwareData.Type.MANTIS_BLADES))
                return WeaponCategory.BLADE;
            if (CyberwareData.clientInstalled(p, CyberwareData.Type.MONOWIRE))
                return WeaponCategory.MONOWIRE;
            if (CyberwareData.clientInstalled(p, CyberwareData.Type.GORILLA_ARMS)
                || CyberwareData.clientInstalled(p, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || CyberwareData.clientInstalled(p, CyberwareData.Type.TOXIC_GORILLA_ARMS))
                return WeaponCategory.GORILLA;
            return WeaponCategory.UNARMED;
        }
        // Gun specs are tried before any melee class, so every item GunLogic recognises gets a gun
        // category.
        GunLogic.Spec gspec = GunLogic.spec(held);
        if (gspec != null) return GunLogic.category(gspec);
        // Custom melee weapons pick blunt or blade themselves through blunt().
        if (held.getItem() instanceof MeleeWeaponItem mw)
            return mw.blunt() ? WeaponCategory.BLUNT : WeaponCategory.BLADE;
        if (held.getItem() instanceof ThrowingKnifeItem
                || held.getItem() instanceof SwordItem)
            return WeaponCategory.BLADE;
        if (held.getItem() instanceof AxeItem || held.getItem() instanceof MaceItem)
            return WeaponCategory.BLUNT;
        return WeaponCategory.OTHER;
    }

    // ===== Client-predicted motion =====
    // Abilities that move the player are applied locally at trigger time
    // and reported to the server.
    private static long slideNext = 0, dashUntil = 0, swapAt = 0;
    /**
     * Compared by identity against the held Item each tick. Swapping between two stacks of the
     * same item does not reset the draw delay.
     */
    private static Object lastHeld = null;
    /**
     * Both are previous-tick values used for edge detection: the camo state last sent, and whether
     * sneak was held.
     */
    private static boolean crouchSprintSent = false, sneakWasDown = false;

    /**
     * Multiplier applied to the base rate. For example, a base of 1.0 with bit 256 set on an
     * assault rifle gives 1.15.
     */
    public static double fireRate(WeaponCategory cat) {
        double m = PerkStamina.fireRate(data(), SandevistanHud.stamina(), cat, flag(64));
        // Assault rifles: +15% rate of fire while the flag is set.
        if (flag(256) && cat == WeaponCategory.ASSAULT_RIFLE) m *= 1.15d;
        return m;
    }
    /**
     * Delegates to PerkStamina, using the current HUD stamina.
     */
    public static double recoilMult(boolean aimed) {
        return PerkStamina.recoilMult(data(), SandevistanHud.stamina(), aimed);
    }
    /** Sharpshooter: aims 15% faster. */
    public static float adsSpeed() {
        return lv("sharpshooter") >= 1 ? 1.15f : 1.0f;
    }
    /**
     * Returns true with no level loaded. Otherwise a shot needs the dash window to be over (unless
     * Steady Grip is owned) and the draw time to have passed. Example: a swap at tick 100 with 10
     * draw ticks allows shots from tick 110.
     */
    public static boolean canFire(WeaponCategory cat) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return true;
        long t = mc.level.getGameTime();
        // Dashing delays ALL shots. Steady Grip cancels that delay.
        if (t < dashUntil && lv("steady_grip") <= 0) return false;
        return t - swapAt >= PerkStamina.drawTicks(data(), cat);
    }
    /**
     * Cost is the category base times costMult, with context 0, the aimed flag, state[1] and focus
     * bit 2.
     */
    public static void onShot(WeaponCategory cat, boolean aimed) {
        float cost = PerkStamina.gunBase(cat) * PerkStamina.costMult(data(), 0,
                cat, aimed, state[1], flag(2));
        SandevistanHud.drainStamina(cost);
    }

    /** Nekomata auto-fire cadence by perk; Integer.MAX_VALUE while In Charge
     *  is owned. */
    public static int nekomataAutoFireTicks() {
        // In Charge is checked first, so it overrides internal_clock. Otherwise the cadence is 50
        // ticks with internal_clock and 20 without.
        if (lv("in_charge") > 0) return Integer.MAX_VALUE;
        return lv("internal_clock") > 0 ? 50 : 20;
    }
    /**
     * The tailwind bonus is local; action 7 is reported whether or not tailwind is owned.
     */
    public static void onDoubleJump() {
        if (lv("tailwind") > 0) SandevistanHud.grantStamina(25f);
        send(7, 0);
    }

    private static boolean airDashUsed = false;
    /**
     * Returns true only after stamina is spent and motion is applied. Air eligibility is checked
     * before spending, so a refused air dash costs nothing. Cost is 40 times costMult, with
     * context 3 in the air and 2 on the ground.
     */
    public static boolean dash(net.minecraft.client.Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return false;
        boolean air = !p.onGround() && !p.isInWater() && !p.onClimbable();
        // Air-dash needs air_dash level 3 and works once per airtime.
        if (air && (lv("air_dash") < 3 || airDashUsed)) return false;
        float cost = 40f * PerkStamina.costMult(data(), air ? 3 : 2, null, false, 0, false);
        if (!SandevistanHud.trySpendStamina(cost)) return false;
        // Forward unless a strafe or back key is held.
        Vec3 fwd = p.getViewVector(1f).multiply(1, 0, 1).normalize();
        // Perpendicular to the flattened view vector: facing (0,0,1) gives (-1,0,0). The Y
        // component is dropped first, so looking up or down does not shorten the dash.
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // Right beats left beats back. Only one direction is ever used, so diagonal input still
        // dashes straight.
        Vec3 dir = mc.options.keyRight.isDown() ? right
                : mc.options.keyLeft.isDown() ? right.scale(-1)
                : mc.options.keyDown.isDown() ? fwd.scale(-1) : fwd;
        // Multipliers stack. With dash 2+ and air_dash 2+ the speed is 1.35*1.4*1.2 = 2.268, and
        // Mad Dash with an enemy ahead doubles it to 4.536.
        double speed = 1.35d;
        if (lv("dash") >= 2) speed *= 1.4d;
        if (lv("air_dash") >= 2) speed *= 1.2d;
        if (lv("mad_dash") > 0 && enemyAhead(p, dir, 12.0d)) speed *= 2.0d;
        // An air dash replaces the fall speed with a small 0.12 lift. A ground dash keeps the
        // current vertical speed.
        p.setDeltaMovement(dir.scale(speed).add(0,
                air ? 0.12d : p.getDeltaMovement().y, 0));
        p.hasImpulse = true;
        // canFire reads this window to hold shots: 10 ticks with dash level 2+, otherwise 6.
        dashUntil = mc.level.getGameTime() + (lv("dash") >= 2 ? 10 : 6);
        // tick clears airDashUsed on landing, giving one air dash per airtime.
        if (air) { airDashUsed = true; if (lv("tailwind") > 0) SandevistanHud.grantStamina(25f); }
        send(1, air ? 1 : 0);
        return true;
    }

    /**
     * The search box is a cube inflated by range, and only horizontal offsets are compared.
     * Entities within 0.5 blocks are skipped so a near-zero vector is never normalised. A dot
     * above 0.8 means roughly within 37 degrees of dir.
     */
    private static boolean enemyAhead(LocalPlayer p, Vec3 dir, double range) {
        for (net.minecraft.world.entity.Entity e : p.level().getEntities(p,
                p.getBoundingBox().inflate(range),
                x -> x instanceof Enemy && x.isAlive())) {
            Vec3 to = e.position().subtract(p.position()).multiply(1, 0, 1);
            if (to.length() > 0.5d && to.normalize().dot(dir) > 0.8d) return true;
        }
        return false;
    }

    // ===== Continuous passives (client) =====
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Nothing runs without a player and level, for example on the title screen.
        if (p == null || mc.level == null) return;
        long t = mc.level.getGameTime();
        ProgressData d = data();

        // Record the swap time on held-item change (draw delay); reset the
        // client air-dash when landing.
        Object held = p.getMainHandItem().getItem();
        // Sets the draw-delay start that canFire compares against.
        if (held != lastHeld) { lastHeld = held; swapAt = t; }
        // Re-arms the air dash once the player touches the ground.
        if (p.onGround()) airDashUsed = false;
        // Activated perks fire on click, not poll.
        while (FOCUS.consumeClick()) send(4, 0);
        while (OVERCLOCK.consumeClick()) send(5, 0);

        // — Focus drain while active —
        if (flag(2)) {
            // Per-tick drain that halves for each step of state[2]: 0 gives 0.25 per tick, and 2
            // gives 0.0625.
            float drain = 0.25f * (float) Math.pow(0.5, state[2]);
            SandevistanHud.drainStamina(drain);
        }
        // Ninjutsu L3: hold crouch+sprint+forward to vanish.
        boolean camo = lv("ninjutsu") >= 3 && p.isShiftKeyDown()
                && mc.options.keySprint.isDown() && mc.options.keyUp.isDown() && p.onGround();
        // Only changes are sent, so the server gets one message per camo edge rather than one
        // every tick.
        if (camo != crouchSprintSent) {
            crouchSprintSent = camo;
            send(3, camo ? 1 : 0);
        }
        // While camo is held and bit 1 is set, each tick costs 0.5 times costMult with context 11.
        if (camo && flag(1))
            SandevistanHud.drainStamina(0.5f * PerkStamina.costMult(d, 11, null, false, 0, false));
        // Slide on the sneak key edge.
        boolean sneak = mc.options.keyShift.isDown();
        // Fires only on the tick sneak goes down while sprinting on the ground and not riding.
        // slideNext is set before the slam check, so a slam also starts the 20-tick cooldown.
        if (sneak && !sneakWasDown && p.isSprinting() && p.onGround()
                && t >= slideNext && !p.isPassenger()) {
            slideNext = t + 20;
            // Wrecking Ball (blunt, L2): a paid slam replaces the slide push.
            boolean slam = heldCategory(p).blunt()
                    && lv("wrecking_ball") >= 2
                    && SandevistanHud.trySpendStamina(25f * PerkStamina.costMult(d, 10, null, false, 0, false));
            // Because of short-circuiting, stamina is only spent when the held category is blunt
            // and wrecking_ball is 2+. If that payment fails, the normal slide push runs instead.
            if (!slam) {
                // Power Slide: longer
                Vec3 dir = p.getViewVector(1f).multiply(1, 0, 1).normalize();
                // Only the horizontal speed is replaced, 1.25 with Power Slide and 0.85 without.
                // The current vertical speed is kept.
                p.setDeltaMovement(dir.scale(lv("power_slide") > 0 ? 1.25d : 0.85d)
                        .add(0, p.getDeltaMovement().y, 0));
                p.hasImpulse = true;
            }
            // Action 2 is reported for both a slam and a slide.
            send(2, 0);
        }
        // Must be stored after the check so the next tick sees this tick's key state as the
        // previous one.
        sneakWasDown = sneak;
        // Aerial Acrobat: the held movement keys nudge the player while
        // airborne, added on top of the current momentum.
        if (lv("aerial_acrobat") > 0 && !p.onGround() && !p.isInWater()
                && !p.getAbilities().flying) {
            // The same flattened forward/right basis as dash.
            Vec3 fwd = p.getViewVector(1f).multiply(1, 0, 1).normalize();
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 dir = Vec3.ZERO;
            if (mc.options.keyUp.isDown()) dir = dir.add(fwd);
            if (mc.options.keyDown.isDown()) dir = dir.subtract(fwd);
            if (mc.options.keyRight.isDown()) dir = dir.add(right);
            if (mc.options.keyLeft.isDown()) dir = dir.subtract(right);
            // Opposite keys cancel to zero, and this guard skips normalising that zero vector.
            // Diagonals are normalised, so the nudge is always 0.02 per tick.
            if (dir.lengthSqr() > 1.0e-4d) {
                p.setDeltaMovement(p.getDeltaMovement().add(dir.normalize().scale(0.02d)));
            }
        }
        // Parkour: climb while pushing into a wall.
        if (lv("parkour") > 0 && p.onClimbable() && p.horizontalCollision
                && p.getDeltaMovement().y < 0.3d)
            p.setDeltaMovement(p.getDeltaMovement().x, 0.3d, p.getDeltaMovement().z);

        // Stamina report: every 4+ ticks, only when the value changed.
        int pct = Math.round(SandevistanHud.stamina() * 10f);
        // The report sends stamina times 10, rounded: 73.46 becomes 735.
        staminaMirror = SandevistanHud.stamina();
        // At least 4 ticks must pass and the value must differ. reportClock resets only on a send,
        // so a value that changes after a long quiet spell goes out at once.
        if (++reportClock >= 4 && pct != lastReported) {
            reportClock = 0; lastReported = pct;
            send(0, pct);
        }
    }

    // ===== Input: melee stamina + hit report =====
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Only main-hand attack triggers are handled.
        if (p == null || !e.isAttack() || e.getHand() != InteractionHand.MAIN_HAND) return;
        // Clicks inside an open screen are ignored.
        if (mc.screen != null) return;
        WeaponCategory cat = heldCategory(p);
        // Throwing knives also count, whatever their category's melee() returns.
        boolean meleeish = cat.melee()
                || p.getMainHandItem().getItem() instanceof ThrowingKnifeItem;
        if (!meleeish) return;
        // The argument is the partial tick. Charge runs from 0 to 1, and below 0.5 the swing is
        // free.
        float charge = p.getAttackStrengthScale(0.5f);
        // Swings cost stamina only when at least half charged.
        if (charge >= 0.5f) {
            // An empty-hand BLADE, which heldCategory only returns for mantis blade cyberware,
            // costs a flat 6.4 instead of meleeBase. Both costs are scaled by costMult with
            // context 1.
            float swingCost = cat == WeaponCategory.BLADE && p.getMainHandItem().isEmpty()
                    ? 8f * 0.8f : PerkStamina.meleeBase(cat);
            SandevistanHud.drainStamina(swingCost
                    * PerkStamina.costMult(data(), 1, cat, false, 0, false));
        }
        // A crosshair entity hit is left to vanilla.
        if (mc.hitResult != null && mc.hitResult.getType()
                == net.minecraft.world.phys.HitResult.Type.ENTITY) return;
        // Otherwise ray-cast with the perk-extended reach and report the target.
        double reach = Math.max(lv("going_the_distance") > 0 ? 8d : 4d,
                lv("flash_and_thunderclap") > 0 ? 8.5d : 0d);
        // Reach is 4 by default, 8 with going_the_distance and 8.5 with flash_and_thunderclap. The
        // max takes 8.5 when both are owned.
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(reach));
        // The candidate box is the body box stretched along the look vector and inflated by 1. The
        // distance limit is passed squared.
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(
                p, eye, end, p.getBoundingBox().expandTowards(p.getLookAngle().scale(reach)).inflate(1), x -> x instanceof LivingEntity && x.isAlive() && !x.isSpectator(), reach * reach);
        // Packs the entity id into the low 30 bits and sets bit 30 for charge 0.95 or more. For
        // example, id 5 at full charge sends 0x40000005.
        if (ehr != null)
            send(6, (ehr.getEntity().getId() & 0x3FFF_FFFF)
                    | (charge >= 0.95f ? 0x4000_0000 : 0)); // bit30 = full charge
    }

    // Our own thrown knife appearing on the client costs stamina.
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Only client-level joins count, and a local player is needed to compare the owner.
        if (!e.getLevel().isClientSide() || mc.player == null) return;
        // Each of the local player's knives costs 6 times costMult with context 8 when it appears.
        if (e.getEntity() instanceof ThrownKnifeEntity k && k.getOwner() == mc.player)
            SandevistanHud.drainStamina(6f * PerkStamina.costMult(data(), 8, WeaponCategory.THROWN, false, 0, false));
    }

    // ===== Hack upload tint =====
    /** Tints the screen during an upload, read through the private
     *  ScanClient.scanning field; a missing field just disables the check. */
    private static java.lang.reflect.Field scanningField;
    /**
     * Refreshed every frame by hackTint while an upload is running. hackPending reads it too, so
     * its 400 ms grace also depends on HUD rendering.
     */
    private static long lastUploadMs = 0L;
    private static void hackTint(net.minecraft.client.gui.GuiGraphics g) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        long now = System.currentTimeMillis();
        if (ScanClient.uploadLeft() > 0) lastUploadMs = now;
        boolean scanning = false;
        // The field is looked up once and cached. Any failure leaves scanning false, so the tint
        // still shows.
        try {
            if (scanningField == null) {
                scanningField = ScanClient.class.getDeclaredField("scanning");
                scanningField.setAccessible(true);
            }
            scanning = scanningField.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        // Hold the tint 400 ms past the last upload tick, never while scanning.
        if (scanning) return;
        // Full-screen overlay drawn for 400 ms after the last frame that saw an upload.
        if (now - lastUploadMs < 400L)
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x2AFFD21A);
    }

    /** ScanClient.scanning read reflectively; false if the field is missing. */
    static boolean scanning() {
        // Shares the cached field with hackTint. A failed lookup returns false, so camo and hack
        // locks then apply as if not scanning.
        try {
            if (scanningField == null) {
                scanningField = ScanClient.class.getDeclaredField("scanning");
                scanningField.setAccessible(true);
            }
            return scanningField.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True during an upload and for 400 ms after it, but never while scanning or without a player.
     */
    static boolean hackPending() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return false;
        if (scanning()) return false;
        return ScanClient.uploadLeft() > 0
                || System.currentTimeMillis() - lastUploadMs < 400L;
    }

    /** Camo lock: active camo blocks attacks unless scanning. */
    static boolean camoLocked() {
        // Requires a player, active camo and no scan in progress.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc.player != null && SandevistanHud.isCamoActive(mc.player) && !scanning();
    }

    /**
     * Built on the first camo frame and then kept. A key that was missing at that lookup stays
     * unblocked.
     */
    private static KeyMapping[] skillKeys;
    /** Drains the attack/use keys during a pending hack or camo lock, and the
     *  gorilla-throw / launcher skill keys during camo. */
    private static void blockAttackKeys() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Keys are left alone while any screen is open.
        if (mc.screen != null) return; // inventory/chat etc. stay usable
        boolean camo = camoLocked();
        // Queued clicks are consumed and the keys forced up, so a held button cannot keep
        // attacking or using.
        if (camo || hackPending()) {
            while (mc.options.keyAttack.consumeClick()) {}
            while (mc.options.keyUse.consumeClick()) {}
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
        }
        // Only camo, not a pending hack, blocks the two named skill keys.
        if (camo) {
            // Skill keys are looked up once by name, then their pending
            // clicks are consumed.
            if (skillKeys == null) {
                java.util.List<KeyMapping> k = new java.util.ArrayList<>();
                for (KeyMapping km : mc.options.keyMappings) {
                    String n = km.getName();
                    if (n.equals("key.sandevistan.gorilla_throw")
                            || n.equals("key.sandevistan.projectile_launcher_c")) k.add(km);
                }
                skillKeys = k.toArray(new KeyMapping[0]);
            }
            for (KeyMapping km : skillKeys)
                while (km.consumeClick()) {}
        }
    }

    /**
     * Runs at both the start and the end of each client tick, so clicks queued anywhere in the
     * tick are drained.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noAttackPre(ClientTickEvent.Pre e) { blockAttackKeys(); }
    @SubscribeEvent
    public static void noAttackPost(ClientTickEvent.Post e) { blockAttackKeys(); }

    @SubscribeEvent
    public static void noAttackKey(
            InputEvent.InteractionKeyMappingTriggered e) {
        // Cancels both attack and use interactions under either lock.
        if ((e.isAttack() || e.isUseItem()) && (hackPending() || camoLocked())) {
            e.setCanceled(true);
            e.setSwingHand(false); // no locally-predicted swing either
        }
    }

    // ===== HUD: perk status lines =====
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        // Drawn first so the text lines paint over it. It runs before the screen check, so it
        // needs only hideGui off.
        hackTint(e.getGuiGraphics()); // hack tint (paints under the readout)
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.options.hideGui || mc.screen != null) return;
        GuiGraphics g = e.getGuiGraphics();
        // Lines stack upward from 64 pixels above the bottom, by 12 per line and 16 for the
        // grenade line with its bar.
        int x = 8, y = g.guiHeight() - 64;
        // Grenade stock + cooldown (bottom line, when a hotbar slot holds a grenade).
        boolean hasGr = false;
        // Only the nine hotbar slots are searched.
        for (int i = 0; i < 9; i++) if (p.getInventory().getItem(i).getItem() instanceof jp.valrotix.sandevistan.gear.GrenadeItem) { hasGr = true; break; }
        if (hasGr) {
            int gStock = state[7];
            // Stock is counted in halves: a stock of 5 with a max of 4 shows "GRENADE 2.5/4".
            String gLbl = "GRENADE " + (gStock / 2) + ((gStock % 2 == 1) ? ".5" : "") + "/" + state[8];
            g.drawString(mc.font, gLbl, x, y, 0xFFFF9A3C, true);
            // Cooldown bar.
            int bw = 60, full = bw * state[9] / 100;
            g.fill(x, y + 10, x + bw, y + 12, 0xAA000000);
            g.fill(x, y + 10, x + full, y + 12, 0xFFFF9A3C);
            y -= 16;
        }
        // Launcher ammo.
        if (CyberwareData.clientInstalled(p, CyberwareData.Type.PROJECTILE_LAUNCHER)) {
            // Shows the server's state[10] and state[11] as current/max.
            g.drawString(mc.font, "LAUNCHER " + state[10] + "/" + state[11], x, y, 0xFFFF6A3C, true);
            y -= 12;
        }
        // Smart gun lock count.
        net.minecraft.world.item.ItemStack smHeld = p.getMainHandItem();
        GunLogic.Spec sgSpec = GunLogic.spec(smHeld);
        // Shown only for a held gun whose spec is smart, with the max taken from the spec.
        if (sgSpec != null && sgSpec.smart) {
            g.drawString(mc.font, "SMART LOCK " + state[12] + "/" + sgSpec.lockMax(), x, y, 0xFFFF3030, true);
            y -= 12;
        }
        // Active time shows truncated seconds, from state[3]/20.
        if (flag(2)) {
            g.drawString(mc.font, (flag(4) ? "DEADEYE " : "FOCUS ")
                    + state[3] / 20 + "s", x, y, 0xFFC0C0C0, true);
            y -= 12;
        } else if (lv("focus") >= 2 && state[4] > 0) {
            // Cooldowns round up: 1 tick shows 1s, 20 ticks 1s, 21 ticks 2s.
            g.drawString(mc.font, "FOCUS CD " + (state[4] + 19) / 20 + "s", x, y, 0xFF808080, true);
            y -= 12;
        }
        // Same layout as focus, using state[5] and state[6].
        if (flag(8)) {
            g.drawString(mc.font, "OVERCLOCK " + state[5] / 20 + "s", x, y, 0xFF00DEFF, true);
            y -= 12;
        } else if (lv("overclock") >= 3 && state[6] > 0) {
            g.drawString(mc.font, "OVERCLOCK CD " + (state[6] + 19) / 20 + "s", x, y, 0xFF808080, true);
            y -= 12;
        }
        // Jailbreak meter.
        if (lv("jailbreak") > 0 && state[13] > 0) {
            // Shown only with the perk owned and a meter above 0.
            g.drawString(mc.font, "JAILBREAK " + state[13] + "%", x, y, 0xFFAA00FF, true);
            y -= 12;
        }
        // The same bit that doubles mantisLeapRange.
        if (flag(32)) {
            g.drawString(mc.font, "MANTIS LEAP CHARGED", x, y, 0xFFAA00FF, true);
        }
    }

    static Object unused() { return PerkContent.GUNS; }

    // ===== Bus-specific (mod) =====
    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        private ModBus() {}
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            // These must be registered before tick can poll them.
            e.register(FOCUS);
            e.register(OVERCLOCK);
            e.register(MapClient.MAP);
        }

        /** Each tint layer takes the egg's own color for that layer. */
        @SubscribeEvent
        public static void eggColors(RegisterColorHandlersEvent.Item e) {
            // ORing in 0xFF000000 forces full alpha, so a layer color without an alpha byte still
            // shows.
            for (NamedPsychoEggItem egg : PerkContent.psychoEggs())
                e.register((stack, layer) -> 0xFF000000 | egg.color(layer), egg);
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // Binds each entity type to its renderer.
            e.registerEntityRenderer(PerkContent.THROWN_GRENADE, net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
            e.registerEntityRenderer(PerkContent.ENEMY_BULLET, jp.valrotix.sandevistan.client.BulletRenderer::new);
            e.registerEntityRenderer(PerkContent.CIVILIAN, jp.valrotix.sandevistan.client.CivilianRenderer::new);
        }
    }

    // ===== Sasquatch hammer: a custom first-person slam swing replaces the
    // vanilla hand render. =====
    private static float hammerStart = -1f; // stable swing start, NOT getTime()
    /**
     * 15 ticks, which is 0.75 s at 20 ticks per second.
     */
    private static final float HAMMER_TICKS = 15f;         // 0.75s

    @SubscribeEvent
    public static void hammerHand(RenderHandEvent e) {
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        if (!(e.getItemStack().getItem() instanceof jp.valrotix.sandevistan.gear.SasquatchHammerItem)) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        // Vanilla hand rendering is cancelled only for the hammer in the main hand.
        e.setCanceled(true);

        // Start a new swing when none is running, the last one has finished,
        // or the clock went backwards.
        float now = (float) mc.player.tickCount + e.getPartialTick();
        // Vanilla swing progress, 0 when not swinging.
        float swing = e.getSwingProgress();
        // The start is back-dated by swing*6 so a swing noticed late joins mid-motion. For
        // example, progress 0.5 starts 3 ticks earlier.
        if (swing > 0f && (hammerStart < 0f || now - hammerStart > HAMMER_TICKS || now < hammerStart))
            hammerStart = now - swing * 6f;
        // Elapsed fraction since swing start, cleared when out of window.
        float t = hammerStart < 0f ? 0f : (now - hammerStart) / HAMMER_TICKS;
        // Outside [0,1) the pose rests. The start is forgotten only once vanilla's swing is back
        // to zero.
        if (t >= 1f || t < 0f) { if (swing <= 0f) hammerStart = -1f; t = 0f; }

        // Keyframes (deg about X, py drop, pz pull-back): rest -> swing up ->
        // SLAM down -> hold -> recover to rest.
        float ang, py, pz;
        // The segments join without jumps: the rise ends at 110 degrees, the slam ends at -90,
        // which matches the hold, and the recovery reaches 0 at t=1. At t=0.5, u=0.5 gives 60
        // degrees, py 0.075 and pz 0.025.
        if (t <= 0f)            { ang = 0f;   py = 0f;     pz = 0f; } // idle, at rest
        else if (t < 0.40f)     { float u = t / 0.4f; float eased = 1f - (1f - u) * (1f - u); ang = 110f * eased;            py = 0.45f * eased;              pz = 0.25f * eased; } // swing up, easeOut, to its highest point
        else if (t < 0.60f)     { float u = (t - 0.4f) / 0.2f; ang = 110f - 200f * u * u;           py = 0.45f - 0.75f * u;          pz = 0.25f - 0.45f * u; } // SLAM down; u^2 accelerates into the hit
        else if (t < 0.70f)     { ang = -90f; py = -0.30f; pz = -0.20f; } // hold at the impact pose
        else                    { float u = (t - 0.7f) / 0.3f; ang = -90f * (1f - u); py = -0.30f * (1f - u); pz = -0.20f * (1f - u); } // recover to rest

        com.mojang.blaze3d.vertex.PoseStack m = e.getPoseStack();
        m.pushPose();
        // Base first-person hand position. A larger equip progress lowers the item.
        m.translate(0.56f, -0.52f + e.getEquipProgress() * -0.6f + py, -0.72f + pz);
        // Moves the pivot to the grip before rotating, then moves back, so the hammer turns about
        // the grip and not the item origin.
        m.translate(0f, -0.2f, 0.1f);
        m.mulPose(com.mojang.math.Axis.XP.rotationDegrees(ang)); // X-axis rotation about the grip
        m.translate(0f, 0.2f, -0.1f);
        // The false argument renders it as the right hand.
        mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                mc.player, e.getItemStack(),
                net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false,
                m, e.getMultiBufferSource(), e.getPackedLight());
        // Pops the pose pushed above, keeping the pose stack balanced for later rendering.
        m.popPose();
    }
}
