/*
 * Applies the effects of unlocked perks to players on the server, from static stat bonuses to
 * state-driven combat, defense, movement and gear effects. Event handlers (incoming damage,
 * attack, fall, heal, target change, drops, ticks) and public hooks called by gun, hack and gear
 * code all read the player's perk levels from ProgressData and a mutable per-player PerkState.
 * Timed effects are stored as game-time deadlines in PerkState and compared against now(); stacks
 * reset when their deadline has passed. Static maps hold armor-break expiries, corrosion entries
 * and target-acquisition times, and serverTick expires or prunes them. pushState packs the
 * relevant PerkState fields into an int array and sends them to the client, at most once per tick
 * unless a stamina grant is pending.
 */
package jp.valrotix.sandevistan.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.arasakatower.NetrunnerEntity;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingFallEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingHealEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingShieldBlockEvent;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.sandevistan.ArmsDealerEntity;
import jp.valrotix.sandevistan.CyberwareCooldownReducer;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.KereznikovAbility;
import jp.valrotix.sandevistan.MedicalSystem;
import jp.valrotix.sandevistan.NewTimeCore;
import jp.valrotix.sandevistan.ProjectileLauncherFireChargeEntity;
import jp.valrotix.sandevistan.RipperdocEntity;
import jp.valrotix.sandevistan.SandevistanAbility;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.gear.GrenadeType;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * パーク効果の実装。
 *
 * 戦闘は NeoForge の標準イベント（被ダメージ、攻撃、着地など）で処理し、
 * その他はtickでの状態監視と PerkState で補完する。演出は SE/パーティクルで表現する。
 */
@EventBusSubscriber(modid = "sandevistan")
public final class PerkEffects {

    private PerkEffects() {}

    // ── AttributeModifier のID ──
    private static ResourceLocation id(String p) {
        // All modifier ids share the sandevistan namespace, so toggle and armorBreak can later
        // find and remove exactly the modifier they added by looking up the same id.
        return ResourceLocation.fromNamespaceAndPath("sandevistan", p);
    }
    /**
     * Forwards to GunLogic.isAiming; situationalCrit uses it as an alternative to the focus state
     * for the nerves_of_tungsten_steel guaranteed crit.
     */
    static final class GunLogicBridge {
        private GunLogicBridge() {}
        static boolean aiming(ServerPlayer sp) { return GunLogic.isAiming(sp); }
    }

    /**
     * Ids of transient attribute modifiers. Each id is held by at most one modifier per attribute,
     * because toggle and armorBreak remove the old modifier before adding a new one under the same
     * id.
     */
    private static final ResourceLocation ADRENALINE_SPEED = id("perk_juggernaut_speed");
    private static final ResourceLocation UNSTOPPABLE_KB = id("perk_unstoppable_kb");
    private static final ResourceLocation QUAKE_SPEED = id("perk_quake_attack_speed");
    private static final ResourceLocation BLADE_SPEED = id("perk_bladerunner_attack_speed");
    private static final ResourceLocation BUFF_SPEED = id("perk_buff_speed");
    private static final ResourceLocation ARMOR_BREAK = id("perk_armor_break");
    private static final ResourceLocation PARKOUR_STEP = id("perk_parkour_step");
    private static final ResourceLocation LMG_SPEED = id("perk_lmg_speed");
    private static final ResourceLocation LMG_JUMP = id("perk_lmg_jump");
    private static final ResourceLocation CROUCH_SPRINT = id("perk_crouch_sprint");
    private static final ResourceLocation CYBER_ARMOR = id("perk_cyber_armor");
    private static final ResourceLocation EDGE_HEALTH = id("perk_edgerunner_health");

    /** 防御デバフの期限管理（装甲ブレイク等）。 */
    private record Debuff(LivingEntity target, ResourceLocation id, long until) {}

    /**
     * armorBreak adds one entry per call, so a target hit repeatedly has several entries.
     * serverTick removes the modifier only after the latest expiry among that target's entries,
     * and then drops all of them together.
     */
    private static final List<Debuff> DEBUFFS = new ArrayList<>();

    /** corrosion: 対象ごとの腐食状態。 */
    private static final Map<UUID, long[]> CORRODE = new HashMap<>(); // uuid -> {stop, amp, attacker}

    private static final Map<Integer, Long> RAM_HIT = new HashMap<>();
    /**
     * Game time at which each mob last acquired a player as its target. targeted writes it and the
     * gag_order check in afterHit reads it. serverTick drops entries older than 200 ticks.
     */
    private static final Map<UUID, Long> SPOTTED = new HashMap<>();
    private static final Map<UUID, Long> MONO_HACK = new HashMap<>();

    // ─────────────────────────────────────────────────────────
    // 共通ゲッター
    // ─────────────────────────────────────────────────────────

    static PerkState st(Player p) {
        return PerkState.of(p);
    }

    /** パークツリーに定義されているか。 */
    public static boolean implemented(String id) {
        return PerkTrees.get(id) != null;
    }

    static int lv(ProgressData d, String id) {
        // Returns the raw level for tiered checks such as lv(d, "deadeye") >= 3; has treats any
        // level above zero as owned.
        return d.perkLevel(id);
    }

    static boolean has(ProgressData d, String id) {
        return d.perkLevel(id) > 0;
    }

    static long now(Entity e) {
        // Every deadline in PerkState is a tick count compared against this value, so durations
        // such as 6 * 20L are 120 ticks, or six seconds at 20 ticks per second.
        return e.level().getGameTime();
    }

    // ─────────────────────────────────────────────────────────
    // スタミナ
    // ─────────────────────────────────────────────────────────

    /** 戦闘状態（最後の交戦から6秒）。 */
    public static boolean inCombat(ServerPlayer p) {
        // combatUntil is pushed 120 ticks ahead whenever the player fires, lands a hit or takes a
        // hit. emergency_cloaking resets it to 0.
        return now(p) < st(p).combatUntil;
    }

    public static float stamina(ServerPlayer p) {
        return st(p).stamina;
    }

    /** リセット/報酬などでスタミナを増減させ、即座に同期する。 */
    public static void grantStamina(ServerPlayer p, float amount) {
        PerkState s = st(p);
        // Stamina is clamped to 0..PerkStamina.MAX, but pendingGrant accumulates the unclamped
        // amount. pushState forwards pendingGrant to the client and then zeroes it. A nonzero
        // pendingGrant also lets pushState send a second time within a tick that was already
        // synced.
        s.stamina = Math.max(0, Math.min(PerkStamina.MAX, s.stamina + amount));
        s.pendingGrant += amount;
        pushState(p);
    }

    // ─────────────────────────────────────────────────────────
    // 常時補正
    // ─────────────────────────────────────────────────────────

    public static boolean adrenalineActive(ServerPlayer p) {
        PerkState s = st(p);
        // Both checks are needed. Absorption can be used up by damage while adrenaline still reads
        // positive, and the player tick zeroes adrenaline only on its next run.
        return s.adrenaline > 0.05 && p.getAbsorptionAmount() > 0.05F;
    }

    /** 時間減速中（サンデヴィスタン/ケレズニコフ/ニュータイム）か。 */
    static boolean timeSlowed(ServerPlayer p) {
        // Used by bullet_time, to make projectile deflection free, and by sensory_protocol, which
        // will not start while any of these slow-time effects is running.
        return ProgressXp.sandevistanActive(p)
                || KereznikovAbility.isActive(p)
                || NewTimeCore.active(p);
    }

    public static double maxHealth(ProgressData d) {
        return lv(d, "adrenaline_rush") >= 1 ? 7.0 : 0.0;
    }

    public static double speed(ProgressData d) {
        return 0.0;
    }

    public static double armor(ProgressData d) {
        return lv(d, "license_to_chrome") >= 2 ? 4.0 : 0.0;
    }

    public static double sneakSpeed(ProgressData d) {
        // The bonuses add together, so owning both perks gives +0.30.
        double b = 0;
        if (has(d, "feline_footwork")) b += 0.15;
        if (lv(d, "ninjutsu") >= 1) b += 0.15; // 忍法の小技
        return b;
    }

    public static double critChance(ProgressData d) {
        return 0.0;
    }

    public static double critDamage(ProgressData d) {
        return 0.0;
    }

    /** 状態由来のクリダメボーナス（sleight_of_hand・機械学習）。 */
    public static double critDamageBonus(ServerPlayer p) {
        // Both stacks only count while their window is open. For example, 3 sleight_of_hand stacks
        // plus 2 machine_learning stacks give 0.60 + 0.10 = 0.70 extra crit damage. sleight stacks
        // cap at 5 (+1.0) and ml stacks at 5 (+0.25).
        PerkState s = st(p);
        long n = now(p);
        double b = 0;
        if (n < s.sleightUntil) b += 0.20 * s.sleightStacks;
        if (n < s.mlUntil) b += 0.05 * s.mlStacks;
        return b;
    }

    public static int capacity(ProgressData d) {
        int b = lv(d, "all_things_cyber") >= 2 ? 10 : 0;
        // renaissance_punk adds 4 for each of the attributes 0 through 4 that is at 9 or higher.
        // With all_things_cyber level 2 and three such attributes, capacity is 10 + 12 = 22.
        if (has(d, "renaissance_punk")) for (int a : new int[] {0, 1, 2, 3, 4}) if (d.attribute(a) >= 9) b += 4;
        return b;
    }

    public static int extraSlots(Player p, String bodyPart) {
        // Also consulted by full(), so these extra slots raise the count of implants needed before
        // a body part counts as completely filled for chrome_constitution.
        ProgressData d = ProgressEffects.data(p);
        if ("left_hand".equals(bodyPart) && has(d, "ambidextrous")) return 1;
        if ("skeleton".equals(bodyPart) && lv(d, "license_to_chrome") >= 3) return 1;
        return 0;
    }

    // ─────────────────────────────────────────────────────────
    // 射撃（ADS）
    // ─────────────────────────────────────────────────────────

    public static double reloadMultiplier(ServerPlayer p, WeaponCategory cat) {
        // This call consumes rinse_and_reload stacks, so call it once per reload. The result has a
        // floor of 0.30. For example, a reflex gun with 60 stamina and ready_rested_reloaded 2,
        // during high_noon and holding 2 rinse stacks, gives 1 - 0.30 - 0.35 - 0.20 = 0.15, which
        // becomes 0.30.
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);
        double m = 1.0;
        if (cat.reflexGun() && lv(d, "ready_rested_reloaded") >= 2 && s.stamina >= 50) m -= 0.30;
        if (n < s.rushOfBloodUntil) m -= 0.20;
        if (n < s.highNoonUntil) m -= 0.35;
        if (s.rinseStacks > 0) {
            m -= 0.10 * s.rinseStacks;
            s.rinseStacks = 0;
        }
        return Math.max(0.30, m);
    }

    public static double spreadMultiplier(ServerPlayer p, WeaponCategory cat, boolean aiming) {
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        // Reductions are first summed onto 1.0. For example, moving with bullet_ballet plus
        // tunnel_vision, aiming with mind_over_matter and a reflex gun gives 1 - 0.25 - 0.20 -
        // 0.25 = 0.30, which riding without stuntjock then raises to 0.45.
        double m = 1.0;
        if (has(d, "bullet_ballet") && p.getDeltaMovement().horizontalDistanceSqr() > 0.002) m -= 0.25;
        if (cat.reflexGun()) {
            if (has(d, "tunnel_vision")) m -= 0.20;
            if (aiming && has(d, "mind_over_matter")) m -= 0.25;
            if (lv(d, "sharpshooter") >= 2) m -= 0.15;
        }
        if (has(d, "spice_of_life") && now(p) - s.swapAt < 60) m -= 0.30;
        if (s.focusActive) m -= 0.50;
        // 乗車中: stuntjock なら拡散半減、それ以外は拡散増
        if (p.isPassenger()) {
            m *= has(d, "stuntjock") ? 0.5 : 1.5;
        }
        // 低スタミナ: 手が震えて広がる
        double low = PerkStamina.lowStaminaSpread(d, s.stamina);
        // The sum is clamped to zero before the low-stamina factor, so a negative total cannot
        // flip sign when multiplied.
        m = Math.max(0, m) * low;
        // deadeye 3 with an aimed cool gun overrides every other factor, including the low-stamina
        // shake, and gives zero spread.
        if (aiming && cat.coolGun() && lv(d, "deadeye") >= 3) m = 0.0;
        return Math.max(0, m);
    }

    public static boolean ignoreSprintSpread(ServerPlayer p) {
        return has(ProgressAttachments.get(p), "multitasker");
    }

    public static boolean noAimSlow(ServerPlayer p, WeaponCategory cat) {
        ProgressData d = ProgressAttachments.get(p);
        return (cat.reflexGun() && has(d, "gundancer")) || (cat.bodyGun() && has(d, "like_a_feather"));
    }

    public static boolean canFire(ServerPlayer p, GunLogic.Spec spec, boolean aiming) {
        PerkState s = st(p);
        long n = now(p);
        ProgressData d = ProgressAttachments.get(p);
        // 緊急回避直後はジャムる
        if (n < s.dashUntil && !has(d, "steady_grip")) return false;
        // 持ち替え直後はドロー時間の半分まで撃てない
        int draw = PerkStamina.drawTicks(d, GunLogic.category(spec));
        // Integer division: with a draw time of 15 ticks the player must wait 7 ticks after the
        // swap recorded by tick(). The tick handler also pushes GunLogic's next-shot time by half
        // the draw time.
        if (n - s.swapAt < draw / 2) return false;
        return true;
    }

    /**
     * 射撃間隔の係数（0.9 / 最大連射レート）。
     * AIAS は連射レートを 15% 増やす。
     */
    public static double shotGateFactor(ServerPlayer p, GunLogic.Spec spec) {
        // A higher fire rate gives a shorter gate. With a max rate of 10, the factor is 0.9 / 10 =
        // 0.09; an AIAS raises the rate to 11.5, which gives about 0.078.
        ProgressData d = ProgressAttachments.get(p);
        double rate = PerkStamina.maxFireRate(d);
        if (spec == GunLogic.Spec.AIAS) rate *= 1.15;
        return 0.9 / rate;
    }

    public static float gunDamageMult(ServerPlayer p, GunLogic.Spec spec, LivingEntity t, double dist) {
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        WeaponCategory cat = GunLogic.category(spec);
        double m = 1.0;
        // 拳銃/リボルバー/SMG の距離減衰
        if (cat == WeaponCategory.PISTOL
                || cat == WeaponCategory.REVOLVER
                || cat == WeaponCategory.SMG) {
            // Falloff starts at 25 blocks, or 30 with tunnel_vision, and costs 1.5% per block
            // beyond that, with a floor of 70%. For example, at 35 blocks with f = 25, 1 - 10 ×
            // 0.015 = 0.85; the floor is reached at 45 blocks.
            double f = has(d, "tunnel_vision") ? 30 : 25;
            // During focus, long_shot removes the falloff entirely.
            if (!(s.focusActive && has(d, "long_shot")) && dist > f) {
                m *= Math.max(0.70, 1.0 - (dist - f) * 0.015);
            }
        }
        // 乗車中: gearhead、road_warrior（空中/高速時）で威力増
        if (p.getVehicle() != null) {
            if (has(d, "gearhead")) m *= 1.25;
            if (has(d, "road_warrior")
                    && (!p.getVehicle().onGround()
                            || p.getVehicle().getDeltaMovement().horizontalDistance() > 0.4)) m *= 1.25;
        }
        // スマート: オーバークロック中は威力+25%
        if (spec.smart && s.overclock && has(d, "smart_synergy")) m *= 1.25;
        return (float) m;
    }

    /** ショットガンの距離減衰補正（補正なし）。 */
    public static float shotgunFalloffComp(GunLogic.Spec spec, float d) {
        // Ignores both arguments and returns 1, so shotgun falloff is left unchanged.
        return 1f;
    }

    public static void onGunFired(ServerPlayer p, GunLogic.Spec spec, boolean aiming, boolean first) {
        PerkState s = st(p);
        // Firing counts as combat for 120 ticks. A TESTERA shot also closes the rip_and_tear
        // shotgun window opened by a melee hit, so only one Testera shot can collect that bonus
        // through damageBonus.
        s.combatUntil = now(p) + 6 * 20L;
        if (spec == GunLogic.Spec.TESTERA) s.ripShotgunUntil = 0; // 消費
    }

    // ─────────────────────────────────────────────────────────
    // 手足斬断
    // ─────────────────────────────────────────────────────────

    public static void onDismember(ServerPlayer p) {
        // Called when the player severs a limb. It opens timed windows (rush_of_blood reload, the
        // AIAS crit window), grants stamina, applies armor breaks nearby and can prime the mantis
        // jailbreak charge that onMantisLeapHit consumes.
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);
        if (has(d, "rush_of_blood")) s.rushOfBloodUntil = n + 8 * 20L;
        if (has(d, "slaughterhouse")) grantStamina(p, 25);
        if (has(d, "dread")) {
            for (var e : p.level().getEntitiesOfClass(
                    LivingEntity.class, p.getBoundingBox().inflate(8), t -> t instanceof Enemy && t.isAlive())) {
                // Each nearby enemy gets its own 100-tick -15% armor modifier through armorBreak,
                // which keeps any stronger break already on it.
                armorBreak(e, -0.15, n + 5 * 20L);
            }
        }
        if (has(d, "bloodlust") && adrenalineActive(p)) addAdrenaline(p, d, 2.0);
        if (GunLogic.spec(p.getMainHandItem()) == GunLogic.Spec.AIAS) s.aiasUntil = n + 5 * 20L;
        // jailbreak: マンティスブレード装着中ならチャージ
        if (has(d, "jailbreak") && CyberwareData.installed(p, CyberwareData.Type.MANTIS_BLADES))
            s.mantisCharged = true;
    }

    // ─────────────────────────────────────────────────────────
    // 特殊弾
    // ─────────────────────────────────────────────────────────

    public static float boltCharge(ServerPlayer p) {
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        // bolt level 1 sets the base to 1.2. Each lightning_storm stack, at most 3 as stacked in
        // afterHit, adds 0.10, so the peak charge is 1.5.
        float b = lv(d, "bolt") >= 1 ? 1.2f : 1.0f;
        if (has(d, "lightning_storm") && now(p) < s.lightningUntil) b += 0.10f * s.lightningStacks;
        return b;
    }

    /** 炸裂を持つ弾の範囲倍率。 */
    public static float blastScale(LivingEntity shooter) {
        if (shooter instanceof ServerPlayer p && lv(ProgressAttachments.get(p), "pyromania") >= 2) {
            return 1.1f;
        }
        return 1.0f;
    }

    // ─────────────────────────────────────────────────────────
    // ランチャー
    // ─────────────────────────────────────────────────────────

    public static int launcherShots(ServerPlayer p) {
        return has(ProgressAttachments.get(p), "jailbreak") ? 5 : 1;
    }

    public static double launcherSpread(ServerPlayer p) {
        return has(ProgressAttachments.get(p), "launch_capacity_override") ? 0.22 : 0.12;
    }

    /** 爆発命中: pyromania のスタックを積み、満タンで burn_this_city のグレネード補充。 */
    public static void onBlastHit(ServerPlayer p, boolean head) {
        // Stacks reset if their 240-tick window has lapsed. A head hit adds 2 and a body hit adds
        // 1, with a cap of 5. Hitting 5 with burn_this_city spends the stacks for one grenade
        // charge, so body-only hits need five blasts within the window.
        ProgressData d = ProgressAttachments.get(p);
        if (lv(d, "pyromania") >= 3) {
            PerkState s = st(p);
            long n = now(p);
            if (n >= s.pyroUntil) s.pyroStacks = 0;
            s.pyroStacks = Math.min(5, s.pyroStacks + (head ? 2 : 1));
            s.pyroUntil = n + 12 * 20L;
            if (s.pyroStacks >= 5 && has(d, "burn_this_city")) {
                s.pyroStacks = 0;
                PerkGear.addGrenadeCharge(p, 1.0f);
                p.level()
                        .playSound(
                                null,
                                p.getX(),
                                p.getY(),
                                p.getZ(),
                                SoundEvents.FIRECHARGE_USE,
                                SoundSource.PLAYERS,
                                0.8F,
                                1.3F);
            }
            pushState(p);
        }
    }

    // ─────────────────────────────────────────────────────────
    // 格闘・被ダメ補正
    // ─────────────────────────────────────────────────────────

    /** 攻撃側の加算ダメージボーナス。 */
    public static double damageBonus(ServerPlayer p, ProgressData d, WeaponCategory cat, LivingEntity t, DamageSource src, boolean headshot) {
        // Returns an additive fraction. Several branches consume one-shot state (the rip_and_tear
        // melee window, thunderBonus, pay_it_forward), so calling it twice for one hit would lose
        // those bonuses on the second call.
        PerkState s = st(p);
        long n = now(p);
        double b = 0;
        // A hit counts as melee only when the player is the direct entity, so the player's
        // projectiles never take the melee-only branches.
        boolean melee = src.getDirectEntity() == p;
        if (lv(d, "spontaneous_obliteration") >= 2 && p.distanceToSqr(t) < 25) b += 0.10;
        if (n < s.kineticUntil && cat.blunt()) b += 0.30;
        if (adrenalineActive(p) && has(d, "juggernaut")) b += 0.10;
        if (headshot && cat.gun()) {
            if (s.focusActive && cat.coolGun()) b += 0.25;
            if (cat.coolGun()) {
                if (lv(d, "focus") >= 1) b += 0.10;
                if (lv(d, "deadeye") >= 1) b += 0.10;
                if (lv(d, "deadeye") >= 3) b += 0.20;
                // nerves_of_tungsten_steel: 高威力銃で距離に比例して加算（上限+25%）
                if (has(d, "nerves_of_tungsten_steel")
                        && (cat == WeaponCategory.REVOLVER
                                || cat == WeaponCategory.PRECISION
                                || cat == WeaponCategory.SNIPER
                                || cat == WeaponCategory.TECH)) {
                    double dist = Math.sqrt(p.distanceToSqr(t));
                    // The bonus grows by 1/160 per block up to +0.25, so it caps at 40 blocks; at
                    // 16 blocks it is +0.10.
                    b += Math.min(0.25, dist / 160.0);
                }
            }
        }
        if (headshot && cat == WeaponCategory.THROWN && lv(d, "juggler") >= 2) b += 0.20;
        if (cat == WeaponCategory.TECH) {
            if (lv(d, "bolt") >= 2) b += 0.15;
            if (has(d, "built_different") && !CyberwareData.installed(p, CyberwareData.Type.CELL_ADAPTER))
                b += Math.min(0.10, Math.max(0, p.experienceLevel) * 0.005);
        }
        if (cat == WeaponCategory.EXPLOSIVE && n < s.pyroUntil) b += 0.10 * s.pyroStacks;
        if (cat.reflexGun() && lv(d, "sharpshooter") >= 3 && n < s.sharpUntil && has(d, "practice_makes_perfect"))
            b += 0.07 * s.sharpStacks;
        if (has(d, "killer_instinct") && !inCombat(p)
                && (cat == WeaponCategory.THROWN || cat == WeaponCategory.BLADE || cat == WeaponCategory.BLUNT)) b += 0.25;
        if (melee && cat.melee()) {
            if (s.stamina <= 5) b -= 0.40;
            // Scales with missing stamina: +2.0 at 0 stamina, +1.0 at half of MAX, and nothing at
            // MAX. Stamina above MAX is clamped so the bonus is never negative.
            if (has(d, "skullcracker") && cat.blunt()) b += 2.0 * (1.0 - Math.min(PerkStamina.MAX, s.stamina) / (double) PerkStamina.MAX);
            if (n < s.ripMeleeUntil && has(d, "rip_and_tear")) {
                b += 1.0;
                s.ripMeleeUntil = 0;
            }
            if (s.thunderBonus > 0) {
                b += s.thunderBonus;
                s.thunderBonus = 0;
            }
            // counterUntil is opened for 30 ticks by onBlock, so this rewards striking shortly
            // after a block, with the bonus doubled by seeing_double.
            if (n < s.counterUntil) b += has(d, "seeing_double") ? 0.60 : 0.30;
            // pay_it_forward: ナイフ回収後、投げナイフを持った次の一撃
            if (s.payItForward && p.getMainHandItem().getItem()
                    instanceof ThrowingKnifeItem) {
                b += 2.0;
                s.payItForward = false;
            }
        }
        if (cat == WeaponCategory.SHOTGUN && n < s.ripShotgunUntil && has(d, "rip_and_tear")) b += 1.0;
        if (cat == WeaponCategory.GORILLA) {
            b += gorillaAttributeBonus(p, d);
        }
        if (n < s.furyUntil) b += 0.10;
        return b;
    }

    /** ゴリラアームの攻撃力ボーナス: 腕の属性に対応する能力値1につき+0.5%。 */
    static double gorillaAttributeBonus(ServerPlayer p, ProgressData d) {
        // Reads the attribute tied to the arm's element and adds 0.5% per point. For example, 12
        // points give +0.06.
        String el = PerkElements.gorillaElement(p);
        int attr = PerkElements.gorillaAttribute(el);
        return 0.005 * d.attribute(attr);
    }

    /** 攻撃前のクリティカル補正（確定クリ）。 */
    public static double situationalCrit(ServerPlayer p, ProgressData d, WeaponCategory cat, LivingEntity t, boolean headshot) {
        // Returns extra crit chance. Entries of 1.0 guarantee a crit under the conditions checked;
        // the smaller entries add partial chance.
        PerkState s = st(p);
        long n = now(p);
        double b = 0;
        if (cat.reflexGun() && lv(d, "sharpshooter") >= 3 && n < s.sharpUntil && has(d, "practice_makes_perfect"))
            b += 0.07 * s.sharpStacks;
        if (headshot
                && has(d, "nerves_of_tungsten_steel")
                && lv(d, "deadeye") >= 3
                && cat.coolGun()
                && (s.focusActive || GunLogicBridge.aiming(p))) b += 1.0;
        if (cat == WeaponCategory.THROWN
                && has(d, "style_over_substance")
                && (p.isSprinting() || p.isCrouching() || !p.onGround())) b += 1.0;
        if (n < s.aiasUntil && GunLogic.spec(p.getMainHandItem()) == GunLogic.Spec.AIAS) b += 0.05;
        if (n < s.furyUntil) b += 0.10;
        // vulnerability_analytics: 戦闘中10%で確定クリ、machine_learning で確率上昇
        if (has(d, "vulnerability_analytics") && inCombat(p)) {
            double rate = 0.10;
            // machine_learning raises the base 10% by 10% per stack, so 5 stacks give 0.10 × 1.5 =
            // 0.15. Each proc adds a stack (cap 5) and renews the 200-tick window, or restarts at
            // 1 if the window had lapsed.
            if (has(d, "machine_learning") && n < s.mlUntil) rate *= 1.0 + 0.10 * s.mlStacks;
            if (p.getRandom().nextDouble() < rate) {
                b += 1.0;
                if (has(d, "machine_learning")) {
                    s.mlStacks = n < s.mlUntil ? Math.min(5, s.mlStacks + 1) : 1;
                    s.mlUntil = n + 10 * 20L;
                }
                if (p.level() instanceof ServerLevel sl) {
                    sl.sendParticles(
                            ParticleTypes.ELECTRIC_SPARK,
                            t.getX(),
                            t.getY() + t.getBbHeight() * 0.6,
                            t.getZ(),
                            12,
                            0.2,
                            0.2,
                            0.2,
                            0.2);
                }
            }
        }
        return b;
    }

    /** ダメージ発生後の追加効果。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterHit(LivingIncomingDamageEvent e) {
        // LOWEST priority makes this run after other listeners have adjusted or cancelled the
        // damage, so the execute, salt and chain logic below works from the amount that will
        // actually be dealt.
        LivingEntity t = e.getEntity();
        if (t instanceof ServerPlayer p) {
            // A player who is hit enters combat before the checks below, even when the attacker is
            // not a player or the event turns out to be cancelled.
            st(p).combatUntil = now(p) + 6 * 20L;
        }
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        // Self-damage, cancelled events and zero damage are ignored, so no stacks or charges build
        // from them.
        if (t == p || e.isCanceled() || e.getAmount() <= 0) return;
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);
        s.combatUntil = n + 6 * 20L;
        WeaponCategory cat = WeaponCategory.of(p, e.getSource());
        boolean headshot = ProgressXp.recentHeadshot(p, t);
        boolean melee = e.getSource().getDirectEntity() == p;
        // Treated as a crit only for a melee hit in the same tick that attack() recorded, with
        // attack strength of at least 0.95.
        boolean crit = melee && n == s.attackAt && s.attackStrength >= 0.95f;
        ServerLevel sl = p.serverLevel();

        if (has(d, "breakthrough") && melee && cat.blunt() && crit) armorBreak(t, -0.40, n + 7 * 20L);
        if (has(d, "dread") && cat.gun()) armorBreak(t, -0.15, n + 5 * 20L);
        if (has(d, "shock_value") && cat == WeaponCategory.TECH) {
            // Armor bypass is applied before the TECH-only effects and the later additive bonuses,
            // so toxin, salt and element changes stack on the already-scaled amount.
            e.setAmount(ignoreArmor(t, e.getSource(), e.getAmount()));
        }
        if (cat == WeaponCategory.TECH) {
            if (lv(d, "bolt") >= 3) {
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), p);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 16, 0.3, 0.5, 0.3, 0.2);
            }
            if (has(d, "lightning_storm")) {
                s.lightningStacks = n < s.lightningUntil ? Math.min(3, s.lightningStacks + 1) : 1;
                s.lightningUntil = n + 6 * 20L;
            }
        }
        // Executes non-boss enemies: spontaneous_obliteration 3 gives a 20% base chance, and
        // close_quarters_carnage adds up to 10% more within 6 blocks and raises the health
        // threshold from 25% to 50% of max health. At 3 blocks with both perks, the chance is 0.20
        // + 0.05 = 0.25.
        if (cat.gun() && t instanceof Enemy && !HackEffects.isBoss(t)) {
            double dist = Math.sqrt(p.distanceToSqr(t));
            float trim = 0f;
            float ceil = 0.25f;
            if (lv(d, "spontaneous_obliteration") >= 3) trim = 0.20f;
            if (has(d, "close_quarters_carnage") && dist < 6) {
                trim += (float) (0.10 * (1.0 - dist / 6.0));
                ceil = 0.5f;
            }
            if (trim > 0 && t.getHealth() - e.getAmount() < t.getMaxHealth() * ceil
                    && p.getRandom().nextFloat() < trim) {
                // Raising the amount to one above current health ensures the hit is lethal without
                // lowering a hit that was already larger.
                e.setAmount(Math.max(e.getAmount(), t.getHealth() + 1.0f));
                sl.sendParticles(
                        new DustParticleOptions(new Vector3f(0.6f, 0f, 0f), 1.6f),
                        t.getX(),
                        t.getY() + t.getBbHeight() * 0.5,
                        t.getZ(),
                        40,
                        0.4,
                        0.5,
                        0.4,
                        0.1);
            }
        }
        if (has(d, "slaughterhouse") && cat == WeaponCategory.BLADE) {
            t.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 80, 0), p);
        }
        if (cat == WeaponCategory.THROWN && headshot) {
            if (lv(d, "scorpion_sting") >= 2) poison(p, d, t, 100, 1);
            if (has(d, "neurotoxin")) {
                t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0), p);
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 1), p);
            }
            if (has(d, "parasite")) p.heal(p.getMaxHealth() * 0.15f);
        }
        // Detonates remaining poison, or a corrosion entry, into instant damage of (amplifier + 1)
        // × remaining ticks / 25. For example, amplifier 1 with 100 ticks left adds 2 × 100 / 25 =
        // 8. Corrosion entries count as amplifier 0.
        if (has(d, "accelerated_toxin_absorption")
                && (cat == WeaponCategory.THROWN || (crit && cat.melee()))) {
            MobEffectInstance me = t.getEffect(MobEffects.POISON);
            if (me != null || CORRODE.containsKey(t.getUUID())) {
                int rem = me != null ? me.getDuration() : (int) Math.max(0, CORRODE.get(t.getUUID())[0] - n);
                int amp = me != null ? me.getAmplifier() : 0;
                t.removeEffect(MobEffects.POISON);
                CORRODE.remove(t.getUUID());
                e.setAmount(e.getAmount() + (float) (amp + 1) * rem / 25.0f);
                sl.sendParticles(ParticleTypes.ITEM_SLIME, t.getX(), t.getY() + 1, t.getZ(), 16, 0.3, 0.4, 0.3, 0.1);
            }
        }
        if (cat.reflexGun() && lv(d, "sharpshooter") >= 3) {
            // Stacks only grow while hits land within 40 ticks of each other, up to 7. A longer
            // gap restarts them at 1.
            s.sharpStacks = n < s.sharpUntil ? Math.min(7, s.sharpStacks + 1) : 1;
            s.sharpUntil = n + 2 * 20L;
        }
        // salt_in_the_wound: 同一対象への7発目に累積ダメージを上乗せ
        if (has(d, "salt_in_the_wound") && cat == WeaponCategory.ASSAULT_RIFLE) {
            if (s.saltTarget != t.getId()) {
                s.saltTarget = t.getId();
                s.saltHits = 0;
                s.saltTotal = 0;
            }
            s.saltHits++;
            s.saltTotal += e.getAmount();
            if (s.saltHits >= 7) {
                e.setAmount(e.getAmount() + s.saltTotal);
                s.saltHits = 0;
                s.saltTotal = 0;
            }
        }
        // chain_lightning: テック武器の命中が周囲の敵最大3体に連鎖
        if (has(d, "chain_lightning") && cat == WeaponCategory.TECH) {
            // The counter is checked before incrementing, so at most 3 nearby enemies take 30% of
            // this hit's current amount as lightning damage.
            int chained = 0;
            for (var near : sl.getEntitiesOfClass(
                    LivingEntity.class,
                    t.getBoundingBox().inflate(5),
                    x -> x != t && x != p && x.isAlive() && x instanceof Enemy)) {
                if (chained++ >= 3) break;
                near.hurt(p.damageSources().lightningBolt(), e.getAmount() * 0.30f);
                // 連鎖のビジュアル（起点→対象のライン）
                Vec3 a = t.position().add(0, 1, 0);
                Vec3 b = near.position().add(0, 1, 0);
                for (int i = 0; i <= 8; i++) {
                    Vec3 pt = a.lerp(b, i / 8.0);
                    sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, pt.x, pt.y, pt.z, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
        }
        // rip_and_tear: ショットガン命中→次の近接、近接命中→次のショットガンを強化
        if (has(d, "rip_and_tear")) {
            // Each hit type opens a 60-tick window for the other. damageBonus consumes the melee
            // window, and onGunFired closes the shotgun window for the Testera.
            if (cat == WeaponCategory.SHOTGUN) s.ripMeleeUntil = n + 3 * 20L;
            else if (melee && cat.melee()) s.ripShotgunUntil = n + 3 * 20L;
        }
        // モノワイヤー: siphon でRAM回復、jailbreak で切った相手にアップロード
        if (cat == WeaponCategory.MONOWIRE && melee) {
            if (has(d, "siphon")) CyberdeckLogic.setRam(p, DeckState.get(p).ram() + 0.5f);
            if (has(d, "jailbreak")) HackPerks.monowireUpload(p, t, has(d, "data_tunneling"));
        }
        // ゴリラアーム: ゲージ満タンのクリで衝撃波 / 毒を受けた相手は鈍化
        if (cat == WeaponCategory.GORILLA && melee && has(d, "jailbreak")) {
            // Each hit without a full-gauge crit adds 15, so the gauge reaches 100 after 7 hits;
            // the next crit with a full gauge resets it and triggers the shockwave.
            if (s.jailbreakCharge >= 100 && crit) {
                s.jailbreakCharge = 0;
                gorillaShockwave(p, d, t);
            } else {
                s.jailbreakCharge = Math.min(100, s.jailbreakCharge + 15);
            }
            pushState(p);
        }
        if (cat == WeaponCategory.GORILLA
                && melee
                && CyberwareData.installed(p, CyberwareData.Type.TOXIC_GORILLA_ARMS)
                && t.hasEffect(MobEffects.POISON)) {
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), p);
        }
        // gag_order: 自分を捕捉した直後の敵に当てると、しばらく新たに捕捉されない
        if (has(d, "gag_order")
                && t instanceof Mob m
                && m.getTarget() == p
                && n - SPOTTED.getOrDefault(t.getUUID(), -1000L) <= 2 * 20L) {
            s.gagUntil = n + 5 * 20L;
        }

        // ★ 素手での腕サイバーウェア攻撃に属性倍率を掛ける
        if (melee && p.getMainHandItem().isEmpty()) {
            if (cat == WeaponCategory.BLADE && CyberwareData.installed(p, CyberwareData.Type.MANTIS_BLADES)) {
                String el = PerkElements.element(p);
                e.setAmount(e.getAmount() * PerkElements.damageMult(el, t));
                PerkElements.onArmHit(p, t, el, false);
            } else if (cat == WeaponCategory.MONOWIRE) {
                String el = PerkElements.element(p);
                e.setAmount(e.getAmount() * PerkElements.damageMult(el, t));
                PerkElements.onArmHit(p, t, el, true);
            } else if (cat == WeaponCategory.GORILLA) {
                String el = PerkElements.gorillaElement(p);
                e.setAmount(e.getAmount() * PerkElements.damageMult(el, t));
                if (CyberwareData.installed(p, CyberwareData.Type.GORILLA_ARMS) && !"physical".equals(el)) {
                    PerkElements.onArmHit(p, t, el, true);
                }
            }
        }
        // ★ ランチャー: 弾の属性を当てる
        if (e.getSource().getDirectEntity()
                instanceof ProjectileLauncherFireChargeEntity) {
            PerkElements.onLauncherHit(p, t, e.getAmount());
        }
        // ★ フィニッシャー判定
        PerkCombat.tryFinisher(p, d, t, cat, melee, e);
    }

    /** アーマー無視ダメージ算出。 */
    static float ignoreArmor(LivingEntity t, DamageSource src, float dmg) {
        // Scales the damage up by the ratio that armor would remove. For example, 10 raw reduced
        // to 8 becomes 10 × 10 / 8 = 12.5. A near-zero reduced value returns the raw damage to
        // avoid dividing by almost zero.
        float reduced =
                CombatRules.getDamageAfterAbsorb(t, dmg, src, t.getArmorValue(), (float) t.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        if (reduced <= 0.01f) return dmg;
        return dmg * (dmg / reduced);
    }

    static void poison(ServerPlayer p, ProgressData d, LivingEntity t, int dur, int amp) {
        t.addEffect(new MobEffectInstance(MobEffects.POISON, dur, amp), p);
        // With corrosion, undead-type or mechanical targets also get a CORRODE entry that lasts as
        // long as the poison and stores the amplifier and the attacker's entity id for
        // serverTick's periodic damage.
        if (has(d, "corrosion") && (t.isInvertedHealAndHarm() || mechanical(t))) {
            CORRODE.put(t.getUUID(), new long[] {now(p) + dur, amp, p.getId()});
        }
    }

    public static boolean mechanical(Entity e) {
        String id = BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType())
                .getPath();
        // Matches substrings of the entity type's registry path, so any path containing one of
        // these words counts, such as a path that merely includes skeleton.
        return id.matches(".*(mech|drone|robot|turret|skeleton|golem|cyber).*");
    }

    /** ゴリラアームの衝撃波: 周囲の敵に40ダメージ+ノックバック。 */
    private static void gorillaShockwave(ServerPlayer p, ProgressData d, LivingEntity hit) {
        // Reached from afterHit only after the gorilla jailbreak gauge is spent on a crit. It hits
        // every hostile within 5 blocks of the player, not just the struck target.
        ServerLevel sl = p.serverLevel();
        for (var e : sl.getEntitiesOfClass(
                LivingEntity.class, p.getBoundingBox().inflate(5), x -> x != p && x.isAlive() && HackEffects.hostile(x))) {
            // Clearing invulnerableTime lets the 40 damage land even on the target that was just
            // hit in the same tick.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 40.0f);
            Vec3 push = e.position().subtract(p.position()).normalize();
            e.push(push.x * 1.4, 0.5, push.z * 1.4);
            e.hurtMarked = true;
            if (has(d, "limiter_removal")) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 6), p);
                if (e instanceof Mob m) HackLogic.disableAi(sl, m, 30);
            }
        }
        sl.sendParticles(ParticleTypes.SONIC_BOOM, p.getX(), p.getY() + 1, p.getZ(), 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 0.5, p.getZ(), 6, 2.0, 0.3, 2.0, 0.0);
        sl.playSound(
                null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /** 装甲ブレイク: 装甲を割合で下げ、期限を DEBUFFS に登録する。 */
    static void armorBreak(LivingEntity t, double amount, long until) {
        AttributeInstance a = t.getAttribute(Attributes.ARMOR);
        if (a == null) return;
        // Keeps the strongest (most negative) break: an existing -0.15 is replaced by -0.40, while
        // a later -0.15 leaves -0.40 in place but still adds its expiry, which can extend how long
        // -0.40 lasts.
        AttributeModifier mod = a.getModifier(ARMOR_BREAK);
        if (mod == null || mod.amount() > amount) {
            a.removeModifier(ARMOR_BREAK);
            a.addTransientModifier(new AttributeModifier(ARMOR_BREAK, amount, Operation.ADD_MULTIPLIED_TOTAL));
        }
        DEBUFFS.add(new Debuff(t, ARMOR_BREAK, until));
    }

    // ─────────────────────────────────────────────────────────
    // マンティスリープ
    // ─────────────────────────────────────────────────────────

    /** マンティスリープのダメージ（補正なし）。 */
    public static float mantisLeapDamage(ServerPlayer p, float dmg) {
        // Returns the damage unchanged.
        return dmg;
    }

    /** マンティスリープの着地: チャージ済みなら範囲内の敵に大ダメージ。 */
    public static void onMantisLeapHit(ServerPlayer p, LivingEntity t) {
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        // The charge is set by onDismember or a bare-handed mantis kill in onKill, and only this
        // leap spends it; without it, only the single-target spatial_mapping mark can apply.
        boolean primed = has(d, "jailbreak") && s.mantisCharged;
        if (primed) {
            s.mantisCharged = false;
            ServerLevel sl = p.serverLevel();
            // 範囲攻撃: チャージ消費時のみ
            for (var e : sl.getEntitiesOfClass(
                    LivingEntity.class,
                    t.getBoundingBox().inflate(4),
                    x -> x != p && x.isAlive() && HackEffects.hostile(x))) {
                e.invulnerableTime = 0;
                // invulnerableTime is cleared for each target so this fixed damage is not absorbed
                // by the hurt cooldown left by the leap's own hit.
                e.hurt(p.damageSources().playerAttack(p), 99.29f);
                // spatial_mapping: 範囲内の各敵にデバフ
                if (has(d, "spatial_mapping")) {
                    spatialMark(p, e);
                }
            }
            sl.sendParticles(ParticleTypes.SWEEP_ATTACK, t.getX(), t.getY() + 1, t.getZ(), 12, 2.0, 0.4, 2.0, 0.0);
            sl.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4F, 0.7F);
            pushState(p);
            return;
        }
        // spatial_mapping 単体: 直撃の敵1体にデバフ
        if (has(d, "spatial_mapping") && has(d, "jailbreak")) {
            spatialMark(p, t);
        }
    }

    /** spatial_mapping: 弱体化+脆弱化、50%で部位切断。 */
    private static void spatialMark(ServerPlayer p, LivingEntity t) {
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1), p);
        HackLogic.vulnerable(t, 200);
        // The 50% dismember roll only happens if the target survived, and a dismember can re-enter
        // onDismember and prime the mantis charge again.
        if (t.isAlive() && p.getRandom().nextFloat() < 0.5f) GunLogic.dismemberTarget(p, t);
    }

    // ─────────────────────────────────────────────────────────
    // 被ダメージ
    // ─────────────────────────────────────────────────────────

    /** 被ダメージの回避確率（各パークの合算）。 */
    public static double mitigationChance(ServerPlayer p, ProgressData d) {
        // The chances are summed with no cap. dorph_head within 40 ticks of a heal of 3 or more,
        // or cant_touch_this during a dash, alone reach 1.0.
        PerkState s = st(p);
        long n = now(p);
        double m = 0;
        if (has(d, "dorph_head") && n - s.bigHealAt <= 2 * 20L) m += 1.0;
        if (p.isCrouching()) {
            if (has(d, "feline_footwork")) m += 0.15;
            if (lv(d, "ninjutsu") >= 2) m += 0.15;
            if (has(d, "small_target") && p.getDeltaMovement().horizontalDistanceSqr() < 0.0004) m += 0.20;
        }
        if (s.crouchSprint && has(d, "serpentine")) m += 0.30;
        if (has(d, "unexposed") && GunLogic.isAiming(p) && (p.isCrouching() || coverAhead(p))) m += 0.20;
        if (has(d, "slippery")) {
            double sp = p.getDeltaMovement().length();
            // Scales with total velocity, including vertical, at 0.8 per unit up to 0.25, which is
            // reached at a speed of about 0.31.
            m += Math.min(0.25, sp * 0.8);
        }
        if (has(d, "heat_shield") && n < s.pyroUntil) m += 0.10 * s.pyroStacks;
        if (has(d, "dont_stop_me_now") && s.stamina < 33) m += 0.15;
        if (has(d, "cant_touch_this") && n < s.dashUntil) m += 1.0;
        return m;
    }

    static boolean coverAhead(ServerPlayer p) {
        // Casts a horizontal ray 1.3 blocks forward from one block above the feet; any block
        // collider in the way counts as cover for unexposed.
        Vec3 start = p.position().add(0, 1, 0);
        Vec3 look = p.getLookAngle();
        Vec3 end = start.add(look.x * 1.3, 0, look.z * 1.3);
        var hit = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK;
    }

    public static double mitigationStrength(ServerPlayer p, ProgressData d) {
        // aerodynamic gives 0.30 while airborne, and dont_stop_me_now adds 0.05 below 33 stamina.
        double m = has(d, "aerodynamic") && !p.onGround() ? 0.30 : 0.0;
        if (has(d, "dont_stop_me_now") && st(p).stamina < 33) m += 0.05;
        return m;
    }

    /** 被ダメージ直前の補正ダメージ。 */
    public static float incomingDamage(ServerPlayer p, ProgressData d, DamageSource src, float dmg) {
        float out = dmg;
        // The factors multiply. For example, an own explosion with friendlier_fire and full skin
        // and skeleton under chrome_constitution gives 0.5 × 0.95 = 0.475.
        if (has(d, "friendlier_fire") && src.is(DamageTypeTags.IS_EXPLOSION) && src.getEntity() == p) out *= 0.5f;
        if (has(d, "fly_swatter") && blocking(p) && WeaponCategory.held(p).blunt() && isRanged(p, src)) out *= 0.6f;
        // 完全人工皮膚+完全骨格: 基礎被ダメ5%カット
        if (has(d, "chrome_constitution") && full(p, "skin") && full(p, "skeleton")) out *= 0.95f;
        return out;
    }

    static boolean blocking(ServerPlayer p) {
        // Also counts crouching with a melee weapon as blocking, matching the crouch guard in
        // defense().
        return p.isBlocking() || (p.isCrouching() && WeaponCategory.held(p).melee());
    }

    static boolean isRanged(ServerPlayer p, DamageSource src) {
        // Any projectile counts as ranged. Otherwise, direct non-explosive damage counts as ranged
        // only when the attacker is more than 4.5 blocks away.
        if (src.getDirectEntity() instanceof Projectile) return true;
        var e = src.getEntity();
        return e != null && src.getDirectEntity() == e && e.distanceTo(p) > 4.5f && !src.is(DamageTypeTags.IS_EXPLOSION);
    }

    /** 受けたダメージを軽減する（落下無効/ガード/飛び道具の弾き）。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void defense(LivingIncomingDamageEvent e) {
        // HIGH priority runs before afterHit's LOWEST pass, so zeroed or reduced damage is what
        // the perk effects there see.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.getAmount() <= 0) return;
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);
        DamageSource src = e.getSource();

        // 乗車中の落下/衝突でノーダメ
        if ((src.is(DamageTypeTags.IS_FALL) || src.is(DamageTypes.FLY_INTO_WALL))
                && p.isPassenger()
                && has(d, "fury_road")) {
            // Returning early skips the guard logic below, which would otherwise spend stamina on
            // damage that is already zero.
            e.setAmount(0);
            return;
        }
        // スタント中の落下ダメージ無効
        if (src.is(DamageTypeTags.IS_FALL) && n < s.stuntUntil) {
            e.setAmount(0);
            return;
        }
        // aerial_acrobat halves fall damage but does not return, so the guard checks still run;
        // they then exit because fall damage has no attacker.
        if (src.is(DamageTypeTags.IS_FALL) && has(d, "aerial_acrobat")) e.setAmount(e.getAmount() * 0.5f);

        // ★ ガード
        Entity attacker = e.getSource().getEntity();
        // The guard requires a crouching player who is not using the vanilla shield block
        // (shieldBlock handles that case) and a non-explosive source with a non-self attacker.
        if (attacker == null
                || attacker == p
                || p.isBlocking()
                || !p.isCrouching()
                || src.is(DamageTypeTags.IS_EXPLOSION)) return;
        WeaponCategory held = WeaponCategory.held(p);
        if (!held.melee()) return; // 近接武器のみ
        Vec3 toA = attacker.position().subtract(p.position());
        if (toA.horizontalDistanceSqr() <= 1.0e-4) return;
        // A dot product above 0.2 means the attacker is within about 78 degrees of the look
        // direction; attacks from the side or behind are not guarded.
        if (toA.normalize().dot(p.getLookAngle()) <= 0.2) return; // 向いてる方向からの攻撃のみ
        if (!isRanged(p, src)) {
            // A melee guard costs 8 stamina scaled by PerkStamina.costMult, cuts the damage to
            // 40%, and fails with full damage if stamina is short.
            float cost = 8.0f * PerkStamina.costMult(d, PerkStamina.K_BLOCK, held, false, 0, false);
            if (s.stamina < cost) return;
            e.setAmount(e.getAmount() * 0.40f);
            grantStamina(p, -cost);
            onBlock(p, d, attacker, false);
            return;
        }
        // 刃で飛び道具を弾く（bullet_time なら時間減速中は無コスト）
        if (held == WeaponCategory.BLADE && lv(d, "lead_and_steel") >= 2) {
            // Ranged attacks are only stopped by a blade with lead_and_steel 2, which negates the
            // damage. Any other weapon leaves a ranged hit unreduced.
            boolean free = has(d, "bullet_time") && timeSlowed(p);
            float cost = free ? 0f : 10.0f * PerkStamina.costMult(d, PerkStamina.K_BLOCK, held, false, 0, false);
            if (s.stamina < cost) return;
            float amt = e.getAmount();
            e.setAmount(0);
            if (cost > 0) grantStamina(p, -cost);
            p.serverLevel()
                    .sendParticles(
                            ParticleTypes.CRIT,
                            p.getX() + toA.normalize().x * 0.6,
                            p.getEyeY() - 0.3,
                            p.getZ() + toA.normalize().z * 0.6,
                            8,
                            0.1,
                            0.1,
                            0.1,
                            0.3);
            p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.4F, 1.8F);
            // bullet_deflect: 弾いた分を照準の敵へ打ち返す
            if (has(d, "bullet_deflect") && s.stamina >= 33) deflect(p, d, attacker, amt, free);
            // The deflect check reads stamina after the cost was deducted, so it needs 33 stamina
            // remaining after paying for the deflection.
            onBlock(p, d, attacker, true);
        }
    }

    /** 弾いたダメージを照準の敵（いなければ攻撃者）へ打ち返す。 */
    private static void deflect(ServerPlayer p, ProgressData d, Entity attacker, float amt, boolean crit) {
        // Picks the hostile within 32 blocks that is closest to the crosshair and in line of
        // sight. The 0.96 threshold allows roughly 16 degrees off-axis; if none qualifies, the
        // original attacker is used. A free deflection during slow time is multiplied by the
        // player's crit damage.
        LivingEntity best = null;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double bestDot = 0.96;
        for (LivingEntity e : p.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        p.getBoundingBox().inflate(32),
                        x -> x != p && x.isAlive() && HackEffects.hostile(x))) {
            double dot = e.getBoundingBox().getCenter().subtract(eye).normalize().dot(look);
            if (dot > bestDot && p.hasLineOfSight(e)) {
                bestDot = dot;
                best = e;
            }
        }
        if (best == null && attacker instanceof LivingEntity le) best = le;
        if (best == null) return;
        float dmg = amt * (crit ? (float) ProgressEffects.critDamage(d) : 1f);
        best.invulnerableTime = 0;
        best.hurt(p.damageSources().playerAttack(p), dmg);
        // 跳ね返った弾の軌跡（目線→敵）
        Vec3 from = p.getEyePosition();
        Vec3 to = best.getBoundingBox().getCenter();
        for (int i = 0; i <= 10; i++) {
            Vec3 v = from.lerp(to, i / 10.0);
            p.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, v.x, v.y, v.z, 1, 0, 0, 0, 0);
        }
    }

    static void onBlock(ServerPlayer p, ProgressData d, Entity attacker, boolean projectile) {
        PerkState s = st(p);
        long n = now(p);
        // Opens a 30-tick counter window that damageBonus rewards on the next melee hit.
        s.counterUntil = n + 30; // カウンター窓1.5秒
        if (has(d, "kinetic_absorption")) {
            s.kineticUntil = n + 5 * 20L;
            grantStamina(p, 10);
        }
        // clapback: 近接攻撃のブロックで攻撃者を押し返して鈍化（クールダウン10秒）
        if (has(d, "clapback") && n >= s.clapbackNext && attacker instanceof LivingEntity la && !projectile) {
            // The 200-tick cooldown is set before the push, and the effect applies only to living
            // attackers blocked in melee, not to projectiles.
            s.clapbackNext = n + 10 * 20L;
            Vec3 push = la.position().subtract(p.position()).normalize();
            la.push(push.x * 1.2, 0.35, push.z * 1.2);
            la.hurtMarked = true;
            la.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3), p);
        }
    }

    @SubscribeEvent
    public static void shieldBlock(LivingShieldBlockEvent e) {
        // Vanilla shield blocks feed the same onBlock path as the crouch guard, so counter and
        // clapback work with shields too.
        if (e.getEntity() instanceof ServerPlayer p && e.getBlocked()) {
            onBlock(
                    p,
                    ProgressAttachments.get(p),
                    e.getDamageSource().getEntity(),
                    e.getDamageSource().getDirectEntity() instanceof Projectile);
        }
    }

    static boolean full(ServerPlayer p, String slot) {
        // Counts installed types whose body part matches and compares with the slot capacity plus
        // any perk extra slots, so ambidextrous or license_to_chrome raise the bar for being full.
        int filled = 0;
        for (CyberwareData.Type t : CyberwareData.TYPES) {
            if (slot.equals(t.bodyPart()) && CyberwareData.installed(p, t)) filled++;
        }
        return filled >= CyberwareData.slotCapacity(slot) + extraSlots(p, slot);
    }

    // ─────────────────────────────────────────────────────────
    // 回復・隠密
    // ─────────────────────────────────────────────────────────

    public static double stealth(ServerPlayer p, ProgressData d) {
        // blind_spot gives half of the current mitigation chance while crouching, capped at 0.30.
        // For example, mitigation of 0.50 gives 0.25.
        return has(d, "blind_spot") && p.isCrouching() ? Math.min(0.30, mitigationChance(p, d) * 0.5) : 0.0;
    }

    public static double healingBonus(ServerPlayer p, ProgressData d) {
        return PerkGear.medicalHealBonus(p);
    }

    // ─────────────────────────────────────────────────────────
    // キル
    // ─────────────────────────────────────────────────────────

    public static void onKill(ServerPlayer p, ProgressData d, LivingEntity t, WeaponCategory cat) {
        PerkState s = st(p);
        long n = now(p);
        // A kill counts as provoked when the victim was targeting the player; quick_getaway,
        // creeping_death and the hack perks reward unprovoked kills.
        boolean provoked = t instanceof Mob m && m.getTarget() == p;
        boolean headshot = ProgressXp.recentHeadshot(p, t);
        if (has(d, "quick_getaway") && !provoked) {
            // Stacks up to 2 within a 600-tick window, and tick() turns each stack into +10%
            // movement speed.
            s.getawayStacks = n < s.getawayUntil ? Math.min(2, s.getawayStacks + 1) : 1;
            s.getawayUntil = n + 30 * 20L;
        }
        if (has(d, "creeping_death") && (!provoked || ProgressXp.camoActive(p))) s.creepingUntil = n + 6 * 20L;
        if (has(d, "flash_of_steel") && cat == WeaponCategory.BLADE) s.flashOfSteelUntil = n + 6 * 20L;
        if (has(d, "rinse_and_reload") && cat.coolGun() && GunLogic.isAiming(p)) {
            s.rinseStacks = Math.min(2, s.rinseStacks + 1);
        }
        if (has(d, "high_noon") && lv(d, "deadeye") >= 3 && headshot) s.highNoonUntil = n + 3 * 20L;
        if (has(d, "bloodlust") && adrenalineActive(p)) addAdrenaline(p, d, 2.0);
        if (has(d, "onslaught") && cat == WeaponCategory.LMG) GunLogic.refillFraction(p, 0.20);
        if (has(d, "pain_to_gain") && adrenalineActive(p)) MedicalSystem.reduceCooldownFraction(p, 0.20);
        // The mean_streak window extends 6 ticks past the dash, so kills just after a dash ends
        // still grant stamina.
        if (has(d, "mean_streak") && n < s.dashUntil + 6) grantStamina(p, 40);
        // jailbreak: 素手のマンティスブレードで倒すとチャージ
        if (cat == WeaponCategory.BLADE
                && has(d, "jailbreak")
                && CyberwareData.installed(p, CyberwareData.Type.MANTIS_BLADES)
                && p.getMainHandItem().isEmpty())
            s.mantisCharged = true;
        if (has(d, "glutton_for_war")) {
            MedicalSystem.reduceCooldownFraction(p, 0.05);
            PerkGear.addGrenadeCharge(p, 0.05f);
        }
        if (has(d, "doomlauncher")) PerkGear.addLauncherCharge(p, 0.05f);
        // Grants a medical charge only when the player is at or below 25% health and has no
        // charges left.
        if (has(d, "borrowed_time") && p.getHealth() <= p.getMaxHealth() * 0.25f
                && MedicalSystem.charges(p) <= 0) MedicalSystem.addCharges(p, 1);
        if (has(d, "edgerunner")) s.furyUntil = n + 4 * 20L;
        if (s.focusActive) {
            if (has(d, "no_sweat")) s.noSweatStacks = Math.min(4, s.noSweatStacks + 1);
            if (has(d, "head_to_head") && cat.gun()) s.focusUntil = n + 6 * 20L;
        }
        if (has(d, "california_reaper") && headshot && cat.gun() && p.distanceTo(t) >= 20) {
            grantStamina(p, 30);
        }
        // juggler 3: 投擲キルで投げたナイフを全回収
        if (cat == WeaponCategory.THROWN && lv(d, "juggler") >= 3) {
            PerkGear.recallAll(p);
            if (has(d, "sleight_of_hand")) {
                s.sleightStacks = n < s.sleightUntil ? Math.min(5, s.sleightStacks + 1) : 1;
                s.sleightUntil = n + 8 * 20L;
            }
        }
        // Passes unprovoked as a stealth flag; the smart-gun checks below look at the main-hand
        // item at the time of the kill.
        HackPerks.onKill(p, d, t, cat, !provoked);
        // スマートガンのキル: RAM回復・terminal_velocity
        GunLogic.Spec spec = GunLogic.spec(p.getMainHandItem());
        if (spec != null && spec.smart && cat.gun()) {
            if (has(d, "recirculation")) CyberdeckLogic.setRam(p, DeckState.get(p).ram() + 2f);
            if (has(d, "terminal_velocity")) s.terminalUntil = n + 10 * 20L;
        }
        pushState(p);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        PerkState s = st(p);
        // Records the attack strength and tick so afterHit can tell whether the damage in the same
        // tick came from a fully charged swing.
        s.attackStrength = p.getAttackStrengthScale(0.5f);
        s.attackAt = now(p);
    }

    // ─────────────────────────────────────────────────────────
    // 着地
    // ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void land(LivingFallEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        PerkState s = st(p);
        // airDashUsed resets on every landing, before the 3-block threshold, so even short drops
        // restore the air dash.
        s.airDashUsed = false;
        if (e.getDistance() < 3) return;
        ProgressData d = ProgressAttachments.get(p);
        long n = now(p);
        if (lv(d, "quake") >= 3 && WeaponCategory.held(p).blunt() && n >= s.slamNext && p.level() instanceof ServerLevel sl) {
            s.slamNext = n + 10 * 20L;
            double radius = 3.5;
            float damage = 8f;
            if (has(d, "epicenter")) {
                // epicenter scales with fall distance: a 10-block fall gives radius 3.5 + 3 = 6.5
                // and damage 8 + 12 = 20. Radius growth caps at +4 and damage growth at +12.
                radius += Math.min(4, e.getDistance() * 0.3);
                damage += Math.min(12f, e.getDistance() * 1.2f);
            }
            // A slam cuts the player's own fall damage to 30% of what it would otherwise be.
            e.setDamageMultiplier(e.getDamageMultiplier() * 0.3f);
            int hits = 0;
            for (var tt : sl.getEntitiesOfClass(
                    LivingEntity.class, p.getBoundingBox().inflate(radius), x -> x != p && x.isAlive() && !(x instanceof Player))) {
                tt.hurt(p.damageSources().playerAttack(p), damage);
                Vec3 out = tt.position().subtract(p.position()).normalize();
                tt.push(out.x * 0.8, 0.45, out.z * 0.8);
                tt.hurtMarked = true;
                hits++;
            }
            sl.sendParticles(
                    ParticleTypes.EXPLOSION, p.getX(), p.getY(), p.getZ(), 3, radius * 0.4, 0.1, radius * 0.4, 0.0);
            sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(), 40, radius * 0.5, 0.05, radius * 0.5, 0.15);
            sl.playSound(
                    null,
                    p.getX(),
                    p.getY(),
                    p.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS,
                    0.8F,
                    0.7F);
            // ripple_effect heals 15% of max health per mob hit, counting at most 3 hits, and
            // aftershock grants 30 stamina per hit before grantStamina clamps it to MAX.
            if (has(d, "ripple_effect") && hits > 0) p.heal(p.getMaxHealth() * 0.15f * Math.min(3, hits));
            if (has(d, "aftershock") && hits > 0) grantStamina(p, 30 * hits);
        }
    }

    // ─────────────────────────────────────────────────────────
    // アドレナリン
    // ─────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void healed(LivingHealEvent e) {
        // Only heals of 3 or more count; bigHealAt opens dorph_head's 40-tick full-mitigation
        // window in mitigationChance.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getAmount() < 3) return;
        ProgressData d = ProgressAttachments.get(p);
        st(p).bigHealAt = now(p);
        if (lv(d, "adrenaline_rush") >= 3) addAdrenaline(p, d, p.getMaxHealth() * 0.30);
    }

    static void addAdrenaline(ServerPlayer p, ProgressData d, double amount) {
        PerkState s = st(p);
        // Adrenaline is capped at half of max health and only the increase goes into absorption.
        // For example, with max health 20, adrenaline 8 and an add of 6, next is 10 and diff is 2.
        // If already at the cap, nothing changes and the hold timer is not refreshed.
        double next = Math.min(p.getMaxHealth() * 0.5, s.adrenaline + amount);
        double diff = next - s.adrenaline;
        if (diff <= 0) return;
        s.adrenaline = next;
        s.adrenalineHoldUntil = now(p) + (has(d, "calm_mind") ? 3 * 20L : 0L);
        p.setAbsorptionAmount((float) (p.getAbsorptionAmount() + diff));
    }

    // ─────────────────────────────────────────────────────────
    // 索敵妨害・捕捉時の反応
    // ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void targeted(LivingChangeTargetEvent e) {
        // Only a mob switching its target to a player is handled; re-setting the same target
        // returns early and does not refresh SPOTTED.
        if (!(e.getNewAboutToBeSetTarget() instanceof ServerPlayer p)) return;
        if (!(e.getEntity() instanceof Mob m)) return;
        if (m.getTarget() == p) return;
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);
        if (n < s.gagUntil && has(d, "gag_order")) {
            // Clearing the new target cancels acquisition while the gag window is open, and the
            // mob is not recorded in SPOTTED.
            e.setNewAboutToBeSetTarget(null); // gag_order: ターゲット取得をブロック
            return;
        }
        SPOTTED.put(m.getUUID(), n);
        // Crouching while spotted with sensory_protocol starts a 3000 ms NewTimeCore slow with a
        // 2400-tick cooldown; it will not start if a slow-time effect is already running.
        if (has(d, "sensory_protocol") && p.isCrouching() && n >= s.sensoryNext && !timeSlowed(p)) {
            s.sensoryNext = n + 120 * 20L;
            NewTimeCore.beginMillis(p, 3000, 0.25);
            p.level()
                    .playSound(
                            null,
                            p.getX(),
                            p.getY(),
                            p.getZ(),
                            SoundEvents.BEACON_ACTIVATE,
                            SoundSource.PLAYERS,
                            0.8F,
                            1.8F);
        }
    }

    // ─────────────────────────────────────────────────────────
    // ナイフ・ドロップ
    // ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide) return;
        // Only server-side thrown knives owned by a player are reported to PerkGear for knife
        // tracking.
        if (e.getEntity() instanceof ThrownKnifeEntity knife && knife.getOwner() instanceof ServerPlayer p) {
            PerkGear.onKnifeThrown(p, knife);
        }
    }

    public static void onKnifeReturned(ServerPlayer p) {
        // Sets the flag that damageBonus consumes for +2.0 on the next melee hit while holding a
        // throwing knife.
        if (has(ProgressAttachments.get(p), "pay_it_forward")) st(p).payItForward = true;
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        if (!has(ProgressAttachments.get(p), "lucky_day")) return;
        // Copies are gathered in a separate list and added after the loop, so the drop collection
        // is not modified while being iterated. Each stack has a 25% chance of one extra single
        // item.
        List<ItemEntity> dupes = new ArrayList<>();
        for (ItemEntity drop : e.getDrops()) {
            if (p.getRandom().nextFloat() < 0.25f) {
                dupes.add(new ItemEntity(
                        drop.level(), drop.getX(), drop.getY(), drop.getZ(), drop.getItem().copyWithCount(1)));
            }
        }
        e.getDrops().addAll(dupes);
    }

    // ─────────────────────────────────────────────────────────
    // デバフ管理・各種tick
    // ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // Runs once per server tick after all levels, using overworld game time for expiry checks.
        long t = event.getServer().overworld().getGameTime();

        // デバフ回収
        Map<LivingEntity, Long> latest = new HashMap<>();
        // Computes the latest expiry per target first, so a target's armor modifier stays until
        // its newest debuff ends, even if older entries have expired.
        for (Debuff db : DEBUFFS) {
            latest.merge(db.target(), db.until(), Math::max);
        }
        Iterator<Debuff> it = DEBUFFS.iterator();
        while (it.hasNext()) {
            Debuff db = it.next();
            // Removed targets are cleaned up immediately regardless of expiry, so DEBUFFS does not
            // keep references to removed entities.
            if (!db.target().isRemoved() && t < latest.getOrDefault(db.target(), 0L)) continue;
            AttributeInstance a = db.target().getAttribute(Attributes.ARMOR);
            if (a != null) a.removeModifier(db.id());
            it.remove();
        }

        PerkGear.tickKnives(event.getServer());

        // 腐食: 期限内の対象に25tickごとに 1+強度 のダメージ
        if (t % 25 == 0 && !CORRODE.isEmpty()) {
            // Every 25 ticks, each live corroded target takes 1 + amplifier damage. Each entry is
            // looked up across all levels by UUID and dropped once the target is gone, dead or
            // past its stop time.
            Iterator<Map.Entry<UUID, long[]>> cit = CORRODE.entrySet().iterator();
            while (cit.hasNext()) {
                var en = cit.next();
                Entity ee = null;
                for (ServerLevel sl : event.getServer().getAllLevels()) {
                    ee = sl.getEntity(en.getKey());
                    if (ee != null) break;
                }
                if (!(ee instanceof LivingEntity tg) || !tg.isAlive() || t >= en.getValue()[0]) {
                    cit.remove();
                    continue;
                }
                // The attacker is found by the stored entity id in the target's own level. If it
                // is not a player there, plain magic damage is used instead of damage credited to
                // the attacker.
                tg.hurt(
                        tg.level().getEntity((int) en.getValue()[2]) instanceof ServerPlayer sp
                                ? sp.damageSources().indirectMagic(sp, sp)
                                : tg.damageSources().magic(),
                        1.0f + en.getValue()[1]);
            }
        }

        // 周期クリア
        if (t % 200 == 0) {
            // Every 200 ticks, RAM_HIT is emptied wholesale, while SPOTTED and MONO_HACK only lose
            // entries older than 200 ticks.
            RAM_HIT.clear();
            SPOTTED.entrySet().removeIf(en -> t - en.getValue() > 10 * 20L);
            MONO_HACK.entrySet().removeIf(en -> t - en.getValue() > 10 * 20L);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive()) return;
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);

        // 武器持ち替え検知→スワップ時刻
        Item held = p.getMainHandItem().getItem();
        // Comparing the Item, not the stack, means swapping between two stacks of the same item
        // does not count as a swap.
        if (held != s.lastHeld) {
            s.lastHeld = held;
            s.swapAt = n;
            GunLogic.Spec hs = GunLogic.spec(p.getMainHandItem());
            if (hs != null && GunLogic.category(hs) == WeaponCategory.SMG && has(d, "submachine_fun")) {
                GunLogic.instantReload(p);
                s.submachineUntil = n + 3 * 20L;
            }
            // 持ち替え後はドロー時間の半分だけ次弾を遅らせる
            if (hs != null) {
                // Delays the next shot by half the draw time after a swap, matching the swap gate
                // in canFire.
                GunLogic.setNextShot(p, n + PerkStamina.drawTicks(d, GunLogic.category(hs)) * 0.5);
            }
        }

        // アドレナリン消耗（吸収が削れたら一緒に消える）
        if (s.adrenaline > 0) {
            // Adrenaline vanishes once absorption is gone. Otherwise, after the calm_mind hold, it
            // drains 0.25 every 10 ticks from both values, so 4 adrenaline lasts 160 ticks.
            if (p.getAbsorptionAmount() <= 0.01f) {
                s.adrenaline = 0;
            } else if (n >= s.adrenalineHoldUntil && n % 10 == 0) {
                float take = (float) Math.min(s.adrenaline, 0.25);
                s.adrenaline -= take;
                p.setAbsorptionAmount(Math.max(0, p.getAbsorptionAmount() - take));
            }
        }

        // 常時補正の反映（値が変わったときだけ修飾子を触る）
        boolean adr = adrenalineActive(p);
        // toggle keeps each modifier in sync with its current condition every tick and only
        // touches the attribute when the value changes.
        toggle(p, Attributes.MOVEMENT_SPEED, ADRENALINE_SPEED, adr && has(d, "juggernaut") ? 0.20 : 0.0, Operation.ADD_MULTIPLIED_BASE);
        toggle(p, Attributes.KNOCKBACK_RESISTANCE, UNSTOPPABLE_KB, adr && has(d, "unstoppable_force") ? 1.0 : 0.0, Operation.ADD_VALUE);
        // Every 10 ticks, unstoppable_force strips the listed impairing effects while adrenaline
        // is active.
        if (adr && has(d, "unstoppable_force") && n % 10 == 0) {
            for (var eff : List.of(
                    MobEffects.MOVEMENT_SLOWDOWN,
                    MobEffects.BLINDNESS,
                    MobEffects.DARKNESS,
                    MobEffects.CONFUSION,
                    MobEffects.DIG_SLOWDOWN)) {
                p.removeEffect(eff);
            }
        }

        WeaponCategory heldCategory = WeaponCategory.held(p);
        toggle(
                p,
                Attributes.ATTACK_SPEED,
                QUAKE_SPEED,
                heldCategory.blunt() && lv(d, "quake") >= 2 ? 0.20 : 0.0,
                Operation.ADD_MULTIPLIED_BASE);
        toggle(
                p,
                Attributes.ATTACK_SPEED,
                BLADE_SPEED,
                heldCategory == WeaponCategory.BLADE && lv(d, "finisher_bladerunner") >= 2 ? 0.20 : 0.0,
                Operation.ADD_MULTIPLIED_BASE);
        // An LMG without like_a_feather costs 10% of movement speed and jump strength.
        boolean lmgHeld = heldCategory == WeaponCategory.LMG && !has(d, "like_a_feather");
        toggle(p, Attributes.MOVEMENT_SPEED, LMG_SPEED, lmgHeld ? -0.10 : 0.0, Operation.ADD_MULTIPLIED_TOTAL);
        toggle(p, Attributes.JUMP_STRENGTH, LMG_JUMP, lmgHeld ? -0.10 : 0.0, Operation.ADD_MULTIPLIED_TOTAL);
        toggle(p, Attributes.STEP_HEIGHT, PARKOUR_STEP, has(d, "parkour") ? 0.5 : 0.0, Operation.ADD_VALUE);
        toggle(
                p,
                Attributes.SNEAKING_SPEED,
                CROUCH_SPRINT,
                s.crouchSprint && p.isCrouching() ? 0.55 : 0.0,
                Operation.ADD_VALUE);

        // Timed movement buffs are summed into one modifier. For example, 2 getaway stacks plus
        // flash_of_steel plus 3 pyro stacks give 0.20 + 0.25 + 0.15 = 0.60.
        double move = 0.0;
        if (n < s.getawayUntil) move += 0.10 * s.getawayStacks;
        if (n < s.creepingUntil) move += 0.10;
        if (n < s.flashOfSteelUntil) move += 0.25;
        // pyromania スタック中の移動速度
        if (n < s.pyroUntil) move += 0.05 * s.pyroStacks;
        if (s.focusActive && has(d, "run_n_gun")) move += 0.25;
        toggle(p, Attributes.MOVEMENT_SPEED, BUFF_SPEED, move, Operation.ADD_MULTIPLIED_BASE);

        // Cyber armor and edgerunner health are refreshed once per second because both scan
        // installed cyberware.
        if (n % 20 == 0) {
            toggle(p, Attributes.ARMOR, CYBER_ARMOR, cyberArmorBonus(p, d), Operation.ADD_VALUE);
            edgerunnerHealth(p, d);
        }
        // Every 40 ticks, a damaged player heals regen × mult. For example, painkiller in combat
        // at 25% health with comeback_kid heals 0.5 × 1.75 = 0.875.
        if (n % 40 == 0 && p.getHealth() < p.getMaxHealth()) {
            double regen = 0;
            if (has(d, "painkiller") && inCombat(p)) regen = 0.5;
            if (n < s.creepingUntil) regen += 1.0;
            if (regen > 0) {
                double mult = 1.0;
                if (has(d, "comeback_kid")) mult += 1.0 - p.getHealth() / p.getMaxHealth();
                if (has(d, "army_of_one"))
                    mult += 0.10
                            * p.level()
                                    .getEntitiesOfClass(
                                            Mob.class,
                                            p.getBoundingBox().inflate(10),
                                            m -> m instanceof Enemy && m.isAlive())
                                    .size();
                if (has(d, "speed_junkie") && p.isSprinting()) mult += 0.60;
                if (lv(d, "adrenaline_rush") >= 2) mult += 0.20;
                p.heal((float) (regen * mult));
            }
        }

        // サンデヴィスタン/バーサーク発動時
        boolean sande = ProgressXp.sandevistanActive(p) || ProgressXp.berserkActive(p);
        // Reacts only on the tick the ability turns on. ticking_time_bomb schedules the EMP 60
        // ticks later, and extended_warranty adds 15% of NewTimeCore's remaining time.
        if (sande && !s.sandeWas) {
            if (has(d, "ticking_time_bomb")) s.empAt = n + 60; // 3秒後
            if (has(d, "extended_warranty") && ProgressXp.sandevistanActive(p)
                    && NewTimeCore.active(p)) {
                long rem = NewTimeCore.remainingMillis(p);
                NewTimeCore.extend(p, (long) (rem * 0.15), rem * 2);
            }
        }
        s.sandeWas = sande;
        // empAt is set to -1 after firing so the EMP triggers once per activation.
        if (s.empAt > 0 && n >= s.empAt) {
            s.empAt = -1;
            emp(p);
        }
        // ケレズニコフ発動時の延長と空中ケレズニコフ
        boolean keren = KereznikovAbility.isActive(p);
        // On activation, extended_warranty adds 11 and an airborne start with air_kerenzikov adds
        // 37 to the ability's duration through KereznikovAbility.extend.
        if (keren && !s.kerenWas) {
            long add = 0;
            if (has(d, "extended_warranty")) add += 11;
            s.airKeren = has(d, "air_kerenzikov") && !p.onGround();
            if (s.airKeren) add += 37;
            if (add > 0) KereznikovAbility.extend(p, add);
        }
        s.kerenWas = keren;
        // While the air Kerenzikov lasts, gravity is off and downward velocity is cancelled so the
        // player hangs in the air. Landing or the end of the ability restores gravity; loggedOut
        // also restores it.
        if (s.airKeren) {
            if (keren && !p.onGround()) {
                if (!p.isNoGravity()) p.setNoGravity(true);
                if (p.getDeltaMovement().y < 0) {
                    p.setDeltaMovement(p.getDeltaMovement().multiply(1, 0, 1));
                    p.hurtMarked = true;
                }
            } else {
                s.airKeren = false;
                p.setNoGravity(false);
            }
        }
        // 緊急迷彩: 迷彩発動でヘイト全リセット
        boolean camo = ProgressXp.camoActive(p);
        // Only on the tick camo turns on: mobs within 32 blocks that target the player lose their
        // target, and combat ends immediately.
        if (camo && !s.camoWas && has(d, "emergency_cloaking")) {
            for (var m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(32), m -> m.getTarget() == p)) {
                m.setTarget(null);
            }
            s.combatUntil = 0;
        }
        s.camoWas = camo;

        // サイボーグ: 全身の部位にサイバーウェアがあればクールダウンを毎秒3tick短縮
        if (n % 20 == 0 && has(d, "cyborg")) {
            // Runs once per second, so all cyberware cooldowns lose 3 extra ticks each second
            // while every body slot has an implant.
            if (CyberwareData.hasCyberwareInEveryBodySlot(p)) {
                CyberwareCooldownReducer.reduceAllTicks(p, 3);
            }
        }

        // ダッシュ/スライド中は再装填が進まない（muscle_memory で無効）
        if ((p.isSprinting() || n < s.slideUntil)
                && GunLogic.reloading(p)
                && !has(d, "muscle_memory")) {
            // Each tick spent sprinting or sliding pushes the reload back one tick, which freezes
            // reload progress without muscle_memory.
            GunLogic.delayReload(p, 1);
        }

        // タックル中
        if (n < s.tackleUntil) PerkCombat.tickTackle(p, d);
        // The PerkCombat and PerkGear ticks run every tick after the local state updates above,
        // and they share the same PerkState.
        PerkCombat.tickVehicle(p, d, s);
        PerkCombat.tickModes(p, d, s);

        // チャージ補充
        PerkGear.tickCharges(p);
        // スマートガン照準
        SmartLink.tick(p, d);
        // 上空からの目
        if (n % 40 == 0 && has(d, "eye_in_the_sky")) {
            // GLOWING lasts 50 ticks and is reapplied every 40, so marked mechanical and netrunner
            // targets within 32 blocks stay lit without gaps.
            for (var e : p.level()
                    .getEntitiesOfClass(
                            LivingEntity.class,
                            p.getBoundingBox().inflate(32),
                            x -> x.isAlive() && (mechanical(x)
                            || x instanceof NetrunnerEntity
                            || BuiltInRegistries.ENTITY_TYPE
                                    .getKey(x.getType())
                                    .getPath()
                                    .contains("netrunner")))) {
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0, false, false, false));
            }
        }
        // 5tickごとに状態同期
        if (n - s.lastStateSent >= 5) pushState(p);
    }

    static double cyberArmorBonus(ServerPlayer p, ProgressData d) {
        // Returns the flat armor to add. all_things_cyber and license_to_chrome each add 10% of
        // the positive implant armor, and driver_update adds 1 per installed implant up to 12.
        // With 15 implant armor, both perks and 8 implants under driver_update, the result is 3 +
        // 8 = 11.0.
        double bonus = 0;
        if (lv(d, "all_things_cyber") >= 1) bonus += 0.1;
        if (lv(d, "license_to_chrome") >= 1) bonus += 0.1;
        // インプラント由来のアーマーに割合を掛ける
        int count = 0;
        double implArmor = 0;
        AttributeInstance a = p.getAttribute(Attributes.ARMOR);
        for (CyberwareData.Type t : CyberwareData.TYPES) if (CyberwareData.installed(p, t)) count++;
        if (a != null) {
            for (AttributeModifier m : a.getModifiers()) {
                // Only modifiers whose id path starts with implant_ count, so this perk's own
                // perk_cyber_armor modifier is never fed back into the total.
                if (m.id().getPath().startsWith("implant_") && m.amount() > 0) implArmor += m.amount();
            }
        }
        double flat = implArmor * bonus;
        if (has(d, "driver_update")) flat += Math.min(12, count);
        // Rounding to one decimal keeps the value stable between refreshes, so toggle does not
        // replace the modifier over tiny float differences.
        return Math.round(flat * 10.0) / 10.0;
    }

    /** エッジランナー: 人間性の超過分だけ最大体力を減らす。 */
    static void edgerunnerHealth(ServerPlayer p, ProgressData d) {
        // Each point of humanity used beyond capacity minus 50 removes 0.5% of max health, up to
        // 25% at 50 points over. For example, capacity 100 and 70 used gives minus 20, or -10%.
        double mult = 0;
        if (has(d, "edgerunner")) {
            int cap = CyberwareData.humanityCapacity(p);
            int used = CyberwareData.humanityUsed(p);
            int minus = used - (cap - 50); // -50ラインからのマイナス分
            if (minus > 0) mult = -Math.min(0.25, minus * 0.005);
        }
        toggle(p, Attributes.MAX_HEALTH, EDGE_HEALTH, mult, Operation.ADD_MULTIPLIED_TOTAL);
        // Lowering max health does not lower current health by itself, so the health is clamped
        // here.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
    }

    /** ticking_time_bomb の炸裂: 半径6の敵に、装着サイバーウェア数に応じた雷ダメージ。 */
    private static void emp(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) return;
        int count = 0;
        for (CyberwareData.Type t : CyberwareData.TYPES) if (CyberwareData.installed(p, t)) count++;
        // Damage grows with installed implants: 5 implants give 4 + 6 = 10 lightning damage to
        // every non-player within 6 blocks, along with a 60-tick slow.
        float dmg = 4.0f + count * 1.2f;
        for (var t : sl.getEntitiesOfClass(
                LivingEntity.class, p.getBoundingBox().inflate(6), x -> x != p && x.isAlive() && !(x instanceof Player))) {
            t.hurt(p.damageSources().lightningBolt(), dmg);
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 4), p);
        }
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1, p.getZ(), 80, 3.0, 1.0, 3.0, 0.3);
        sl.sendParticles(ParticleTypes.FLASH, p.getX(), p.getY() + 1, p.getZ(), 1, 0, 0, 0, 0);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.5F, 0.6F);
    }

    /** 修飾子は値が変わったとき/消すときだけ付け替える。 */
    static void toggle(ServerPlayer p, Holder<Attribute> attr, ResourceLocation id, double value, Operation op) {
        // A zero value removes the modifier. Callers pass 0.0 to switch a perk bonus off, so a
        // bonus that legitimately computes to zero also removes it.
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        if (value == 0) {
            if (cur != null) inst.removeModifier(id);
            return;
        }
        // Exact equality skips work when the value is unchanged; any change removes and re-adds
        // the transient modifier under the same id.
        if (cur != null && cur.amount() == value) return;
        if (cur != null) inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, value, op));
    }

    // ─────────────────────────────────────────────────────────
    // パケット
    // ─────────────────────────────────────────────────────────

    /** クライアントからの操作要求。 */
    public static void onAction(ServerPlayer p, int op, int data) {
        ProgressData d = ProgressAttachments.get(p);
        PerkState s = st(p);
        long n = now(p);
        switch (op) {
            // The client sends stamina in tenths, so data 475 sets 47.5, clamped to 0..MAX.
            case PerkNet.A_STAMINA -> s.stamina = Math.max(0, Math.min(PerkStamina.MAX, data / 10.0f));
            case PerkNet.A_DASH -> {
                s.dashAt = n;
                // A dash opens a 6-tick window, or 10 ticks with dash level 2; bit 0 of data marks
                // an air dash, which land() resets.
                s.dashUntil = n + (lv(d, "dash") >= 2 ? 10 : 6);
                if ((data & 1) != 0) s.airDashUsed = true;
            }
            case PerkNet.A_SLIDE -> {
                // A blunt weapon with wrecking_ball 2 off cooldown turns the slide into a 10-tick
                // tackle with a 30-tick cooldown and clears the player's TACKLED entry so
                // tickTackle starts fresh; otherwise it is a normal slide.
                if (WeaponCategory.held(p).blunt()
                        && lv(d, "wrecking_ball") >= 2
                        && n >= s.tackleNext) {
                    s.tackleUntil = n + 10;
                    s.tackleNext = n + 30;
                    PerkCombat.TACKLED.remove(p.getUUID());
                } else {
                    s.slideUntil = n + (has(d, "power_slide") ? 18 : 12);
                    // vanishing_act: スライドで光学迷彩を自動起動
                    if (has(d, "vanishing_act")
                            && !ProgressXp.camoActive(p)
                            && CyberwareData.installed(p, CyberwareData.Type.OPTICAL_CAMO)) {
                        SandevistanAbility.tryActivateOpticalCamo(p);
                    }
                }
            }
            case PerkNet.A_CROUCH_SPRINT -> {
                // Crouch sprint turns on only with ninjutsu 3. vanishing_act triggers camo only on
                // the transition from off to on, not while it stays on.
                boolean on = data != 0 && lv(d, "ninjutsu") >= 3;
                // しゃがみダッシュ開始時も同様に光学迷彩を起動
                if (on && !s.crouchSprint && has(d, "vanishing_act")
                        && !ProgressXp.camoActive(p) && CyberwareData.installed(p, CyberwareData.Type.OPTICAL_CAMO)) {
                    SandevistanAbility.tryActivateOpticalCamo(p);
                }
                s.crouchSprint = on;
            }
            case PerkNet.A_FOCUS -> PerkCombat.toggleFocus(p, d, s);
            case PerkNet.A_OVERCLOCK -> HackPerks.activateOverclock(p, d, s);
            // The low 30 bits carry the lunge value and bit 30 carries a flag.
            case PerkNet.A_LUNGE -> PerkCombat.lunge(p, d, s, data & 0x3FFF_FFFF, (data & 0x4000_0000) != 0);
            default -> {}
        }
        pushState(p);
    }

    // ─────────────────────────────────────────────────────────
    // 状態同期（同tick内の重複送信は抑制）
    // ─────────────────────────────────────────────────────────

    public static void pushState(ServerPlayer p) {
        // Sends at most once per tick unless a stamina grant is pending, so the many callers in
        // one tick do not flood the client.
        PerkState s = st(p);
        long n = now(p);
        if (s.lastStateSent == n && s.pendingGrant == 0.0f) return; // 同tickで既送
        s.lastStateSent = n;
        int[] arr = new int[PerkNet.S_SIZE];
        int flags = 0;
        if (inCombat(p)) flags |= PerkNet.F_COMBAT;
        if (s.focusActive) {
            flags |= PerkNet.F_FOCUS;
            if (lv(ProgressAttachments.get(p), "deadeye") >= 3) flags |= PerkNet.F_DEADEYE;
        }
        if (s.overclock) flags |= PerkNet.F_OVERCLOCK;
        if (adrenalineActive(p)) flags |= PerkNet.F_ADRENALINE;
        if (s.mantisCharged) flags |= PerkNet.F_MANTIS_CHARGED;
        if (n < s.submachineUntil) flags |= PerkNet.F_SUBMACHINE;
        if (n < s.aiasUntil) flags |= PerkNet.F_AIAS;
        arr[PerkNet.S_FLAGS] = flags;
        arr[PerkNet.S_SHARP] = n < s.sharpUntil ? s.sharpStacks : 0;
        arr[PerkNet.S_NO_SWEAT] = s.noSweatStacks;
        arr[PerkNet.S_FOCUS_TICKS] = s.focusActive ? (int) Math.max(0, s.focusUntil - n) : 0;
        arr[PerkNet.S_FOCUS_CD] = (int) Math.max(0, s.focusNext - n);
        arr[PerkNet.S_OC_TICKS] = s.overclock ? (int) Math.max(0, s.overclockUntil - n) : 0;
        arr[PerkNet.S_OC_CD] = (int) Math.max(0, s.overclockNext - n);
        float gc = PerkGear.grenadeCharges(p);
        // The grenade slot holds the floor of twice the charge, and the progress slot holds the
        // fractional part as a percent. For example, a charge of 1.75 gives 3 and 75.
        arr[PerkNet.S_GRENADES] = (int) Math.floor(gc * 2 + 0.0001f);
        arr[PerkNet.S_GRENADE_MAX] = PerkGear.grenadeMax(p);
        arr[PerkNet.S_GRENADE_PROGRESS] = (int) ((gc - (float) Math.floor(gc)) * 100.0f);
        arr[PerkNet.S_LAUNCHER] = (int) Math.floor(PerkGear.launcherCharges(p));
        arr[PerkNet.S_LAUNCHER_MAX] = PerkGear.launcherMax(p);
        arr[PerkNet.S_LOCKS] = SmartLink.lockedCount(p);
        arr[PerkNet.S_GORILLA] = s.jailbreakCharge;
        float grant = s.pendingGrant;
        s.pendingGrant = 0;
        PerkNet.sendState(p, grant, arr);
    }

    @SubscribeEvent
    public static void trade(PlayerInteractEvent.EntityInteract e) {
        // Runs on every interaction with a dealer or ripperdoc. addOffer skips items already on
        // sale, so repeated clicks do not add duplicate offers.
        if (!(e.getLevel().isClientSide)) {
            if (e.getTarget() instanceof ArmsDealerEntity dealer) {
                // ★ 金インゴットでの価格
                addOffer(dealer.getOffers(), PerkContent.gun("yukimura"), 48);
                addOffer(dealer.getOffers(), PerkContent.gun("shingen"), 52);
                addOffer(dealer.getOffers(), PerkContent.gun("defender"), 60);
                addOffer(dealer.getOffers(), PerkContent.hammer(), 36); // ハンマー
                // ★ グレネード
                for (GrenadeType g : GrenadeType.values())
                    addOffer(dealer.getOffers(), PerkContent.grenade(g), g == GrenadeType.FRAG ? 16 : 12);
            } else if (e.getTarget() instanceof RipperdocEntity ripper) {
                for (String id : PerkElements.ALL)
                    addOffer(ripper.getOffers(), PerkContent.module(id), 24);
            }
        }
    }

    /**
     * Prices are in gold ingots, with 999 uses and no trade experience; a null item is skipped, so
     * missing content adds no offer.
     */
    private static void addOffer(MerchantOffers offers, Item item, int price) {
        if (item == null) return;
        for (MerchantOffer o : offers) if (o.getResult().is(item)) return;
        offers.add(new MerchantOffer(
                new ItemCost(Items.GOLD_INGOT, price), new ItemStack(item), 999, 0, 0f));
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        // Restores gravity before dropping the state, because air Kerenzikov may have turned it
        // off.
        if (st(e.getEntity()).airKeren) e.getEntity().setNoGravity(false);
        PerkState.remove(id);
        SmartLink.remove(id);
        PerkGear.removePlayer(id);
        PerkCombat.TACKLED.remove(id);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // クローン時に腕の属性を引き継ぐ
        String el = e.getOriginal().getPersistentData().getString("sandevistan.arm_element");
        // The arm element is copied to the new player entity only if the old one had a non-empty
        // value stored.
        if (!el.isEmpty()) e.getEntity().getPersistentData().putString("sandevistan.arm_element", el);
    }
}
