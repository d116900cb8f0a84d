/*
 * Adds Sandevistan items to vanilla chest loot tables. The spawn bonus chest always gets a Kiroshi
 * and a surgery table. Every vanilla chest, the bonus chest included, also gets a 5% pool holding
 * seven cyberware items.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.LootTableLoadEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;

@EventBusSubscriber(modid = "sandevistan")
public final class ChestLootEvents {
    private static final float CHEST_LOOT_CHANCE = 0.05F;
    private static final String CHEST_POOL_NAME = "sandevistan_random_cyberware";

    private ChestLootEvents() {
    }

    @SubscribeEvent
    public static void addCyberwareToVanillaChests(LootTableLoadEvent event) {
        ResourceLocation lootTableId = event.getName();
        if (!"minecraft".equals(lootTableId.getNamespace()) || !lootTableId.getPath().startsWith("chests/")) {
            return;
        }

        // Each of these pools holds a single unconditioned entry, so both items always appear in
        // the bonus chest.
        if ("chests/spawn_bonus_chest".equals(lootTableId.getPath())) {
            event.getTable().addPool(LootPool.lootPool()
                .name("sandevistan_bonus_kiroshi")
                .add(LootItem.lootTableItem(SandevistanMod.KIROSHI.get()))
                .build());
            event.getTable().addPool(LootPool.lootPool()
                .name("sandevistan_bonus_surgery_table")
                .add(LootItem.lootTableItem(SandevistanMod.SURGERY_TABLE_ITEM.get()))
                .build());
        }

        // This pool is added to the bonus chest as well, so a second Kiroshi can appear there. The
        // seven entries share the 5% equally, about 0.71% each per chest.
        event.getTable().addPool(LootPool.lootPool()
            .name(CHEST_POOL_NAME)
            .when(LootItemRandomChanceCondition.randomChance(CHEST_LOOT_CHANCE))
            .add(LootItem.lootTableItem(SandevistanMod.APOGEE_SANDEVISTAN.get()))
            .add(LootItem.lootTableItem(SandevistanMod.OPTICAL_CAMO.get()))
            .add(LootItem.lootTableItem(SandevistanMod.KIROSHI.get()))
            .add(LootItem.lootTableItem(SandevistanMod.REINFORCED_TENDON.get()))
            .add(LootItem.lootTableItem(SandevistanMod.GORILLA_ARMS.get()))
            .add(LootItem.lootTableItem(SandevistanMod.MAXDOC_MK5.get()))
            .add(LootItem.lootTableItem(SandevistanMod.BERSERK_MK5.get()))
            .build());
    }
}
