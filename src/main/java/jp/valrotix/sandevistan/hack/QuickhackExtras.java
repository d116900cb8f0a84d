/*
 * Applies the follow-up effects of quickhacks, stores their timed statuses as game-time expiry
 * ticks in each entity's persistent data, and reads them back when damage arrives. after()
 * dispatches on hack id and class, writing timestamps and bonus fractions, starting
 * damage-over-time entries through dot(), or hitting targets directly. contagion() and canto() are
 * separate entry points that spread DoTs or chain kills across nearby hostiles. The DOTS list is
 * shared between casting code and the server tick handler, which counts each entry down and deals
 * its damage every 20 ticks. The incoming-damage handler turns the stored statuses into
 * multipliers on hits from players.
 */
package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.sandevistan.extra.RelicCapri;
import jp.valrotix.sandevistan.progress.PerkEffects;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Quickhack effects beyond the generic status hooks: memory wipe, cyberware
 * malfunction stacking, sonic shock on a wiped mind, typed DoTs
 * (emp/overheat/contagion), the short-circuit combo and the Militech strike.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class QuickhackExtras {

    // ── Status expiry timestamps (game time) and damage bonuses ─
    static final String WIPED = "sandevistan.qh_wiped_until";
    /**
     * Keys ending in _until hold the game tick at which a status ends; the _bonus keys hold a
     * fraction that bonus() adds to the damage multiplier while the matching status is live.
     */
    static final String OPTICS = "sandevistan.qh_optics_until";
    static final String OPTICS_BONUS = "sandevistan.qh_optics_bonus";
    static final String CRIPPLE = "sandevistan.qh_cripple_until";
    static final String CRIPPLE_BONUS = "sandevistan.qh_cripple_bonus";
    static final String MAL_UNTIL = "sandevistan.qh_malfunction_until";
    static final String MAL_STACKS = "sandevistan.qh_malfunction_stacks";
    static final String MAL_BONUS = "sandevistan.qh_malfunction_bonus";
    static final String HEAT_UNTIL = "sandevistan.qh_overheat_until";
    static final String HEAT_BONUS = "sandevistan.qh_overheat_bonus";
    /**
     * Red dust used for the Militech strike's bolts and beams; the 1.6 scale makes it larger than
     * the green contagion dust.
     */
    static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1.0f, 0.05f, 0.12f), 1.6f);

    private QuickhackExtras() {
    }

    /**
     * All status timestamps are measured against this clock, so they only compare correctly within
     * the entity's own level.
     */
    private static long now(Entity e) {
        return e.level().getGameTime();
    }

    /**
     * A missing key reads as 0 from the tag, so an entity never tagged counts as inactive; the
     * status ends on the tick equal to the stored value.
     */
    private static boolean active(Entity e, String key) {
        return e.getPersistentData().getLong(key) > now(e);
    }

    /**
     * Overwrites rather than extends: recasting sets the expiry to now + ticks even if the old one
     * was later.
     */
    private static void until(Entity e, String key, int ticks) {
        e.getPersistentData().putLong(key, now(e) + ticks);
    }

    // ─── after-application hooks ───────────────────────────────────────────

    static void after(ServerPlayer caster, ServerLevel level, HackDef def,
                      int cls, LivingEntity target) {
        // Called after a hack lands, with target possibly null; dur comes from the hack definition
        // for this class and is reused by most branches.
        int dur = def.durationTicks(cls);
        // Ids without a case fall through to the empty default, so only the listed hacks gain
        // extra effects here.
        switch (def.id()) {
            case "ping" -> {
                // Class 2+: mark every living entity around the anchor.
                if (cls >= 2) {
                    double r = def.rangeFor(cls);
                    // Without a target the box is centred on the caster, so a targetless ping
                    // still marks the area around the player.
                    LivingEntity anchor = target != null ? target : caster;
                    for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class,
                            anchor.getBoundingBox().inflate(r),
                            e -> e != caster && e.isAlive())) {
                        // Stamps a ping lock expiry on each mob in the box; the caster is excluded
                        // by the filter above.
                        until(mob, "sandevistan.qh_ping_lock_until", dur);
                    }
                }
            }
            case "memory_wipe" -> {
                if (target != null) {
                    // The wipe lasts at least 120 ticks even when the definition's duration is
                    // shorter.
                    until(target, WIPED, Math.max(dur, 120));
                }
                // Runs whether or not there is a target, clearing every mob within 30 blocks that
                // currently targets the caster.
                if (cls >= 4) {
                    // Mobs chasing the caster drop their target.
                    for (Mob hostile : level.getEntitiesOfClass(Mob.class,
                            caster.getBoundingBox().inflate(30),
                            e -> e.getTarget() == caster)) {
                        hostile.setTarget(null);
                        // Stopping navigation as well keeps the mob from finishing the path it was
                        // already following toward the caster.
                        hostile.getNavigation().stop();
                    }
                }
            }
            case "sonic_shock" -> {
                // Class 4+: a mob that is both wiped and optics-rebooted loses its AI.
                if (target instanceof Mob mob && cls >= 4
                        && active(target, WIPED) && active(target, OPTICS)) {
                    HackLogic.disableAi(level, mob, dur);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            target.getX(), target.getEyeY(), target.getZ(), 20, 0.3, 0.3, 0.3, 0.1);
                }
            }
            case "reboot_optics" -> {
                if (target != null) {
                    until(target, OPTICS, dur);
                    // Class 5 gives 0.30, classes 2 to 4 give 0.15, and classes 0 and 1 give no
                    // bonus.
                    float bonus = cls >= 5 ? 0.30f : (cls >= 2 ? 0.15f : 0.0f);
                    target.getPersistentData().putFloat(OPTICS_BONUS, bonus);
                    if (cls < 3) {
                        // Lower classes: blindness is swapped for weakness.
                        target.removeEffect(MobEffects.BLINDNESS);
                        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                                dur, 0, false, false, true));
                    }
                    // Target loses the player as a target.
                    if (target instanceof Mob mob && mob.getTarget() == caster) {
                        mob.setTarget(null);
                    }
                }
            }
            case "cyberware_malfunction" -> {
                if (target != null) {
                    // Stack cap by class: 1 at class 1 or below, 3 at class 2, 5 at class 3, 8 at
                    // class 4 and up.
                    int max = cls >= 4 ? 8 : (cls >= 3 ? 5 : (cls >= 2 ? 3 : 1));
                    // Stacks grow only while the previous malfunction is still active; otherwise
                    // they restart at 1. Example at class 3: three casts inside the window give 1,
                    // 2, then 3 stacks.
                    int stacks = active(target, MAL_UNTIL)
                            ? Math.min(max, target.getPersistentData().getInt(MAL_STACKS) + 1) : 1;
                    target.getPersistentData().putInt(MAL_STACKS, stacks);
                    target.getPersistentData().putFloat(MAL_BONUS, cls >= 5 ? 0.15f : 0.05f);
                    // From the second stack at class 2+, the expiry is pushed 12000 ticks ahead,
                    // keeping the stacks alive far longer than the hack's own duration.
                    until(target, MAL_UNTIL, stacks >= 2 && cls >= 2 ? 20 * 60 * 10 : dur);
                    // Class 3+: 3 stacks start an EMP DoT.
                    if (cls >= 3 && stacks >= 3) {
                        // Damage per second scales with stacks, e.g. 3 stacks gives 12 and 5
                        // stacks gives 20; re-casting replaces the previous EMP DoT.
                        dot(caster, target, "emp", 4.0f * stacks, dur, cls);
                    }
                    // Class 4+: 8 stacks detonate for massive damage and reset.
                    if (cls >= 4 && stacks >= 8) {
                        // Clearing the hurt cooldown keeps this hit from being absorbed by a hit
                        // taken just before.
                        target.invulnerableTime = 0;
                        target.hurt(level.damageSources().indirectMagic(caster, caster), 611);
                        // Stacks go to 0 but MAL_UNTIL stays live, so the next cast counts 0 + 1
                        // and restarts at one stack.
                        target.getPersistentData().putInt(MAL_STACKS, 0);
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                target.getX(), target.getY() + 1, target.getZ(), 60, 0.5, 0.8, 0.5, 0.4);
                        level.playSound(null, target.blockPosition(),
                                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.8f, 1.6f);
                    }
                }
            }
            case "cripple_movement" -> {
                if (target != null) {
                    until(target, CRIPPLE, dur);
                    target.getPersistentData().putFloat(CRIPPLE_BONUS,
                            cls >= 2 ? 0.15f : 0.0f);
                }
            }
            case "short_circuit" -> {
                // Needs an active malfunction and at least class 2; damage scales with the stacks
                // read here.
                if (target != null && active(target, MAL_UNTIL) && cls >= 2) {
                    int stacks = target.getPersistentData().getInt(MAL_STACKS);
                    float pct = cls >= 5 ? 0.25f : 0.10f;
                    // Example: definition damage 100, class 2 (10%), 3 stacks gives 100 × 0.10 × 3
                    // = 30.
                    float dmg = (float) def.damage(cls) * pct * stacks;
                    // Zero stacks, as right after a detonation, give 0 and skip the hit.
                    if (dmg > 0) {
                        target.invulnerableTime = 0;
                        target.hurt(level.damageSources().indirectMagic(caster, caster), dmg);
                    }
                }
                if (target != null && cls >= 3) {
                    // A 3-second EMP DoT of 10 per second, which lands three hits in tick().
                    dot(caster, target, "emp", 10.0f, 20 * 3, cls);
                }
                // Bosses and targets with at least 500 max health take a further 20% of definition
                // damage.
                if (target != null && cls >= 4 && (HackEffects.isBoss(target) || target.getMaxHealth() >= 500)) {
                    target.invulnerableTime = 0;
                    target.hurt(level.damageSources().indirectMagic(caster, caster),
                            (float) def.damage(cls) * 0.20f);
                }
            }
            case "overheat" -> {
                if (target != null && cls >= 4) {
                    // Only class 4+ sets the overheat status; lower classes get nothing from this
                    // branch.
                    until(target, HEAT_UNTIL, def.durationTicks(cls));
                    target.getPersistentData().putFloat(HEAT_BONUS, cls >= 5 ? 0.20f : 0.10f);
                }
            }
            default -> {
            }
        }
    }

    // ─── typed DoTs ────────────────────────────────────────────────────────

    /** kind ∈ {"overheat","emp","contagion"}; damage lands once a second in {@link #tick}. */
    static void dot(ServerPlayer caster, LivingEntity target, String kind,
                    float perSecond, int durationTicks, int cls) {
        // Locked because tick() swaps the list out and back in under the same monitor.
        synchronized (DOTS) {
            // One DoT of each kind per target; refreshing replaces.
            DOTS.removeIf(d -> d.target() == target && d.kind().equals(kind));
            // The caster is stored by UUID and looked up again on each tick, so the DoT survives
            // the caster logging out.
            DOTS.add(new Dot(caster.getUUID(), target, kind, perSecond, durationTicks, cls));
        }
    }

    /** Poison the origin and spread the contagion to a few nearby hostiles. */
    static void contagion(ServerPlayer caster, ServerLevel level, LivingEntity origin,
                          float perSecond, int ticks, int cls) {
        // Mechanical origins stop the whole spread, not only their own infection.
        if (PerkEffects.mechanical(origin)) {
            return; // mechanical targets can't be infected
        }
        // The origin gets poisoned and a contagion DoT.
        origin.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, 0, false, false, true));
        dot(caster, origin, "contagion", perSecond, ticks, cls);
        // At most 4 neighbours at class 2+, else 2.
        int jumps = cls >= 2 ? 4 : 2;
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                origin.getBoundingBox().inflate(8),
                e -> e != origin && e != caster && e.isAlive() && HackEffects.hostile(e))) {
            // Post-decrement: with jumps = 2 the first two neighbours pass and the third breaks
            // the loop.
            if (jumps-- <= 0) {
                break;
            }
            near.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, 0, false, false, true));
            // Class 4+ neighbours take 15% more per second than the origin.
            float mult = cls >= 4 ? 1.15f : 1.0f;
            dot(caster, near, "contagion", perSecond * mult, ticks, cls);
            line(level, origin.position().add(0, 1, 0), near.position().add(0, 1, 0),
                    new DustParticleOptions(new Vector3f(0.3f, 1.0f, 0.2f), 1.0f));
        }
    }

    // ─── Militech strike, red data-stream lightning ────

    /** Chain red bolts from the first target across nearby hostiles and kill them. */
    static void canto(ServerPlayer caster, ServerLevel level, HackDef def, int cls,
                      LivingEntity first) {
        // The search box uses the class's range around the first target, not the caster.
        double range = def.rangeFor(cls);
        List<LivingEntity> targets = new ArrayList<>();
        targets.add(first);
        // Players are excluded from the chain even if HackEffects.hostile would accept them.
        List<LivingEntity> pool = level.getEntitiesOfClass(LivingEntity.class,
                first.getBoundingBox().inflate(range),
                e -> e != first && e != caster && e.isAlive() && HackEffects.hostile(e)
                        && !(e instanceof Player));
        // Nearest-first chain, up to 6 targets in total.
        pool.sort(Comparator.comparingDouble(e -> e.distanceToSqr(first)));
        for (LivingEntity next : pool) {
            // The first target counts toward the cap, so at most 5 neighbours join.
            if (targets.size() >= 6) {
                break;
            }
            targets.add(next);
        }

        level.playSound(null, caster.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, first.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.5f, 0.5f);

        // The first bolt starts at the caster's chest height; each later bolt starts from the
        // previous target.
        Vec3 from = caster.position().add(0, 1.2, 0);
        for (LivingEntity t : targets) {
            // Red arc segment per bolt.
            line(level, from, t.position().add(0, t.getBbHeight() * 0.6, 0), RED);
            from = t.position().add(0, t.getBbHeight() * 0.6, 0);
            // Dense red cage around the target
            level.sendParticles(RED, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                    120, 0.6, t.getBbHeight() * 0.6, 0.6, 0.0);
            level.sendParticles(ParticleTypes.SCULK_SOUL, t.getX(), t.getY() + 1, t.getZ(),
                    10, 0.4, 0.6, 0.4, 0.05);
            // Vertical beams above the victim
            for (int k = 0; k < 12; k++) {
                // Offsets fall in [-1, 1) on each axis, scattering 12 three-block beams over a 2×2
                // area above the target.
                double dx = (level.random.nextDouble() - 0.5) * 2.0;
                double dz = (level.random.nextDouble() - 0.5) * 2.0;
                line(level,
                        new Vec3(t.getX() + dx, t.getY() + 3.0, t.getZ() + dz),
                        new Vec3(t.getX() + dx, t.getY(), t.getZ() + dz), RED);
            }
            // Obliterate; force death if the hit didn't kill.
            t.invulnerableTime = 0;
            DamageSource src = level.damageSources().indirectMagic(caster, caster);
            // A very large amount meant to exceed any health pool.
            t.hurt(src, 1.0e16f);
            // If the hit was cancelled or reduced and the target lived, health is zeroed and die()
            // is called directly.
            if (t.isAlive() && t.getHealth() > 0) {
                t.setHealth(0);
                t.die(src);
            }
        }
    }

    static void line(ServerLevel level, Vec3 a, Vec3 b, DustParticleOptions p) {
        Vec3 d = b.subtract(a);
        // About 4 points per block, at least 2 segments. Example: 2.5 blocks gives n = 10 and 11
        // particles, i = 0 to n inclusive; zero length still sends 3 at one spot.
        int n = Math.max(2, (int) (d.length() * 4));
        for (int i = 0; i <= n; i++) {
            Vec3 pt = a.add(d.scale(i / (double) n));
            level.sendParticles(p, pt.x, pt.y, pt.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    // ─── DoT tick ───────────────────────────────────────────────────

    private record Dot(UUID owner, LivingEntity target, String kind, float perSecond,
                       int ticksLeft, int cls) {
    }

    /**
     * Guarded by its own monitor; entries are immutable records replaced with a decremented copy
     * each tick.
     */
    private static final List<Dot> DOTS = new ArrayList<>();
    private static final Map<UUID, Long> CANTO_CD = new HashMap<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Takes a snapshot and empties the shared list under the lock, so dot() calls made while
        // damage is dealt land in DOTS rather than in the list being iterated.
        List<Dot> copy;
        synchronized (DOTS) {
            if (DOTS.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(DOTS);
            DOTS.clear();
        }
        List<Dot> keep = new ArrayList<>();
        for (Dot d : copy) {
            LivingEntity t = d.target();
            // Dead targets, finished entries and targets not on a server level are dropped by not
            // being re-added.
            if (!t.isAlive() || d.ticksLeft() <= 0 || !(t.level() instanceof ServerLevel level)) {
                continue;
            }
            var srv = event.getServer();
            // Null when the caster is offline; damage then uses plain magic and the contagion
            // explosion is skipped.
            ServerPlayer owner = srv.getPlayerList().getPlayer(d.owner());
            // Damage lands whenever ticksLeft is a multiple of 20. Example: 60 ticks hits at 60,
            // 40 and 20, then the entry drops at 0.
            if (d.ticksLeft() % 20 == 0) {
                DamageSource src = owner != null
                        ? level.damageSources().indirectMagic(owner, owner)
                        : level.damageSources().magic();
                t.invulnerableTime = 0;
                // Scaled by RelicCapri's multiplier for the owner on each hit.
                t.hurt(src, d.perSecond() * RelicCapri.damageMult(owner));
                if ("overheat".equals(d.kind())) {
                    level.sendParticles(ParticleTypes.FLAME, t.getX(), t.getY() + 1, t.getZ(),
                            8, 0.3, 0.5, 0.3, 0.02);
                } else if ("contagion".equals(d.kind())) {
                    level.sendParticles(ParticleTypes.ITEM_SLIME, t.getX(), t.getY() + 1, t.getZ(),
                            6, 0.3, 0.5, 0.3, 0.02);
                    // Class 3+: a burning carrier explodes and the DoT ends
                    if (d.cls() >= 3 && t.isOnFire() && owner != null) {
                        level.explode(owner, t.getX(), t.getY() + 0.5, t.getZ(), 2.0f,
                                Level.ExplosionInteraction.NONE);
                        t.invulnerableTime = 0;
                        t.hurt(level.damageSources().explosion(owner, owner),
                                d.perSecond() * 6);
                        t.removeEffect(MobEffects.POISON);
                        // Skips re-adding, which ends this contagion DoT after the explosion.
                        continue;
                    }
                } else {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, t.getX(), t.getY() + 1, t.getZ(),
                            6, 0.3, 0.5, 0.3, 0.1);
                }
            }
            // Every surviving entry goes back one tick shorter, whether or not it dealt damage
            // this tick.
            keep.add(new Dot(d.owner(), t, d.kind(), d.perSecond(), d.ticksLeft() - 1, d.cls()));
        }
        synchronized (DOTS) {
            // Merged with any entries that dot() added while this tick ran.
            DOTS.addAll(keep);
        }
    }

    // ─── status damage bonuses on player hits ─

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void bonus(LivingIncomingDamageEvent event) {
        // Runs at high priority, so these multipliers apply before normal-priority handlers see
        // the amount.
        LivingEntity victim = event.getEntity();
        // Only damage whose source entity is a player is boosted; projectiles count because
        // getEntity() is the shooter.
        if (victim.level().isClientSide || !(event.getSource().getEntity() instanceof Player attacker)) {
            return;
        }
        CompoundTag tag = victim.getPersistentData();
        // Bonuses add rather than multiply. Example: optics 0.15 plus malfunction 0.05 gives 1.20,
        // turning 20 damage into 24.
        float mult = 1.0f;
        if (active(victim, OPTICS)) {
            mult += tag.getFloat(OPTICS_BONUS);
        }
        if (active(victim, MAL_UNTIL)) {
            mult += tag.getFloat(MAL_BONUS);
        }
        // Cripple only counts when the player hit directly, not through a projectile.
        if (event.getSource().getDirectEntity() == attacker && active(victim, CRIPPLE)) {
            mult += tag.getFloat(CRIPPLE_BONUS);
        }
        if (mult != 1.0f) {
            event.setAmount(event.getAmount() * mult);
        }

        // Overheat: incoming hits that aren't fire or indirect magic set the
        // target alight and deal extra damage.
        if (active(victim, HEAT_UNTIL)
                && !event.getSource().is(DamageTypeTags.IS_FIRE)
                && !event.getSource().is(DamageTypes.INDIRECT_MAGIC)
                && victim.level() instanceof ServerLevel level) {
            // Applied after the multipliers above. Example: 24 damage with a 0.10 overheat bonus
            // adds 2.4 for 26.4; fire and indirect magic are excluded, so the hacks' own magic
            // hits are not boosted here.
            float extra = event.getAmount() * tag.getFloat(HEAT_BONUS);
            if (extra > 0) {
                // Fire is topped up to at least 40 ticks, never shortened.
                victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 40));
                event.setAmount(event.getAmount() + extra);
                level.sendParticles(ParticleTypes.FLAME,
                        victim.getX(), victim.getY() + 1, victim.getZ(), 4, 0.2, 0.3, 0.2, 0.01);
            }
        }
    }
}
