package net.minecraft.core.particles;

/** Stand-in for Minecraft's {@code ParticleType}: a kind of particle (drawing is not done). */
public abstract class ParticleType<T extends ParticleOptions> {
    /** The flag (shown past the particle limit) does not matter here: nothing is drawn. */
    protected ParticleType(boolean overrideLimiter) {}
}
