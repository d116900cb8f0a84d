package jp.valrotix.sandevistan;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A plain item whose tooltip shows one grey line per key, in the order given. */
public class DescribedItem extends Item {
    private final String[] keys;

    public DescribedItem(Properties properties, String... keys) {
        super(properties);
        this.keys = keys;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        for (String key : keys) {
            tooltip.add(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        }
    }
}
