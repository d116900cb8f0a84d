package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's {@code DecoratedPotBlockEntity}: a kind of block entity callers tell apart by type (no block makes one here). */
public class DecoratedPotBlockEntity extends BlockEntity {
    public DecoratedPotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
