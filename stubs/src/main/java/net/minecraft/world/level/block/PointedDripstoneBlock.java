package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stand-in for Minecraft's {@code PointedDripstoneBlock}: its state properties, otherwise plain. */
public class PointedDripstoneBlock extends Block {
    public static final DirectionProperty TIP_DIRECTION = BlockStateProperties.VERTICAL_DIRECTION;
    public static final EnumProperty<DripstoneThickness> THICKNESS = BlockStateProperties.DRIPSTONE_THICKNESS;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public PointedDripstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Only THICKNESS is set; Minecraft's default also fixes TIP_DIRECTION to UP and
        // WATERLOGGED to false.
        registerDefaultState(defaultBlockState().setValue(THICKNESS, DripstoneThickness.TIP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(TIP_DIRECTION, THICKNESS, WATERLOGGED); }
}
