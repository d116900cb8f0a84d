/*
 * Makes a two-cell table: placement goes ahead only if the cell one step along the player's facing
 * can be replaced, setPlacedBy then writes the UPPER half there, and breaking either half clears
 * its partner. Both halves share FACING, so each can find the other with otherHalf. Using either
 * half works back to the foot and opens SurgeryMenu with that foot position and the facing.
 */
package jp.valrotix.sandevistan;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The surgery table spans two cells laid like a bed: the LOWER half is the foot and the UPPER half
 * the head, one cell along FACING. Using either half opens the surgery menu on the foot, with the
 * player laid on the table.
 */
public class SurgeryTableBlock extends HorizontalDirectionalBlock {
    /**
     * Returned by codec(); simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<SurgeryTableBlock> CODEC = simpleCodec(SurgeryTableBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public SurgeryTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh state is a north-facing foot; placement changes only FACING, so the placed cell
        // is always LOWER.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    /** The foot goes where the player clicks and the head one cell further on, if that is free. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The foot takes the clicked position and the head goes one cell along the player's
        // horizontal facing, e.g. facing east with the foot at (0,64,0) puts the head at (1,64,0).
        Direction facing = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(facing);
        // Returning null cancels placement, so the table is never placed with its head in a solid
        // block.
        return context.getLevel().getBlockState(head).canBeReplaced() ? defaultBlockState().setValue(FACING, facing) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide) {
            // Server only; the head copies the foot's FACING and becomes UPPER. UPDATE_ALL
            // notifies neighbours and clients.
            level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
    }

    /** Breaking either half removes the other, without a second drop. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos other = pos.relative(otherHalf(state));
        // The is(this) check leaves alone any block that has since taken the partner's cell.
        if (level.getBlockState(other).is(this)) {
            // Drops are suppressed here, so only the half being broken drops through super.
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client just reports success so the hand swings; the menu opens only on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        Direction facing = state.getValue(FACING);
        // From the head the foot is one cell back against FACING, e.g. a head at (1,64,0) facing
        // east gives a foot at (0,64,0).
        BlockPos foot = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.relative(facing.getOpposite());
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new SurgeryMenu(id, inventory, foot, facing),
                Component.translatable("container.sandevistan.surgery_table")));
        return InteractionResult.CONSUME;
    }

    private static Direction otherHalf(BlockState state) {
        Direction facing = state.getValue(FACING);
        // The foot looks forward along FACING to the head and the head looks back, so this step
        // leads from either half to the other.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? facing : facing.getOpposite();
    }
}
