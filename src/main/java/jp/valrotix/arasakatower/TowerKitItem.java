/*
 * Using the kit on a block on the server starts a tower build one block above the clicked block,
 * oriented by the player's facing. It then tells the player and consumes one kit unless the player
 * has instant build.
 */
package jp.valrotix.arasakatower;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** 荒咲タワーキット。使うとクリックしたブロックの上でタワーの建造を始める。 */
public class TowerKitItem extends Item {

    public TowerKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client this branch is skipped, but the method still reports success, so only the
        // server starts the build.
        if (ctx.getLevel() instanceof ServerLevel level && ctx.getPlayer() instanceof ServerPlayer player) {
            TowerLogic.buildTower(level, ctx.getClickedPos().above(), player.getDirection(), player);
            player.displayClientMessage(Component.translatable("message.arasakatower.build_started")
                .withStyle(ChatFormatting.RED), false);
            // instabuild is the creative-mode ability flag, so creative players keep the kit.
            if (!player.getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.arasakatower.tower_kit").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.arasakatower.tower_kit2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
