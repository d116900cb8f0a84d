package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/** Stand-in for Minecraft's {@code BlockGetter}: reads blocks by position. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);
    /**
     * Minecraft leaves this method abstract; here it reads the block state's fluid.
     */
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    BlockHitResult clip(ClipContext context);
}
