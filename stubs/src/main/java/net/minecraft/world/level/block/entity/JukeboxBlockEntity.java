package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's {@code JukeboxBlockEntity}: the record it holds (nothing plays). */
public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.JUKEBOX, pos, state); }

    public ItemStack getTheItem() { return item; }
    /**
     * Only stores; Minecraft also updates playback and the block.
     */
    public void setTheItem(ItemStack stack) { item = stack; setChanged(); }
}
