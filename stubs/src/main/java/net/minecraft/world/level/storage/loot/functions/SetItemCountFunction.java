package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Stand-in for Minecraft's {@code SetItemCountFunction}: sets the stack size to a drawn number. */
public record SetItemCountFunction(NumberProvider count) implements LootItemFunction {
    public static LootItemFunction.Builder setCount(NumberProvider count) { return () -> new SetItemCountFunction(count); }

    @Override public ItemStack apply(ItemStack stack, RandomSource random) {
        stack.setCount(count.getInt(random));
        return stack;
    }
}
