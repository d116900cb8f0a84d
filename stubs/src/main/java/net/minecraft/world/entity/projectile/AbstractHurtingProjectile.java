package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code AbstractHurtingProjectile}: flies straight, speeding up by its acceleration. */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z,
            Vec3 movement, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        setDeltaMovement(movement.normalize().scale(accelerationPower));
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement,
            Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        setOwner(owner);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        moveAndHit();
        // No acceleration is added each tick and nothing is set alight; Minecraft does both.
        if (!isRemoved()) setDeltaMovement(getDeltaMovement().scale(getInertia()));
    }

    /**
     * Minecraft returns 0.95 here, so its projectiles slow down; at 1.0 the speed never drops.
     */
    protected float getInertia() { return 1.0F; }

    protected boolean shouldBurn() { return true; }

    protected ParticleOptions getTrailParticle() { return ParticleTypes.SMOKE; }
}
