package jp.valrotix.sandevistan;

import java.util.IdentityHashMap;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityLeaveLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.phys.Vec3;

/**
 * Slows hurting projectiles (fire charges, wither skulls, dragon fireballs)
 * near a player with an active Sandevistan. The field refreshes the slowdown
 * periodically; once it stops being refreshed, the projectile returns to its
 * normal speed.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class HurtingProjectileTimeDilation {

    /** Field radius around an active player. */
    private static final double RADIUS = 100.0;
    /**
     * Squared distance for comparisons: 100 blocks gives 10,000.
     */
    private static final double RADIUS_SQ = RADIUS * RADIUS;

    /** Ticks a slowdown lasts after the field last refreshed it. */
    private static final long KEEP_ALIVE = 10L;

    /**
     * Keyed by instance identity rather than equals. Entries leave on release or when the
     * projectile is removed.
     */
    private static final Map<AbstractHurtingProjectile, State> ACTIVE =
            new IdentityHashMap<>();

    private HurtingProjectileTimeDilation() {}

    /**
     * Slow a projectile that spawns inside an active field. Outside a field the
     * vanilla velocity stays untouched.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!SandevistanAbility.hasAnyActive()) return;
        if (!(event.getEntity() instanceof AbstractHurtingProjectile projectile)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        double scale = activeScaleNear(level, projectile);
        if (scale < 1.0) {
            begin(projectile, level.getGameTime(), scale);
        }
    }

    /**
     * Drop the entry of a projectile that leaves its level (chunk unload or
     * dimension change), since it will not tick here again.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractHurtingProjectile projectile)) return;
        if (!(event.getLevel() instanceof ServerLevel)) return;
        ACTIVE.remove(projectile);
    }

    /**
     * Before vanilla moves the projectile, restore the slowed velocity, or
     * release the projectile once the slowdown has expired.
     */
    @SubscribeEvent
    public static void pre(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractHurtingProjectile projectile)) return;
        if (projectile.level().isClientSide) return;

        long now = projectile.level().getGameTime();
        State state = ACTIVE.get(projectile);

        // Stagger field checks so a large projectile swarm does not scan the
        // player list every tick.
        boolean refreshField = Math.floorMod(projectile.tickCount + projectile.getId(), 4) == 0;
        if (refreshField) {
            double scale = activeScaleNear((ServerLevel) projectile.level(), projectile);
            if (scale < 1.0) {
                if (state == null) {
                    begin(projectile, now, scale);
                    // begin already applied the slow velocity, so only the new state needs picking
                    // up.
                    state = ACTIVE.get(projectile);
                } else {
                    state.scale = scale;
                    state.until = now + KEEP_ALIVE;
                }
            }
        }

        if (state == null) return;

        // Expiry is handled before vanilla moves the projectile, so the release velocity is used
        // this tick.
        if (projectile.isRemoved() || now >= state.until) {
            release(projectile, state);
            ACTIVE.remove(projectile);
            return;
        }

        // The slow velocity is reapplied because vanilla keeps the full velocity. beforeVanilla
        // records the baseline that post compares against.
        projectile.setDeltaMovement(state.slowVelocity);
        state.beforeVanilla = state.slowVelocity;
    }

    /**
     * Vanilla just updated the velocity. Scale only this tick's change to it
     * by the time scale.
     */
    @SubscribeEvent
    public static void post(EntityTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        if (!(event.getEntity() instanceof AbstractHurtingProjectile projectile)) return;
        if (projectile.level().isClientSide) return;

        State state = ACTIVE.get(projectile);
        if (state == null) return; // not slowed
        if (projectile.isRemoved()) {
            ACTIVE.remove(projectile);
            return;
        }

        Vec3 vanillaAfter = projectile.getDeltaMovement();
        Vec3 vanillaChange = vanillaAfter.subtract(state.beforeVanilla);
        // Only the change is scaled. A slow speed of 0.5 that vanilla raises to 0.55, at scale
        // 0.2, becomes 0.5 + 0.05 * 0.2 = 0.51.
        Vec3 nextSlow = state.beforeVanilla.add(vanillaChange.scale(state.scale));
        state.slowVelocity = nextSlow;
        projectile.setDeltaMovement(nextSlow);
    }

    private static void begin(AbstractHurtingProjectile projectile, long now, double scale) {
        Vec3 normal = projectile.getDeltaMovement();
        Vec3 slow = normal.scale(scale);
        // The launch velocity is kept at full speed so release can restore it.
        ACTIVE.put(projectile, new State(now + KEEP_ALIVE, normal, slow, slow, scale));
        projectile.setDeltaMovement(slow);
    }

    /**
     * Restore the launch velocity plus whatever velocity was accumulated while
     * slowed.
     */
    private static void release(AbstractHurtingProjectile projectile, State state) {
        if (!projectile.isRemoved()) {
            Vec3 launchSlow = state.launchVelocity.scale(state.scale);
            // Launch (1,0,0) at scale 0.2 gives 0.2. A slow velocity of 0.25 means 0.05 was
            // gained, so the projectile is released at 1.05. The current scale is used, which may
            // differ from the scale at begin.
            Vec3 accumulated = state.slowVelocity.subtract(launchSlow);
            projectile.setDeltaMovement(state.launchVelocity.add(accumulated));
        }
    }

    /**
     * Strongest (lowest) time scale of the active players in range, or 1.0 if
     * none.
     */
    private static double activeScaleNear(ServerLevel level, Entity entity) {
        if (!SandevistanAbility.hasAnyActive()) return 1.0;
        double scale = 1.0;
        for (ServerPlayer player : level.players()) {
            if (!SandevistanAbility.isActive(player)) continue;
            if (player.distanceToSqr(entity) <= RADIUS_SQ) {
                scale = Math.min(scale, SandevistanAbility.timeScaleFor(player));
            }
        }
        return scale;
    }

    private static final class State {
        long until;
        final Vec3 launchVelocity;
        Vec3 slowVelocity;
        Vec3 beforeVanilla;
        double scale;

        State(long until, Vec3 launchVelocity, Vec3 slowVelocity,
                Vec3 beforeVanilla, double scale) {
            this.until = until;
            this.launchVelocity = launchVelocity;
            this.slowVelocity = slowVelocity;
            this.beforeVanilla = beforeVanilla;
            this.scale = scale;
        }
    }
}
