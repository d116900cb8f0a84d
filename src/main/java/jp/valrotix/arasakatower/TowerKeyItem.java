/*
 * A key item that always renders with the enchantment glint and shows one gray tooltip line, whose
 * translation key is given at construction.
 */
package jp.valrotix.arasakatower;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class TowerKeyItem extends Item {
    /**
     * Translation key, not display text.
     */
    private final String tooltip;

    public TowerKeyItem(Properties props, String tooltip) {
        super(props);
        this.tooltip = tooltip;
    }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.translatable(tooltip).withStyle(ChatFormatting.GRAY));
    }
}
