/*
 * A straight-flying energy projectile fired by an AdamSmasherEntity. The owner constructor aims it
 * and sets its rotation. tick keeps it at a fixed speed and ages it out on the server. onHit
 * damages a valid living target and applies the beam burn before the cube removes itself. It
 * reuses SmallFireball movement but turns off acceleration, gravity and burning.
 */
package jp.valrotix.sandevistan;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AdamBeamCubeEntity extends SmallFireball {
    private static final int MAX_LIFETIME_TICKS = 64;
    private static final double SPEED = 1.3D;
    private static final float DAMAGE = 20.0F;

    private int lifetime = MAX_LIFETIME_TICKS;

    public AdamBeamCubeEntity(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
        this.accelerationPower = 0.0D;
        this.setNoGravity(true);
    }

    public AdamBeamCubeEntity(Level level, AdamSmasherEntity owner, Vec3 direction) {
        this(SandevistanMod.ADAM_BEAM_CUBE.get(), level);
        this.setOwner(owner);
        // Speed is fixed by normalizing, so the caller's direction only sets the heading.
        this.setDeltaMovement(direction.normalize().scale(SPEED));
        Vec3 horizontal = direction.multiply(1.0D, 0.0D, 1.0D);
        if (horizontal.lengthSqr() > 1.0e-6D) {
            // Yaw comes from the horizontal heading: for direction (0,0,1), atan2(1,0) is 90
            // degrees, giving yaw 0. A shot straight up or down skips this and keeps the default
            // yaw.
            this.setYRot((float)(Math.toDegrees(Math.atan2(horizontal.z, horizontal.x)) - 90.0D));
        }
        this.setXRot((float)-Math.toDegrees(Math.asin(direction.y)));
        // Setting the previous rotations as well keeps the first rendered frame from turning in
        // from zero.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    protected boolean shouldBurn() {
        return false;
    }

    @Override
    protected ParticleOptions getTrailParticle() {
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.isRemoved()) {
            return;
        }

        Vec3 velocity = this.getDeltaMovement();
        if (velocity.lengthSqr() > 1.0e-8D) {
            // Renormalizing every tick holds the speed at SPEED even if other movement code
            // changed it. A near-zero velocity is left alone because it has no direction to scale.
            this.setDeltaMovement(velocity.normalize().scale(SPEED));
        }

        // The countdown runs only on the server, which discards the cube after 64 ticks.
        if (!this.level().isClientSide && --this.lifetime <= 0) {
            this.discard();
        }
    }

    @Override
    protected void onHit(HitResult result) {
        if (this.level().isClientSide) {
            return;
        }

        if (result instanceof EntityHitResult hit
                && hit.getEntity() instanceof LivingEntity target
                && this.getOwner() instanceof AdamSmasherEntity adam
                && target != adam
                && !adam.isAlliedTo(target)) {
            target.hurt(adam.damageSources().mobAttack(adam), DAMAGE);
            SandevistanEvents.applyAdamBeamBurn(target);
        }
        // The cube is removed on any server-side hit, including blocks and targets that were
        // skipped above.
        this.discard();
    }
}
