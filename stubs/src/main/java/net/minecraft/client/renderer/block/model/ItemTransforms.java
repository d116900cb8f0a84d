package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** Stand-in for Minecraft's {@code ItemTransforms}: an item model's transform per display context. */
public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());

    private final Map<ItemDisplayContext, ItemTransform> transforms;

    /**
     * Unlike Minecraft's ItemTransforms, which takes one transform per display context as its own
     * argument, this stub takes them as a map.
     */
    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
        this.transforms = transforms.isEmpty() ? Map.of() : new EnumMap<>(transforms);
    }

    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
