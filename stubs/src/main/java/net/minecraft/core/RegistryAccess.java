package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Stand-in for Minecraft's {@code RegistryAccess}: the built-in registries, plus the data-driven
 * ones (damage types, structures, ...) that are made empty on first use and filled by whoever loads them.
 */
public class RegistryAccess implements HolderLookup.Provider {
    /** The one registry access of the stand-in (there is a single server). */
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> dynamic = new ConcurrentHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(key.location());
        if (builtIn != null) return (Registry<E>) builtIn;
        return (Registry<E>) dynamic.computeIfAbsent(key, k -> new Registry((ResourceKey) k));
    }
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.of(registryOrThrow(key));
    }
    @Override public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.of(this.<T>registryOrThrow(key).asLookup());
    }
}
