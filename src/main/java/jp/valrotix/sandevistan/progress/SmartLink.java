package jp.valrotix.sandevistan.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.hack.HackEffects;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Smart-gun target locking: while a smart gun is held and aimed, targets inside
 * the aim cone build up a lock. The lock bar fills from real elapsed time, while
 * target detection runs on game ticks. Targets that leave the cone for a while
 * drop their lock.
 */
public final class SmartLink {

    /**
     * One entry per entity id. progress counts aiming ticks, but only realMs decides when locked
     * becomes true.
     */
    private static final class Lock {

        int id;
        int progress;      // aiming ticks
        double realMs;     // real elapsed ms logged toward locked
        long lastNanos;    // System.nanoTime() of the previous aiming tick; 0 = no previous sample
        long lastSeen;     // last tick inside the cone
        double need;       // HUD only: the synced lock target in ms
        boolean locked;
        boolean head;      // ready for headshot (guaranteed by Target Lock Transfer L2, else a 25% roll)
    }

    private SmartLink() {
    }

    /**
     * Per-player lock list. Only tick creates an entry, and only while a smart gun is held. The
     * query methods read with get and never add one.
     */
    private static final class Locks {

        final List<Lock> list = new ArrayList<>();
        int cursor;
        long lastHeld; // last tick a smart gun was out — locks survive a short absence so the
        // Target Lock Transfer buffer can hand them over to the next smart gun

        boolean has(int id) {
            for (Lock l : list) {
                if (l.id == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An entry stays until remove is called for that UUID.
     */
    private static final Map<UUID, Locks> LOCKS = new HashMap<>();

    private static Locks locks(ServerPlayer player) {
        return LOCKS.computeIfAbsent(player.getUUID(), u -> new Locks());
    }

    /**
     * The smart gun the player is holding, or null.
     */
    static GunLogic.Spec heldSmart(ServerPlayer player) {
        // Only the main hand is checked, so a smart gun in the off hand gives null.
        GunLogic.Spec s = GunLogic.spec(player.getMainHandItem());
        return (s != null && s.smart) ? s : null;
    }

    /**
     * Max locks for the given smart gun: the weapon's own cap, +1 with
     * Targeting Prism.
     */
    static int maxLocks(ServerPlayer player, ProgressData data, GunLogic.Spec spec) {
        int max = spec.lockMax();
        boolean hasPrism = data.perkLevel("targeting_prism") > 0;
        if (hasPrism) {
            max += 1;
        }
        return max;
    }

    /**
     * Lock aim-cone half-angle (degrees). Base 14°. Acquisition Specialist widens
     * it by 10%, Target Lock Transfer by another 10%, and Terminal multiplies
     * the result by 1.3 while it's active.
     */
    static double cone(ServerPlayer player, ProgressData data) {
        // With both perks the angle is 14 × 1.1 × 1.1 = 16.94°, and under Terminal it becomes
        // 22.02°.
        double a = BASE_CONE;
        if (data.perkLevel("acquisition_specialist") >= 1) {
            a *= 1.10;
        }
        if (data.perkLevel("target_lock_transfer") >= 1) {
            a *= 1.10;
        }
        if (player.level().getGameTime() < PerkState.of(player).terminalUntil) {
            a *= 1.30;
        }
        return a;
    }

    static final double BASE_CONE = 14.0;
    static final double RANGE = 40.0;
    /**
     * Base aiming ticks to lock a target.
     */
    static final int BASE_LOCK_TICKS = 10;
    /** A target must stay inside the cone within this many ticks to keep its lock
     * (~2.5s — generous so aiming away to shoot other targets doesn't instantly drop locks). */
    static final int EXPIRE_TICKS = 50;

    /** Per-tick lock upkeep for the player's smart gun. */
    static void tick(ServerPlayer owner, ProgressData data) {
        GunLogic.Spec spec = heldSmart(owner);
        Locks locks = LOCKS.get(owner.getUUID());
        long now = owner.level().getGameTime();
        // No smart gun out: drop locks — after a grace window when the buffer perk
        // is trained.
        if (spec == null) {
            if (locks == null || locks.list.isEmpty()) {
                return;
            }
            // 200 ticks is 10 s at 20 ticks per second, counted from the last tick a smart gun was
            // held. Below level 3 the list is cleared on the first tick without one.
            boolean keep = data.perkLevel("target_lock_transfer") >= 3 && now - locks.lastHeld < 200;
            if (!keep) {
                locks.list.clear();
            }
            return;
        }

        locks = locks(owner);
        locks.lastHeld = now;
        ServerLevel level = owner.serverLevel();

        boolean ads = GunLogic.isAiming(owner);

        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        // The cone test compares a dot product with this cosine, so the angle is converted once
        // per tick. 14° gives about 0.970.
        double cos = Math.cos(Math.toRadians(cone(owner, data)));
        double range = range(owner); // Terminal stretches reach by half
        int max = maxLocks(owner, data, spec);
        // Target Lock Transfer L2 makes every new lock headshot-ready (otherwise a
        // 25% roll at the moment a target locks).
        boolean headGuaranteed = data.perkLevel("target_lock_transfer") >= 2;

        for (Iterator<Lock> it = locks.list.iterator(); it.hasNext(); ) {
            Lock l = it.next();
            if (!(level.getEntity(l.id) instanceof LivingEntity target)
                    || !target.isAlive()
                    || target.distanceTo(owner) > range * 1.25) {
                it.remove();
                continue;
            }
            boolean aimed = inCone(eye, look, target, cos);
            if (aimed) {
                l.lastSeen = now;
            }
            // Unlocked entries drop after 10 ticks outside the cone and locked ones after
            // EXPIRE_TICKS. A headshot-ready lock under Target Lock Transfer L2 never expires by
            // time, only by death or distance.
            if (!l.locked) {
                if (ads && aimed) {
                    l.progress++;
                    long realNow = System.nanoTime();
                    double realDt = (realNow - l.lastNanos) / 1_000_000.0;
                    // A gap over 1 s or a negative gap is replaced by 50 ms, which is one tick at
                    // 20 ticks per second. This keeps a pause from completing a lock at once.
                    if (l.lastNanos == 0L || realDt > 1000.0 || realDt < 0.0) {
                        realDt = 50.0; // first sample, paused or clock-jumped — credit one tick
                    }
                    l.lastNanos = realNow;
                    // Real time decides locked.
                    l.realMs += realDt;
                    // Base 10 ticks needs 500 ms, Terminal needs 250 ms, and a pinged target at
                    // base needs 375 ms. Zero ticks locks on the first aiming tick, because that
                    // sample already credits 50 ms.
                    double needMs = lockTicks(owner, data) * 50.0;
                    // Ping: a tagged target locks 25% sooner.
                    if (target.getPersistentData().getLong("sandevistan.qh_ping_lock_until") > now) {
                        needMs *= 0.75;
                    }
                    l.need = needMs; // synced to the client for the HUD bar
                    if (l.realMs >= needMs) {
                        l.locked = true;
                        boolean headBonus = data.perkLevel("target_lock_transfer") >= 2;
                        // The headshot flag is decided once, when the lock completes, and is not
                        // rolled again.
                        l.head = headBonus || owner.getRandom().nextFloat() < 0.25f;
                        level.playSound(
                                null,
                                owner.getX(),
                                owner.getEyeY(),
                                owner.getZ(),
                                SoundEvents.NOTE_BLOCK_HAT.value(),
                                SoundSource.PLAYERS,
                                0.5f,
                                2.0f);
                    }
                } else {
                    // Not aiming this tick: the next aiming tick starts a fresh sample.
                    l.lastNanos = 0L;
                    if (now - l.lastSeen > 10) {
                        // Never kept aiming (no ADS / not in the cone): still drop after a
                        // short lapse so a stray glance doesn't pin targets forever.
                        it.remove();
                    }
                }
            } else if (now - l.lastSeen > EXPIRE_TICKS
                    && !(headGuaranteed && l.head)) {
                // Guaranteed headshot-ready targets keep their lock while alive and in range.
                it.remove();
            } else if (now % 4 == 0) {
                // Short lock glow, refreshed while the target remains locked.
                target.addEffect(
                        new MobEffectInstance(MobEffects.GLOWING, 8, 0, false, false, false));
                // These particles go to the owner only. The 8-tick glow is renewed every 4 ticks,
                // so it never lapses while the lock holds.
                Vec3 c = target.getBoundingBox().getCenter();
                level.sendParticles(
                        owner,
                        new DustParticleOptions(new Vector3f(1f, 0.15f, 0.1f), 0.8f),
                        true,
                        c.x,
                        target.getY() + target.getBbHeight() + 0.25,
                        c.z,
                        2,
                        0.08,
                        0.02,
                        0.08,
                        0.0);
            }
        }

        // Acquire new targets while ADS, up to the lock max.
        if (!ads || locks.list.size() >= max) {
            // Existing locks are updated above even without ADS. Only acquiring new targets needs
            // it.
            return;
        }
        // The box reaches range along each axis, so candidates on its diagonals can sit farther
        // away than range.
        AABB area = owner.getBoundingBox().inflate(range);
        List<LivingEntity> cand = level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != owner && e.isAlive() && targetable(owner, e));
        for (LivingEntity e : cand) {
            // This is checked again inside the loop because each accepted candidate grows the
            // list.
            if (locks.list.size() >= max) {
                break;
            }
            if (locks.has(e.getId()) || !inCone(eye, look, e, cos)) {
                continue;
            }
            // Line of sight is tested only for candidates already inside the cone.
            if (!owner.hasLineOfSight(e)) {
                continue;
            }
            // A new entry starts unlocked at zero progress. Setting lastSeen to now gives it the
            // 10-tick window to be aimed at under ADS.
            Lock l = new Lock();
            l.id = e.getId();
            l.lastSeen = now;
            locks.list.add(l);
        }
    }
    /** Smartlink range in blocks. Base 40; Terminal half again. */
    static double range(ServerPlayer owner) {
        return owner.level().getGameTime() < PerkState.of(owner).terminalUntil
                ? RANGE * 1.5
                : RANGE;
    }

    /**
     * Lock ramp in ticks. Base {@link #BASE_LOCK_TICKS}; Terminal locks in half
     * the time; Gearhead in a vehicle subtracts 14 ticks.
     */
    static int lockTicks(ServerPlayer owner, ProgressData data) {
        PerkState ps = PerkState.of(owner);
        // Overclock with Smart Synergy locks instantly: only the aiming charge is
        // skipped; who can be targeted is unchanged.
        if (ps.overclock && data.perkLevel("smart_synergy") > 0) {
            return 0;
        }
        double t = BASE_LOCK_TICKS;
        if (owner.level().getGameTime() < ps.terminalUntil) {
            t *= 0.5;
        }
        if (owner.getVehicle() != null && data.perkLevel("gearhead") > 0) {
            t -= 14;
        }
        // The value is rounded, then clamped at 0. Gearhead in a vehicle gives 10 − 14 = −4, so 0,
        // and 5 − 14 under Terminal also gives 0.
        return (int) Math.max(0, Math.round(t));
    }

    // Hostile mobs and bosses are always targetable; other mobs only once they
    // are targeting the player.
    static boolean targetable(ServerPlayer owner, LivingEntity e) {
        if (e instanceof Enemy || HackEffects.isBoss(e)) {
            return true;
        }
        // A non-hostile mob counts only while its current target is this player.
        return e instanceof Mob m && m.getTarget() == owner;
    }


    private static boolean inCone(Vec3 eye, Vec3 look, LivingEntity e, double cos) {
        Vec3 dir = e.getBoundingBox().getCenter().subtract(eye);
        double len = dir.length();
        // A centre within 0.01 blocks of the eye has no usable direction, and dividing by that
        // length would blow up, so it counts as outside.
        if (len <= 0.01) {
            return false;
        }
        // getLookAngle is a unit vector, so after normalising dir the dot product is the cosine of
        // the angle between them.
        return dir.scale(1.0 / len).dot(look) >= cos;
    }

    // ---- queries for the fire path ----------------------------------------

    /** Number of fully locked targets for this player. */
    public static int lockedCount(ServerPlayer owner) {
        Locks locks = LOCKS.get(owner.getUUID());
        if (locks == null) {
            return 0;
        }
        int n = 0;
        for (Lock l : locks.list) {
            if (l.locked) {
                n++;
            }
        }
        return n;
    }

    /**
     * Next locked target in rotation, or null. Each call advances the rotation.
     */
    public static LivingEntity nextTarget(ServerPlayer owner) {
        Locks locks = LOCKS.get(owner.getUUID());
        if (locks == null || locks.list.isEmpty()) {
            return null;
        }
        // Only locked entries take part in the rotation. Entries still acquiring are skipped.
        List<Lock> locked = new ArrayList<>();
        for (Lock l : locks.list) {
            if (l.locked) {
                locked.add(l);
            }
        }
        if (locked.isEmpty()) {
            return null;
        }
        // floorMod keeps the index in range even after cursor wraps negative. A dead or unloaded
        // pick returns null, and the cursor still advances.
        Lock pick = locked.get(Math.floorMod(locks.cursor++, locked.size()));
        return owner.serverLevel().getEntity(pick.id) instanceof LivingEntity le && le.isAlive() ? le : null;
    }

    /**
     * Whether this locked target is ready for headshot (rolled 25% on lock, or
     * Target Lock Transfer L2 guarantees every lock).
     */
    public static boolean headLocked(ServerPlayer owner, LivingEntity target) {
        Locks locks = LOCKS.get(owner.getUUID());
        if (locks == null) {
            return false;
        }
        for (Lock l : locks.list) {
            if (l.id == target.getId()) {
                return l.locked && l.head;
            }
        }
        return false;
    }

    /**
     * Aim point for a shot: near the top of the head for head-locked targets,
     * else the body center.
     */
    public static Vec3 aimPoint(ServerPlayer owner, LivingEntity target) {
        if (headLocked(owner, target)) {
            return new Vec3(
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.88,
                    target.getZ());
        }
        return target.getBoundingBox().getCenter();
    }

    /**
     * Spread scale for one shot. Base accuracy is 0.85; Precision Subroutines
     * adds 2% per point of the cyberdeck's max RAM. The remaining inaccuracy is
     * scaled by 0.35.
     */
    public static double missSpread(ServerPlayer owner) {
        ProgressData data = ProgressAttachments.get(owner);
        double scale = 0.85;
        if (data.perkLevel("precision_subroutines") > 0) {
            scale += 0.02 * CyberdeckLogic.maxRam(owner);
        }
        // With maxRam 5 the scale is 0.95, so spread is (1 − 0.95) × 0.35 = 0.0175. Base 0.85
        // gives 0.0525, and 8 RAM or more hits the 1.0 cap for a spread of 0.
        return (1.0 - Math.min(1.0, scale)) * 0.35;
    }

    /**
     * No Escape: hitting a target whose lock hasn't been refreshed for over
     * 30 ticks refreshes it.
     */
    public static void onHit(ServerPlayer owner, LivingEntity hit) {
        Locks locks = LOCKS.get(owner.getUUID());
        if (locks == null) {
            return;
        }
        if (ProgressAttachments.get(owner).perkLevel("no_escape") <= 0) {
            return;
        }
        long now = owner.level().getGameTime();
        for (Lock l : locks.list) {
            // Only existing entries are touched, so a hit never creates a lock. Refreshing
            // lastSeen also delays the 10-tick drop of unlocked entries.
            if (l.id == hit.getId() && now - l.lastSeen > 30) {
                l.lastSeen = now;
            }
        }
    }

    /**
     * Reload clears the whole lock list unless Acquisition Specialist Lv2 is
     * trained.
     */
    public static void onReload(ServerPlayer owner) {
        if (ProgressAttachments.get(owner).perkLevel("acquisition_specialist") < 2) {
            Locks locks = LOCKS.get(owner.getUUID());
            if (locks != null) {
                locks.list.clear();
            }
        }
    }

    /** Append lock data (id, percent 0-100, flags) for HUD sync. */
    public static void encode(ServerPlayer owner, List<Integer> out) {
        Locks locks = LOCKS.get(owner.getUUID());
        // Nothing is sent while no smart gun is held, even when locks are kept through the grace
        // window.
        if (locks == null || heldSmart(owner) == null) {
            return;
        }
        for (Lock l : locks.list) {
            // While acquiring, real-time ramp toward the synced target (need),
            // so the bar never completes early; locked shows 100.
            int pct = l.locked ? 100 : (int) Math.min(99, l.need > 0 ? l.realMs * 100.0 / l.need : 0);
            // Each lock adds three ints in this order: id, percent, then flags with bit0 meaning
            // locked.
            out.add(l.id);
            out.add(pct);
            out.add((l.locked ? 1 : 0) | (l.head ? 2 : 0)); // bit1 = headshot-ready
        }
    }

    static void remove(UUID uuid) {
        LOCKS.remove(uuid);
    }
}
