package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stand-in for Minecraft's {@code RedstoneLampBlock}: its state properties, otherwise plain. */
public class RedstoneLampBlock extends Block {
    /**
     * Nothing toggles LIT here; in Minecraft redstone power does.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public RedstoneLampBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
