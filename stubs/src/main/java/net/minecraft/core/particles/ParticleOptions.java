package net.minecraft.core.particles;

/** Stand-in for Minecraft's {@code ParticleOptions}: what a particle to show is. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
