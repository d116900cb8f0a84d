/*
 * Subscribes to the post-phase player tick event, but the handler body is empty, so no tower is
 * ever created from here.
 */
package jp.valrotix.arasakatower;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

/** 自然湧きのタワー。現在は無効。 */
@EventBusSubscriber(modid = "arasakatower")
public final class TowerNaturalSpawn {

    /** 自然湧きタワーは作らない。 */
    public static final float CHANCE = 0.0F;

    private TowerNaturalSpawn() {}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // ランダム建築は行わない
    }
}
