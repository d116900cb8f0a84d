/*
 * Applies a player's selective world time scale to fuse timers and goal timers within 100 blocks.
 * tickSource forwards an active player's scale, when it is below 1, to tickFieldSource. That
 * method passes every mob in range to slowAttackGoals each tick, and passes creepers and primed
 * TNT to their control hooks every fifth tick. Fuse records in FUSES are restored and dropped by
 * onServerTick once the entity is removed or its until time passes, and releaseSource and
 * forceReleaseAll can end them earlier. timeScaleAt gives the lowest scale among active players in
 * range, and releaseSource uses it to decide whether anything still slows an entity.
 */
package jp.valrotix.sandevistan;

import java.util.IdentityHashMap;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;

@EventBusSubscriber(modid = "sandevistan")
public final class WorldTimeDilation {
    /**
     * Squared 100-block radius; the box queries below are narrowed to this sphere by
     * distanceToSqr.
     */
    private static final double RANGE_SQR = 100.0 * 100.0;
    private static final long REFRESH_TICKS = 10L;
    /**
     * Both maps are keyed by instance identity; GOAL_TIMERS keeps the last value returned for each
     * goal.
     */
    private static final Map<Entity, FuseState> FUSES = new IdentityHashMap<>();
    private static final Map<Goal, GoalTimerState> GOAL_TIMERS = new IdentityHashMap<>();

    private WorldTimeDilation() {}

    public static void tickSource(final ServerPlayer player) {
        if (!NewSandevistanRuntime.active(player)) return;
        final double scale = NewSandevistanRuntime.selectiveWorldScale(player);
        if (scale < 1.0) tickFieldSource(player, scale);
    }

    public static void tickFieldSource(final ServerPlayer player, final double scale) {
        final long now = player.level().getGameTime();
        for (final Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(100.0)))
            if (player.distanceToSqr(mob) <= RANGE_SQR) slowAttackGoals(mob, scale);
        // The same stagger as the entity scan: fuses are handled only when (now + player id) is a
        // multiple of 5.
        if (Math.floorMod(now + player.getId(), 5L) != 0L) return;
        for (final Creeper creeper : player.level().getEntitiesOfClass(Creeper.class, player.getBoundingBox().inflate(100.0)))
            if (player.distanceToSqr(creeper) <= RANGE_SQR) controlCreeper(creeper, scale, now);
        for (final PrimedTnt tnt : player.level().getEntitiesOfClass(PrimedTnt.class, player.getBoundingBox().inflate(100.0)))
            if (player.distanceToSqr(tnt) <= RANGE_SQR) controlTnt(tnt, scale, now);
    }

    private static void slowAttackGoals(final Mob mob, final double scale) {}

    /**
     * Moves a timer by only a scale fraction of the change observed since the last value returned.
     * The first call starts from the observed value and returns it unchanged; after that, previous
     * 0, observed 40 and scale 0.15 give 6, which becomes the new previous.
     */
    private static int slowTimer(final Goal goal, final int observed, final double scale) {
        final var state = GOAL_TIMERS.computeIfAbsent(goal, ignored -> new GoalTimerState(observed));
        final double corrected = state.previous + (observed - state.previous) * scale;
        final int result = (int) Math.round(corrected);
        state.previous = result;
        return result;
    }

    /**
     * Always 1.0 on the client. On the server it is the minimum of 1.0 and the scale of every
     * active player within range, whatever that player's level.
     */
    public static double timeScaleAt(final Entity entity) {
        if (entity.level().isClientSide) return 1.0;
        double result = 1.0;
        for (final var player : entity.level().players().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList())
            if (NewSandevistanRuntime.active(player) && player.distanceToSqr(entity) <= RANGE_SQR)
                result = Math.min(result, NewSandevistanRuntime.selectiveWorldScale(player));
        return result;
    }

    /**
     * Only fuse records in this player's level and range are checked. Each is restored only when
     * timeScaleAt is at least 0.999, so the player's own scale keeps them held while the player is
     * still active with a scale below that.
     */
    public static void releaseSource(final ServerPlayer player) {
        for (final var iterator = FUSES.entrySet().iterator(); iterator.hasNext(); ) {
            final var entry = iterator.next();
            final var entity = entry.getKey();
            if (entity.level() != player.level() || player.distanceToSqr(entity) > RANGE_SQR) continue;
            if (timeScaleAt(entity) >= 0.999) {
                restore(entity, entry.getValue());
                iterator.remove();
            }
        }

        // Dropping goal timer records lets the next slowTimer call start again from the observed
        // value.
        for (final var mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(100.0)))
            if (player.distanceToSqr(mob) <= RANGE_SQR && timeScaleAt(mob) >= 0.999)
                for (final var wrapped : mob.goalSelector.getAvailableGoals()) GOAL_TIMERS.remove(wrapped.getGoal());
    }

    public static void forceReleaseAll() {
        for (final var iterator = FUSES.entrySet().iterator(); iterator.hasNext(); ) {
            final var entry = iterator.next();
            restore(entry.getKey(), entry.getValue());
            iterator.remove();
        }
        GOAL_TIMERS.clear();
    }

    /**
     * Expiry runs once per server tick after all levels have ticked, so a record that is no longer
     * refreshed outlives its until time by at most one tick.
     */
    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        for (final var iterator = FUSES.entrySet().iterator(); iterator.hasNext(); ) {
            final var entry = iterator.next();
            final var entity = entry.getKey();
            final var state = entry.getValue();
            if (entity.isRemoved() || entity.level().getGameTime() >= state.until) {
                restore(entity, state);
                iterator.remove();
            }
        }
    }

    private static void controlTnt(final PrimedTnt tnt, final double scale, final long now) {}

    private static void controlCreeper(final Creeper creeper, final double scale, final long now) {}

    /**
     * Maps remaining fuse time from the stretched length back to the original. For TNT with
     * original fuse 80 and scaled fuse 534, a fuse of 267 becomes 40, never below 1. A creeper's
     * swell is rescaled the same way, and maxSwell gets its original value back.
     */
    private static void restore(final Entity entity, final FuseState state) {
        if (entity instanceof final PrimedTnt tnt) {
            int remaining = Math.max(1, (int) Math.ceil((double) tnt.getFuse() / state.scaledFuse * state.originalFuse));
            tnt.setFuse(remaining);
        } else if (entity instanceof final Creeper creeper) {
            int swell = creeper.swell;
            creeper.swell = Math.max(0, (int) Math.round((double) swell / state.scaledFuse * state.originalFuse));
            creeper.maxSwell = state.originalFuse;
        }
    }

    /**
     * originalFuse is the unslowed fuse length; scaledFuse is that length stretched by 1/scale.
     */
    private static final class FuseState {
        final int originalFuse;
        int scaledFuse;
        double scale;
        double progress;
        long until;
        FuseState(final int originalFuse, final int scaledFuse, final double scale, final long until) {
            this.originalFuse = originalFuse;
            this.scaledFuse = scaledFuse;
            this.scale = scale;
            this.until = until;
        }
        /**
         * progress is current over scaledFuse, clamped to 0..1. scaledFuse is recomputed only when
         * the scale changes by more than 1e-9: 80 at scale 0.15 gives ceil(533.3) = 534. until is
         * replaced, not maxed.
         */
        void refresh(final int current, final double nextScale, final long nextUntil) {
            this.progress = Math.max(0.0, Math.min(1.0, (double) current / (double) this.scaledFuse));
            if (Math.abs(nextScale - this.scale) > 1.0e-9) {
                this.scale = nextScale;
                this.scaledFuse = Math.max(1, (int) Math.ceil(this.originalFuse / this.scale));
            }
            this.until = nextUntil;
        }
    }

    private static final class GoalTimerState { int previous; GoalTimerState(final int previous) { this.previous = previous; } }
}
