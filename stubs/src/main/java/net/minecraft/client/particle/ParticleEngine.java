package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.client.SlowMo;

import net.minecraft.core.particles.ParticleOptions;

/**
 * Stand-in for Minecraft's {@code ParticleEngine}: the live particles, ticked each client tick and
 * dropped when dead; nothing is drawn. Also the provider-factory type the registration event takes.
 */
public class ParticleEngine {
    /** Live particles, in the order added. */
    public final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) tickParticle(p);
        particles.removeIf(p -> !p.isAlive());
    }

    private void tickParticle(Particle particle) {
        // The project's ParticleTickMixin routes this tick through SlowMo.tickParticle; the
        // stand-in cannot weave it, so it calls the same hook here.
        SlowMo.tickParticle(particle);
    }

    /** Builds a particle type's provider from its sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
