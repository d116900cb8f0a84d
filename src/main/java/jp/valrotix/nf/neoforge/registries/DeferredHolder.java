/*
 * Pairs a fixed resource key with a value that bind fills in. Queries that need only the key work
 * at any time: matching by id, key or predicate, unwrap, unwrapKey, getKey and getId. Tag, holder
 * and owner queries go through the registry's own holder for the key, so they work only once the
 * entry is registered.
 */
package jp.valrotix.nf.neoforge.registries;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry entry that is bound when its register's {@link RegisterEvent} runs. Reading it
 * before then throws.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    /**
     * Null until bind is called; get, value and isBound all read it.
     */
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /**
     * Package-private; DeferredRegister.onRegister calls it right after registering the value
     * under this holder's id.
     */
    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry entry not bound yet: " + key.location());
        }
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return value != null;
    }

    /** The registry's own holder of this entry, which knows its tags and its owner. */
    @SuppressWarnings("unchecked")
    private Holder<R> registered() {
        // Finds this entry's registry in the root registry by the key's registry key, then fetches
        // the holder; getHolderOrThrow throws if the entry is not registered yet.
        return ((Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry())).getHolderOrThrow(key);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return key.location().equals(id);
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    @Override
    public boolean is(Predicate<ResourceKey<R>> predicate) {
        return predicate.test(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        // Tags live on the registry's holder, not here, so this call needs the entry registered.
        return registered().is(tag);
    }

    @Override
    public boolean is(Holder<R> other) {
        return registered().is(other);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return registered().tags();
    }

    @Override
    public Either<ResourceKey<R>, R> unwrap() {
        // Always the key side, even after binding, in line with kind() reporting REFERENCE.
        return Either.left(key);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Kind kind() {
        // REFERENCE, because the holder is identified by its key rather than carrying a direct
        // value.
        return Kind.REFERENCE;
    }

    @Override
    public boolean canSerializeIn(HolderOwner<R> owner) {
        return registered().canSerializeIn(owner);
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }
}
