/*
 * Slows entities near a player by rescaling their motion every tick from a stored unscaled
 * velocity, and slows mobs further through movement-speed and attack-speed attribute modifiers.
 * tickSource, staggered to every fifth tick, and onEntityJoin register entities through control,
 * which records one scale per source UUID and pushes an expiry time forward. The effective scale
 * of an entity is the lowest of its source scales. The pre- and post-tick handlers rewrite
 * velocity from the stored base: fully for projectiles, and only vertically for airborne mobs.
 * Entries end by expiry in activeState, by releaseSource or by forceReleaseAll, all of which
 * restore attributes and projectile speed.
 */
package jp.valrotix.sandevistan;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class TimeDilationManager {
    public static final double TIME_SCALE = 0.15; // 0.15 = 6.67倍
    public static final double DAVID_TIME_SCALE = 0.05; // 0.05 = 20倍
    /**
     * Each control call sets expiry to gameTime + 10, so a source that re-registers every five
     * ticks keeps its entries alive with five ticks to spare.
     */
    private static final long REFRESH_TICKS = 10L;

    /**
     * Fixed modifier ids let applyMobModifiers replace, and restore and clearOrphanedModifiers
     * remove, exactly these modifiers.
     */
    private static final ResourceLocation MOB_MOVEMENT_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "time_dilation_movement");
    private static final ResourceLocation MOB_ATTACK_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "time_dilation_attack");

    /**
     * Keyed by instance identity, one record per entity holding every source's scale; it is read
     * and written only from server-side code paths.
     */
    private static final Map<Entity, ControlledEntity> CONTROLLED = new IdentityHashMap<>();

    private TimeDilationManager() {
    }

    /**
     * Uses the player's own UUID as the source, so releaseSource(player.getUUID()) undoes it.
     */
    public static void tickSource(final ServerPlayer player, final double range) {
        tickSource(player, player.getUUID(), range, SandevistanAbility.timeScaleFor(player));
    }

    public static void tickSource(final ServerPlayer player, final UUID source, final double range, final double scale) {
        final var level = player.level();
        final long gameTime = level.getGameTime();
        // Scans only when (gameTime + entity id) is a multiple of 5, which spreads players across
        // ticks: id 7 scans at game times 3, 8, 13 and so on. The query area is the player's box
        // grown by range on every axis, a cube rather than a sphere.
        if (Math.floorMod(gameTime + player.getId(), 5) == 0) for (final Entity entity : level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(range), TimeDilationManager::isSupported))
            control(player, source, entity, gameTime, scale);
    }

    /**
     * Name-based UUID derived from the player's UUID, stable across calls and distinct from the
     * player's UUID, so this field can be released as a source of its own.
     */
    public static UUID kereznikovFieldId(final ServerPlayer player) {
        return UUID.nameUUIDFromBytes(("sandevistan:kereznikov:" + player.getUUID()).getBytes(StandardCharsets.UTF_8));
    }

    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof final ServerLevel level)) return;
        // Clouds left by creepers are removed when any active player with a world scale below 1 is
        // within 100 blocks of the creeper; these clouds never reach control.
        if (event.getEntity() instanceof final AreaEffectCloud cloud && cloud.getOwner() instanceof final Creeper creeper) {
            if (SandevistanAbility.hasAnyActive() || NewSandevistanRuntime.hasAnyActive()) for (final var player : level.players())
                if (NewSandevistanRuntime.active(player) && NewSandevistanRuntime.selectiveWorldScale(player) < 1.0 && player.distanceToSqr(creeper) <= 100.0 * 100.0) {
                    cloud.discard();
                    return;
                }
            return;
        }
        // The cheap global activity checks run before isSupported and the player loop.
        if (!(SandevistanAbility.hasAnyActive() || NewSandevistanRuntime.hasAnyActive()) || !isSupported(event.getEntity())) return;
        // Each qualifying player is registered as its own source; the entity then moves at the
        // slowest of their scales.
        for (final var player : level.players()) if (NewSandevistanRuntime.active(player) && NewSandevistanRuntime.selectiveWorldScale(player) < 1.0 && player.distanceToSqr(event.getEntity()) <= 100.0 * 100.0)
            control(player, player.getUUID(), event.getEntity(), level.getGameTime(), NewSandevistanRuntime.selectiveWorldScale(player));
    }

    /**
     * Drops one source from every record. A record left with no sources is restored and removed;
     * otherwise a mob's modifiers are rewritten only if the minimum changed, for example from 0.05
     * back to 0.15 when the 0.05 source leaves.
     */
    public static void releaseSource(final UUID source) {
        if (CONTROLLED.isEmpty()) return;
        for (final var iterator = CONTROLLED.entrySet().iterator(); iterator.hasNext(); ) {
            final var state = iterator.next().getValue();
            final double oldScale = state.scale();
            state.sourceScales.remove(source);
            if (state.sourceScales.isEmpty()) {
                restore(state);
                iterator.remove();
            } else {
                final double newScale = state.scale();
                if (state.entity instanceof final Mob mob && Math.abs(oldScale - newScale) > 1.0e-9) applyMobModifiers(mob, newScale);
            }
        }
    }

    /**
     * Converts an observed velocity back to the unscaled base that the tick handlers multiply by
     * scale: at scale 0.15, an actual (0.3, 0, 0) becomes base (2, 0, 0). The scale > 0 guard
     * avoids dividing by zero if a source passed 0.
     */
    public static void synchronizeProjectileVelocity(final Projectile projectile, final Vec3 actualVelocity) {
        final var state = CONTROLLED.get(projectile);
        if (state == null || projectile.isRemoved()) return;
        final double scale = state.scale();
        if (scale > 0.0) state.baseVelocity = actualVelocity.scale(1.0 / scale);
    }

    /**
     * Restores and empties every record regardless of its sources or expiry.
     */
    public static void forceReleaseAll() {
        for (final var iterator = CONTROLLED.entrySet().iterator(); iterator.hasNext(); ) {
            restore(iterator.next().getValue());
            iterator.remove();
        }
    }

    /**
     * Works on attributes alone, so it also strips the modifiers from mobs that have no record in
     * CONTROLLED.
     */
    public static void clearOrphanedModifiers(final ServerPlayer player) {
        for (final var mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128.0))) {
            final var movement = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movement != null) movement.removeModifier(MOB_MOVEMENT_ID);
            final var attack = mob.getAttribute(Attributes.ATTACK_SPEED);
            if (attack != null) attack.removeModifier(MOB_ATTACK_ID);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPre(final EntityTickEvent.Pre event) {
        // Runs for every entity on every tick, so an empty map exits at once.
        if (CONTROLLED.isEmpty()) return;
        final var entity = event.getEntity();
        if (entity.level().isClientSide) return;
        // activeState also expires and restores stale records, so expiry happens on the entity's
        // own tick.
        final var state = activeState(entity);
        if (state == null) return;
        final double scale = state.scale();
        // Sets the scaled velocity before the entity moves, so this tick covers only a scale
        // fraction of the normal distance.
        if (entity instanceof Projectile) entity.setDeltaMovement(state.baseVelocity.scale(scale));
        else if (entity instanceof final Mob mob && !(mob instanceof Slime) && mob.isAlive() && !mob.onGround() && !mob.isInWater() && !mob.isInLava() && !mob.isNoGravity()) {
            final Vec3 movement = mob.getDeltaMovement();
            mob.setDeltaMovement(movement.x, state.baseVelocity.y * scale, movement.z);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(final EntityTickEvent.Post event) {
        if (CONTROLLED.isEmpty()) return;
        final var entity = event.getEntity();
        if (entity.level().isClientSide) return;
        final var state = activeState(entity);
        if (state == null) return;
        final double scale = state.scale();
        if (entity instanceof final Mob mob) {
            if (mob instanceof Slime) return;
            final Vec3 movement = mob.getDeltaMovement();
            final double nextY;
            // Base vertical speed resets to 0 on ground, in fluids or without gravity. A rise more
            // than 0.12 above the scaled base, such as a jump or knockback, is taken as the new
            // base. Otherwise one scaled gravity step is applied: from base 0 at scale 0.15 this
            // gives about -0.01196, and the applied speed is about -0.0018.
            if (mob.onGround() || mob.isInWater() || mob.isInLava() || mob.isNoGravity()) nextY = 0.0;
            else if (movement.y > state.baseVelocity.y * scale + 0.12) nextY = movement.y;
            else nextY = advanceVerticalVelocity(state.baseVelocity.y, 0.08, 0.98, scale);
            state.baseVelocity = new Vec3(state.baseVelocity.x, nextY, state.baseVelocity.z);
            mob.setDeltaMovement(movement.x, nextY * scale, movement.z);
        } else if (entity instanceof final Projectile projectile) {
            // Grounded or removed projectiles are dropped from the map without restore.
            if (projectile.onGround() || projectile.isRemoved()) CONTROLLED.remove(entity);
            else {
                state.baseVelocity = advanceProjectileVelocity(state.baseVelocity, gravityFor(projectile), scale);
                entity.setDeltaMovement(state.baseVelocity.scale(scale));
            }
        }
    }

    /**
     * Returns null when there is no record, and restores and removes the record once the entity is
     * removed or gameTime reaches until.
     */
    private static ControlledEntity activeState(final Entity entity) {
        final var state = CONTROLLED.get(entity);
        if (state == null) return null;
        if (entity.isRemoved() || entity.level().getGameTime() >= state.until) {
            restore(state);
            CONTROLLED.remove(entity);
            return null;
        }
        return state;
    }

    /**
     * Gravity is scaled linearly and drag by a power, so 1/scale slow steps add up to one normal
     * step: at 0.15, 0.99^0.15 applied about 6.67 times gives 0.99.
     */
    private static Vec3 advanceProjectileVelocity(final Vec3 v, final double gravity, final double scale) {
        final double airDrag = Math.pow(0.99, scale);
        return new Vec3(v.x * airDrag, (v.y - gravity * scale) * airDrag, v.z * airDrag);
    }

    /**
     * The same scaled gravity and drag step, for a mob's vertical base speed.
     */
    private static double advanceVerticalVelocity(final double v, final double gravity, final double drag, final double scale) {
        return (v - gravity * scale) * Math.pow(drag, scale);
    }

    /**
     * Checks run in order and the first match wins, so a no-gravity arrow gets 0.
     */
    private static double gravityFor(final Projectile projectile) {
        if (projectile.isNoGravity()) return 0.0;
        if (projectile instanceof AbstractArrow) return 0.05;
        if (projectile instanceof ThrowableProjectile) return 0.03;
        return 0.04;
    }

    /**
     * Shared filter for the tickSource scan and for registration on join.
     */
    private static boolean isSupported(final Entity entity) {
        return false;
    }

    /**
     * Skips the player and projectiles it owns. A new record takes the entity's current velocity
     * as its base. An existing record overwrites this source's scale and only ever moves until
     * later.
     */
    private static void control(final ServerPlayer player, final UUID source, final Entity entity, final long gameTime, final double sourceScale) {
        if (entity == player) return;
        if (entity instanceof final Projectile projectile && projectile.getOwner() == player) return;
        final var state = CONTROLLED.get(entity);
        if (state == null) {
            if (entity instanceof final Mob mob) applyMobModifiers(mob, sourceScale);
            CONTROLLED.put(entity, new ControlledEntity(entity, source, sourceScale, gameTime + REFRESH_TICKS, entity.getDeltaMovement()));
        } else {
            final double oldScale = state.scale();
            state.sourceScales.put(source, sourceScale);
            if (gameTime + REFRESH_TICKS > state.until) state.until = gameTime + REFRESH_TICKS;
            final double newScale = state.scale();
            if (state.entity instanceof final Mob mob && Math.abs(oldScale - newScale) > 1.0e-9) applyMobModifiers(mob, newScale);
        }
    }

    /**
     * Each old modifier is removed first because adding one under an id already present is
     * rejected. ADD_MULTIPLIED_TOTAL with amount scale - 1 multiplies the final value by scale:
     * 0.15 gives -0.85, so speed becomes 0.15 of normal.
     */
    private static void applyMobModifiers(final Mob mob, final double scale) {
        final var movement = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOB_MOVEMENT_ID);
            movement.addTransientModifier(new AttributeModifier(MOB_MOVEMENT_ID, scale - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        final var attack = mob.getAttribute(Attributes.ATTACK_SPEED);
        if (attack != null) {
            attack.removeModifier(MOB_ATTACK_ID);
            attack.addTransientModifier(new AttributeModifier(MOB_ATTACK_ID, scale - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Projectiles still in flight get their unscaled base velocity back, so they resume full
     * speed.
     */
    private static void restore(final ControlledEntity state) {
        if (state.entity instanceof final Mob mob && !mob.isRemoved()) {
            final var movement = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movement != null) movement.removeModifier(MOB_MOVEMENT_ID);
            final var attack = mob.getAttribute(Attributes.ATTACK_SPEED);
            if (attack != null) attack.removeModifier(MOB_ATTACK_ID);
        }
        if (state.entity instanceof final Projectile projectile && !projectile.isRemoved() && !projectile.onGround()) projectile.setDeltaMovement(state.baseVelocity);
    }

    private static final class ControlledEntity {
        final Entity entity;
        /**
         * One scale per source UUID; scale() takes their minimum.
         */
        final Map<UUID, Double> sourceScales = new HashMap<>(2);
        long until;
        /**
         * The velocity the entity would have without slowdown; its actual velocity is this times
         * scale().
         */
        Vec3 baseVelocity;

        ControlledEntity(final Entity entity, final UUID source, final double scale, final long until, final Vec3 baseVelocity) {
            this.entity = entity;
            this.sourceScales.put(source, scale);
            this.until = until;
            this.baseVelocity = baseVelocity;
        }

        /**
         * Starts at 1.0, so an empty map yields 1.0 and no source can speed an entity up.
         */
        double scale() {
            double result = 1.0;
            for (final double scale : sourceScales.values()) result = Math.min(result, scale);
            return result;
        }
    }
}
