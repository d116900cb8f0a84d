/*
 * Runs on every entity tick but acts only for cyber skeletons on the server, on ticks where
 * tickCount % 40 equals 5. It checks each of the six gun slots with SkeletonGuns.gun, and for any
 * non-empty stack that fails it drops a copy at the skeleton and empties the slot.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.extra.SkeletonGuns;

import net.minecraft.world.item.ItemStack;

/**
 * Every 40 ticks, drops any carried gun a cyber skeleton cannot use and clears
 * its slot.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class SkeletonCleanup {
    private SkeletonCleanup() {
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CyberSkeletonEntity skeleton)) return;
        // The offset of 5 fires on ticks 5, 45, 85 and so on of each skeleton's own count.
        if (skeleton.level().isClientSide || skeleton.tickCount % 40 != 5) return;

        for (int slot = 0; slot < 6; slot++) {
            ItemStack stack = skeleton.getGun(slot);
            if (stack.isEmpty() || SkeletonGuns.gun(stack)) continue;
            // Drops a copy and then empties the slot, so the dropped entity and the skeleton never
            // share one stack.
            skeleton.spawnAtLocation(stack.copy());
            skeleton.setGun(slot, ItemStack.EMPTY);
        }
    }
}
