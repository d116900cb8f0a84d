package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code ItemFrame}: a hanging item with a fixed flag. */
public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private boolean fixed;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(EntityType.ITEM_FRAME, level, pos);
        setDirection(direction);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { setItem(stack, true); }

    public void setItem(ItemStack stack, boolean update) { item = stack.copyWithCount(1); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saves only the fixed flag, so the item and facing are not kept; Minecraft's frame saves
        // them too.
        tag.putBoolean("Fixed", fixed);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fixed = tag.getBoolean("Fixed");
    }
}
