/*
 * Cancels each MaxTacEntity as it joins a level, whether newly spawned or loaded with saved
 * chunks, so none remain in the world.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "sandevistan")
public final class OldMaxTacRemoval {
    private OldMaxTacRemoval() {}

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof MaxTacEntity) {
            event.setCanceled(true);
        }
    }
}
