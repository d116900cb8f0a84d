/*
 * Fast projectile built on the small fireball. It launches at 6 blocks per tick with no added
 * acceleration and is discarded on the server after 12 ticks. On a hit it deals damage through
 * MobGunDamage instead of the fireball's own hit handling, then removes itself.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Short-lived, server-authoritative projectile fired by enemy shooters.
 */
public final class LexingtonRoundEntity extends SmallFireball {
  private static final int MAX_LIFETIME = 12;
  private static final float DEFAULT_DAMAGE = 8.0F;
  private static final float HEADSHOT_DAMAGE_MULTIPLIER = 2.25F;
  private static final float RICOCHET_DAMAGE_MULTIPLIER = 1.37F;

  private int lifetime = MAX_LIFETIME;
  private float damage = DEFAULT_DAMAGE;

  public LexingtonRoundEntity(EntityType<? extends SmallFireball> type, Level level) {
    super(type, level);
    this.accelerationPower = 0.0D;
  }

  public LexingtonRoundEntity(Level level, LivingEntity owner, Vec3 direction) {
    this(level, owner, direction, DEFAULT_DAMAGE);
  }

  public LexingtonRoundEntity(Level level, LivingEntity owner, Vec3 direction, float damage) {
    this(SandevistanMod.LEXINGTON_ROUND.get(), level);
    setOwner(owner);
    // Negative damage is clamped to zero.
    this.damage = Math.max(0.0F, damage);
    setDeltaMovement(direction.normalize().scale(6.0D));
  }

  @Override
  public void tick() {
    super.tick();
    // Lifetime is counted only on the server, where removal is authoritative.
    if (!level().isClientSide && --lifetime <= 0) discard();
  }

  @Override
  protected void onHit(HitResult result) {
    if (level().isClientSide) return;
    if (result instanceof EntityHitResult hit && getOwner() instanceof LivingEntity owner) {
      Entity struck = hit.getEntity();
      if (struck instanceof LivingEntity target && target != owner) {
        // Hits in the top quarter of the target's bounding box count as headshots.
        boolean headshot = hit.getLocation().y >= target.getY() + target.getBbHeight() * 0.75D;
        float hitDamage = headshot ? damage * HEADSHOT_DAMAGE_MULTIPLIER : damage;
        // Multipliers stack: base 8 becomes 18 on a headshot, and 24.66 if the round is also
        // flagged as a ricochet.
        if (getPersistentData().getBoolean("sandevistan.ballistic_ricochet")) {
          hitDamage *= RICOCHET_DAMAGE_MULTIPLIER;
        }
        MobGunDamage.apply(owner, target, hitDamage);
      } else if (struck instanceof EndCrystal crystal) {
        MobGunDamage.apply(owner, crystal, damage);
      }
    }
    // Every hit ends the round, even block hits, hits on its owner and rounds without a living
    // owner, which deal no damage.
    discard();
  }
}
