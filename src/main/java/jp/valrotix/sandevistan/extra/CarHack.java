/*
 * Tracks remote links between players and police cars, and lets a linked player watch one car and
 * drive or wreck it. hack checks the car, a cyberdeck, distance and line of sight from the
 * player's viewpoint (the PhoneNet viewpoint if present, otherwise the eyes). link then stores an
 * expiry game time per car id and sends a CamLink packet. view picks which linked car the player
 * watches. watched revalidates that choice on every call, which viewpoint, drive and wreck all
 * rely on.
 */
package jp.valrotix.sandevistan.extra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.hack.HackFx;
import jp.valrotix.sandevistan.phone.PhoneNet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CarHack {
    public static final int RANGE = 40;

    public static final int KEEP = 96;

    public static final int TICKS = 1200;

    /**
     * Player UUID to a map of car entity id to the game time at which that link expires.
     */
    private static final Map<UUID, Map<Integer, Long>> LINKS = new HashMap<>();

    /**
     * Player UUID to the entity id of the car currently watched.
     */
    private static final Map<UUID, Integer> VIEW = new HashMap<>();

    private CarHack() {
    }

    /**
     * Null unless the id resolves in the player's level to a living police car that is not
     * crushed.
     */
    static PoliceCarEntity car(ServerPlayer player, int id) {
        return player.serverLevel().getEntity(id) instanceof PoliceCarEntity car && car.isAlive() && !car.crushed()
                ? car : null;
    }

    /**
     * Viewpoint 0.35 blocks above the top of the car's bounding box.
     */
    public static Vec3 eye(Entity car) {
        return car.position().add(0, car.getBbHeight() + 0.35, 0);
    }

    static boolean linked(ServerPlayer player, int carId) {
        // Map.of() is an empty default, so a player with no links is simply not linked.
        Long until = LINKS.getOrDefault(player.getUUID(), Map.of()).get(carId);
        return until != null && player.serverLevel().getGameTime() < until;
    }

    public static void hack(ServerPlayer player, int carId) {
        PoliceCarEntity car = car(player, carId);
        if (car == null || !CyberdeckLogic.hasDeck(player)) {
            return;
        }
        Vec3 from = PhoneNet.viewpoint(player);
        if (from == null) {
            from = player.getEyePosition();
        }
        // Aims at the car's mid-height; the range allows 42 blocks from the viewpoint, and the car
        // must also be within 96 blocks of the player's body.
        Vec3 to = car.position().add(0, car.getBbHeight() * 0.5, 0);
        if (from.distanceTo(to) > RANGE + 2 || car.distanceTo(player) > KEEP) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit blocks the hack only when it is clearly short of the target; e.g. target 10
        // away (100 squared) and hit at 9.95 (≈99.0) passes, because 99.0 is not below 98.
        if (block.getType() != HitResult.Type.MISS
                && block.getLocation().distanceToSqr(from) < to.distanceToSqr(from) - 2.0) {
            player.displayClientMessage(
                    Component.translatable("message.sandevistan.hack.no_line"), true);
            return;
        }
        HackFx.beamFrom(level, from, to, new Vector3f(0.25f, 0.7f, 1f), 0.8f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                to.x, to.y, to.z, 18, 0.9, 0.4, 0.9, 0.2);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.NEUTRAL, 0.8f, 1.6f);
        link(player, car);
    }

    public static void link(ServerPlayer player, PoliceCarEntity car) {
        // A repeated link to the same car just moves its expiry to now + TICKS.
        LINKS.computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                .put(car.getId(), player.serverLevel().getGameTime() + TICKS);
        PacketDistributor.sendToPlayer(player,
                new PhoneNet.CamLink(car.blockPosition(), -1 - car.getId(), TICKS));
    }

    public static void view(ServerPlayer player, int carId) {
        // A negative id, an expired link or a missing car clears the view instead.
        if (carId >= 0 && linked(player, carId) && car(player, carId) != null) {
            VIEW.put(player.getUUID(), carId);
        } else {
            VIEW.remove(player.getUUID());
        }
    }

    public static void leave(ServerPlayer player) {
        VIEW.remove(player.getUUID());
    }

    static PoliceCarEntity watched(ServerPlayer player) {
        Integer carId = VIEW.get(player.getUUID());
        if (carId == null) {
            return null;
        }
        PoliceCarEntity car = car(player, carId);
        // A stale view is cleared here, so callers only ever get a valid car or null.
        if (car == null || !linked(player, carId) || car.distanceTo(player) > KEEP) {
            VIEW.remove(player.getUUID());
            return null;
        }
        return car;
    }

    public static Vec3 viewpoint(ServerPlayer player) {
        PoliceCarEntity car = watched(player);
        return car == null ? null : eye(car);
    }

    public static void drive(ServerPlayer player, int action) {
        PoliceCarEntity car = watched(player);
        if (car == null) {
            return;
        }
        // Remote driving is ignored while someone controls the car.
        if (car.getControllingPassenger() != null) {
            return;
        }
        // Action packs two axes as 0..8, each mapped to -1..1; e.g. 7 gives (1, 0) and 4 gives (0,
        // 0).
        car.remote(action / 3 - 1, action % 3 - 1);
    }

    public static void wreck(ServerPlayer player) {
        PoliceCarEntity car = watched(player);
        if (car == null) {
            return;
        }
        Vec3 spot = car.position().add(0, 0.8, 0);
        player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                spot.x, spot.y, spot.z, 30, 1.0, 0.5, 1.0, 0.3);
        // The view is cleared before the car is wrecked, so later calls find no watched car.
        VIEW.remove(player.getUUID());
        car.hackWreck();
        player.displayClientMessage(Component.translatable("message.sandevistan.car_wrecked")
                .withStyle(ChatFormatting.RED), true);
    }
}
