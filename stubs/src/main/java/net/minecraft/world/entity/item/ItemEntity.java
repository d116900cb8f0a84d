package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's {@code ItemEntity}: a dropped stack with a pickup delay and a 5-minute
 * life; a touching player takes it into the inventory once the delay is over.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000, INFINITE_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { item = stack; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public void setNoPickUpDelay() { pickupDelay = 0; }

    public void setUnlimitedLifetime() { unlimitedLifetime = true; }

    public int getAge() { return age; }

    @Override
    public void tick() {
        // No movement, gravity or merging with nearby stacks, which Minecraft's tick does.
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != INFINITE_DELAY) pickupDelay--;
        if (!unlimitedLifetime && ++age >= LIFETIME && !level().isClientSide) discard();
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // unlimitedLifetime isn't saved, so a reloaded item ages out; Minecraft keeps it in the
        // saved age.
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
        if (tag.contains("Item")) item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item"));
    }
}
