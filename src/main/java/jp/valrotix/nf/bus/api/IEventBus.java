package jp.valrotix.nf.bus.api;

import java.util.function.Consumer;

/**
 * The NeoForge-style event-bus surface: listeners bound by the listener's parameter type,
 * explicit-class listeners, and priority ordering.
 */
public interface IEventBus {

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Class<T> type, Consumer<T> listener);

    /** Posts the event and returns it. */
    <T extends Event> T post(T event);
}
