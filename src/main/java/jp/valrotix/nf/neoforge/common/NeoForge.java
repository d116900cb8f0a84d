package jp.valrotix.nf.neoforge.common;

import jp.valrotix.nf.bus.api.IEventBus;
import jp.valrotix.nf.shim.ShimBus;

/**
 * {@code NeoForge.EVENT_BUS}, routed to the project's own shim bus.
 */
public final class NeoForge {
    public static final ShimBus GAME = new ShimBus("game", null);
    /**
     * The same instance as GAME, so posting to either reaches the same listeners.
     */
    public static final IEventBus EVENT_BUS = GAME;

    private NeoForge() {}
}
