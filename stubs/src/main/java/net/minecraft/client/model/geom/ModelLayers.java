package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code ModelLayers}: the vanilla layers this project bakes. */
public final class ModelLayers {
    /**
     * Only four of the game's many model layers are defined in this stub.
     */
    public static final ModelLayerLocation PLAYER = layer("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = layer("player_slim", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = layer("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = layer("player", "outer_armor");

    private ModelLayers() {}

    private static ModelLayerLocation layer(String path, String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", path), name);
    }
}
