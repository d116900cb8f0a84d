package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** Stand-in for Minecraft's {@code LootPoolSingletonContainer}: an entry with a weight and functions. */
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    private final int weight;
    private final List<LootItemFunction> functions;

    protected LootPoolSingletonContainer(int weight, List<LootItemFunction> functions) { this.weight = weight; this.functions = List.copyOf(functions); }

    protected abstract ItemStack createStack();
    @Override public int getWeight() { return weight; }
    @Override public void createItemStack(Consumer<ItemStack> out, RandomSource random) {
        ItemStack stack = createStack();
        for (LootItemFunction f : functions) stack = f.apply(stack, random);
        if (!stack.isEmpty()) out.accept(stack);
    }

    /** Builds a weighted entry. */
    public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
        /**
         * Only weight and functions can be set here; Minecraft's builder also takes a quality and
         * conditions through when.
         */
        protected int weight = 1;
        protected final List<LootItemFunction> functions = new ArrayList<>();

        protected abstract T getThis();
        public T setWeight(int w) { weight = w; return getThis(); }
        public T apply(LootItemFunction.Builder function) { functions.add(function.build()); return getThis(); }
    }
}
