package jp.valrotix.sandevistan.extra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * MaxTac ship hit points — a server-side HP pool keyed to the ship. Only player
 * damage and explosions wear it down; hits by MaxTac operators are ignored.
 *
 * Default pool 2400, overridable with the system property sandevistan.avHull.
 */
public final class MaxTacShipHits {
    private MaxTacShipHits() {}

    /**
     * Read once at class load; a non-numeric property makes the class fail to initialise.
     */
    public static final float HULL = Float.parseFloat(System.getProperty("sandevistan.avHull", "2400"));

    /**
     * Weak keys end the pool with the entity object. Nothing is saved, so a reloaded ship starts
     * at a full hull. A pool exists only after the first counted hit.
     */
    private static final java.util.Map<Entity, float[]> HP = new java.util.WeakHashMap<>();

    public static boolean hurt(Entity e, net.minecraft.world.damagesource.DamageSource src,
                               float amt) {
        // !(amt <= 0) also turns away NaN. The method returns false for every hit this pool does
        // not take.
        if (e.level() instanceof ServerLevel sl && !e.isRemoved() && !(amt <= 0)) {
            // Friendly fire from the squad doesn't count; only players and
            // explosions wear the hull down.
            if (src.getEntity() instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity) return false;
            boolean player = src.getEntity() instanceof Player;
            boolean boom = src.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION);
            if (!player && !boom) return false;
            float[] hp = HP.computeIfAbsent(e, x -> new float[]{HULL});
            // Hits under 20 count at 60%; heavier hits count in full.
            hp[0] -= (amt < 20 ? amt * 0.6f : amt);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    e.getX(), e.getY(), e.getZ(), 6, 1.5, 0.6, 1.5, 0.2);
            sl.playSound(null, e.getX(), e.getY(), e.getZ(),
                    net.minecraft.sounds.SoundEvents.ANVIL_LAND, net.minecraft.sounds.SoundSource.HOSTILE,
                    0.6f, 1.7f);
            // With the default hull this is below 840.
            if (hp[0] < HULL * 0.35f) // smoking below 35% hull
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        e.getX(), e.getY() + 0.5, e.getZ(), 8, 1.5, 0.4, 1.5, 0.03);
            if (hp[0] <= 0) {
                // ExplosionInteraction.NONE leaves blocks unharmed.
                sl.explode(e, e.getX(), e.getY(), e.getZ(), 4f, false, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                        e.getX(), e.getY(), e.getZ(), 3, 2.0, 1.0, 2.0, 0);
                // Glowing orange chunks scatter, then a heavy smoke column lingers.
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                        e.getX(), e.getY(), e.getZ(), 40, 2.0, 1.0, 2.0, 0);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        e.getX(), e.getY(), e.getZ(), 60, 3.0, 1.5, 3.0, 0.05);
                sl.playSound(null, e.getX(), e.getY(), e.getZ(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 8f, 0.6f);
                // The entry is removed at once rather than left for garbage collection.
                HP.remove(e);
                e.ejectPassengers(); // riders are dropped before the wreck goes
                e.discard();
            }
            return true; // the hit is handled by the hull pool
        }
        return false;
    }

    /** 0..1 — remaining hull fraction of this ship. -1 = never damaged. Reads
     *  never create a pool entry. */
    public static float hull(Entity e) {
        float[] hp = HP.get(e);
        return hp == null ? -1f : Math.max(0f, hp[0] / HULL);
    }
}
