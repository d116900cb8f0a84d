/*
 * A homing missile with two modes. Normal missiles fly at 0.4, re-aim on even ticks, and explode
 * when they hit something or run out of lifetime. Hand-launched missiles fly at 1.1 and re-aim
 * every tick more sharply. On a hit they deal 50 direct damage plus a smaller explosion, and they
 * simply vanish when their lifetime ends. All homing and lifetime logic runs on the server. A lost
 * target is replaced with the owner's current target when the owner is an AdamSmasherEntity.
 */
package jp.valrotix.sandevistan;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AdamHomingMissileEntity extends SmallFireball {
    private static final int MAX_LIFETIME = 120;
    private static final double SPEED = 0.4D;
    private static final double HAND_MISSILE_SPEED = 1.1D;

    private LivingEntity target;
    /**
     * Chooses the speed, turn rate, hit behaviour and end-of-life behaviour. Only the
     * five-argument constructor sets it.
     */
    private boolean handLaunched;
    private int lifetime = MAX_LIFETIME;

    public AdamHomingMissileEntity(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
        this.accelerationPower = 0.0D;
    }

    public AdamHomingMissileEntity(Level level, LivingEntity owner, LivingEntity target, Vec3 direction) {
        this(level, owner, target, direction, false);
    }

    public AdamHomingMissileEntity(Level level, LivingEntity owner, LivingEntity target, Vec3 direction, boolean handLaunched) {
        this(SandevistanMod.ADAM_HOMING_MISSILE.get(), level);
        this.setOwner(owner);
        this.target = target;
        this.handLaunched = handLaunched;

        double speed = handLaunched ? HAND_MISSILE_SPEED : SPEED;
        // A near-zero direction cannot be normalized, so a tiny +z drift is used instead and
        // homing can turn the missile later.
        Vec3 velocity = direction.lengthSqr() < 1.0e-4D ? new Vec3(0.0D, 0.0D, 0.01D) : direction.normalize().scale(speed);
        this.setDeltaMovement(velocity);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.isRemoved() || this.level().isClientSide) {
            return;
        }

        if (--this.lifetime <= 0) {
            if (!this.handLaunched) {
                this.explode();
            }
            this.discard();
            return;
        }

        // Auto-retarget from owner if target is gone.
        if ((this.target == null || !this.target.isAlive()) && this.getOwner() instanceof AdamSmasherEntity adam) {
            this.target = adam.getTarget();
        }

        if (this.target == null || !this.target.isAlive()) {
            return;
        }

        // Blends the current velocity with a full-speed vector toward the target's eyes. In normal
        // mode, current (0.4,0,0) and desired (0,0,0.4) with keep 0.8 give (0.32,0,0.08). That is
        // rescaled to length 0.4, a turn of about 14 degrees.
        if (this.handLaunched || (this.tickCount & 1) == 0) {
            Vec3 desired = this.target.getEyePosition().subtract(this.position());
            // Skips steering when the missile is already at the target's eyes, where the direction
            // is undefined.
            if (desired.lengthSqr() < 1.0e-4D) {
                return;
            }

            double speed = this.handLaunched ? HAND_MISSILE_SPEED : SPEED;
            desired = desired.normalize().scale(speed);
            double keep = this.handLaunched ? 0.68D : 0.8D;
            double steer = 1.0D - keep;
            Vec3 current = this.getDeltaMovement();
            Vec3 blended = current.scale(keep).add(desired.scale(steer));
            if (blended.lengthSqr() > 1.0e-4D) {
                this.setDeltaMovement(blended.normalize().scale(speed));
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        if (!this.level().isClientSide && this.handLaunched) {
            if (result instanceof EntityHitResult entityHit
                    && entityHit.getEntity() instanceof LivingEntity hit
                    && this.getOwner() instanceof AdamSmasherEntity adam
                    && hit != adam) {
                float damage = 50.0F;
                hit.hurt(adam.damageSources().mobAttack(adam), damage);
            }
            // The hand-launched explosion is attributed to the owner, while explode() uses the
            // missile itself as the source.
            this.level().explode(this.getOwner(), this.getX(), this.getY(), this.getZ(), 1.5F, Level.ExplosionInteraction.MOB);
            if (this.level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(), this.getZ(), 12, 0.18D, 0.18D, 0.18D, 0.08D);
                server.sendParticles(ParticleTypes.SMALL_FLAME, this.getX(), this.getY(), this.getZ(), 8, 0.12D, 0.12D, 0.12D, 0.04D);
            }
            this.discard();
            return;
        }
        if (!this.level().isClientSide) {
            this.explode();
        }
        // Client-side hits and normal missiles both fall through to the SmallFireball handling.
        super.onHit(result);
    }

    private void explode() {
        this.level().explode(this, this.getX(), this.getY(), this.getZ(), 2.0F, Level.ExplosionInteraction.MOB);
    }
}
