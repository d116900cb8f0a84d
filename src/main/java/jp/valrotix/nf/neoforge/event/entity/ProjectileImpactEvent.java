/*
 * Wraps a Forge ProjectileImpactEvent, exposing the projectile and its hit result. Cancellation is
 * not stored separately: it is read from and written to the wrapped event's impact result, so both
 * views stay in step.
 */
package jp.valrotix.nf.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

/**
 * NeoForge {@code ProjectileImpactEvent}, backed by the Forge original; canceling maps to the
 * Forge {@code SKIP_ENTITY} impact result.
 */
public class ProjectileImpactEvent extends EntityEvent {
    /**
     * The projectile is passed to the base class as the event's entity.
     */
    private final net.minecraftforge.event.entity.ProjectileImpactEvent event;

    public ProjectileImpactEvent(net.minecraftforge.event.entity.ProjectileImpactEvent event) {
        super(event, event.getProjectile());
        this.event = event;
    }

    public Projectile getProjectile() {
        return event.getProjectile();
    }

    public HitResult getRayTraceResult() {
        return event.getRayTraceResult();
    }

    @Override
    public boolean isCanceled() {
        // Reads as canceled only for SKIP_ENTITY; any other impact result reads as not canceled.
        return event.getImpactResult()
                == net.minecraftforge.event.entity.ProjectileImpactEvent.ImpactResult.SKIP_ENTITY;
    }

    @Override
    public void setCanceled(boolean canceled) {
        // Clearing the cancel always sets DEFAULT, replacing whatever other result the Forge event
        // held.
        event.setImpactResult(canceled
                ? net.minecraftforge.event.entity.ProjectileImpactEvent.ImpactResult.SKIP_ENTITY
                : net.minecraftforge.event.entity.ProjectileImpactEvent.ImpactResult.DEFAULT);
    }
}
