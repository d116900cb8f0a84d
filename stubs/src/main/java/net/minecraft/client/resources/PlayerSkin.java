package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code PlayerSkin}: a skin texture and its arm model. */
public record PlayerSkin(ResourceLocation texture, Model model) {
    /** The two arm widths. */
    public enum Model {
        SLIM, WIDE
    }
}
