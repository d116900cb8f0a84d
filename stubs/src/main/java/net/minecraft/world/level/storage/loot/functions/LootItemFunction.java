package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's {@code LootItemFunction}: changes a rolled stack. */
public interface LootItemFunction {
    ItemStack apply(ItemStack stack, RandomSource random);

    /** Builds a function. */
    interface Builder {
        LootItemFunction build();
    }
}
