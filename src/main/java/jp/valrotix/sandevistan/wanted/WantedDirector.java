/*
 * Drives pursuit every 10 server ticks. For each wanted player it advances the escape timer
 * according to police line of sight. The player's police are then dismissed once they escape, or,
 * where dispatch is allowed, foot waves, vehicles and MAX-TAC are spawned. Spawn cooldowns are
 * server tick counts held per player UUID in three in-memory maps that forget clears. The entity
 * searches here tie units to a player through their offender UUID.
 */
package jp.valrotix.sandevistan.wanted;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.attachment.Attachments;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.sandevistan.MaxTacDispatch;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.MaxTacShipEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.config.SandeConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

@EventBusSubscriber(modid = "sandevistan")
public final class WantedDirector {
    /**
     * Holds the server tick of the last successful spawn for each player: foot waves here, and
     * cars and vans below. A missing entry means nothing has spawned since the last forget.
     */
    private static final Map<UUID, Long> LAST_WAVE = new HashMap<>();
    private static final Map<UUID, Long> LAST_CAR = new HashMap<>();
    private static final Map<UUID, Long> LAST_VAN = new HashMap<>();

    private WantedDirector() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Running on only 1 of every 10 ticks is why the escape and five-star timers advance by 10
        // per pass.
        if (server.getTickCount() % 10 != 0) return;
        long now = server.getTickCount();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WantedData data = WantedAttachments.get(player);
            if (!data.wanted()) continue;
            WantedData next = data.tickEscape(policeSees(player));
            // Escaping dismisses this player's units in every level and drops the cooldowns, so a
            // later pursuit starts with an immediate first wave.
            if (!next.wanted()) {
                dismissOfficers(player);
                forget(player.getUUID());
            } else if (dispatchAllowed(player)) {
                reinforce(player, next, now);
                next = maxtac(player, next);
            }

            // Only sync to the client when something visible changed
            if (next.stars() != data.stars() || next.blinking() != data.blinking() || next.maxtac() != data.maxtac()) {
                WantedAttachments.set(player, next);
            } else {
                // Changes to points, hidden ticks and the five-star wait are stored without a
                // network packet.
                Attachments.setData(player, WantedAttachments.TYPE, next);
            }
        }
    }

    static void forget(UUID id) {
        LAST_WAVE.remove(id);
        LAST_CAR.remove(id);
        LAST_VAN.remove(id);
    }

    public static boolean dispatchAllowed(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (level.dimension() == Level.NETHER && SandeConfig.b(SandeConfig.NO_DISPATCH_NETHER)) return false;
        if (level.dimension() == Level.END && SandeConfig.b(SandeConfig.NO_DISPATCH_END)) return false;
        // Underground means no sky above the player's head and more than 6 blocks below the
        // heightmap surface. With a surface of 70, y 63 is blocked and y 64 is not.
        if (SandeConfig.b(SandeConfig.NO_DISPATCH_UNDERGROUND)) {
            BlockPos pos = player.blockPosition();
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
            if (!level.canSeeSky(pos.above()) && pos.getY() < surface - 6) return false;
        }
        return true;
    }

    private static void reinforce(ServerPlayer player, WantedData data, long now) {
        ServerLevel level = (ServerLevel) player.level();
        if (WantedSpawner.officersInWorld(level) >= WantedRules.officerCapWorld()) return;
        if (data.stars() >= 2) {
            reinforceVehicles(player, data.stars(), now);
            return;
        }
        UUID id = player.getUUID();
        int near = WantedSpawner.officersOf(level, id, player.getBoundingBox().inflate(128.0D));
        int cap = Math.min(WantedRules.star1OfficerCap(), WantedRules.officerCapPerPlayer());
        if (near >= cap) return;
        int size;
        // The first wave of a fresh pursuit has a random size from star1WaveMin to star1WaveMax
        // inclusive and skips the cooldown.
        if (near == 0 && !LAST_WAVE.containsKey(id)) {
            size = WantedRules.star1WaveMin() + level.getRandom().nextInt(WantedRules.star1WaveMax() - WantedRules.star1WaveMin() + 1);
        } else {
            // getOrDefault(id, now) treats a missing entry as zero elapsed ticks, so this path
            // waits when officers are already near and no wave has been recorded.
            if (now - LAST_WAVE.getOrDefault(id, now) < WantedRules.reinforceTicks()) return;
            // Follow-up waves send star1WaveMin officers if none are left nearby, otherwise one
            // officer.
            size = near == 0 ? WantedRules.star1WaveMin() : 1;
        }
        // The wave is capped to the free slots, so a cap of 4 with 1 officer near sends at most 3.
        // The timestamp is stored only if something spawned, so a failed spawn retries on the next
        // pass.
        if (WantedSpawner.spawnWave(level, player, Math.min(size, cap - near), 1) > 0) LAST_WAVE.put(id, now);
    }

    private static void reinforceVehicles(ServerPlayer player, int stars, long now) {
        ServerLevel level = (ServerLevel) player.level();
        UUID id = player.getUUID();
        AABB area = player.getBoundingBox().inflate(128.0D);
        if (WantedSpawner.officersOf(level, id, area) >= WantedRules.officerCapPerPlayer()) return;

        int cars = WantedRules.cars(stars);
        int vans = WantedRules.vans(stars);
        // Cars use level 2 or 3 and vans use at least 3: 2 stars gives car level 2 and van level
        // 3, and 5 stars gives 3 and 5.
        int carLevel = Math.min(stars, 3);
        int vanLevel = Math.max(3, stars);
        int liveCars = WantedSpawner.carsOf(level, id, area);
        if (liveCars < cars && ready(LAST_CAR, id, liveCars, now)
                && WantedSpawner.spawnVehicle(level, player, false, WantedRules.carOfficers(), carLevel)) {
            LAST_CAR.put(id, now);
        }
        int liveVans = WantedSpawner.vansOf(level, id, area);
        if (liveVans < vans && ready(LAST_VAN, id, liveVans, now)
                && WantedSpawner.spawnVehicle(level, player, true, WantedRules.vanOfficers(), vanLevel)) {
            LAST_VAN.put(id, now);
        }
    }

    private static boolean ready(Map<UUID, Long> last, UUID id, int live, long now) {
        // The first spawn is immediate when none are live and none was recorded. Otherwise
        // reinforceTicks must have passed since the last spawn, and a missing entry counts as zero
        // elapsed.
        return (live == 0 && !last.containsKey(id)) || now - last.getOrDefault(id, now) >= WantedRules.reinforceTicks();
    }

    private static WantedData maxtac(ServerPlayer player, WantedData data) {
        // Below max stars the wait counter resets, and the same record is returned when the
        // counter is already 0.
        if (data.stars() < WantedRules.MAX_STARS) return data.fiveStarTicks() == 0 ? data : data.withFiveStarTicks(0);
        // A live MAX-TAC operator or ship for this player in their current level holds the counter
        // at 0, so the delay restarts once those units are gone.
        if (maxtacOut((ServerLevel) player.level(), player.getUUID())) return data.withFiveStarTicks(0);
        int waiting = data.fiveStarTicks() + 10;
        // The counter grows by 10 per pass, and dispatch happens on the first pass where it
        // reaches maxtacDelayTicks.
        if (waiting < WantedRules.maxtacDelayTicks()) return data.withFiveStarTicks(waiting);
        sendMaxtac(player);
        return data.withMaxtac(true);
    }

    public static void sendMaxtac(ServerPlayer player) {
        MaxTacDispatch.dispatch((ServerLevel) player.level(), player.blockPosition(), player.getUUID());
    }

    private static boolean maxtacOut(ServerLevel level, UUID id) {
        // The box spans ±30,000,000 horizontally and runs from 64 below to 256 above the build
        // limits, which covers the whole level.
        AABB area = new AABB(-30_000_000, level.getMinBuildHeight() - 64, -30_000_000,
                30_000_000, level.getMaxBuildHeight() + 256, 30_000_000);
        return !level.getEntitiesOfClass(MaxTacOperatorEntity.class, area, entity -> entity.isAlive() && id.equals(entity.offender())).isEmpty()
                || !level.getEntitiesOfClass(MaxTacShipEntity.class, area, entity -> entity.isAlive() && id.equals(entity.offender())).isEmpty();
    }

    public static void dismissOfficers(ServerPlayer player) {
        UUID id = player.getUUID();
        for (ServerLevel level : player.server.getAllLevels()) {
            AABB area = new AABB(-30_000_000, level.getMinBuildHeight() - 64, -30_000_000,
                    30_000_000, level.getMaxBuildHeight() + 256, 30_000_000);
            for (PoliceCarEntity car : level.getEntitiesOfClass(PoliceCarEntity.class, area, entity -> id.equals(entity.offender()))) {
                // Riders that are not police are dropped off first. The passenger list is copied
                // because stopRiding changes it.
                for (var rider : List.copyOf(car.getPassengers())) {
                    if (!(rider instanceof NcpdEntity)) rider.stopRiding();
                }
                vanish(level, car, 2.0D);
            }
            for (NcpdEntity officer : level.getEntitiesOfClass(NcpdEntity.class, area, entity -> id.equals(entity.offender()))) {
                vanish(level, officer, 0.6D);
            }
            for (MaxTacOperatorEntity operator : level.getEntitiesOfClass(MaxTacOperatorEntity.class, area, entity -> id.equals(entity.offender()))) {
                vanish(level, operator, 0.6D);
            }
            for (MaxTacShipEntity ship : level.getEntitiesOfClass(MaxTacShipEntity.class, area, entity -> id.equals(entity.offender()))) {
                vanish(level, ship, 3.0D);
            }
        }
    }

    private static void vanish(ServerLevel level, Entity entity, double scale) {
        double y = entity.getY() + entity.getBbHeight() * 0.5D;
        level.playSound(null, entity.getX(), y, entity.getZ(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 0.5F, 1.4F);
        // Plays a short extinguish sound at mid-height, then ejects passengers and discards the
        // entity without a death.
        entity.ejectPassengers();
        entity.discard();
    }

    static boolean policeSees(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        UUID id = player.getUUID();
        double range = WantedRules.policeSightRange();
        AABB area = player.getBoundingBox().inflate(range);
        for (NcpdEntity officer : level.getEntitiesOfClass(NcpdEntity.class, area,
                entity -> entity.isAlive() && id.equals(entity.offender()))) {
            // The inflated box is a cube, so the squared-distance check trims it to a sphere of
            // policeSightRange before line of sight is tested.
            if (officer.distanceToSqr(player) <= range * range && officer.hasLineOfSight(player)) return true;
        }
        for (MaxTacOperatorEntity operator : level.getEntitiesOfClass(MaxTacOperatorEntity.class, area,
                entity -> entity.isAlive() && id.equals(entity.offender()))) {
            if (operator.distanceToSqr(player) <= range * range && operator.hasLineOfSight(player)) return true;
        }
        // Only officers and MAX-TAC operators chasing this player count as seeing; vehicles and
        // ships do not.
        return false;
    }
}
