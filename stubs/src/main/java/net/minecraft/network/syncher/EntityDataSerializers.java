package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's {@code EntityDataSerializers}: the value types the project syncs. */
public final class EntityDataSerializers {
    /**
     * Each is a bare marker with no stream codec, unlike Minecraft's serializers, which encode
     * values.
     */
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.simple();

    private EntityDataSerializers() {}
}
