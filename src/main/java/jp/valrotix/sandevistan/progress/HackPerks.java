/*
 * Turns a player's perk levels, read from the ProgressAttachments data, into RAM regen, trace,
 * queue, cost, duration and damage modifiers, and runs the side effects of hack-tree perks when a
 * hack is paid for, completes, kills, is countered or is uploaded through monowire. Shared static
 * state ties the hooks together. APPLIED is written by onComplete and read and pruned by the
 * damage overload. current and currentDef are set by begin, cleared by end and read by onKill.
 * Overclock lives in PerkState: activateOverclock turns it on, tickOverclock ends it and starts
 * the cooldown, and pay, onRamRegen, onComplete, onKill and damageMult read it.
 */
package jp.valrotix.sandevistan.progress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.arasakatower.NetrunnerEntity;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.extra.RelicCapri;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.hack.HackRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 黑客树（HACK）特性的服务端实现入口。
 * <p>各方法按玩家当前 perk 等级返回数值修正，或在满足条件时触发副作用。
 */
public final class HackPerks {
    /**
     * 各目标身上黑客效果的到期时间，用于 system_overwhelm 的叠加判定。
     * 外层 key = 目标 UUID，内层 key = hack id。
     */
    private static final Map<UUID, Map<String, Long>> APPLIED = new HashMap<>();

    /** 当前上传尝试的上下文，供 speculation 判定。 */
    private static ServerPlayer current;
    /**
     * Together with current, this is set by the two-argument begin and cleared by end, so
     * speculation only counts kills made between those calls.
     */
    private static HackDef currentDef;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HackPerks() {}

    /**
     * Every perk check below goes through this lookup, so they all see the same per-player
     * progress data.
     */
    static ProgressData data(ServerPlayer player) {
        return ProgressAttachments.get(player);
    }

    /**
     * Any level above zero counts, so perks tested this way have no per-level scaling.
     */
    static boolean has(ServerPlayer player, String id) {
        return data(player).perkLevel(id) > 0;
    }

    /** 标记“正在尝试某个黑客”（speculation 判定用）。 */
    public static void begin(ServerPlayer player) {
        // This overload leaves currentDef as it was, so a definition from an earlier begin stays
        // in place until end runs.
        current = player;
    }

    public static void begin(ServerPlayer player, HackDef def) {
        current = player;
        currentDef = def;
    }

    /**
     * Must run after each attempt. Otherwise a later kill by the same player could still count as
     * made during a combat hack.
     */
    public static void end() {
        current = null;
        currentDef = null;
    }

    /** 当前标记的施放者。 */
    public static ServerPlayer current() {
        return current;
    }

    /** RAM 回复乘数（optimization / embedded_exploit / overclock）。 */
    public static double regenMult(ProgressData data) {
        // The bonuses add rather than multiply. With all three perks the result is 1.0 + 0.35 +
        // 0.10 + 0.10 = 1.55.
        double m = 1.0;
        if (data.perkLevel("optimization") > 0) {
            m += 0.35;
        }
        if (data.perkLevel("embedded_exploit") >= 1) {
            m += 0.10;
        }
        if (data.perkLevel("overclock") >= 1) {
            m += 0.10;
        }
        return m;
    }

    public static double regenMult(ServerPlayer player) {
        ProgressData data = data(player);
        double m = regenMult(data);
        // Each queued hack adds 0.25 on top of the data-only multiplier. For example, 1.55 with
        // two queued hacks gives 2.05.
        if (data.perkLevel("feedback_loop") > 0) {
            m += 0.25 * HackLogic.queueSize(player);
        }
        return m;
    }

    /** 超频时 RAM 回复按比例回血（sublimation）。 */
    public static void onRamRegen(ServerPlayer player, float amount) {
        // Zero or negative regen never heals, even while overclocked.
        if (amount <= 0f) return;
        if (!PerkState.of(player).overclock) return;
        if (has(player, "sublimation")) {
            player.heal(amount * 1.5f);  // 按回复量的 1.5 倍回血
        }
    }

    /** 追踪乘数。encryption 在此降 30%。 */
    public static double traceMult(ProgressData data) {
        return data.perkLevel("encryption") > 0 ? 0.7 : 1.0;
    }

    /** 是否已解锁冰锤（icepick）。 */
    public static boolean icePick(ProgressData data) {
        return data.perkLevel("icepick") > 0;
    }

    /** 额外队列容量：hack_queue 2 级 / queue_acceleration 3 级 / queue_mastery 各 +1。 */
    public static int queueCapacity(ServerPlayer player) {
        // Returns only the extra slots granted by perks, from 0 to 3. Each perk is checked on its
        // own, so a player can hold any combination.
        ProgressData data = data(player);
        int c = 0;
        if (data.perkLevel("hack_queue") >= 2) {
            c++;
        }
        if (data.perkLevel("queue_acceleration") >= 3) {
            c++;
        }
        if (data.perkLevel("queue_mastery") > 0) {
            c++;
        }
        return c;
    }

    /** 杀戮 Cypher 追加的碎攻轮数。 */
    public static int breachBonus(ServerPlayer player) {
        return has(player, "forcekill_cypher") ? 1 : 0;
    }

    /** 芯片鉴赏家加成。 */
    public static int classBonus(ServerPlayer player) {
        return has(player, "chipware_connoisseur") ? 1 : 0;
    }

    /**
     * 费用修正：邻近规程 / 坐标目标减免 / 队列封神 / 队列大师。
     */
    public static float adjustCost(ServerPlayer player, HackDef def, float cost,
                                    Entity target, BlockPos device, int queued, List<String> queueCats) {
        ProgressData data = data(player);
        double m = cost;
        // 邻近规程：距离玩家越近折扣越高（最多 35%）
        if (data.perkLevel("proximate_propagation") > 0) {
            double frac;
            // A living target takes priority over a block position. Block distance is measured to
            // the player's block position, not their exact position.
            if (target != null) frac = target.distanceTo(player);
            else if (device != null) frac = Math.sqrt(device.distSqr(player.blockPosition()));
            else frac = def.range();
            // With no target and no device position, the distance equals the range, so the
            // discount is 0. A range below 1 is treated as 1 so the division never uses zero.
            double raw = 0.35 * Math.max(0, Math.min(1, 1.0 - frac / Math.max(1.0, def.range())));
            m *= 1.0 - raw;
        }
        // 队列加速 2 级：坐标目标 -1
        if (device != null && target == null && data.perkLevel("queue_acceleration") >= 2) {
            m -= 1;
        }
        // 队列封神：队列非空时，与队列黑客不同类别 -1
        if (queued >= 1 && data.perkLevel("queue_hack_root") > 0 && !queueCats.contains(def.category())) {
            m -= 1;
        }
        // 队列大师：满员排入费用减半
        if (queued >= 1 && queued == queueCapacity(player) && data.perkLevel("queue_mastery") > 0) {
            m *= 0.5;
        }
        // Rounds to one decimal and never goes below 1. Continuing the example, 2.95 × 10 = 29.5
        // rounds to 30, giving 3.0.
        return (float) Math.max(1, Math.round(m * 10) / 10.0);
    }

    /**
     * RAM 支出钩子。正常扣 RAM；超频启用时 RAM 不足则以最大血量百分比扣血。
     */
    public static boolean pay(ServerPlayer player, float amount) {
        // Normal payment wins first. The overclock branch runs only when spend reports that RAM
        // could not cover the amount.
        if (CyberdeckLogic.spend(player, amount)) return true;
        PerkState ps = PerkState.of(player);
        if (ps.overclock) {
            // Only the shortfall is paid in health. Example: cost 5 with 2 RAM gives a drain of 3,
            // which on a 20-health player costs 3 × 20 × 0.02 = 1.2 health.
            float drain = amount - DeckState.get(player).ram();
            float hp = drain * player.getMaxHealth() * 0.02f;  // 每 1 点缺口 = 2% 最大血
            // The payment is refused if it would leave the player below 1 health. In that case RAM
            // and health are left untouched and false is returned.
            if (player.getHealth() - hp >= 1.0f) {
                CyberdeckLogic.setRam(player, 0f);
                player.setHealth(player.getHealth() - hp);
                player.serverLevel().sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0f, 0f), 1.2f),
                        player.getX(), player.getY() + 1, player.getZ(), 16, 0.3, 0.5, 0.3, 0);
                return true;
            }
        }
        return false;
    }

    /** 队列上传时间修正（队列优先级）。 */
    public static double uploadMult(ServerPlayer player, int queued) {
        // Needs at least two queued hacks. Upload time then drops to two thirds, for example 60
        // ticks becomes 40.
        return queued >= 2 && has(player, "queue_prioritization") ? 2.0 / 3.0 : 1.0;
    }

    /** 控制效果时长修正（从属）。 */
    public static double durationMult(ServerPlayer player, HackDef def, LivingEntity target) {
        // The 0.01 tolerance counts a target as full health despite float rounding. Only
        // control-category hacks get the doubled duration.
        if (player != null && target != null && "control".equals(def.category())
                && has(player, "subordination") && target.getHealth() >= target.getMaxHealth() - 0.01f) {
            return 2.0;
        }
        return 1.0;
    }

    /**
     * 基础伤害乘数：overclock 2 级 / embedded_exploit 2 级。
     */
    public static double damageMult(ProgressData data, boolean embedded) {
        // Both bonuses multiply, so with both perks the result is 1.10 × 1.60 = 1.76.
        double m = 1.0;
        if (data.perkLevel("overclock") >= 2) {
            m *= 1.10;
        }
        if (embedded && data.perkLevel("embedded_exploit") >= 2) {
            m *= 1.60;
        }
        return m;
    }

    /**
     * 重载：需要 shooter + target + source 的情景下用。
     * 系统淹没在此重算。
     */
    public static double damageMult(ServerPlayer player, LivingEntity target,
                                    DamageSource source, boolean embedded) {
        ProgressData data = data(player);
        // Relic damage scales the same base before the target-dependent bonuses below, which all
        // stack multiplicatively.
        double m = damageMult(data, embedded) * RelicCapri.damageMult(player);
        long now = player.level().getGameTime();
        if (data.perkLevel("system_overwhelm") > 0) {
            Map<String, Long> inner = APPLIED.get(target.getUUID());
            if (inner != null) {
                // Pruning here removes expired records as a side effect of damage queries. Each
                // hack still active on the target then adds 7%, so two entries give ×1.14.
                inner.values().removeIf(old -> old <= now); // 清理已过期
                m *= 1.0 + 0.07 * inner.size();
            }
        }
        // 队列大师：目标身上队列满员时 +15% 伤害。
        if (data.perkLevel("queue_mastery") > 0
                && HackLogic.queueFullOn(player, target.getId())) {
            m *= 1.15;
        }
        // 意识追击：超频下损血越多越狠，最多 ×1.5
        PerkState ps = PerkState.of(player);
        if (ps.overclock && data.perkLevel("race_against_mind") > 0) {
            // The fraction of health lost scales the bonus. At 10 of 20 health, lost is 0.5 and
            // the multiplier is ×1.25. At 1 health it approaches ×1.5.
            double lost = 1.0 - player.getHealth() / player.getMaxHealth();
            m *= 1.0 + 0.5 * lost;
        }
        // 危险警告：爆炸类伤害 +40%
        if (source.is(DamageTypeTags.IS_EXPLOSION)
                && data.perkLevel("warning_explosion_hazard") > 0) {
            m *= 1.40;
        }
        return m;
    }

    /**
     * 完成一次上传后的结算钩子：记录效果到期时间，并处理 spillover / carhacker。
     */
    public static void onComplete(ServerPlayer player, HackDef def, int level,
                                  LivingEntity target) {
        ProgressData data = data(player);
        // Game time is the clock that damageMult later compares against when it prunes records.
        long now = player.level().getGameTime();
        if (target != null) {
            APPLIED.computeIfAbsent(target.getUUID(), k -> new HashMap<>())
                    .put(def.id(), now + Math.max(200, def.durationTicks(level)));
            // The check runs after the insert, so the 513th tracked target wipes every record,
            // including the one just written.
            if (APPLIED.size() > 512) APPLIED.clear(); // 防无限增长
            // 溢出：超频时 50% 几率把同一黑客施加到 6 格内的另一个敌对目标
            if (PerkState.of(player).overclock && data.perkLevel("spillover") > 0
                    && player.getRandom().nextFloat() < 0.5f) {
                // Takes the first hostile the query returns, other than the target, not the
                // nearest one. A spread hack is applied directly and is not recorded in APPLIED.
                LivingEntity other = null;
                for (LivingEntity le : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(6), HackEffects::hostile)) {
                    if (le != target && le.isAlive()) { other = le; break; }
                }
                if (other != null) {
                    HackEffects.apply(player, player.serverLevel(), def, level, other, null);
                    link(player.serverLevel(), target, other); // 线的连接视觉
                }
            }
            // 车 hacker：目标在载具上时对载具造成 40 点伤害并弹出乘客
            if (data.perkLevel("carhacker") > 0 && target.getVehicle() != null) {
                Entity vehicle = target.getVehicle();
                vehicle.hurt(player.damageSources().magic(), 40);
                vehicle.ejectPassengers();
                player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        vehicle.getX(), vehicle.getY() + 1, vehicle.getZ(), 30, 1, 0.5, 1, 0.3);
            }
        }
    }

    /** 连接线粒子画面（两个实体之间）。 */
    static void link(ServerLevel level, Entity a, Entity b) {
        // Box centres are used so the line runs between mid-bodies rather than between feet.
        Vec3 ca = a.getBoundingBox().getCenter();
        Vec3 cb = b.getBoundingBox().getCenter();
        // i runs from 0 to 10 inclusive, giving 11 points with one particle at each end.
        for (int i = 0; i <= 10; i++) {
            Vec3 p = ca.lerp(cb, i / 10.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** 击杀钩子：战斗类投机 / 数据回收 / 跑影 / 血魔。 */
    static void onKill(ServerPlayer attacker, ProgressData data, LivingEntity victim,
                       WeaponCategory category, boolean stealthBonus) {
        // speculation：正在施放战斗类黑客时击杀，回 2 RAM
        if (current == attacker && currentDef != null && "combat".equals(currentDef.category())
                && data.perkLevel("speculation") > 0) {
            // RAM is added through setRam. Any cap on the value depends on CyberdeckLogic.
            CyberdeckLogic.setRam(attacker, DeckState.get(attacker).ram() + 2f);
        }
        // 数据回收：击杀返还队列黑客 80% 费用
        if (data.perkLevel("data_recycler") > 0) {
            // Refunds are keyed by the victim's entity id, so only hacks queued on this victim are
            // affected.
            HackLogic.refundQueuedFor(attacker, victim.getId(), 0.8f);
        }
        // 跑影：满足条件的击杀清除追踪
        if (data.perkLevel("shadowrunner") > 0 && stealthBonus) {
            HackLogic.clearTrace(attacker);
        }
        // 血魔：超频下击杀回血 = 2 × (1 + 队列长度)
        PerkState ps = PerkState.of(attacker);
        // Heal grows with the queue. With 3 queued hacks it is 2 × (1 + 3) = 8 health.
        if (ps.overclock && data.perkLevel("blood_daemon") > 0) {
            attacker.heal(2f * (1 + HackLogic.queueSize(attacker)));
        }
    }

    /**
     * counter_a_hack：对 40 格内最近的网络者发动反击；找到目标时返回 true。
     */
    public static boolean counterHack(ServerPlayer player) {
        // Without the perk this returns false before any search, and no message is shown.
        if (!has(player, "counter_a_hack")) return false;
        // 找 40 格内最近的网络者
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity le : player.serverLevel().getEntitiesOfClass(
                LivingEntity.class, player.getBoundingBox().inflate(40),
                x -> x.isAlive() && x != player && isNetrunner(x))) {
            // Squared distances are compared, which is enough to rank candidates without square
            // roots.
            double d = le.distanceToSqr(player);
            if (d < best) { best = d; nearest = le; }
        }
        if (nearest == null) return false;
        strike(player, nearest);
        // 复制粘贴：对其 10 格内的其他敌对同样反击
        if (has(player, "copy_paste")) {
            // The search is centred on the struck netrunner, not on the player. Every living
            // hostile within 10 blocks is struck, with no count limit.
            for (LivingEntity le : player.serverLevel().getEntitiesOfClass(
                    LivingEntity.class, nearest.getBoundingBox().inflate(10),
                    HackEffects::hostile)) {
                if (le != nearest && le.isAlive()) strike(player, le);
            }
        }
        // The message appears only once a target was found, after all strikes.
        player.displayClientMessage(Component.translatable("message.sandevistan.hack.counter")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    static boolean isNetrunner(Entity e) {
        // Any one of three tests is enough: the mod's netrunner class, an entity type whose
        // registry path contains the word, or a player carrying a deck.
        return e instanceof NetrunnerEntity
                || BuiltInRegistries.ENTITY_TYPE
                        .getKey(e.getType()).getPath().contains("netrunner")
                || e instanceof ServerPlayer sp && CyberdeckLogic.hasDeck(sp);
    }

    @SuppressWarnings("deprecation")
    private static void strike(ServerPlayer player, LivingEntity target) {
        target.hurt(player.damageSources().indirectMagic(player, player), 10);
        target.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS, 80, 0), player);
        target.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, 80, 1), player);
        player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                target.getX(), target.getY() + 1, target.getZ(), 20, 0.3, 0.5, 0.3, 0.3);
    }

    /** 单线：把卡组里第一个控制类黑客免费施加到目标，冷却 80 tick。 */
    private static final Map<UUID, Long> MONO_NEXT = new HashMap<>();
    static void monowireUpload(ServerPlayer player, LivingEntity target, boolean crowd) {
        long now = player.level().getGameTime();
        // A missing entry defaults to 0, so a player's first use is never blocked.
        if (now < MONO_NEXT.getOrDefault(player.getUUID(), 0L)) return;
        if (!CyberdeckLogic.hasDeck(player)) return;
        DeckState ds = DeckState.get(player);
        HackDef d = null;
        int tier = 0;
        for (String s : ds.hacks()) {
            if (s == null || s.isEmpty()) continue;
            // Deck entries are "id" or "id:tier" strings. Without a tier part, tier 0 is used.
            String[] sp = s.split(":");
            HackDef def = HackRegistry.get(sp[0]);
            if (def != null && "control".equals(def.category())) {
                d = def;
                tier = sp.length > 1 ? Integer.parseInt(sp[1]) : 0;
                break;
            }
        }
        // The cooldown is only set after a control hack is found, so a deck without one can retry
        // the next tick.
        if (d == null) return;
        MONO_NEXT.put(player.getUUID(), now + 80);
        HackEffects.apply(player, player.serverLevel(), d, tier, target, null);
        // Running the completion hook makes monowire uploads record expiry and trigger spillover
        // and carhacker like a normal upload.
        onComplete(player, d, tier, target);
        player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                target.getX(), target.getY() + 1, target.getZ(), 16, 0.3, 0.5, 0.3, 0.2);
        if (crowd) {  // 群体：额外施加到 4 格内最多 2 个其他敌对
            int n = 0;
            for (LivingEntity le : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(4), HackEffects::hostile)) {
                // n only counts eligible entities because of short-circuiting, so at most two
                // extras are hit. Later ones still increment n but are skipped.
                if (le != target && le.isAlive() && n++ < 2) {
                    HackEffects.apply(player, player.serverLevel(), d, tier, le, null);
                    link(player.serverLevel(), target, le);
                }
            }
        }
    }

    /** 超频开关：已启用时立即到期关闭，否则满足条件时启用 300 tick。 */
    static void activateOverclock(ServerPlayer player, ProgressData data, PerkState ps) {
        long now = player.level().getGameTime();
        // Switching off just sets the expiry to now. tickOverclock then ends it on its next run
        // and starts the 1200-tick cooldown.
        if (ps.overclock) { ps.overclockUntil = now; return; }  // 立刻关闭
        if (data.perkLevel("overclock") >= 3 && CyberdeckLogic.hasDeck(player)
                && now >= ps.overclockNext) {
            ps.overclock = true;
            ps.overclockUntil = now + 300;
            // Healing equals the max RAM value, so a deck with 12 max RAM restores 12 health.
            if (data.perkLevel("power_surge") > 0) player.heal(CyberdeckLogic.maxRam(player));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.6f);
            player.displayClientMessage(Component.translatable("message.sandevistan.overclock.on")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    /** 超频到期处理（tick 调用）。到期自动退出并触发 CD。同时画面粒子提示。 */
    static void tickOverclock(ServerPlayer player, ProgressData data, PerkState ps) {
        if (!ps.overclock) return;
        long now = player.level().getGameTime();
        // Losing the deck ends overclock early, and it triggers the same cooldown as normal
        // expiry.
        if (now >= ps.overclockUntil || !CyberdeckLogic.hasDeck(player)) {
            ps.overclock = false;
            ps.overclockNext = now + 1200;
            player.displayClientMessage(Component.translatable("message.sandevistan.overclock.off")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Particles show every 8 game ticks, not every call.
        if (now % 8 == 0) {
            player.serverLevel().sendParticles(new DustParticleOptions(new Vector3f(0.2f, 0.9f, 1.0f), 0.9f),
                    player.getX(), player.getY() + 1, player.getZ(), 6, 0.4, 0.6, 0.4, 0);
        }
    }

    static void unusedMob(Mob m) {}
}
