package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.CalculatePlayerTurnEvent;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.ViewportEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.GunSounds;
import jp.valrotix.sandevistan.NekomataItem;
import jp.valrotix.sandevistan.SandeBoost;
import jp.valrotix.sandevistan.extra.NekoFx;
import jp.valrotix.sandevistan.network.GunPayload;
import jp.valrotix.sandevistan.network.NekomataPayload;
import jp.valrotix.sandevistan.progress.WeaponCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Client-only state for held guns. Every field is static and shared by all guns; a weapon change
 * in preTick resets aim, charge, reload and fire timing.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class NekomataClient {
    private NekomataClient() {
    }

    /** Weapon currently held. The Nekomata is a dedicated item; the others
     *  are recognised by their spec. */
    enum Gun {
        /**
         * GENERIC covers any other gun with a spec; that spec is kept in held.
         */
        NEKOMATA, LEXINGTON, AIAS, OVERTURE, TESTERA, YUKIMURA, SHINGEN, DEFENDER, GENERIC
    }

    // ======================================================= aim / sway
    // ADS pose offsets, applied in the first-person hand render.
    public static float ADS_YAW = -6f;
    public static float ADS_PITCH = 0f;
    /**
     * Pose tuning: ADS_X scales and ADS_Y shifts the generic gun's aim offset, and ADS_Z moves it
     * along z by the ADS amount.
     */
    public static float ADS_X = 1f, ADS_XP = 1.5f, ADS_BASE_X = 1.5f, ADS_Y = -0.05f, ADS_Z = -0.4f, ADS_PISTOL_Z = -0.3f;
    public static float adsAmount() {
        return ads;
    }

    /**
     * The O fields hold the previous tick's value so renderers can interpolate with the partial
     * tick.
     */
    private static float ads, adsO;
    private static float recoil, recoilO;
    /**
     * Marker lifetime in ticks; onShot sets it to 8.
     */
    private static int hitMarker;
    private static int markerType;
    /**
     * -1 means no reload; otherwise it counts ticks since the reload was requested.
     */
    private static int reloadTicks = -1;
    private static KeyMapping reloadKey;
    /**
     * Aim level: 0 hip, 1 aimed, 2 the second zoom step of cycling guns. It changes locally as
     * soon as the request is sent.
     */
    static int scope;

    // ===================================================== charge / fire
    private static int charge = -1;
    /**
     * Previous tick's attack state, used to detect press and release edges.
     */
    private static boolean attackWasDown;
    private static boolean fullChargeChimed;
    /** Charge loop sound, stopped on release or when the charge is dropped. */
    private static SoundInstance chargeSound;

    // ================================================== generic guns
    private static Gun lastGun;
    /** Spec of the held generic gun. */
    static GunLogic.Spec held;
    static GunLogic.Spec lastHeld;
    /**
     * Tech charge ticks for generic tech guns, 0..20; each tick is worth 5%.
     */
    static int techCharge;

    /**
     * Besides classifying the main-hand item, this stores the spec of any generic gun in held.
     * spec(GENERIC), cat(), kickFor() and animCat() then read whatever the most recent gun() call
     * saw. A null player or a non-gun item returns null and leaves held as it was.
     */
    static Gun gun(LocalPlayer p) {
        if (p == null) return null;
        ItemStack stack = p.getMainHandItem();
        if (stack.getItem() instanceof NekomataItem) return Gun.NEKOMATA;
        var spec = GunLogic.spec(stack);
        if (spec == GunLogic.Spec.LEXINGTON) return Gun.LEXINGTON;
        if (spec == GunLogic.Spec.AIAS) return Gun.AIAS;
        if (spec == GunLogic.Spec.OVERTURE) return Gun.OVERTURE;
        if (spec == GunLogic.Spec.YUKIMURA) return Gun.YUKIMURA;
        if (spec == GunLogic.Spec.SHINGEN) return Gun.SHINGEN;
        if (spec == GunLogic.Spec.DEFENDER) return Gun.DEFENDER;
        if (spec == GunLogic.Spec.TESTERA) return Gun.TESTERA;
        if (spec != null) {
            held = spec;
            return Gun.GENERIC;
        }
        return null;
    }

    /**
     * NEKOMATA and null map to null here, which is why magazine() and reloadLength() handle the
     * Nekomata before touching the spec. GENERIC returns held as last set by gun().
     */
    static GunLogic.Spec spec(Gun g) {
        if (g == Gun.GENERIC) return held;
        if (g == Gun.YUKIMURA) return GunLogic.Spec.YUKIMURA;
        if (g == Gun.SHINGEN) return GunLogic.Spec.SHINGEN;
        if (g == Gun.DEFENDER) return GunLogic.Spec.DEFENDER;
        return g == Gun.LEXINGTON ? GunLogic.Spec.LEXINGTON
                : g == Gun.AIAS ? GunLogic.Spec.AIAS
                : g == Gun.OVERTURE ? GunLogic.Spec.OVERTURE
                : g == Gun.TESTERA ? GunLogic.Spec.TESTERA : null;
    }

    /** Fire cadence multiplier from the Sandevistan while it is active. */
    static double sandeFire(LocalPlayer p) {
        // The result divides the shot interval, so a value above 1 fires faster.
        return SandeBoost.client(p, SandevistanHud.isSandevistanActive(p), 2);
    }
    /**
     * Ticks until the next shot. The auto loop may leave it slightly negative, which carries into
     * the next interval.
     */
    private static double fireClock;
    /**
     * Ticks the Nekomata has been held at full charge.
     */
    private static int fullHold;
    static float kickPitch, kickYaw;
    /**
     * Remaining ticks of a buffered click for semi-auto generic guns.
     */
    static int clickBuffer;
    /**
     * Time of the last easeKick call; 0 means none yet.
     */
    static long kickNanos;

    /** Drain a fraction (all of it when {@code all}) of the pending kick
     *  into real view rotation, paced by real time. */
    static void easeKick(boolean all) {
        var p = Minecraft.getInstance().player;
        long now = System.nanoTime();
        // Real elapsed seconds since the last ease, capped at 0.1 so a stall doesn't dump the
        // whole kick at once. The first call assumes one 60 fps frame.
        double dt = (kickNanos == 0) ? 0.016 : Math.min(0.1, (now - kickNanos) / 1_000_000_000.0);
        kickNanos = now;
        if (p == null || (Math.abs(kickPitch) < 0.001f && Math.abs(kickYaw) < 0.001f)) {
            kickPitch = kickYaw = 0f;
            return;
        }
        // At 60 fps (dt about 0.0167) each frame drains about 28% of what remains. Any gap of 60
        // ms or more drains all of it.
        float t = all ? 1f : (float) Math.min(1.0, dt / 0.06); // ~60ms snap then ease
        float dp = kickPitch * t, dy = kickYaw * t;
        // A positive kickPitch becomes a negative pitch delta, which in Minecraft raises the view.
        kickPitch -= dp;
        kickYaw -= dy;
        // turn(dYaw,dPitch) maps as yRot+=dYaw*.15, xRot+=dPitch*.15
        p.turn((double) dy / 0.15, -(double) dp / 0.15);
    }

    /**
     * Action 2 carries the aim level, next to the 0 fire and 1 reload actions used in this class.
     */
    private static void sendAim(Gun gun, int level) {
        scope = level;
        if (gun == Gun.NEKOMATA) {
            PacketDistributor.sendToServer(new NekomataPayload(2, level));
        } else {
            PacketDistributor.sendToServer(new GunPayload(2, level));
        }
    }

    /** Reload the held gun if its magazine isn't full and no reload is running. */
    public static void reloadHeld() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var g = gun(mc.player);
        // A running reload blocks a second request.
        if (g == null || reloadTicks >= 0) return;
        if (ammo(mc.player, g) < magazine(g)) requestReload(g);
    }

    private static void requestReload(Gun gun) {
        if (gun == Gun.NEKOMATA) {
            PacketDistributor.sendToServer(new NekomataPayload(1, 0));
        } else {
            PacketDistributor.sendToServer(new GunPayload(1, 0));
        }
        // The local timer starts at once and postTick ends it. A charge in progress is dropped
        // along with its sound.
        reloadTicks = 0;
        techCharge = 0;
        stopCharge();
    }

    /** Reads the correct client-side ammo for the held gun. */
    private static int ammo(LocalPlayer p, Gun gun) {
        return gun == Gun.NEKOMATA
                ? NekomataItem.getAmmo(p.getMainHandItem())
                : GunLogic.getAmmo(p.getMainHandItem(), spec(gun));
    }

    private static int magazine(Gun gun) {
        // The Nekomata is fixed at 4 rounds and a 40-tick reload.
        return gun == Gun.NEKOMATA ? 4 : spec(gun).magazine;
    }

    private static int reloadLength(Gun gun) {
        return gun == Gun.NEKOMATA ? 40 : spec(gun).reloadTicks;
    }

    /**
     * Looked up by name and cached; until it is found, every call scans all key mappings again.
     */
    private static KeyMapping findReloadKey(Minecraft mc) {
        if (reloadKey == null) {
            for (var m : mc.options.keyMappings) {
                if (m.getName().equals("key.sandevistan.projectile_launcher_c")) reloadKey = m;
            }
        }
        return reloadKey;
    }

    @SubscribeEvent
    public static void preTick(ClientTickEvent.Pre ev) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        var gun = gun(p);
        // Different generic gun in hand: treat it as a weapon change.
        if (gun == Gun.GENERIC && held != lastHeld) lastGun = null;
        // Recorded only after the comparison above. A non-generic gun clears it, so coming back to
        // the same generic gun also counts as a change.
        lastHeld = gun == Gun.GENERIC ? held : null;
        // Weapon change drops aim, charge and any in-progress reload.
        if (gun != lastGun) {
            techCharge = 0;
            if (scope != 0 && lastGun != null && gun == null) scope = 0;
            scope = 0;
            stopCharge();
            reloadTicks = -1;
            fireClock = 0;
            lastGun = gun;
        }
        if (gun == null) return;

        var reload = findReloadKey(mc);
        // The reload key is shared with the Projectile Launcher; it only
        // reloads the gun when that cyberware isn't installed.
        if (reload != null && !CyberwareData.clientInstalled(p, CyberwareData.Type.PROJECTILE_LAUNCHER)) {
            // Drain every queued click so presses that couldn't reload don't fire later; several
            // clicks in one tick make one request.
            var pressed = false;
            while (reload.consumeClick()) pressed = true;
            if (pressed && reloadTicks < 0 && ammo(p, gun) < magazine(gun)) requestReload(gun);
        }
    }

    @SubscribeEvent
    public static void postTick(ClientTickEvent.Post ev) {
        var mc = Minecraft.getInstance();
        // Drain a still-large kick at once on the tick boundary.
        if (Math.abs(kickPitch) > 0.5f) easeKick(true);
        // The countdown runs here, before tickAuto reads it, so a press buffered at 4 can still
        // fire on the next three ticks.
        if (clickBuffer > 0) clickBuffer--;
        var p = mc.player;
        // Previous values are saved before this tick's updates for render interpolation.
        adsO = ads;
        recoilO = recoil;
        // Visual recoil decays geometrically: 1.0 falls to about 0.09 after five ticks.
        recoil *= 0.62f;
        if (hitMarker > 0) hitMarker--;

        var gun = gun(p);
        if (gun == null) {
            // With no gun the aim pose drops out in four ticks (1.0 to 0 at 0.25 per tick).
            ads = Math.max(0f, ads - 0.25f);
            attackWasDown = false;
            return;
        }

        // Move toward the aim pose; pistols and revolvers raise faster.
        float adsSpeed = (gun == Gun.LEXINGTON || gun == Gun.YUKIMURA
                || gun == Gun.GENERIC && (cat().equals("pistol") || cat().equals("revolver"))) ? 0.30f : 0.20f;
        // Unscaled, 0.30 reaches full aim in four ticks and 0.20 in five; the perk multiplier
        // scales both.
        ads = Mth.approach(ads, scope > 0 ? 1f : 0f, adsSpeed * PerkClient.adsSpeed());

        int ammo = ammo(p, gun);
        // Reload timer: ends after the reload length or once the magazine is full.
        if (reloadTicks >= 0) {
            reloadTicks++;
            // The timer always ends five ticks after the reload length, e.g. 40 + 5 = 45 ticks for
            // the Nekomata. A full magazine can end it sooner, but not before tick 4.
            var done = reloadTicks > reloadLength(gun) + 4;
            if (done || ammo >= magazine(gun) && reloadTicks > 3) reloadTicks = -1;
        }

        // Ignored while a screen is open, so holding attack in a menu never fires.
        boolean down = mc.options.keyAttack.isDown() && mc.screen == null;
        if (gun == Gun.NEKOMATA) {
            tickNekomata(mc, p, down, ammo);
        } else {
            tickAuto(p, gun, down, ammo);
        }
        // Stored only after the tick logic, so tickAuto and tickNekomata compare against the
        // previous tick's state.
        attackWasDown = down;
    }

    /** [pitch°, yaw°] kick for the held generic gun, by catalog category;
     *  guns flagged "kick" or "boom" get a heavy fixed kick. */
    static float[] kickFor() {
        GunCatalog.Entry e = held != null ? held.entry : null;
        if (e == null) return new float[]{2.0f, 0.6f};
        // "kick" is checked before "boom", and both override the category.
        if (e.has("kick")) return new float[]{16.0f, 3.5f};
        if (e.has("boom")) return new float[]{15.0f, 2.0f};
        return switch (e.cat()) {
            case "sniper" -> new float[]{9.0f, 1.5f};
            case "dbshotgun" -> new float[]{10.0f, 2.0f};
            case "smg" -> new float[]{1.0f, 0.45f};
            // Burst revolvers kick less per shot.
            case "revolver" -> e.burst() > 1 ? new float[]{3.0f, 1.2f} : new float[]{5.5f, 1.0f};
            case "pistol" -> new float[]{2.2f, 0.6f};
            case "ar" -> new float[]{1.3f, 0.5f};
            case "precision" -> new float[]{2.8f, 0.6f};
            default -> new float[]{9.0f, 2.0f};
        };
    }

    /** Generic-gun fire logic. Returns true when the gun fires on its own
     *  auto cadence; tech guns charge while held; the rest fire one
     *  buffered shot per click. {@code fr} is the shot interval. */
    static boolean genericFire(LocalPlayer p, WeaponCategory cat, double fr) {
        // held.entry is non-null here; tickAuto checks it before calling.
        var e = held.entry;
        // Auto guns, and "adsauto" guns while aimed, leave firing to the caller's interval loop.
        if (e.auto() || e.has("adsauto") && scope > 0) return true;
        if ("tech".equals(e.cls())) {
            techCharge = Math.min(20, techCharge + 1);
            // Nekomata-style guns: charge loop sound and a chime at full charge.
            if (NekoFx.is(held)) {
                // Charge loop starts with the first charge tick.
                if (techCharge == 1 && chargeSound == null) {
                    chargeSound = SimpleSoundInstance.forUI(GunSounds.NEKOMATA_CHARGE, 1.0f, 0.6f);
                    Minecraft.getInstance().getSoundManager().play(chargeSound);
                }
                if (techCharge == 20 && !fullChargeChimed) {
                    fullChargeChimed = true;
                    p.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.7f);
                }
            } else if (techCharge % 4 == 0) {
                // Every fourth tick (20%, 40% ... 100%) shows the percentage, aqua from 50%. The
                // tick's pitch rises from 1.0 at 20% to 1.8 at 100%.
                p.displayClientMessage(Component.translatable(
                                "message.sandevistan.gun.charge", techCharge * 5).withStyle(techCharge >= 10
                                ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                        true);
                p.playSound(SoundEvents.NOTE_BLOCK_BIT.value(), 0.25f,
                        0.8f + techCharge * 0.05f);
            }
            // Tech guns fire on release, in releaseCharge.
            return false;
        }
        // Only a fresh press arms the buffer; holding the button never fires a second time.
        if (!attackWasDown) clickBuffer = 4;
        if (clickBuffer > 0 && fireClock <= 0) {
            clickBuffer = 0;
            PacketDistributor.sendToServer(new GunPayload(0, 0));
            PerkClient.onShot(cat, scope > 0);
            // Assigned rather than added, so a semi-auto shot never catches up on missed time.
            fireClock = fr;
            float mul = scope > 0 ? 0.6f : 1.0f;
            float[] k = kickFor();
            kick(p, k[0] * mul, k[1] * mul);
        }
        return false;
    }

    /** Tech release: send the accumulated charge (short holds go out
     *  uncharged) and reset the charge state. */
    static void releaseCharge(LocalPlayer p) {
        if (held == null || held.entry == null) return;
        if (techCharge > 0) {
            // While the gun is still cooling down, the charge is discarded below without a shot.
            if (fireClock <= 0) {
                var cat = GunLogic.category(held);
                PacketDistributor.sendToServer(new GunPayload(0,
                        techCharge < 4 ? 0 : techCharge * 5));
                PerkClient.onShot(cat, scope > 0);
                fireClock = held.intervalFor(scope > 0)
                        / PerkClient.fireRate(cat)
                        / sandeFire(p);
                float[] k = kickFor();
                // Kick grows with charge: a full 20-tick charge doubles it (1 + 20/20 = 2).
                float mul = (scope > 0 ? 0.6f : 1.0f) * (1 + techCharge / 20f);
                kick(p, k[0] * mul, k[1] * mul);
            }
            // Reset happens whether or not a shot went out.
            techCharge = 0;
            fullChargeChimed = false;
            if (chargeSound != null) {
                Minecraft.getInstance().getSoundManager().stop(chargeSound);
                chargeSound = null;
            }
        }
    }

    /** Every gun but the Nekomata: fire at the weapon's interval, dry click
     *  and reload on empty. Per-weapon recoil magnitude differs. */
    private static void tickAuto(LocalPlayer p, Gun gun, boolean down, int ammo) {
        var spec = spec(gun);
        // A generic tech gun released with charge fires from here. fireClock is counted down on
        // this path too, because the countdown below isn't reached.
        if (gun == Gun.GENERIC && !down && techCharge > 0) {
            if (fireClock > 0) fireClock--;
            releaseCharge(p);
            return;
        }
        var cat = GunLogic.category(spec);
        // Shot interval, scaled by fire-rate perks and the Sandevistan.
        double interval = spec.intervalFor(scope > 0)
                / PerkClient.fireRate(cat)
                / sandeFire(p);
        // Counts down even with the trigger up, so the cooldown runs between shots.
        if (fireClock > 0) fireClock--;
        if (!down || reloadTicks >= 0) return;
        if (ammo <= 0) {
            // Dry pull: click, then start a reload.
            if (!attackWasDown) {
                // Only on a fresh press, so holding the trigger on empty clicks once.
                p.playSound(GunSounds.DRY, 0.8f, 1.0f);
                requestReload(gun);
            }
            return;
        }
        if (!PerkClient.canFire(cat)) {
            // Drops any negative carry left by the auto loop, so fire blocked by the perk doesn't
            // resume owing part of a shot.
            fireClock = Math.max(fireClock, 0);
            return;
        }
        // genericFire returns false when it has already fired, charged or is waiting on the
        // buffer. Only the auto cadence falls through to the loop below.
        if (gun == Gun.GENERIC && held != null && held.entry != null && !genericFire(p, cat, interval)) {
            return;
        }
        if (gun == Gun.GENERIC) {
            // Adding the interval instead of assigning it carries the remainder. With an interval
            // of 2.5 ticks, shots land 3, 2, 3, 2 ticks apart; with 0.5 the loop sends two shots
            // in one tick.
            while (fireClock <= 0) {
                PacketDistributor.sendToServer(new GunPayload(0, 0));
                PerkClient.onShot(cat, scope > 0);
                fireClock += interval;
                // ADS halves the kick.
                float mul = scope > 0 ? 0.5f : 1.0f;
                var k = kickFor();
                kick(p, k[0] * mul, k[1] * mul);
            }
        } else if (gun == Gun.TESTERA) {
            // Fires while held, at most one shot per interval.
            if (fireClock <= 0) {
                PacketDistributor.sendToServer(new GunPayload(0, 0));
                PerkClient.onShot(cat, scope > 0);
                // Assigned, not added, so the Testera never fires more than once in a tick
                // whatever the interval.
                fireClock = interval;
                float mul = scope > 0 ? 0.6f : 1.0f;
                kick(p, 9.0f * mul, 2.0f * mul);
            }
        } else if (gun == Gun.OVERTURE) {
            // Revolver: one shot per click, no faster than its interval.
            if (!attackWasDown && fireClock <= 0) {
                PacketDistributor.sendToServer(new GunPayload(0, 0));
                PerkClient.onShot(cat, scope > 0);
                fireClock = interval;
                float mul = scope > 0 ? 0.6f : 1.0f;
                kick(p, 5.5f * mul, 1.0f * mul);
            }
        } else {
            // Built-in automatic guns use the same carry-over loop as generic autos.
            while (fireClock <= 0) {
                PacketDistributor.sendToServer(new GunPayload(0, 0));
                PerkClient.onShot(cat, scope > 0);
                fireClock += interval;
                float mul = scope > 0 ? 0.5f : 1.0f;
                if (gun == Gun.LEXINGTON || gun == Gun.YUKIMURA) {
                    kick(p, 2.0f * mul, 0.6f * mul);
                } else if (gun == Gun.DEFENDER) {
                    kick(p, 1.6f * mul, 0.8f * mul);
                } else {
                    kick(p, 1.1f * mul, 0.45f * mul);
                }
            }
        }
    }

    private static void tickNekomata(Minecraft mc, LocalPlayer p,
                                     boolean down, int ammo) {
        // Press edge: an empty gun clicks and reloads. Otherwise a charge starts from 0 unless a
        // reload is running; charge stays -1 while not charging.
        if (down && !attackWasDown) {
            if (ammo <= 0) {
                p.playSound(GunSounds.DRY, 0.8f, 1.0f);
                requestReload(Gun.NEKOMATA);
            } else if (reloadTicks < 0) {
                charge = 0;
                fullChargeChimed = false;
                // Charge loop plays from the keypress until the shot is released.
                chargeSound = SimpleSoundInstance.forUI(GunSounds.NEKOMATA_CHARGE, 1.0f, 0.6f);
                mc.getSoundManager().play(chargeSound);
            }
        }
        // Holding at full charge long enough fires the shot on its own.
        boolean canAutoFire = down && charge >= 0 && charge >= 25;
        // Counting starts the tick after charge reaches 25, since the charge step runs below this
        // check.
        if (canAutoFire) {
            fullHold++;
            if (fullHold >= PerkClient.nekomataAutoFireTicks()) {
                // The charge is stopped after an auto shot, so the button must be released and
                // pressed again for the next one.
                PacketDistributor.sendToServer(new NekomataPayload(0, charge));
                PerkClient.onShot(WeaponCategory.TECH, scope > 0);
                stopCharge();
                fullHold = 0;
                return; // shot fired this tick; wait for the next charge
            }
        } else {
            fullHold = 0;
        }
        if (down && charge >= 0) {
            charge = Math.min(25, charge + 1);
            if (charge == 25 && !fullChargeChimed) {
                fullChargeChimed = true;
                p.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.7f);
            }
        }
        // Any charge fires on release, even a one-tick one; the server gets the raw 0..25 value.
        if (!down && attackWasDown && charge >= 0) {
            PacketDistributor.sendToServer(new NekomataPayload(0, charge));
            PerkClient.onShot(WeaponCategory.TECH, scope > 0);
            stopCharge();
        }
    }

    /** End the charge without firing (quiet). */
    private static void stopCharge() {
        charge = -1;
        fullChargeChimed = false;
        if (chargeSound != null) {
            Minecraft.getInstance().getSoundManager().stop(chargeSound);
            chargeSound = null;
        }
    }

    /** Shot feedback. {@code markerType} is a bitmask: bit 0 shows the hit
     *  marker, bit 1 marks a crit, bit 2 switches the marker colour. */
    public static void onShot(int markerType, int damage) {
        // The Nekomata's view kick is applied here rather than when the shot is sent: 2.5 at the
        // 4x step, 5 otherwise.
        var p = Minecraft.getInstance().player;
        if (gun(p) == Gun.NEKOMATA) kick(p, scope == 2 ? 2.5f : 5.0f, 0.6f);
        // Without bit 0 the previous marker type and timer are left unchanged.
        if ((markerType & 1) == 0) return; // no marker to show
        hitMarker = 8;
        NekomataClient.markerType = markerType;
        // Crits play the crit sound, higher pitched; other hits a softer tick.
        if (p != null) p.playSound((markerType & 2) != 0
                ? SoundEvents.PLAYER_ATTACK_CRIT
                : SoundEvents.ARROW_HIT_PLAYER, 0.5f, (markerType & 2) != 0 ? 1.4f : 1.1f);
    }

    /** Queue a view kick; easeKick turns it into real rotation. */
    private static void kick(LocalPlayer p, float pitch, float yaw) {
        // Scaled by the recoil multiplier from perks.
        float rr = (float) PerkClient.recoilMult(scope > 0);
        pitch *= rr;
        yaw *= rr;
        // Visual recoil resets to full on every shot, even without a player.
        recoil = 1.0f;
        if (p != null) {
            // Kicks accumulate until easeKick drains them.
            kickPitch += pitch;
            // Yaw kick is random within plus or minus yaw.
            kickYaw += (p.getRandom().nextFloat() * 2 - 1) * yaw;
        }
    }

    // ============================================================= input
    /** While holding a gun, attack and use don't reach vanilla: attack is
     *  handled by the tick logic, use changes the aim level. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void input(InputEvent.InteractionKeyMappingTriggered ev) {
        // High priority so attack and use are cancelled before normal handlers act. Only main-hand
        // triggers are touched.
        var p = Minecraft.getInstance().player;
        var gun = gun(p);
        if (gun == null || ev.getHand() != InteractionHand.MAIN_HAND) return;
        // Mech pilots keep the normal controls.
        if (MechClientEvents.isPilot(p)) return;
        if (ev.isAttack()) {
            ev.setCanceled(true);
            ev.setSwingHand(false);
        } else if (ev.isUseItem()) {
            ev.setCanceled(true);
            ev.setSwingHand(false);
            // Nekomata and snipers cycle hip → 2x → 4x; everything else toggles ADS.
            boolean zoomer = gun == Gun.NEKOMATA
                    || gun == Gun.GENERIC && cat().equals("sniper");
            int level = zoomer ? ((scope + 1) % 3)
                    : (scope == 0 ? 1 : 0);
            sendAim(gun, level);
            // The second zoom step plays the aim sound higher pitched; returning to hip plays the
            // spyglass stop sound.
            p.playSound(level > 0 ? GunSounds.ADS
                            : SoundEvents.SPYGLASS_STOP_USING,
                    0.8f, level == 2 ? 1.3f : 1.0f);
        }
    }

    /**
     * Lowest priority, so the division applies to the FOV other handlers have settled. Blended by
     * ADS: at 4x, full aim divides by 4 and half aim by 1 + 3 * 0.5 = 2.5.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov ev) {
        var gun = gun(Minecraft.getInstance().player);
        if (gun == null || scope == 0) return;
        float a = Mth.lerp((float) ev.getPartialTick(), adsO, ads);
        double mag = switch (gun) {
            case NEKOMATA -> scope == 2 ? 4.0 : 2.0;
            case LEXINGTON -> 1.20;
            case AIAS -> 1.50;
            case OVERTURE -> 1.35;
            case TESTERA -> 1.15;
            case YUKIMURA -> 1.2;
            case SHINGEN -> 1.3;
            case DEFENDER -> 1.3;
            case GENERIC -> switch (cat()) {
                case "sniper" -> scope == 2 ? 4.0 : 2.0;
                case "precision" -> 2.2;
                case "ar" -> 1.5;
                case "revolver" -> 1.35;
                case "shotgun", "dbshotgun" -> 1.15;
                default -> 1.25;
            };
        };
        // Divide the FOV by the magnification, blended in with ADS.
        ev.setFOV(ev.getFOV() / (1.0 + (mag - 1.0) * a));
    }

    // Eases pending kick into the view every frame and lowers mouse
    // sensitivity while aiming.
    @SubscribeEvent
    public static void sensitivity(CalculatePlayerTurnEvent ev) {
        // Runs every frame. Easing comes before the gun check so leftover kick still drains after
        // the gun is put away.
        easeKick(false);
        var gun = gun(Minecraft.getInstance().player);
        if (gun == null || scope <= 0) return;
        // Cycling guns slow the mouse most, to 0.45 at the second step.
        double mul = gun == Gun.NEKOMATA ? (scope == 2 ? 0.45 : 0.65)
                : gun == Gun.GENERIC && cat().equals("sniper") ? (scope == 2 ? 0.45 : 0.65)
                : gun == Gun.AIAS ? 0.80 : gun == Gun.OVERTURE ? 0.85 : 0.90;
        ev.setMouseSensitivity(ev.getMouseSensitivity() * mul);
    }

    // ========================================================== render
    /** First-person gun. A full scope hides the hand; other guns hand over
     *  to GunAds past half ADS; the rest blend toward their aim offset,
     *  with recoil pushing the gun back and tilting it up. */
    @SubscribeEvent
    public static void hand(RenderHandEvent ev) {
        var p = Minecraft.getInstance().player;
        var gun = gun(p);
        if (gun == null || ev.getHand() != InteractionHand.MAIN_HAND) return;
        // Full scopes hide the hand above 0.95 ADS, the same threshold at which hud() draws the
        // scope mask.
        if ((gun == Gun.NEKOMATA && scope > 0
                || gun == Gun.GENERIC && scope > 0 && cat().equals("sniper")) && ads > 0.95f)
            { ev.setCanceled(true); return; }

        float a = Mth.lerp(ev.getPartialTick(), adsO, ads);
        float r = Mth.lerp(ev.getPartialTick(), recoilO, recoil);
        boolean zoomer = gun == Gun.NEKOMATA || gun == Gun.GENERIC && cat().equals("sniper");
        // Non-cycling guns hand the second half to GunAds rescaled to 0..1, e.g. 0.75 becomes 0.5.
        if (!zoomer && a > 0) {
            // Past halfway the dedicated ADS renderer takes over.
            if (a > 0.5f) {
                ev.setCanceled(true);
                GunAds.render(ev, p, (a - 0.5f) * 2f, r);
                return;
            }
            // First half: lower the hip pose out of view.
            ev.getPoseStack().translate(0.0f, -0.9f * a, 0.15f * a);
            // Zeroed so the aim offsets and rotation below add nothing; only recoil still moves
            // the pose.
            a = 0f;
        }
        boolean generic = gun == Gun.GENERIC;
        // Generic guns borrow the pose of the closest built-in weapon.
        Gun fitGun = !generic ? gun
                : cat().equals("pistol") || cat().equals("smg") ? Gun.LEXINGTON
                : cat().equals("revolver") ? Gun.OVERTURE
                : cat().equals("shotgun") || cat().equals("dbshotgun") ? Gun.TESTERA
                : Gun.AIAS;
        float xDir, yDir, zDir;
        switch (fitGun) {
            case LEXINGTON, YUKIMURA, SHINGEN -> { xDir = 0.562f; yDir = -0.267f; zDir = 0.200f; }
            case AIAS, DEFENDER -> { xDir = 0.626f; yDir = -0.307f; zDir = 0.150f; }
            case OVERTURE -> { xDir = 0.632f; yDir = -0.300f; zDir = 0.160f; }
            case TESTERA -> { xDir = 0.626f; yDir = -0.586f; zDir = 0.150f; }
            default -> { xDir = 0.638f; yDir = -0.341f; zDir = 0.120f; }
        }
        PoseStack pose = ev.getPoseStack();
        // Only generic guns take the ADS_X, ADS_Y and ADS_Z adjustments.
        if (generic) {
            xDir *= ADS_X;
            yDir += ADS_Y;
            pose.translate(0.0f, 0.0f, ADS_Z * a);
        }
        boolean pistol = fitGun == Gun.LEXINGTON || fitGun == Gun.YUKIMURA || fitGun == Gun.SHINGEN;
        boolean heavy = fitGun == Gun.OVERTURE || fitGun == Gun.TESTERA;
        // At full recoil the gun is pushed along z by 0.10 for pistols, 0.16 for heavy guns and
        // 0.07 otherwise.
        pose.translate(-xDir * a, (-yDir - 0.06f) * a,
                zDir * a + r * (pistol ? 0.10f : heavy ? 0.16f : 0.07f));
        float tilt = switch (fitGun) {
            case NEKOMATA, AIAS, TESTERA, DEFENDER -> 6.0f;
            case OVERTURE -> 7.0f;
            default -> 0.0f;
        };
        // Recoil tilts the gun up, harder on pistols and heavy guns.
        float kickPitch = pistol ? 9.0f
                : fitGun == Gun.OVERTURE ? 16.0f
                : fitGun == Gun.TESTERA ? 20.0f : 5.0f;
        pose.mulPose(Axis.XP.rotationDegrees(r * kickPitch));
        // Aim rotation about a pivot near the hand.
        if (a > 0 && ADS_YAW != 0) {
            // The translate pair moves the pivot to the origin and back, so yaw and pitch turn
            // about that point.
            pose.translate(0.56f, -0.52f, -0.72f);
            pose.mulPose(Axis.YP.rotationDegrees(ADS_YAW * a));
            pose.mulPose(Axis.XP.rotationDegrees(ADS_PITCH * a));
            pose.translate(-0.56f, 0.52f, 0.72f);
        }
        GunAnim.firstPerson(pose, ev.getPartialTick());
        GunHands.render(ev, animCat(), a);
    }

    /** The weapon-hands pose family the current gun uses. */
    static String animCat() {
        var gun = gun(Minecraft.getInstance().player);
        if (gun == null) return "ar";
        return switch (gun) {
            case NEKOMATA -> "tech";
            case LEXINGTON, YUKIMURA -> "pistol";
            case OVERTURE -> "revolver";
            case TESTERA -> "dbshotgun";
            case SHINGEN -> "smg";
            // Tech-class generic guns use the tech pose unless they are catalogued as pistols.
            case GENERIC -> held != null && held.entry != null
                    ? ("tech".equals(held.entry.cls()) && !held.entry.cat().equals("pistol")
                            ? "tech" : held.entry.cat()) : "ar";
            default -> "ar";
        };
    }

    static boolean holding(LocalPlayer p) {
        return gun(p) != null;
    }

    /** Category id of the held generic gun ("" when none). */
    static String cat() {
        return held != null && held.entry != null ? held.entry.cat() : "";
    }

    /** Reload progress 0..1 while a reload runs, else -1. */
    static float reloadFrac(float partial) {
        var gun = gun(Minecraft.getInstance().player);
        if (gun == null || reloadTicks < 0) return -1f;
        // Math.max(1, ...) avoids dividing by zero for a zero-tick reload.
        return Mth.clamp(
                (reloadTicks + partial) / (float) Math.max(1, reloadLength(gun)), 0f, 1f);
    }

    // =========================================================== hud
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post ev) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        var gun = gun(p);
        if (gun == null || mc.options.hideGui) return;
        var g = ev.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        int cx = w / 2, cy = h / 2;

        // Same 0.95 threshold as hand(), so the mask appears exactly when the hand is hidden.
        if ((gun == Gun.NEKOMATA || gun == Gun.GENERIC && cat().equals("sniper")) && scope > 0 && ads > 0.95f) drawScope(g, w, h);

        // Charge gauge under the reticle; turns white at full charge.
        if (gun == Gun.NEKOMATA && charge >= 0
                || gun == Gun.GENERIC && techCharge > 0 && NekoFx.is(held)) {
            // Fill fraction: techCharge out of 20 for generic guns, charge out of 25 for the
            // Nekomata.
            float f = gun == Gun.GENERIC ? techCharge / 20f : charge / 25f;
            int gw = 60, gx = cx - gw / 2;
            g.fill(gx - 1, cy + 14, gx + gw + 1, cy + 19, 0xAA000000);
            int bar = f >= 1.0f ? 0xFFFFFFFF : 0xFF5CE1FF;
            g.fill(gx, cy + 15, gx + Math.round(gw * f), cy + 18, bar);
            // The Nekomata label rises linearly from 57 at no charge to 191 at full (124 at half);
            // generic guns show techCharge * 5 with a percent sign.
            String label = String.valueOf(gun == Gun.GENERIC ? techCharge * 5
                    : Math.round(191.0f * (0.30f + 0.70f * f)))
                    + (gun == Gun.GENERIC ? "%" : "")
                    + (f >= 1.0f ? "  MAX" : "");
            g.drawCenteredString(mc.font, Component.literal(label), cx, cy + 22, bar);
        }

        // Hit-marker X, recoloured by the marker bits.
        if (hitMarker > 0) {
            // The bit 2 colour wins over the crit colour.
            int col = (markerType & 4) != 0 ? 0xFFB00000
                    : (markerType & 2) != 0 ? 0xFFFF3030 : 0xFFFFFFFF;
            // Four diagonal strokes from 3 to 7 px out, leaving the centre clear.
            for (int i = 3; i < 8; i++) {
                g.fill(cx - i - 1, cy - i - 1, cx - i, cy - i, col);
                g.fill(cx + i,     cy - i - 1, cx + i + 1, cy - i, col);
                g.fill(cx - i - 1, cy + i,     cx - i, cy + i + 1, col);
                g.fill(cx + i,     cy + i,     cx + i + 1, cy + i + 1, col);
            }
        }

        // Ammo panel — bottom-right, weapon name + mag bar + reload.
        int ammo = ammo(p, gun);
        int mag = magazine(gun);
        String wname = switch (gun) {
            case NEKOMATA -> "TSUNAMI NEKOMATA";
            case LEXINGTON -> "M-10AF LEXINGTON";
            case AIAS -> "M251s AIAS";
            case OVERTURE -> "OVERTURE";
            case TESTERA -> "DB-2 TESTERA";
            case YUKIMURA -> "HJKE-11 YUKIMURA";
            case SHINGEN -> "TKI-20 SHINGEN";
            case DEFENDER -> "M2067 DEFENDER";
            case GENERIC -> held == null ? "" : held.item().getDescription().getString();
        };
        int accent = switch (gun) {
            case NEKOMATA -> 0xFF5CE1FF;
            case LEXINGTON -> 0xFFFFD27A;
            case AIAS -> 0xFFFF9A3C;
            case OVERTURE -> 0xFFE6E6F0;
            case TESTERA -> 0xFFFF6A3C;
            case YUKIMURA -> 0xFFFF3030;
            case SHINGEN -> 0xFFE54344;
            case DEFENDER -> 0xFFC0C0C0;
            case GENERIC -> held != null && held.entry != null
                ? switch (held.entry.cls()) {
                    case "tech" -> 0xFF00DDFF;
                    case "smart" -> 0xFFFF40FF;
                    default -> 0xFFFF9A3C;
                }
                : 0xFFFFD27A;
        };
        int ax = w - 104, ay = h - 46;
        g.fill(ax - 4, ay - 4, ax + 98, ay + 28, 0x88000000);
        g.fill(ax - 4, ay - 4, ax - 2, ay + 28, accent);
        g.drawString(mc.font, wname, ax, ay, accent);

        if (reloadTicks >= 0) {
            // Uses whole ticks; reloadFrac adds the partial tick.
            float f = Mth.clamp(reloadTicks / (float) reloadLength(gun), 0f, 1f);
            g.drawString(mc.font, "RELOAD", ax, ay + 12, 0xFFFFC040);
            g.fill(ax + 42, ay + 15, ax + 42 + Math.round(48 * f), ay + 18, 0xFFFFC040);
        } else {
            // Yellow at a quarter of the magazine or less, e.g. 7 of 30 or 1 of 4.
            int col = ammo == 0 ? 0xFFFF4040 : ammo <= mag / 4 ? 0xFFFFC040 : 0xFFFFFFFF;
            g.drawString(mc.font, String.valueOf(ammo), ax, ay + 12, col);
            g.drawString(mc.font, "/ " + mag, ax + mc.font.width(String.valueOf(ammo)) + 3, ay + 12, 0xFFAAAAAA);
            // Segments start at i*48/mag and are max(1, 48/mag) wide. Four rounds give 12 px pips;
            // thirty give 1 px pips spaced 1 or 2 px apart.
            int pipW = Math.max(1, 48 / mag);
            for (int i = 0; i < mag; i++) {
                g.fill(ax + 42 + i * 48 / mag, ay + 14, ax + 42 + i * 48 / mag + pipW, ay + 18,
                        i < ammo ? accent : 0xFF444444);
            }
        }
        String mode = switch (gun) {
            case NEKOMATA -> scope == 0 ? "HIP" : scope == 1 ? "2x" : "4x";
            case OVERTURE -> scope == 0 ? "SEMI" : "IRON";
            case TESTERA -> scope == 0 ? "HIP" : "ADS";
            default -> scope == 0 ? "AUTO" : "ADS";
        };
        g.drawString(mc.font, mode, ax + 98 - mc.font.width(mode) - 2, ay, 0xFFAAAAAA);
    }

    /** Edge-to-edge black mask with a circular sight window and reticle. */
    private static void drawScope(GuiGraphics g, int w, int h) {
        // The sight radius is 46% of the shorter side, e.g. 124 px on a 480x270 GUI.
        int cx = w / 2, cy = h / 2, r = (int) (Math.min(w, h) * 0.46f);
        for (int y = 0; y < h; y++) {
            int dy = y - cy;
            // Rows beyond the radius are fully black. Inside it, the circle's half-width on each
            // row is sqrt(r² - dy²), with a 3 px translucent rim.
            if (Math.abs(dy) >= r) { g.fill(0, y, w, y + 1, 0xFF000000); continue; }
            int dx = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.fill(0, y, cx - dx, y + 1, 0xFF000000);
            g.fill(cx + dx, y, w, y + 1, 0xFF000000);
            g.fill(cx - dx, y, cx - dx + 3, y + 1, 0x99000000);
            g.fill(cx + dx - 3, y, cx + dx, y + 1, 0x99000000);
        }
        int c = 0xE0101010;
        // Crosshair lines stop 6 px short of the centre.
        g.fill(cx - r, cy, cx - 6, cy + 1, c);
        g.fill(cx + 6, cy, cx + r, cy + 1, c);
        g.fill(cx, cy - r, cx + 1, cy - 6, c);
        g.fill(cx, cy + 6, cx + 1, cy + r, c);
        // Thick posts run from the edge to half radius on the left, right and bottom only.
        g.fill(cx - r, cy - 1, cx - r / 2, cy + 2, c);
        g.fill(cx + r / 2, cy - 1, cx + r, cy + 2, c);
        g.fill(cx - 1, cy + r / 2, cx + 2, cy + r, c);
        // Ticks sit at 10% to 40% of the radius, to the right, left and below.
        for (int i = 1; i <= 4; i++) {
            int o = i * r / 10;
            g.fill(cx + o - 1, cy - 1, cx + o + 1, cy + 2, c);
            g.fill(cx - o - 1, cy - 1, cx - o + 1, cy + 2, c);
            g.fill(cx - 1, cy + o - 1, cx + 2, cy + o + 1, c);
        }
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF5CE1FF);
    }
}
