/*
 * Defines the handgun item, limited to one per stack so each gun keeps its own round count in its
 * data, with a tooltip listing its traits and current magazine count.
 */
package jp.valrotix.sandevistan;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class LexingtonItem extends Item {
    public LexingtonItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sandevistan.lexington.damage"));
        tooltip.add(Component.translatable("tooltip.sandevistan.lexington.headshot"));
        tooltip.add(Component.translatable("tooltip.sandevistan.lexington.fire"));
        // Shows the stored round count out of 20; a gun never fired reads as full.
        tooltip.add(Component.translatable("tooltip.sandevistan.lexington.ammo", LexingtonAbility.getAmmo(stack), LexingtonAbility.MAGAZINE_SIZE));
        tooltip.add(Component.translatable("tooltip.sandevistan.lexington.reload"));
        tooltip.add(Component.translatable("tooltip.sandevistan.lexington.ammo_cost"));
    }
}
