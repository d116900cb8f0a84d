/*
 * Forwards to QuickhackExtras.line, letting code outside this package draw its dotted particle
 * lines.
 */
package jp.valrotix.sandevistan.hack;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Public access to the package-private particle line helper. */
public final class QuickhackExtrasAccess {
    private QuickhackExtrasAccess() {
    }

    public static void line(ServerLevel level, Vec3 a, Vec3 b, DustParticleOptions p) {
        QuickhackExtras.line(level, a, b, p);
    }
}
