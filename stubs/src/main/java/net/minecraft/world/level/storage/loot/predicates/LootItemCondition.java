package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's {@code LootItemCondition}: whether a pool or entry takes part in a roll. */
public interface LootItemCondition {
    boolean test(RandomSource random);

    /** Builds a condition. */
    interface Builder {
        LootItemCondition build();
    }
}
