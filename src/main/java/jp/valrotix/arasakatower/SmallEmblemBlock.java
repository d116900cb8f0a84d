package jp.valrotix.arasakatower;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Decorative emblem block; the `tile` state selects which of 16 tiles it shows.
 */
public class SmallEmblemBlock extends Block {

    /** 0..15 — which tile this block wears. */
    public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 15);

    public SmallEmblemBlock(BlockBehaviour.Properties props) {
        super(props);
        // New blocks show tile 0.
        registerDefaultState(stateDefinition.any().setValue(TILE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // TILE must be added here; the constructor's setValue(TILE, 0) relies on it.
        builder.add(TILE);
    }
}
