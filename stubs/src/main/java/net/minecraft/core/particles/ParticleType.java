package net.minecraft.core.particles;

/** Stand-in for Minecraft's {@code ParticleType}: a kind of particle (drawing is not done). */
public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    public boolean getOverrideLimiter() { return overrideLimiter; }
}
