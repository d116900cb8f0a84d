/*
 * A phone item whose use opens the phone screen on the client; the server side changes nothing.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.client.PhoneClient;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The fixer's phone: using it opens the phone screen on the client ({@link PhoneClient#open}). */
public class FixerPhoneItem extends Item {
    public FixerPhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen exists only on the client, so the server skips the call.
        if (level.isClientSide) {
            PhoneClient.open();
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server;
        // the stack is not shrunk.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
