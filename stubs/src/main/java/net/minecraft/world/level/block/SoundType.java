package net.minecraft.world.level.block;


/** Stand-in for Minecraft's {@code SoundType}: the sounds of a block (volume and pitch only here). */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F), WOOD = new SoundType(1.0F, 1.0F), METAL = new SoundType(1.0F, 1.5F);
    public final float volume, pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
