/*
 * Defines the AIAS gun as an item that holds at most one per stack, does nothing itself when used,
 * and lists its stats in the tooltip along with the rounds currently loaded in that stack.
 */
package jp.valrotix.sandevistan;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class AiasItem extends Item {
    public AiasItem(Properties properties) {
        // The stack limit is forced to one here, so any stack size set in the supplied properties
        // is overridden.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Returning pass consumes nothing and lets the game carry on with its usual use handling,
        // so right-click behaviour for this gun has to come from somewhere other than this method.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.damage"));
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.headshot"));
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.fire"));
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.ads"));
        // This is the only line with live data: it is filled with the ammo read from this stack
        // and the fixed magazine size.
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.ammo", AiasAbility.getAmmo(stack), AiasAbility.MAGAZINE_SIZE));
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.reload"));
        tooltip.add(Component.translatable("tooltip.sandevistan.aias.ammo_cost"));
    }
}
