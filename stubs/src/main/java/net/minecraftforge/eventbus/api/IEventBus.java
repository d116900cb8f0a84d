package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge's {@code IEventBus}; {@link EventBus} is the implementation. */
public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer);

    /** Posts the event to its listeners; true when it ends canceled. */
    boolean post(Event event);
}
