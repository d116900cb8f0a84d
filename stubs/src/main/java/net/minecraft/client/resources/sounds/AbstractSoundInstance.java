package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's {@code AbstractSoundInstance}: the held sound settings. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.location = sound.getLocation();
        this.source = source;
        this.random = random;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public SoundSource getSource() { return source; }
    /**
     * This gives the stored pitch as is, while Minecraft's version multiplies it by a sample of
     * the resolved sound's own pitch.
     */
    @Override public float getPitch() { return pitch; }
    @Override public boolean isLooping() { return looping; }
    @Override public boolean isRelative() { return relative; }
}
