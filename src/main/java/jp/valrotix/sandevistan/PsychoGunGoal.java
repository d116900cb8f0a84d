/*
 * AI goal that makes a cyberpsycho fire a held gun at its current target. It runs when the target
 * is alive, within 2 to 40 blocks and in line of sight, and it claims no control flags.
 */
package jp.valrotix.sandevistan;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class PsychoGunGoal extends Goal {
  private static final double MIN_RANGE = 2.0D;
  private static final double MAX_RANGE = 24.0D;
  private final CyberpsychoEntity mob;
  private int cooldown;

  public PsychoGunGoal(CyberpsychoEntity mob) {
    this.mob = mob;
    // Claims no control flags, so shooting runs alongside the other goals.
    setFlags(EnumSet.noneOf(Flag.class));
  }

  private boolean gun() {
    return PsychoArsenal.isGun(mob.getMainHandItem()) ||
        PsychoArsenal.isGun(mob.getOffhandItem());
  }

  private InteractionHand gunHand() {
    return GunLogic.spec(mob.getMainHandItem()) != null ? InteractionHand.MAIN_HAND :
        InteractionHand.OFF_HAND;
  }

  private boolean inRange(LivingEntity target) {
    double distance = mob.distanceTo(target);
    // Accepts targets from 2 to 40 blocks away.
    return distance >= MIN_RANGE && distance <= 40D;
  }

  @Override public boolean canUse() {
    LivingEntity target = mob.getTarget();
    return target != null && target.isAlive() && gun() && inRange(target) &&
        mob.hasLineOfSight(target);
  }

  @Override public boolean canContinueToUse() {
    // Rechecking every condition ends the goal once the target dies, leaves range or drops out of
    // sight, or the gun is gone.
    return canUse();
  }

  @Override public void tick() {
    LivingEntity target = mob.getTarget();
    // Line of sight is not checked again here; fireGun is called on every tick that these checks
    // pass.
    if (target == null || !gun() || !inRange(target)) return;

    mob.getLookControl().setLookAt(target, 30F, 30F);
    PsychoArsenal.fireGun(mob, target);
  }
}
