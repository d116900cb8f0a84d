/*
 * Exposes a Particle's position, per-tick velocity and age fields as Mixin-generated getter and
 * setter pairs, so other code can cast any Particle to this interface and read or overwrite those
 * fields directly.
 */
package jp.valrotix.nf.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class) public interface ParticleAccess {
    @Accessor("x") double sande$x();
    @Accessor("x") void sande$x(double v);
    @Accessor("y") double sande$y();
    @Accessor("y") void sande$y(double v);
    @Accessor("z") double sande$z();
    @Accessor("z") void sande$z(double v);
    @Accessor("xd") double sande$xd();
    @Accessor("xd") void sande$xd(double v);
    @Accessor("yd") double sande$yd();
    @Accessor("yd") void sande$yd(double v);
    @Accessor("zd") double sande$zd();
    @Accessor("zd") void sande$zd(double v);
    @Accessor("age") int sande$age();
    @Accessor("age") void sande$age(int v);
}
