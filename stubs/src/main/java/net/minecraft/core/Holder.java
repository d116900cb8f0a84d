package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's {@code Holder}: a reference to a (registered) value. */
public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }
    /** The key the value is registered under, looked up in the built-in registries. */
    default Optional<ResourceKey<T>> unwrapKey() { return BuiltInRegistries.findKey(value()); }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default boolean is(TagKey<T> tag) {
        return tag.contains(this) || tag.contains(value()) || unwrapKey().map(tag::contains).orElse(false);
    }
    default boolean is(Holder<T> other) { return other == this || other.value() == value(); }
    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }
    /** No tag files are read, so a holder lists no tags. */
    default Stream<TagKey<T>> tags() { return Stream.empty(); }
    default Either<ResourceKey<T>, T> unwrap() {
        return unwrapKey().<Either<ResourceKey<T>, T>>map(Either::left).orElseGet(() -> Either.right(value()));
    }
    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }
    /** There is one registry set, so a holder serializes anywhere. */
    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    enum Kind { REFERENCE, DIRECT }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A holder made directly from a value (its key, if any, is still found in the registries). */
    record Direct<T>(T value) implements Holder<T> {}

    /** A holder of a value registered in a {@link Registry} under a key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }
        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        void bind(T v) { value = v; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
