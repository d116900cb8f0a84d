/*
 * Describes one kind of per-entity attachment: a factory for default values, an optional codec for
 * saving, and whether the value survives a death copy. Builder collects these settings and build()
 * fixes them. bindId later gives the type an id and records it in Attachments.TYPES. Attachments
 * will only load or save a value once the type has both an id and a codec.
 */
package jp.valrotix.nf.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** NeoForge-style attachment type, immutable once built. */
public final class AttachmentType<T> {

    final Function<Object, T> factory;
    final Codec<T> codec;
    final boolean copyOnDeath;
    ResourceLocation id;

    private AttachmentType(Builder<T> builder) {
        this.factory = builder.factory;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** Binds the id and registers the type under it; the first binding wins. */
    public void bindId(ResourceLocation id) {
        if (this.id == null) {
            this.id = id;
            Attachments.TYPES.put(id, this);
        }
    }

    public ResourceLocation id() {
        return id;
    }

    public static <T> Builder<T> builder(Supplier<T> factory) {
        // This form ignores the entity passed to the factory.
        return new Builder<>(entity -> factory.get());
    }

    public static <T> Builder<T> builder(Function<Object, T> factory) {
        return new Builder<>(factory);
    }

    public static final class Builder<T> {
        private final Function<Object, T> factory;
        /**
         * Stays null unless serialize is called, and then values live only in the memory cache.
         */
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Function<Object, T> factory) {
            this.factory = factory;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
