package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's {@code LootPoolEntryContainer}: one choice of a loot pool. */
public abstract class LootPoolEntryContainer {
    public abstract int getWeight();
    /** Makes this entry's stacks for one roll. */
    public abstract void createItemStack(Consumer<ItemStack> out, RandomSource random);

    /** Builds an entry. */
    public abstract static class Builder<T extends Builder<T>> {
        public abstract LootPoolEntryContainer build();
    }
}
