package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code Projectile}: an owner, shooting (sets the motion), and hit
 * dispatch. {@link #moveAndHit} moves it by its motion and calls {@link #onHit} for what it meets.
 */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID == null || !(level() instanceof ServerLevel sl)) return null;
        return cachedOwner = sl.getEntity(ownerUUID);
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0075 * inaccuracy;
        Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * spread, random.nextGaussian() * spread,
                random.nextGaussian() * spread).scale(velocity);
        setDeltaMovement(v);
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Unlike Minecraft, which also adds the shooter's own motion to the projectile's, this ignores
     * the shooter argument.
     */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float r = (float) Math.PI / 180.0F;
        double x = -Math.sin(yRot * r) * Math.cos(xRot * r), y = -Math.sin((xRot + roll) * r), z = Math.cos(yRot * r) * Math.cos(xRot * r);
        shoot(x, y, z, velocity, inaccuracy);
    }

    /** Moves by the motion, first calling {@link #onHit} for the block or entity on the way. */
    protected void moveAndHit() {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // (Forge's ProjectileImpactEvent belongs before onHit.)
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (!isRemoved()) setPos(position().add(getDeltaMovement()));
    }

    protected boolean ownedBy(Entity entity) { return ownerUUID != null && entity.getUUID().equals(ownerUUID); }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile() || target.isSpectator() || !target.isAlive()) return false;
        // The owner can never be hit here, while Minecraft lets a projectile hit its owner once it
        // has left the owner's box.
        return target != getOwner();
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult e) onHitEntity(e);
        else if (result instanceof BlockHitResult b && result.getType() == HitResult.Type.BLOCK) onHitBlock(b);
    }

    protected void onHitEntity(EntityHitResult result) {}

    /**
     * Empty here, while in Minecraft the struck block state's onProjectileHit is called.
     */
    protected void onHitBlock(BlockHitResult result) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the owner is saved here, while Minecraft also saves the left-owner and
        // has-been-shot flags.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
    }
}
