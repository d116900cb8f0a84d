/*
 * Forwards particle provider registration to the wrapped Forge event through two routes, which the
 * Forge event keeps apart.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class RegisterParticleProvidersEvent extends Event {
    private final net.minecraftforge.client.event.RegisterParticleProvidersEvent forge;

    public RegisterParticleProvidersEvent(net.minecraftforge.client.event.RegisterParticleProvidersEvent forge) {
        this.forge = forge;
    }

    /**
     * The generic T ties the registration to the particle type's options class, so a mismatched
     * pair fails to compile rather than at runtime.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> particleReg) {
        forge.registerSpriteSet(type, particleReg);
    }

    /**
     * Uses the same type pairing as registerSpriteSet, but passes a plain provider with no sprite
     * set involved.
     */
    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> particleSup) {
        forge.registerSpecial(type, particleSup);
    }
}
