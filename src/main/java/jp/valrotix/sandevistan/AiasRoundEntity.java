/*
 * Implements the AIAS bullet as a SmallFireball subclass that travels in a straight line with no
 * acceleration and is removed a set number of ticks after it spawns. When it hits a living entity
 * other than its owner, it deals damage through MobGunDamage, doubled for headshots and raised
 * further if the round has the ricochet tag. An End Crystal it hits takes the base damage. Every
 * server-side hit removes the round, whether or not it dealt damage.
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

public final class AiasRoundEntity extends SmallFireball {
    /**
     * This is counted in ticks and decreases only on the server.
     */
    private static final int MAX_LIFETIME = 12;
    private static final float HEADSHOT_MULTIPLIER = 2.0F;
    private static final float RICOCHET_DAMAGE_MULTIPLIER = 1.37F;

    private int lifetime = MAX_LIFETIME;
    /**
     * This default is used only when the entity is created from its type alone; the shooter
     * constructor replaces it with the damage value it is given.
     */
    private float damage = 12.0F;

    public AiasRoundEntity(EntityType<? extends SmallFireball> entityType, Level level) {
        super(entityType, level);
        // Setting acceleration to zero means the round keeps only the velocity set at launch
        // instead of speeding up like a normal fireball.
        this.accelerationPower = 0.0D;
    }

    public AiasRoundEntity(Level level, LivingEntity shooter, Vec3 direction, float damage) {
        this(SandevistanMod.AIAS_ROUND.get(), level);
        setOwner(shooter);
        // Negative damage is clamped to zero, and the direction is normalized, so only its angle
        // matters and the speed is always 7.2.
        this.damage = Math.max(0.0F, damage);
        setDeltaMovement(direction.normalize().scale(7.2D));
    }

    @Override
    public void tick() {
        super.tick();
        // The decrement runs after the parent tick has moved the round and checked for hits, so
        // the round gets exactly 12 server ticks in which to hit something.
        if (!level().isClientSide && --lifetime <= 0) {
            discard();
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Only the server applies damage and removes the round; the client leaves both to it.
        if (level().isClientSide) {
            return;
        }
        if (hitResult instanceof EntityHitResult entityHit && getOwner() instanceof LivingEntity shooter) {
            Entity hitEntity = entityHit.getEntity();
            // A round that hits its own shooter deals no damage but is still removed below.
            if (hitEntity instanceof LivingEntity target && target != shooter) {
                // A hit in the top quarter of the target's bounding box counts as a headshot.
                boolean headshot = entityHit.getLocation().y >= target.getY() + target.getBbHeight() * 0.75;
                float finalDamage = headshot ? damage * HEADSHOT_MULTIPLIER : damage;
                if (getPersistentData().getBoolean("sandevistan.ballistic_ricochet")) {
                    finalDamage *= RICOCHET_DAMAGE_MULTIPLIER;
                }
                MobGunDamage.apply(shooter, target, finalDamage);
            } else if (hitEntity instanceof EndCrystal crystal) {
                // End Crystals take the unmodified damage, without headshot or ricochet scaling.
                MobGunDamage.apply(shooter, crystal, damage);
            }
        }
        // Block hits, hits on non-living entities and hits by a round with no living owner fall
        // through to here and only remove the round.
        discard();
    }
}
