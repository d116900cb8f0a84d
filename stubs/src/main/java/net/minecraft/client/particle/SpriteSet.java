package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for Minecraft's {@code SpriteSet}: the frames of a particle, picked by age. */
@FunctionalInterface
public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);
}
