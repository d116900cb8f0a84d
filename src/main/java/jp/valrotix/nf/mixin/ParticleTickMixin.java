/*
 * A client mixin that replaces one call: inside the particle engine's per-particle tick, the
 * direct Particle.tick() becomes a call into SlowMo with that particle.
 */
package jp.valrotix.nf.mixin;

import jp.valrotix.sandevistan.client.SlowMo;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Routes the particle engine's tick of each particle through {@link SlowMo#tickParticle}. */
@Mixin(ParticleEngine.class)
public abstract class ParticleTickMixin {
    @Redirect(method = "tickParticle",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/Particle;tick()V"))
    private void sande$tick(Particle particle) {
        // Particle.tick() is not invoked here, so any tick the particle gets has to come from
        // SlowMo.tickParticle.
        SlowMo.tickParticle(particle);
    }
}
