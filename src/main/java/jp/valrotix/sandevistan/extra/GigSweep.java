/*
 * Runs on the server once every 40 player ticks and reads each stack's gig id through Gigs.gigId.
 * It checks that id against the quest ids from VillageQuests.
 */
package jp.valrotix.sandevistan.extra;

import java.util.HashSet;
import java.util.Set;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.Gigs;
import jp.valrotix.sandevistan.VillageQuests;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Periodic inventory sweep: a gig item whose id is no longer among the player's
 * active quests is removed from the inventory.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class GigSweep {
    private GigSweep() {}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs on ticks 7, 47, 87 and so on.
        if (player.tickCount % 40 != 7) return;
        Inventory inv = player.getInventory();
        Set<Long> active = null;
        boolean changed = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            long id = Gigs.gigId(stack);
            // A negative id means the stack is not a gig.
            if (id < 0) continue;
            // Builds the quest id set lazily when the first gig stack is found, then reuses it for
            // the rest of the scan.
            if (active == null) {
                active = new HashSet<>();
                for (CompoundTag quest : VillageQuests.quests(player)) active.add(quest.getLong("Id"));
            }
            if (!active.contains(id)) {
                inv.setItem(i, ItemStack.EMPTY);
                changed = true;
            }
        }
        // Marks the inventory dirty and syncs it to the client only when something was removed.
        if (changed) {
            inv.setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }
}
