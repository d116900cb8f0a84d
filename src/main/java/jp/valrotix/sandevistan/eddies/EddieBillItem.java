/*
 * A spendable bill item. Using it on the server credits the player's Eddies balance with 100 per
 * item in the held stack, reports the deposit and new balance in the action bar, plays a pickup
 * sound and empties the stack.
 */
package jp.valrotix.sandevistan.eddies;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** エディ紙幣。右クリックで残高にまとめて加算した上で消費される。 */
public class EddieBillItem extends Item {

    public static final long VALUE = 100;

    public EddieBillItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The whole stack is cashed at once, so 5 bills give 500.
            long total = VALUE * stack.getCount();
            Eddies.add(sp, total);
            sp.displayClientMessage(Component.translatable("message.sandevistan.eddies.deposit",
                    Eddies.format(total), Eddies.format(Eddies.balance(sp))).withStyle(ChatFormatting.GREEN), true);
            level.playSound(null, sp.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
            // Zeroing the count after the deposit removes the bills. The client side skips this
            // whole block and only returns the result.
            stack.setCount(0);
        }
        // sidedSuccess lets the client show the use swing while the server does the actual
        // deposit.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sandevistan.eddies").withStyle(ChatFormatting.GREEN));
    }
}
