package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** Stand-in for Minecraft's {@code LootItem}: an entry that gives one item. */
public class LootItem extends LootPoolSingletonContainer {
    private final Item item;

    LootItem(Item item, int weight, List<LootItemFunction> functions) { super(weight, functions); this.item = item; }

    public static LootPoolSingletonContainer.Builder<?> lootTableItem(ItemLike item) {
        return new ItemBuilder(item.asItem());
    }

    private static final class ItemBuilder extends LootPoolSingletonContainer.Builder<ItemBuilder> {
        private final Item item;

        ItemBuilder(Item item) { this.item = item; }

        @Override protected ItemBuilder getThis() { return this; }
        @Override public LootPoolEntryContainer build() { return new LootItem(item, weight, functions); }
    }

    @Override protected ItemStack createStack() { return new ItemStack(item); }
}
