/*
 * Defines a small, horizontally facing camera block with an ACTIVE state. A player can switch it
 * off by using it bare-handed while carrying a cyberdeck, or remotely through quickhack. Both
 * paths set ACTIVE to false and schedule a block tick 1200 ticks later, and tick turns the camera
 * back on. quickhack also sends the player a PhoneNet camera link with the camera's position and
 * facing for the same 1200 ticks.
 */
package jp.valrotix.sandevistan.extra;

import com.mojang.serialization.MapCodec;

import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.phone.PhoneNet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CameraBlock extends HorizontalDirectionalBlock {
    /**
     * Returned by codec(); simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<CameraBlock> CODEC = simpleCodec(CameraBlock::new);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * An 8×8×8-pixel cube centred in the block space (4 to 12 out of 16 on each axis).
     */
    private static final VoxelShape SHAPE = Block.box(4, 4, 4, 12, 12, 12);

    public CameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New cameras default to facing north and switched on.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, true));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The camera faces opposite the placer's horizontal direction, so it looks back toward
        // whoever placed it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Returns false only when the state is not a camera; true means it was a camera, whether
     * hacked, already off or out of range.
     */
    public static boolean quickhack(ServerPlayer player, ServerLevel level,
                                    BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof CameraBlock block)) {
            return false;
        }
        if (!state.getValue(ACTIVE)) {
            player.displayClientMessage(Component.translatable(
                    "message.sandevistan.camera_off"), true);
            return true;
        }
        // Uses the distance to the player's block position in blocks; e.g. an offset of (30, 30,
        // 0) is about 42.4, so the hack silently does nothing.
        if (Math.sqrt(pos.distSqr(player.blockPosition())) > 40) {
            return true;
        }
        level.setBlock(pos, state.setValue(ACTIVE, false), Block.UPDATE_ALL);
        // The scheduled tick turns the camera back on after 1200 ticks.
        level.scheduleTick(pos, block, 1200);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 14, 0.3, 0.3, 0.3, 0.2);
        level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 0.8f, 1.6f);
        player.displayClientMessage(Component.translatable(
                "message.sandevistan.camera_hacked_view").withStyle(ChatFormatting.AQUA), true);
        // The link duration matches the 1200-tick reactivation delay.
        PhoneNet.camLink(player, pos, state.getValue(FACING), 1200);
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server makes every state change.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!state.getValue(ACTIVE)) {
            player.displayClientMessage(Component.translatable(
                    "message.sandevistan.camera_off").withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // The cyberdeck requirement applies only to direct use; quickhack does not check it.
        if (!CyberdeckLogic.hasDeck(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.sandevistan.camera_need_deck").withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        level.setBlock(pos, state.setValue(ACTIVE, false), Block.UPDATE_ALL);
        // Reactivates after 1200 ticks, the same delay as quickhack but without a camera link.
        level.scheduleTick(pos, this, 1200);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 20, 0.25, 0.25, 0.25, 0.2);
        }
        level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 0.8f, 1.6f);
        player.displayClientMessage(Component.translatable(
                "message.sandevistan.camera_hacked").withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only flips an inactive camera back on; a tick on an already active camera does nothing.
        if (!state.getValue(ACTIVE)) {
            level.setBlock(pos, state.setValue(ACTIVE, true), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE,
                    SoundSource.BLOCKS, 0.5f, 1.8f);
        }
    }
}
