/*
 * A fast fireball that a living shooter launches in a given direction. It flies for a limited time
 * and leaves flame particles behind. On impact it deals a fixed damage to a living entity or end
 * crystal it strikes directly. If the shooter is a server player with the "doomlauncher" perk, it
 * also hurts and shoves every living entity near the impact point, then triggers a block-breaking
 * explosion that spares the shooter through SpareOwner. Impacts are handled only on the server,
 * and the projectile removes itself after every impact.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileLauncherFireChargeEntity extends SmallFireball {
  private static final int MAX_LIFETIME = 60;
  private static final float BASE_DAMAGE = 310F;
  private static final float EXPLOSION_POWER = 3F;

  /**
   * Counts down once per server tick from 60, so an unhit charge is removed after about three
   * seconds.
   */
  private int lifetime = MAX_LIFETIME;

  public ProjectileLauncherFireChargeEntity(EntityType<? extends SmallFireball> type, Level level) {
    super(type, level);
    // With no acceleration power, no thrust is added each tick, and the motion comes from the
    // velocity set at launch.
    accelerationPower = 0D;
  }

  public ProjectileLauncherFireChargeEntity(Level level, LivingEntity shooter, Vec3 dir) {
    this(SandevistanMod.PROJECTILE_LAUNCHER_FIRE_CHARGE.get(), level);
    setOwner(shooter);
    // Normalizing first makes the launch speed 5.333 blocks per tick whatever the length of dir.
    setDeltaMovement(dir.normalize().scale(5.333333333D));
  }

  @Override public void tick() {
    super.tick();
    if (!level().isClientSide()) {
      if (level() instanceof ServerLevel serverLevel) {
        serverLevel.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY(), getZ(), 2, 0.025D,
            0.025D, 0.025D, 0.005D);
      }
      lifetime--;
      if (lifetime <= 0) discard();
    }
  }

  @Override protected void onHit(HitResult result) {
    if (level().isClientSide()) return;
    Entity owner = getOwner();
    // Null when there is no owner or the owner is not a living entity; every damage branch below
    // then skips direct hits.
    LivingEntity attacker = owner instanceof LivingEntity living ? living : null;
    float damage = BASE_DAMAGE;
    // A direct hit needs a known attacker and cannot hurt the shooter itself; end crystals take a
    // separate branch because they are not living entities.
    if (result instanceof EntityHitResult entityHit &&
        entityHit.getEntity() instanceof LivingEntity target && target != attacker &&
        attacker != null) {
      target.hurt(attacker.damageSources().mobProjectile(this, attacker), damage);
      if (attacker instanceof ServerPlayer player) PerkEffects.onBlastHit(player, false);
    } else if (result instanceof EntityHitResult entityHit &&
        entityHit.getEntity() instanceof EndCrystal crystal) {
      if (attacker != null) crystal.hurt(attacker.damageSources().mobAttack(attacker), damage);
    }
    // The area blast and the explosion happen only for a server-player shooter who owns the
    // "doomlauncher" perk.
    boolean force = attacker instanceof ServerPlayer player &&
        ProgressAttachments.get(player).hasPerk("doomlauncher");
    if (force && attacker != null) {
      // With blastScale 1 the search box is a cube reaching 3.125 blocks from the impact point on
      // each axis; with scale 2 it reaches 6.25.
      double radius = 3.125D * PerkEffects.blastScale(attacker);
      boolean hit = false;
      // Only the attacker is skipped here, so the entity struck directly is also in this loop.
      for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class,
          new AABB(position(), position()).inflate(radius))) {
        if (target == attacker) continue;
        target.hurt(attacker.damageSources().explosion(this, attacker), damage);
        hit = true;
        Vec3 push = target.position().subtract(position());
        // The length check avoids normalizing a near-zero vector when the target stands at the
        // impact point; the shove is 0.65 horizontally plus a fixed 0.22 upward.
        if (push.lengthSqr() > 0.001D)
          target.push(push.normalize().x * 0.65D, 0.22D, push.normalize().z * 0.65D);
      }
      // The perk callback fires once per blast if anything was hit, not once per target.
      if (hit && attacker instanceof ServerPlayer player) PerkEffects.onBlastHit(player, false);
    }
    // If the attacker is null, no entity equals the owner, so nothing is spared.
    ExplosionDamageCalculator ignoreOwner = new SpareOwner(attacker);
    DamageSource source = attacker != null ? attacker.damageSources().explosion(this, attacker) :
        damageSources().explosion(this, null);
    // Explosion power is 3 times blastScale, with no fire, and it breaks blocks.
    if (force)
      level().explode(this, source, ignoreOwner, getX(), getY(), getZ(),
          EXPLOSION_POWER * PerkEffects.blastScale(attacker), false,
          Level.ExplosionInteraction.BLOCK);
    if (level() instanceof ServerLevel serverLevel) {
      serverLevel.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY(), getZ(), 18, 0.18D,
          0.18D, 0.18D, 0.03D);
      serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 16, 0.16D,
          0.16D, 0.16D, 0.05D);
    }
    discard();
  }

  /**
   * Keeps the owner out of both explosion damage and explosion knockback, and defers to the
   * default rules for everyone else.
   */
  private static final class SpareOwner extends ExplosionDamageCalculator {
    private final Entity owner;

    SpareOwner(Entity owner) {
      this.owner = owner;
    }

    @Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
      return entity != owner && super.shouldDamageEntity(explosion, entity);
    }

    @Override public float getKnockbackMultiplier(Entity entity) {
      return entity == owner ? 0F : super.getKnockbackMultiplier(entity);
    }
  }
}
