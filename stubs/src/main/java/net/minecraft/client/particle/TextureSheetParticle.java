package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for Minecraft's {@code TextureSheetParticle}: a camera-facing quad showing one sprite; nothing is drawn. */
public abstract class TextureSheetParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {}

    /**
     * With no sprite set, the UVs span 0 to 1 here; the game's getters read the sprite and throw
     * when none is set.
     */
    protected float getU0() {
        return sprite == null ? 0 : sprite.getU0();
    }

    protected float getU1() {
        return sprite == null ? 1 : sprite.getU1();
    }

    protected float getV0() {
        return sprite == null ? 0 : sprite.getV0();
    }

    protected float getV1() {
        return sprite == null ? 1 : sprite.getV1();
    }
}
