/*
 * Declares a per-minute spawn chance of zero and a player-tick handler with an empty body, so this
 * class spawns nothing.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

/**
 * Natural spawn roll for scavengers; currently disabled.
 */
public final class ScavengerSpawns {
    public static final float CHANCE_PER_MINUTE = 0.00f;

    private ScavengerSpawns() {
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
    }
}
