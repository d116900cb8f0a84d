/*
 * Assigns a loot table to a freshly placed chest or barrel, chosen from the block's state string.
 * Chest strings use chests/armory and barrel strings use chests/supply in the arasakatower
 * namespace; any other string is ignored.
 */
package jp.valrotix.arasakatower;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;

/**
 * 配置済みのチェスト・樽へ戦利品テーブルを割り当てる。
 */
public final class TowerLoot {

    private TowerLoot() {}

    public static void apply(ServerLevel level, BlockPos pos, String stateId) {
        if (stateId == null) return;
        String tableId;
        if (stateId.startsWith("minecraft:chest")) {
            tableId = "chests/armory";
        } else if (stateId.startsWith("minecraft:barrel")) {
            tableId = "chests/supply";
        } else {
            return;
        }
        try {
            // Returns quietly when the block at pos has no randomizable container, for example
            // when the block was not placed.
            if (!(level.getBlockEntity(pos) instanceof RandomizableContainer container)) return;
            // The seed is nanoTime XORed with pos.hashCode() times the constant, since * binds
            // tighter than ^.
            container.setLootTable(
                ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.fromNamespaceAndPath("arasakatower", tableId)),
                System.nanoTime() ^ pos.hashCode() * 0x9E3779B97F4A7C15L);
        } catch (Throwable ignored) {
            // 中身なしで残るだけで、建築は続ける
        }
    }
}
