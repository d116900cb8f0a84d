package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Stand-in for Minecraft's {@code NearestAttackableTargetGoal}: picks the nearest living entity of
 * the type within follow range (and sight, if asked) that passes the selector.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final Predicate<LivingEntity> selector;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    /**
     * mustReach is ignored, and randomInterval is kept as given rather than passed through
     * reducedTickDelay as in Minecraft.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected void findTarget() {
        double r = getFollowDistance();
        target = null;
        double best = Double.MAX_VALUE;
        // Takes anything in the box, corners beyond r included; Minecraft's targeting conditions
        // also cap the distance at the follow range.
        for (T e : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(r, 4.0, r), this::valid)) {
            double d = mob.distanceToSqr(e);
            if (d < best) {
                best = d;
                target = e;
            }
        }
    }

    private boolean valid(LivingEntity e) {
        return e != mob && e.isAlive() && mob.canAttack(e) && !mob.isAlliedTo(e)
                && (!mustSee || mob.getSensing().hasLineOfSight(e)) && (selector == null || selector.test(e));
    }

    public void setTarget(LivingEntity target) { this.target = target; }

    @Override
    public void start() {
        mob.setTarget(target);
        targetMob = target;
    }
}
