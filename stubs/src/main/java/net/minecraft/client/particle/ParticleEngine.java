package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** Stand-in for Minecraft's {@code ParticleEngine}: only the provider-factory type the registration event takes. */
public class ParticleEngine {
    /** Builds a particle type's provider from its sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
