package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Stand-in for Minecraft's {@code LootPool}: weighted entries rolled a number of times when its conditions pass. */
public class LootPool {
    private final String name;
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final NumberProvider rolls;

    private LootPool(String name, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) {
        this.name = name; this.entries = List.copyOf(entries); this.conditions = List.copyOf(conditions); this.rolls = rolls;
    }

    public static Builder lootPool() { return new Builder(); }
    public String getName() { return name; }

    /** Rolls the pool: each roll picks one entry by weight. */
    public void addRandomItems(Consumer<ItemStack> out, RandomSource random) {
        // Conditions see only the random source here, where Minecraft's test a LootContext.
        for (LootItemCondition c : conditions) if (!c.test(random)) return;
        int total = entries.stream().mapToInt(LootPoolEntryContainer::getWeight).sum();
        if (total <= 0) return;
        // The roll count comes from the rolls provider alone; Minecraft's LootPool adds bonus
        // rolls scaled by luck and draws against entry weights adjusted by quality and luck.
        for (int n = rolls.getInt(random); n > 0; n--) {
            int pick = random.nextInt(total);
            for (LootPoolEntryContainer e : entries) {
                pick -= e.getWeight();
                if (pick < 0) { e.createItemStack(out, random); break; }
            }
        }
    }

    /** Builds a pool. */
    public static class Builder {
        private String name;
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.exactly(1);

        public Builder name(String n) { name = n; return this; }
        public Builder setRolls(NumberProvider r) { rolls = r; return this; }
        public Builder when(LootItemCondition.Builder c) { conditions.add(c.build()); return this; }
        public Builder add(LootPoolEntryContainer.Builder<?> e) { entries.add(e.build()); return this; }
        public LootPool build() { return new LootPool(name, entries, conditions, rolls); }
    }
}
