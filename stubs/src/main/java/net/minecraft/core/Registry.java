package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's {@code Registry}: a real map-backed registry of ids to values, in
 * registration order. A registry made with a default id answers unknown ids with that entry.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }
    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }
    /** Registers the value and returns its holder. */
    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.add(id, value);
    }

    /** Adds an entry; an id or value already present is refused. */
    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        // The registry is never frozen, so entries can be added at any time; Minecraft's
        // registries throw once they are frozen after startup.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }
    public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value); }
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultId;
    }
    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byId.values().forEach(r -> out.put(r.key(), r.value()));
        return out.entrySet();
    }
    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }
    public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    /**
     * Only the key's location is looked up, so a key naming another registry still finds an entry
     * with the same id; Minecraft matches the whole key, registry included.
     */
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }
    public Stream<Holder.Reference<T>> holders() { return byId.values().stream(); }
    /** This registry seen as a {@link HolderLookup}. */
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
