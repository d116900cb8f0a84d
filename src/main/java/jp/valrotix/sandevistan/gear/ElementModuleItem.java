/*
 * A module item whose use stores its element string as the player's arm element on the server; it
 * is not used up.
 */
package jp.valrotix.sandevistan.gear;

import jp.valrotix.sandevistan.progress.PerkElements;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An arm element module: using it sets the player's arm element ({@link PerkElements#set}). */
public class ElementModuleItem extends Item {
    /**
     * Given at construction and passed unchanged to PerkElements.set on each use.
     */
    public final String element;

    public ElementModuleItem(Properties properties, String element) {
        super(properties);
        this.element = element;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server writes the element; the client just reports success.
        if (!level.isClientSide) {
            PerkElements.set(player, element);
        }
        // The stack comes back unchanged, so one module can be used again and again.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
