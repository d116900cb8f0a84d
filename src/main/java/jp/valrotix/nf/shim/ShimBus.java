/*
 * Implements a small event bus for the shim API. Listeners come from consumers, whose event type
 * is given or resolved from their generic signature, or from static annotated methods. post sends
 * an event to every listener whose registered type is a supertype of the event's runtime class,
 * ordered by priority and then by registration. Matching, sorted lists are memoized per runtime
 * class and thrown away whenever a listener is added. Listener exceptions are logged rather than
 * propagated, with the one exception noted in post. The bus also exposes the Forge mod bus it was
 * built with.
 */
package jp.valrotix.nf.shim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import jp.valrotix.nf.bus.api.Event;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.IEventBus;
import jp.valrotix.nf.bus.api.SubscribeEvent;

import net.jodah.typetools.TypeResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShimBus implements IEventBus {

    /**
     * Shared logger, also used by ShimNetwork for payload errors.
     */
    static final Logger LOG = LoggerFactory.getLogger("sandevistan-forge");

    /**
     * priority holds the enum ordinal; order is a registration sequence number used to break ties
     * between equal priorities.
     */
    private record Listener(Class<?> type, int priority, boolean receiveCanceled,
                            Consumer<Object> call, String name, long order) {
    }

    private final String name;
    /**
     * Copy-on-write lets post iterate a snapshot while another thread adds a listener.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the exact runtime event class, not the registered type; one subclass posted once
     * gets its own entry.
     */
    private final Map<Class<?>, List<Listener>> cache = new ConcurrentHashMap<>();
    /**
     * Only changed inside the synchronized add, so sequence numbers stay unique.
     */
    private long counter;

    public ShimBus(String name, net.minecraftforge.eventbus.api.IEventBus forgeModBus) {
        this.name = name;
        this.forgeModBus = forgeModBus;
    }

    /**
     * Builds and caches the sorted list for this type as a side effect.
     */
    public boolean hasListeners(Class<?> eventType) {
        return !listenersFor(eventType).isEmpty();
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled,
                                  Consumer<Object> call, String listenerName) {
        listeners.add(new Listener(type, priority.ordinal(), receiveCanceled, call, listenerName, counter++));
        // Cleared on every add so a class already posted picks up the new listener; without this
        // it would keep its stale list.
        cache.clear();
    }

    private List<Listener> listenersFor(Class<?> type) {
        // A listener registered for a supertype, such as a base event class, matches every
        // subclass posted.
        return cache.computeIfAbsent(type, t -> {
            List<Listener> out = new ArrayList<>();
            for (Listener listener : listeners) {
                if (listener.type().isAssignableFrom(t)) {
                    out.add(listener);
                }
            }
            // Ascending ordinal, then registration order: two listeners of equal priority added
            // with order 3 and 7 run 3 first, then 7.
            out.sort(Comparator.comparingInt(Listener::priority)
                    .thenComparingLong(Listener::order));
            return out;
        });
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = null;
        try {
            // Reads the event type from the consumer's generic Consumer argument; lambdas whose
            // type cannot be recovered fall through to the check below.
            type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        } catch (Throwable ignored) {
        }
        // An unresolved type is logged and the listener is dropped; no exception reaches the
        // caller.
        if (type == null || type == TypeResolver.Unknown.class) {
            LOG.error("[{}] could not resolve the event type of listener {}", name, consumer);
            return;
        }
        add(type, EventPriority.NORMAL, false, (Consumer<Object>) (Consumer<?>) consumer, consumer.toString());
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        // The explicit type skips resolution, so this overload also works where the type cannot be
        // recovered from the lambda.
        add(eventType, EventPriority.NORMAL, false, (Consumer<Object>) (Consumer<?>) consumer, consumer.toString());
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, priority, false, (Consumer<Object>) (Consumer<?>) consumer, consumer.toString());
    }

    /** Registers every {@code @jp.valrotix.nf.bus.api.SubscribeEvent} static method on {@code owner}. */
    public void registerStatics(Class<?> owner) {
        // Only methods declared directly on owner are scanned; inherited ones are not.
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            // Methods without the annotation, instance methods and methods with other than one
            // parameter are skipped silently.
            if (annotation == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            // The single parameter's type becomes the event type matched in listenersFor.
            Class<?> type = method.getParameterTypes()[0];
            try {
                // Needed so private or package-private handlers in other classes can be
                // unreflected.
                method.setAccessible(true);
                // A method handle avoids a reflective call per event
                MethodHandle handle = MethodHandles.lookup().unreflect(method);
                String listenerName = owner.getName() + "." + method.getName();
                // Unchecked exceptions and errors pass through unchanged; checked ones are wrapped
                // so the Consumer can throw them.
                add(type, annotation.priority(), annotation.receiveCanceled(), event -> {
                    try {
                        handle.invoke(event);
                    } catch (RuntimeException | Error error) {
                        throw error;
                    } catch (Throwable throwable) {
                        throw new RuntimeException(throwable);
                    }
                }, listenerName);
            } catch (Throwable t) {
                // A failure on one method is logged and the loop continues with the rest.
                LOG.error("[{}] could not register {}.{}", name, owner.getName(), method.getName(), t);
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends Event> T post(T event) {
        // Looks up by the runtime class, so a posted subclass reaches listeners of its supertypes.
        for (Listener listener : listenersFor(event.getClass())) {
            // Checked before each listener, so once one listener cancels, later listeners run only
            // if they asked to receive cancelled events.
            if (event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            try {
                listener.call().accept(event);
            } catch (Throwable t) {
                // Only fatal VM errors (other than stack overflow) escape; everything else is logged
                if (t instanceof Error error && !(t instanceof LinkageError)
                        && !(t instanceof AssertionError) && !(t instanceof StackOverflowError)
                        && t instanceof VirtualMachineError) {
                    throw error;
                }
                // After logging, dispatch continues with the next listener.
                LOG.error("[{}] listener {} failed on {}", name, listener.name(),
                        event.getClass().getSimpleName(), t);
            }
        }
        // The same instance is returned so callers can read its cancelled state or anything
        // listeners set on it.
        return event;
    }

    /**
     * The Forge mod bus passed to the constructor, kept for code that must register on it
     * directly.
     */
    public final net.minecraftforge.eventbus.api.IEventBus forgeModBus;

}
