package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One Immunoblocker dose. Using it adds a timed dose through {@link ImmunoblockerSystem#consume},
 * which raises the humanity capacity; a refused dose is not used up.
 */
public class ImmunoblockerItem extends Item {
    public ImmunoblockerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        if (!ImmunoblockerSystem.consume(sp)) {
            return InteractionResultHolder.fail(stack);
        }
        if (!sp.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResultHolder.consume(stack);
    }
}
