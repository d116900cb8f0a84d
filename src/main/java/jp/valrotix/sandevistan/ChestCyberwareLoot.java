/*
 * Adds a pool to every vanilla chest loot table. On a 1.5% chance, the pool gives one cyberware
 * item, picked at equal weight from every type except the David and debug Sandevistans.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.LootTableLoadEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

@EventBusSubscriber(modid = "sandevistan")
public final class ChestCyberwareLoot {
    private static final float CHEST_CYBERWARE_CHANCE = 0.015F;
    private static final String POOL_NAME = "sandevistan_rare_cyberware";

    private ChestCyberwareLoot() {
    }

    @SubscribeEvent
    public static void addCyberwareToChestLoot(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // Only tables in the minecraft namespace whose path starts with chests/ are changed.
        if (!"minecraft".equals(id.getNamespace()) || !id.getPath().startsWith("chests/")) {
            return;
        }

        LootPool.Builder pool = LootPool.lootPool()
            .name(POOL_NAME)
            .setRolls(ConstantValue.exactly(1.0F))
            .when(LootItemRandomChanceCondition.randomChance(CHEST_CYBERWARE_CHANCE));

        // Entries use the default weight, so with N remaining types each has a 1.5%/N chance per
        // chest.
        for (CyberwareData.Type type : CyberwareData.TYPES) {
            if (type == CyberwareData.Type.DAVID_SANDEVISTAN || type == CyberwareData.Type.DEBUG_SANDEVISTAN) {
                continue;
            }
            pool.add(LootItem.lootTableItem(type.item()));
        }

        event.getTable().addPool(pool.build());
    }
}
