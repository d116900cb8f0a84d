package jp.valrotix.arasakatower;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The tower's elevator panel. Using it runs {@link TowerLogic#useElevator}: up with the elevator key from the ground floor, down from the top. */
public class ElevatorPanelBlock extends Block {
    public ElevatorPanelBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            TowerLogic.useElevator(server, pos, serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
