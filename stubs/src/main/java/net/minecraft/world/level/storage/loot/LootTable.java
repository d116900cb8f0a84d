package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's {@code LootTable}: its pools; a roll gives the stacks of each pool in turn. */
public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    /** Forge's hook for adding a pool to a loaded table. */
    public void addPool(LootPool pool) { pools.add(pool); }

    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (LootPool p : pools) p.addRandomItems(out::add, random);
        return out;
    }
}
