package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * MaxDoc Mk.5. Using it is the inventory medical use of {@link MedicalSystem}: a charge is spent,
 * the shared cooldown starts and 40% of max health is healed.
 */
public class MaxDocItem extends Item {
    public MaxDocItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        return MedicalSystem.useInventoryMedical(sp)
                ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
    }
}
