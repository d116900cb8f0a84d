package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code ThrowableProjectile}: thrown from the thrower's eyes, falls by its gravity. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }

    @Override
    public void tick() {
        super.tick();
        // Moves only on the server with 0.99 drag, while Minecraft also moves it on clients and
        // uses 0.8 in water.
        if (level().isClientSide) return;
        moveAndHit();
        if (!isRemoved()) setDeltaMovement(getDeltaMovement().scale(0.99).add(0, isNoGravity() ? 0 : -getGravity(), 0));
    }

    protected double getGravity() { return 0.03; }
}
