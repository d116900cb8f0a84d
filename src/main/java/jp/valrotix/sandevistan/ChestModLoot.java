/*
 * Adds a weighted gear pool to vanilla chest loot tables other than the spawn bonus chest. Items
 * are looked up by id in the sandevistan namespace. Any id that does not resolve is left out of
 * the pool.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.LootTableLoadEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;

@EventBusSubscriber(modid="sandevistan")
public final class ChestModLoot {
    /**
     * Chance that the whole pool applies to a chest; once it passes, the pool rolls one or two
     * times.
     */
    public static final float CHANCE = 0.20F;

    private ChestModLoot() {
    }

    private static Item item(String id) {
        // An unregistered id resolves to air, which add uses to skip the entry.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", id));
    }

    @SubscribeEvent
    public static void chests(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // The spawn bonus chest is excluded here.
        if (!"minecraft".equals(id.getNamespace()) || !id.getPath().startsWith("chests/") || id.getPath().equals("chests/spawn_bonus_chest")) {
            return;
        }

        LootPool.Builder pool = LootPool.lootPool()
            .name("sandevistan_cyberpunk_gear")
            .when(LootItemRandomChanceCondition.randomChance(CHANCE))
            .setRolls(UniformGenerator.between(1.0F, 2.0F));

        // The weights total 109, so each roll picks handgun ammo with chance 20/109 and a respec
        // shard with chance 1/109. The last two numbers are the stack-size range.
        add(pool, "handgun_ammo", 20, 6, 16);
        add(pool, "rifle_ammo", 16, 6, 16);
        add(pool, "shotgun_ammo", 12, 4, 10);
        add(pool, "stinger", 12, 2, 6);
        add(pool, "maxdoc_mk5", 10, 1, 2);
        add(pool, "bounce_back_mk3", 10, 1, 2);
        add(pool, "cyberware_circuit_board", 10, 1, 3);
        add(pool, "lexington", 5, 1, 1);
        add(pool, "overture", 4, 1, 1);
        add(pool, "db2_testera", 3, 1, 1);
        add(pool, "aias", 2, 1, 1);
        add(pool, "immunoblocker", 4, 1, 1);
        add(pool, "respec_shard", 1, 1, 1);
        event.getTable().addPool(pool.build());
    }

    private static void add(LootPool.Builder pool, String id, int weight, int min, int max) {
        Item value = item(id);
        // Skips ids that did not resolve, so a missing item shrinks the total weight instead of
        // adding air.
        if (value == Items.AIR) {
            return;
        }
        LootPoolSingletonContainer.Builder<?> entry = LootItem.lootTableItem(value).setWeight(weight);
        // A count function is added only when max exceeds 1. Entries with max 1 drop a single
        // item.
        if (max > 1) {
            entry.apply(SetItemCountFunction.setCount(UniformGenerator.between(min, max)));
        }
        pool.add(entry);
    }
}
