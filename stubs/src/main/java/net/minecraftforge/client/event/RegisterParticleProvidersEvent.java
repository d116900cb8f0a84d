package net.minecraftforge.client.event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code RegisterParticleProvidersEvent}: particles are not drawn, so registration does nothing. */
public class RegisterParticleProvidersEvent extends Event {
    /**
     * Forge hands each registration to the particle engine, but these bodies drop it.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              ParticleEngine.SpriteParticleRegistration<T> registration) {
    }

    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
    }
}
