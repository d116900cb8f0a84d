package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's {@code ItemCost}: an item and a count asked for in a trade. */
public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) { this(item.asItem(), count); }

    public ItemStack itemStack() { return new ItemStack(item, count); }
}
