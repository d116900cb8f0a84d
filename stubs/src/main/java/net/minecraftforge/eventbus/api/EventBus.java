package net.minecraftforge.eventbus.api;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for Forge's event bus. Listeners run by priority, then in registration order; a
 * listener gets every event assignable to its type; once an event is canceled, listeners that did
 * not ask for canceled events are skipped. Listener exceptions reach the poster.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled,
                            Consumer<Object> call, long order) {}

    private static final Comparator<Listener> ORDER =
            Comparator.comparing(Listener::priority).thenComparingLong(Listener::order);

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long counter;

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled,
                                                           Class<T> type, Consumer<T> consumer) {
        listeners.add(new Listener(type, priority, receiveCanceled, (Consumer<Object>) (Consumer<?>) consumer, counter++));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners.stream().filter(l -> l.type().isInstance(event)).sorted(ORDER).toList()) {
            if (!event.isCanceled() || listener.receiveCanceled()) {
                listener.call().accept(event);
            }
        }
        return event.isCanceled();
    }
}
