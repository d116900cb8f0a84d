package jp.valrotix.sandevistan;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Cyberware worn in an armour slot (the Sandevistans and the exoskeleton parts). It has no armour
 * texture of its own, so nothing is drawn over the body. Its tooltip shows one grey line per key.
 */
public class TransparentArmorItem extends ArmorItem {
    private final String[] keys;

    public TransparentArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties, String... keys) {
        super(material, type, properties);
        this.keys = keys;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        for (String key : keys) {
            tooltip.add(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        }
    }
}
