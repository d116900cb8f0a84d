package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code DefaultPlayerSkin}: a built-in skin picked from the player's id. */
public class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    private static final PlayerSkin SLIM = new PlayerSkin(
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM);

    /**
     * Minecraft picks from more built-in skins by the id's hash; this stub has only two, chosen by
     * the hash's lowest bit.
     */
    public static PlayerSkin get(UUID id) {
        return (id.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
