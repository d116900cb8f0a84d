package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code AbstractArrow}: flies and falls, hurts the first entity it meets
 * (base damage times speed) and is gone, sticks in the first block; a stuck arrow can be picked up
 * and despawns after a minute.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    private double baseDamage = 2.0;
    private int life;
    private ItemStack pickupItemStack = getDefaultPickupItem();
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
            ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon;
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // A stuck arrow stays stuck even when its block is gone; Minecraft lets it start falling
        // again.
        if (inGround) {
            tickDespawn();
            return;
        }
        Vec3 from = position(), to = from.add(getDeltaMovement());
        EntityHitResult e = findHitEntity(from, to);
        HitResult hit = e != null ? e : ProjectileUtil.getHitResultOnMoveVector(this, x -> false);
        // (Forge's ProjectileImpactEvent belongs before onHit.)
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved() || inGround) return;
        setPos(to);
        setDeltaMovement(getDeltaMovement().scale(isInWater() ? getWaterInertia() : 0.99).add(0, isNoGravity() ? 0 : -0.05, 0));
    }

    protected EntityHitResult findHitEntity(Vec3 start, Vec3 end) {
        return ProjectileUtil.getEntityHitResult(level(), this, start, end,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        // Minecraft adds a random bonus for critical arrows and lets piercing arrows pass through;
        // neither happens here.
        int damage = (int) Math.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        if (target.hurt(damageSources().arrow(this, owner == null ? this : owner), damage)) {
            if (owner instanceof LivingEntity l) l.setLastHurtMob(target);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    protected void tickDespawn() {
        if (++life >= 1200) discard();
    }

    protected boolean tryPickup(Player player) {
        return switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.getAbilities().instabuild;
            default -> false;
        };
    }

    @Override
    public void playerTouch(Player player) {
        // Minecraft also waits for the arrow's shake to end and plays the pick-up animation before
        // discarding it.
        if (!level().isClientSide && inGround && tryPickup(player)) discard();
    }

    protected SoundEvent getDefaultHitGroundSoundEvent() { return null; }

    protected float getWaterInertia() { return 0.6F; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("inGround", inGround);
        // Minecraft stores pickup as a byte tag; this stub writes an int.
        tag.putInt("pickup", pickup.ordinal());
        tag.putDouble("damage", baseDamage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.clamp(tag.getInt("pickup"), 0, 2)];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
    }

    /** Stand-in for Minecraft's {@code AbstractArrow.Pickup}. */
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
