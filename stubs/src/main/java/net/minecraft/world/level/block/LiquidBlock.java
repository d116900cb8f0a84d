package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's {@code LiquidBlock}: a fluid source block (water here); it does not flow. */
public class LiquidBlock extends Block {
    public LiquidBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected FluidState getFluidState(BlockState state) { return FluidState.SOURCE; }
}
