package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's {@code TagKey}. Its members are whatever the project or another
 * stand-in adds to {@link #members()} (empty otherwise): there are no tag files.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** The live member set of this tag: values, holders or keys, as the adder chose. */
    public Set<Object> members() {
        return MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet());
    }

    /** True when the value (or its holder or key, as added) is a member. */
    public boolean contains(Object value) {
        Set<Object> set = MEMBERS.get(this);
        return set != null && set.contains(value);
    }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
