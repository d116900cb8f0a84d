/*
 * A main-hand hammer item. The constructor turns a target damage value and the fixed SPEED into
 * attribute modifiers, and the tooltip is built from translation keys formed around the key
 * string.
 */
package jp.valrotix.sandevistan.gear;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** 大槌。ツールチップに種別・特殊効果・範囲攻撃を表示する。 */
public class SasquatchHammerItem extends Item {
    /**
     * The attack speed the player should see. The modifier adds SPEED - 4 because the player's
     * base attack speed is 4, so it comes to -2.67 and the total reads 1.33.
     */
    public static final double SPEED = 1.33;
    private final String key;
    public SasquatchHammerItem(Item.Properties props, String key, double dmg) {
        // Damage is offset by the player's base of 1 in the same way, so dmg 12 yields a +11
        // modifier and a shown total of 12.
        super(props.attributes(ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, dmg - 1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, SPEED - 4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND).build()));
        this.key = key;
    }
    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sandevistan." + key + ".type").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sandevistan." + key + ".special").withStyle(ChatFormatting.GOLD));
        // Every hammer gets this area-attack line, and only the sasquatch_hammer key adds the
        // unique line below.
        tip.add(Component.translatable("tooltip.sandevistan.hammer.aoe").withStyle(ChatFormatting.YELLOW));
        if ("sasquatch_hammer".equals(key)) tip.add(Component.translatable("tooltip.sandevistan.sasquatch_hammer.unique").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
