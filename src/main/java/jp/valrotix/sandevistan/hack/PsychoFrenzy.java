package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * PSYCHO frenzy. A frenzied mob (marked by {@link #KEY} in its persistent data) drops its target and
 * attacks the nearest other living entity, re-picked every second. A non-mech mob that finds nothing
 * to attack is killed.
 */
public final class PsychoFrenzy {
    private PsychoFrenzy() {
    }

    /** Mob persistent-data key: game time until which PSYCHO is active on this mob. */
    public static final String KEY = "sandevistan.psycho_until";

    /** Frenzied mobs that tick() updates. */
    private static final java.util.Map<Mob, Boolean> ACTIVE = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /** Last game time processed per level, so tick() runs at most once per level per game tick. */
    private static final java.util.Map<ServerLevel, Long> LAST = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** True while the given entity is under PSYCHO (server side only). */
    public static boolean active(Entity entity) {
        if (entity == null || entity.level() == null || entity.level().isClientSide) {
            return false;
        }
        return entity.getPersistentData().getLong(KEY) > entity.level().getGameTime();
    }

    /** True when either entity is under PSYCHO. */
    public static boolean exempt(Entity a, Entity b) {
        return active(a) || active(b);
    }

    /** Returns 0 instead of {@code dmg} when {@code target} or the source's attacker is frenzied. */
    public static int mask(int dmg, Entity target, DamageSource src) {
        if (dmg == 0 || src == null) {
            return dmg;
        }
        // A source with no entity is judged on the target's state alone.
        return exempt(target, src.getEntity()) ? 0 : dmg;
    }

    /** Returns 0 instead of {@code dmg} when {@code target} or {@code src} is frenzied. */
    public static int ally(int dmg, Entity target, Entity src) {
        if (dmg == 0) {
            return dmg;
        }
        return exempt(target, src) ? 0 : dmg;
    }

    /** The boolean form of {@link #mask(int, Entity, DamageSource)}: false when either is frenzied. */
    public static boolean mask(boolean flag, Entity target, DamageSource src) {
        return mask(flag ? 1 : 0, target, src) != 0;
    }

    /** The boolean form of {@link #ally(int, Entity, Entity)}: false when either is frenzied. */
    public static boolean ally(boolean flag, Entity target, Entity src) {
        return ally(flag ? 1 : 0, target, src) != 0;
    }

    /**
     * Start (or extend) PSYCHO on a mob for at least 100 ticks and pick its first target.
     */
    public static void start(Mob mob, int ticks) {
        if (mob == null || mob.level().isClientSide) {
            return;
        }
        // The duration has a floor of 100 ticks, so asking for 40 still gives 100. The stored end
        // time is replaced, not added to.
        mob.getPersistentData().putLong(KEY, mob.level().getGameTime() + Math.max(ticks, 100));
        ACTIVE.put(mob, Boolean.TRUE);
        mob.setTarget(null);
        if (mob.level() instanceof ServerLevel s) {
            retarget(s, mob);
        }
    }

    private static boolean isMech(Mob mob) {
        // Mech status comes only from the class's simple name containing "Mech".
        return mob.getClass().getSimpleName().contains("Mech");
    }

    private static void retarget(ServerLevel s, Mob mob) {
        LivingEntity pick = null;
        double best = Double.MAX_VALUE;
        boolean mech = isMech(mob);
        // Candidates are searched 16 blocks beyond the mob's bounds. A current target up to 24
        // blocks away is kept, but a new one must be closer.
        for (LivingEntity l : s.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(16), e -> e != mob && e.isAlive())) {
            // skip creative/spectator players; mechs only turn on hostile mobs
            if (l instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            if (mech && !(l instanceof net.minecraft.world.entity.monster.Enemy)) {
                continue;
            }
            double d = l.distanceToSqr(mob);
            if (d < best) {
                best = d;
                pick = l;
            }
        }
        // A mech with no hostile mob nearby keeps whatever target it has and is not killed.
        if (pick == null) {
            // nothing left to fight: a non-mech frenzied mob dies
            if (!mech) {
                ACTIVE.remove(mob);
                mob.kill();
            }
            return;
        }
        mob.setTarget(pick);
    }

    /** Updates the frenzied mobs of this level; further calls in the same game tick are ignored. */
    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        Long last = LAST.get(level);
        // Several callers may invoke this in one game tick; only the first call per level does any
        // work.
        if (last != null && last == now) {
            return;
        }
        LAST.put(level, now);
        List<Mob> frenzied;
        synchronized (ACTIVE) {
            // A synchronized map's key view must be iterated under the map's lock. The keys are
            // copied under it and processed unlocked, which also lets the loop remove entries.
            frenzied = new ArrayList<>(ACTIVE.keySet());
        }
        for (Mob mob : frenzied) {
            if (mob.level() != level) {
                continue; // handled by its own level's pass
            }
            // Dead or expired mobs leave the set; only living ones get the marker and target
            // cleared.
            if (!mob.isAlive() || !active(mob)) {
                ACTIVE.remove(mob);
                if (mob.isAlive()) {
                    mob.getPersistentData().remove(KEY); // expired: clear the marker and target
                    mob.setTarget(null);
                }
                continue;
            }
            // keep a living target within 24 blocks, re-picking once per second
            LivingEntity t = mob.getTarget();
            // 24 blocks is 576 squared. A re-pick is also forced on every game tick divisible by
            // 20.
            if (t == null || !t.isAlive() || t.distanceToSqr(mob) > 24 * 24 || (now % 20 == 0)) {
                retarget(level, mob); // dead, too far, or due for a re-pick
            } else {
                mob.setTarget(t); // hold the current target
            }
        }
    }
}
