/*
 * Caches attachment values per entity in memory and mirrors them into a compound in the entity's
 * persistent NBT. getData fills the cache lazily, while setData and flush write values back. copy
 * moves the NBT and clears the target's cache. The VALUES map is guarded by the class lock, and
 * each per-entity map by its own lock.
 */
package jp.valrotix.nf.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * The Forge-backed attachment store. Values live in a memory cache and mirror into the
 * entity's persistent NBT under {@value #ROOT}, encoded through the type's codec.
 */
public final class Attachments {

    /**
     * Filled by AttachmentType.bindId, and copy looks up copyOnDeath here by key.
     */
    static final Map<ResourceLocation, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();
    private static final String ROOT = "nfAttachments";

    /**
     * Weak keys let an entity's cache be collected with the entity. WeakHashMap is not
     * thread-safe, so every access holds the class lock.
     */
    private static final Map<Entity, Map<AttachmentType<?>, Object>> VALUES = new WeakHashMap<>();

    private Attachments() {}

    private static synchronized Map<AttachmentType<?>, Object> values(Entity entity) {
        return VALUES.computeIfAbsent(entity, e -> new HashMap<>());
    }

    /** get-or-create with the type's factory (NeoForge getData semantics). */
    public static <T> T getData(Entity entity, AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> values = values(entity);
        synchronized (values) {
            @SuppressWarnings("unchecked")
            T value = (T) values.get(type);
            // A miss first tries the saved NBT, so a persisted value is restored rather than
            // replaced by a new default. A cached null counts as a miss.
            if (value == null) {
                value = load(entity, type);
                if (value == null) {
                    value = type.factory.apply(entity);
                }
                // A factory default is cached but not written to NBT until setData or flush runs.
                values.put(type, value);
            }
            return value;
        }
    }

    /** NeoForge setData semantics: stores and returns the previous value. */
    public static <T> T setData(Entity entity, AttachmentType<T> type, T value) {
        Map<AttachmentType<?>, Object> values = values(entity);
        @SuppressWarnings("unchecked")
        T previous;
        synchronized (values) {
            previous = (T) values.put(type, value);
        }
        // Runs outside the map lock. Because store skips null, setting null changes only the
        // cache.
        store(entity, type, value);
        return previous;
    }

    public static boolean hasData(Entity entity, AttachmentType<?> type) {
        Map<AttachmentType<?>, Object> values = values(entity);
        synchronized (values) {
            if (values.containsKey(type)) {
                return true;
            }
        }
        // Falls back to the saved NBT, so a persisted value that is not yet cached still counts as
        // present.
        return type.id != null
                && entity.getPersistentData().getCompound(ROOT).contains(type.id.toString());
    }

    private static <T> T load(Entity entity, AttachmentType<T> type) {
        if (type.codec == null || type.id == null) {
            return null;
        }
        Tag tag = entity.getPersistentData().getCompound(ROOT).get(type.id.toString());
        if (tag == null) {
            return null;
        }
        // A decode failure gives null, which makes getData use the factory.
        return type.codec.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> void store(Entity entity, AttachmentType<T> type, Object value) {
        if (type.codec == null || type.id == null || value == null) {
            return;
        }
        type.codec.encodeStart(NbtOps.INSTANCE, (T) value).result().ifPresent(tag -> {
            var persistent = entity.getPersistentData();
            var root = persistent.getCompound(ROOT);
            root.put(type.id.toString(), tag);
            // getCompound returns a detached empty tag when ROOT is absent, so the compound is put
            // back to attach it.
            persistent.put(ROOT, root);
        });
    }

    /** Writes every cached attachment of the entity into its persistent data. */
    public static void flush(Entity entity) {
        Map<AttachmentType<?>, Object> values;
        synchronized (Attachments.class) {
            values = VALUES.get(entity);
        }
        if (values == null) {
            return;
        }
        synchronized (values) {
            values.forEach((type, value) -> store(entity, type, value));
        }
    }

    /** Copies attachment state from one entity to another; a death copy skips
     *  registered types without {@code copyOnDeath}. */
    public static void copy(Entity from, Entity to, boolean death) {
        flush(from);
        var source = from.getPersistentData().getCompound(ROOT);
        var copy = new CompoundTag();
        for (String key : source.getAllKeys()) {
            AttachmentType<?> type = TYPES.get(ResourceLocation.tryParse(key));
            // Keys with no registered type are copied even on a death copy.
            if (death && type != null && !type.copyOnDeath) {
                continue;
            }
            copy.put(key, source.get(key).copy());
        }
        // Replaces the target's whole ROOT compound, dropping attachments the source lacks.
        to.getPersistentData().put(ROOT, copy);
        synchronized (Attachments.class) {
            // Clears the target's cache so its next read decodes the copied NBT.
            VALUES.remove(to);
        }
    }
}
