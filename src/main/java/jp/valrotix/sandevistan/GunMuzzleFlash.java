package jp.valrotix.sandevistan;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The muzzle flash of a fired round, as {@link GunLogic} shows it for the catalog guns. */
public final class GunMuzzleFlash {
    private GunMuzzleFlash() {}

    /** A flash, a small burst of flame and a little smoke at the muzzle; server side only. */
    public static void show(Level level, Vec3 muzzle) {
        if (!(level instanceof ServerLevel server)) return;
        server.sendParticles(ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.SMALL_FLAME, muzzle.x, muzzle.y, muzzle.z, 3, 0.02, 0.02, 0.02, 0.02);
        server.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 2, 0.03, 0.03, 0.03, 0.01);
    }
}
