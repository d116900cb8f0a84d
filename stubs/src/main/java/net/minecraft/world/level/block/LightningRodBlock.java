package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stand-in for Minecraft's {@code LightningRodBlock}: its state properties, otherwise plain. */
public class LightningRodBlock extends DirectionalBlock {
    /**
     * Lightning never sets POWERED here; Minecraft powers the rod briefly when struck.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public LightningRodBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(POWERED, WATERLOGGED); }
}
