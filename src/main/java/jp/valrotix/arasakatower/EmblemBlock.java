/*
 * Block whose only state is a tile number, stored as a block state property so each placed block
 * carries its own tile index.
 */
package jp.valrotix.arasakatower;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** エンブレムのタイル番号（0〜99）を保持するブロック。 */
public class EmblemBlock extends Block {
    public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 99);

    public EmblemBlock(BlockBehaviour.Properties props) {
        super(props);
        // New placements start at tile 0 unless the placer sets another value.
        registerDefaultState(this.stateDefinition.any().setValue(TILE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TILE);
    }
}
