/*
 * Exercises ShimBus dispatch on a Ping event, a SubPing subtype and a holder of static listeners:
 * ordering by priority and then by registration, cancellation, and isolation of a listener that
 * throws. SEEN is shared static state, so each test clears it before posting.
 */
package jp.valrotix.nf.shim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.Event;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

class ShimBusTest {
    static final List<String> SEEN = new ArrayList<>();

    static class Ping extends Event {}
    static class SubPing extends Ping {}

    static final class Listeners {
        @SubscribeEvent(priority = EventPriority.LOW)
        static void low(Ping e) { SEEN.add("low"); }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        static void first(Ping e) { SEEN.add("highest"); e.setCanceled(true); }

        @SubscribeEvent
        static void normal(Ping e) { SEEN.add("normal"); }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        static void last(Ping e) { SEEN.add("lowest-sees-canceled"); }

        static void notAnnotated(Ping e) { SEEN.add("never"); }
    }

    @Test
    void priorityThenRegistrationOrderAndCancel() {
        SEEN.clear();
        // A null Forge bus is enough because these tests post directly on the shim.
        ShimBus bus = new ShimBus("test", null);
        bus.addListener(EventPriority.HIGHEST, Ping.class, e -> SEEN.add("highest-2"));
        bus.registerStatics(Listeners.class);
        // A SubPing reaches listeners registered for Ping, and post hands the event back so its
        // canceled flag can be checked.
        Ping posted = bus.post(new SubPing());
        // The HIGHEST static cancels; the lambda registered before it at the same priority still ran
        // first, and only the listener that asked for canceled events runs afterwards.
        assertEquals(List.of("highest-2", "highest", "lowest-sees-canceled"), SEEN);
        assertEquals(true, posted.isCanceled());
    }

    @Test
    void aThrowingListenerDoesNotStopTheOthers() {
        SEEN.clear();
        ShimBus bus = new ShimBus("test", null);
        // This listener throws; the bus still runs the next one, so SEEN ends up holding just
        // "after" and post returns normally.
        bus.addListener(Ping.class, e -> { throw new IllegalStateException("boom"); });
        bus.addListener(Ping.class, e -> SEEN.add("after"));
        bus.post(new Ping());
        assertEquals(List.of("after"), SEEN);
    }
}
