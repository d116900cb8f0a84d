package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's {@code ItemColor}: the tint of an item layer. */
@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
