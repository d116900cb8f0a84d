package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Stand-in for Minecraft's {@code ArmorItem}: worn in its type's slot, giving armour points. */
public class ArmorItem extends Item {
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(withArmor(material, type, properties));
        this.type = type;
    }

    /** Adds the material's armour and toughness for the type's slot, unless the caller set attributes. */
    private static Properties withArmor(Holder<ArmorMaterial> material, Type type, Properties properties) {
        Object current = properties.components.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        if (current != null && current != ItemAttributeModifiers.EMPTY) return properties;
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        ArmorMaterial m = material.value();
        // Knockback resistance is left out even when the material has some, while Minecraft adds
        // it when above zero.
        return properties.attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), type.group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), type.group)
                .build());
    }

    public Type getType() { return type; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

    /** Armour piece kinds, each worn in one slot. */
    public enum Type {
        /**
         * Minecraft also has a BODY type for animal armour, which is absent here.
         */
        HELMET(EquipmentSlot.HEAD, EquipmentSlotGroup.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, EquipmentSlotGroup.CHEST, 16),
        LEGGINGS(EquipmentSlot.LEGS, EquipmentSlotGroup.LEGS, 15), BOOTS(EquipmentSlot.FEET, EquipmentSlotGroup.FEET, 13);

        private final EquipmentSlot slot;
        private final EquipmentSlotGroup group;
        private final int durability;

        Type(EquipmentSlot slot, EquipmentSlotGroup group, int durability) {
            this.slot = slot;
            this.group = group;
            this.durability = durability;
        }

        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        public int getDurability(int multiplier) { return durability * multiplier; }
    }
}
