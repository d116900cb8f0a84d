package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Stand-in for Minecraft's {@code TargetGoal}: keeps the mob's target while it stays valid and in range. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    protected double getFollowDistance() {
        var a = mob.getAttribute(Attributes.FOLLOW_RANGE);
        return a == null ? 16.0 : a.getValue();
    }

    /**
     * Ignores mustSee, so losing sight never ends it; Minecraft's gives up after the target stays
     * unseen for a while.
     */
    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null) t = targetMob;
        if (t == null || !t.isAlive() || !mob.canAttack(t) || mob.isAlliedTo(t)) return false;
        double r = getFollowDistance();
        if (mob.distanceToSqr(t) > r * r) return false;
        mob.setTarget(t);
        return true;
    }

    @Override
    public void start() { mob.setTarget(targetMob); }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
