package jp.valrotix.sandevistan.hack;

import jp.valrotix.sandevistan.extra.RelicCapri;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The visual chain of a hack — server-side particles and sounds.
 *
 *   origin   : the PhoneNet viewpoint, or just below the player's eyes if
 *              there is none.
 *   start    : a beacon sound at the origin + a beam out to the target centre.
 *   progress : one pulse along the beam + a chime whose pitch climbs
 *              with completion.
 *   complete : a burst at the target in a hue matching the hack category,
 *              plus a category sound and extras.
 */
public final class HackFx {
    private HackFx() {}

    /** Per-category hue. */
    static org.joml.Vector3f color(HackDef def) {
        // A null def falls through to the default yellow.
        String category = def == null ? "" : def.category();
        return switch (category) {
            case "combat" -> new org.joml.Vector3f(1f, 0.25f, 0.2f);
            case "control" -> new org.joml.Vector3f(0.25f, 0.7f, 1f);
            case "covert" -> new org.joml.Vector3f(0.3f, 1f, 0.5f);
            case "ultimate" -> new org.joml.Vector3f(0.95f, 0.2f, 1f);
            default -> new org.joml.Vector3f(1f, 0.85f, 0.1f);
        };
    }

    /** Body-height point of an entity, or a device block's centre. */
    static Vec3 center(LivingEntity entity, BlockPos pos) {
        // For a 1.8-block-tall entity this sits 1.08 above its feet, roughly chest height.
        if (entity != null) return entity.position().add(0, entity.getBbHeight() * 0.6, 0);
        // May return null with neither entity nor position, so callers must check before drawing.
        return pos == null ? null : Vec3.atCenterOf(pos);
    }

    private static void send(ServerLevel level, net.minecraft.core.particles.ParticleOptions type,
                             Vec3 at, int count, double spread, double speed) {
        // One spread value is used on all three axes, giving a cubic scatter.
        level.sendParticles(type, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    /** Hack origin: the PhoneNet viewpoint if there is one, otherwise just
     * below the player's eyes. */
    static Vec3 origin(ServerPlayer player) {
        Vec3 viewpoint = jp.valrotix.sandevistan.phone.PhoneNet.viewpoint(player);
        return viewpoint != null ? viewpoint
                : player.getEyePosition().add(0, -0.35, 0);
    }

    private static void beam(ServerLevel level, ServerPlayer player, Vec3 end,
                             org.joml.Vector3f baseColor, float size) {
        // While the Capri relic is equipped every beam is red, whatever the hack category.
        beamFrom(level, origin(player), end,
                RelicCapri.equipped(player)
                        ? new org.joml.Vector3f(1f, 0.05f, 0.12f) : baseColor, size);
    }

    /** A dust beam between two points with a wobble so it reads as energy,
     * not a ruler. */
    public static void beamFrom(ServerLevel level, Vec3 origin, Vec3 end,
                                org.joml.Vector3f baseColor, float size) {
        net.minecraft.core.particles.DustParticleOptions dust =
                new net.minecraft.core.particles.DustParticleOptions(baseColor, size);
        // The particle count scales with distance but is clamped to 6–24: 2 blocks gives 6, 10
        // blocks gives 12, 30 blocks gives 24.
        int steps = (int) Math.max(6, Math.min(24, origin.distanceTo(end) * 1.2));
        // Starting at i = 1 leaves no particle at the origin itself. The last particle lands
        // exactly on the end point.
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = origin.lerp(end, t);
            // sin(t·6π) puts three full waves along the beam whatever its length. Adding game time
            // shifts the phase every tick so the beam shimmers.
            double wobble = Math.sin(t * Math.PI * 6 + level.getGameTime()) * 0.08;
            level.sendParticles(dust, p.x + wobble, p.y + wobble, p.z - wobble,
                    1, 0, 0, 0, 0);
        }
    }

    /** Scan start — a beacon chirp and the first line drawn to the target. */
    public static void start(ServerPlayer player, HackDef def, LivingEntity entity, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        Vec3 target = center(entity, pos);
        Vec3 origin = origin(player);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.35f, 1.9f);
        // The chirp plays even without a target. Only the beam and sparks need one.
        if (target != null) {
            beam(level, player, target, color(def), 0.7f);
            send(level, ParticleTypes.ELECTRIC_SPARK, target, 4, 0.3, 0.1);
        }
    }

    /** Scanning in progress — a pulse along the beam and a rising chime. */
    public static void pulse(ServerPlayer player, HackDef def, LivingEntity entity,
                             BlockPos pos, float factor) {
        ServerLevel level = player.serverLevel();
        Vec3 target = center(entity, pos);
        if (target == null) return;
        beam(level, player, target, color(def), 0.6f);
        send(level, ParticleTypes.ELECTRIC_SPARK, target, 2, 0.3, 0.05);
        level.playSound(null, target.x, target.y, target.z,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.35f, 0.8f + 1.2f * factor);
    }

    /** Completion — burst at the target, hue and sound by category, and
     * category extras (sculk souls, enchant swirl, a ring of soul fire). */
    public static void complete(ServerPlayer player, HackDef def,
                                LivingEntity entity, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        Vec3 target = center(entity, pos);
        // Tested before the null checks on target and def. With def null this branch is skipped
        // and the null check below returns.
        if (RelicCapri.equipped(player)
                && def != null && !"neuro_shutdown".equals(def.id())) {
            // With the Capri relic equipped its canto effect replaces the burst
            // and category sounds entirely; neuro-shutdown is excluded.
            if (entity != null) {
                RelicCapri.cantoFx(player, entity.position(), entity.getBbHeight());
            } else if (pos != null) {
                RelicCapri.cantoFx(player, net.minecraft.world.phys.Vec3
                        .atBottomCenterOf(pos), 1);
            }
            return;
        }
        // Reached only without the relic, or for neuro-shutdown.
        if (target == null || def == null) return;
        org.joml.Vector3f hue = color(def);
        // category burst: dust at random points on a shell around the target
        net.minecraft.core.particles.DustParticleOptions dust =
                new net.minecraft.core.particles.DustParticleOptions(hue, 1.0f);
        for (int i = 0; i < 22; i++) {
            double theta = level.random.nextDouble() * Math.PI * 2;
            // Taking acos of a uniform value in [-1, 1] spreads directions evenly over the sphere.
            // Using a uniform angle instead would bunch particles at the poles.
            double phi = Math.acos(2 * level.random.nextDouble() - 1);
            // Shell radius falls between 0.6 and 1.5 blocks.
            double radius = 0.6 + level.random.nextDouble() * 0.9;
            level.sendParticles(dust,
                    target.x + radius * Math.sin(phi) * Math.cos(theta),
                    target.y + radius * Math.cos(phi),
                    target.z + radius * Math.sin(phi) * Math.sin(theta),
                    1, 0, 0, 0, 0);
        }
        send(level, ParticleTypes.ELECTRIC_SPARK, target, 10, 0.4, 0.2);

        net.minecraft.sounds.SoundEvent sound;
        float pitch;
        switch (def.category()) {
            case "combat" -> { sound = SoundEvents.AMETHYST_BLOCK_BREAK; pitch = 1.6f; }
            case "control" -> {
                sound = SoundEvents.BEACON_POWER_SELECT; pitch = 1.4f;
                send(level, ParticleTypes.SCULK_SOUL, target, 3, 0.3, 0.02);
            }
            case "covert" -> {
                sound = SoundEvents.ENCHANTMENT_TABLE_USE; pitch = 1.6f;
                send(level, ParticleTypes.ENCHANT, target, 15, 0.5, 0.6);
            }
            case "ultimate" -> {
                // a ring of soul fire just below the target centre
                sound = SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(); pitch = 1.6f;
                for (int i = 0; i < 16; i++) {
                    // Sixteen flames spaced 22.5° apart on a 1-block circle.
                    double angle = Math.PI * 2 * i / 16;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            target.x + Math.cos(angle) * 1.0, target.y - 0.4,
                            target.z + Math.sin(angle) * 1.0, 1, 0, 0.02, 0, 0);
                }
            }
            default -> { sound = SoundEvents.AMETHYST_BLOCK_RESONATE; pitch = 1.5f; }
        }
        level.playSound(null, target.x, target.y, target.z, sound, SoundSource.PLAYERS, 0.5f, pitch);
    }
}
