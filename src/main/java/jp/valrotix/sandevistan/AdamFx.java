/*
 * Server-side presentation effects for the Adam Smasher boss, driven once per tick by the caller
 * with its current attack charge, attack and phase. tick keeps the entity in the ROARING pose
 * while a BEAM attack is charging. It also compares the phase name with the one remembered from
 * the previous call to fire one-shot effects: takeOff on entering ASCEND and landing on leaving
 * DIVE. WINDUP emits ground dust every fifth game tick. groundUnder supplies the block whose
 * particles these effects use. Attack and phase are matched by enum constant name, so any enum
 * with those constant names works.
 */
package jp.valrotix.sandevistan;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class AdamFx {
    private AdamFx() {}

    /**
     * Holds the last seen phase name for each entity. Weak keys let an entry disappear once the
     * entity is no longer referenced elsewhere.
     */
    private static final Map<Entity, String> LAST_PHASE =
            new WeakHashMap<>();

    public static void tick(Entity entity, int attackCharge, Object attack, Object phase, int gameTick) {
        try {
            if (!(entity.level() instanceof ServerLevel level)) return;

            // ===== BEAM hold pose =====
            boolean beaming = attackCharge > 0 && attack instanceof Enum<?> ae && "BEAM".equals(ae.name());
            Pose pose = entity.getPose();
            if (beaming) {
                // Only STANDING and ROARING are swapped, so other poses such as crouching or dying
                // are never overwritten here.
                if (pose == Pose.STANDING) {
                    entity.setPose(Pose.ROARING);
                }
            } else {
                if (pose == Pose.ROARING) {
                    entity.setPose(Pose.STANDING);
                }
            }

            // ===== Phase transitions -> effects =====
            String phaseName = (phase instanceof Enum<?> pe) ? pe.name() : "NONE";
            // put returns the previous name, so reading and storing happen in one step. An entity
            // seen for the first time counts as coming from NONE, so one already in ASCEND on its
            // first call still gets takeOff.
            String prev = LAST_PHASE.put(entity, phaseName);
            if (prev == null) prev = "NONE";

            if ("WINDUP".equals(phaseName) && gameTick % 5 == 0) {
                BlockState bs = groundUnder(level, entity);
                if (bs != null) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs),
                            entity.getX(), entity.getY() + 0.05, entity.getZ(), 10, 0.7, 0.02, 0.7, 0.05);
                }
            }
            if ("ASCEND".equals(phaseName) && !"ASCEND".equals(prev)) takeOff(level, entity);
            // Both checks compare against the previous call, so each effect fires once per
            // transition rather than on every tick of the phase.
            if ("DIVE".equals(prev) && !"DIVE".equals(phaseName)) landing(level, entity);
        } catch (Throwable t) {
            // never let VFX crash the tick
        }
    }

    /**
     * Scans the four blocks below the entity's block position, from one to four blocks down, and
     * returns the first non-air state. It returns null over a deeper drop, and callers then skip
     * the block particles.
     */
    private static BlockState groundUnder(ServerLevel level, Entity e) {
        BlockPos p = e.blockPosition().below();
        for (int i = 0; i < 4; i++) {
            BlockState st = level.getBlockState(p);
            if (st != null && !st.isAir()) return st;
            p = p.below();
        }
        return null;
    }

    private static void takeOff(ServerLevel level, Entity e) {
        double x = e.getX(), y = e.getY(), z = e.getZ();
        BlockState bs = groundUnder(level, e);
        if (bs != null) {
            BlockParticleOption bp = new BlockParticleOption(ParticleTypes.BLOCK, bs);
            level.sendParticles(bp, x, y + 0.1, z, 70, 0.9, 0.15, 0.9, 0.45);
            // With a count of 0, sendParticles treats the offset as a direction and the last
            // argument as speed. These 20 particles at radius 1.1 therefore fly outward and upward
            // as a ring.
            for (int i = 0; i < 20; i++) {
                double a = 2 * Math.PI * i / 20;
                level.sendParticles(bp, x + Math.cos(a) * 1.1, y + 0.15, z + Math.sin(a) * 1.1,
                        0, Math.cos(a) * 0.55, 0.35, Math.sin(a) * 0.55, 1.0);
            }
        }
        level.sendParticles(ParticleTypes.POOF, x, y + 0.2, z, 24, 1.1, 0.1, 1.1, 0.06);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.3, z, 12, 0.8, 0.1, 0.8, 0.02);
        level.playSound((Player) null, x, y, z, SoundEvents.IRON_GOLEM_STEP, e.getSoundSource(), 2.0F, 0.5F);
        level.playSound((Player) null, x, y, z, SoundEvents.GENERIC_EXPLODE, e.getSoundSource(), 0.9F, 1.35F);
    }

    private static void landing(ServerLevel level, Entity e) {
        double x = e.getX(), y = e.getY(), z = e.getZ();
        BlockState bs = groundUnder(level, e);
        if (bs != null) {
            BlockParticleOption bp = new BlockParticleOption(ParticleTypes.BLOCK, bs);
            level.sendParticles(bp, x, y + 0.1, z, 140, 1.6, 0.2, 1.6, 0.6);
            for (int ring = 0; ring < 2; ring++) {
                double rad = ring == 0 ? 1.4 : 2.8;
                double spd = ring == 0 ? 0.75 : 0.55;
                for (int i = 0; i < 32; i++) {
                    // The second ring is shifted by half a step, so its first point sits at angle
                    // pi/32, between the first two points of the inner ring.
                    double a = 2 * Math.PI * (i + ring * 0.5) / 32;
                    level.sendParticles(bp, x + Math.cos(a) * rad, y + 0.1, z + Math.sin(a) * rad,
                            0, Math.cos(a) * spd, 0.25, Math.sin(a) * spd, 1.0);
                }
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y + 0.3, z, 1, 0.0, 0.0, 0.0, 0.0);
        for (int i = 0; i < 24; i++) {
            double a = 2 * Math.PI * i / 24;
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    x + Math.cos(a) * 2.2, y + 0.2, z + Math.sin(a) * 2.2,
                    0, Math.cos(a) * 0.08, 0.02, Math.sin(a) * 0.08, 1.0);
        }
        level.sendParticles(ParticleTypes.POOF, x, y + 0.3, z, 40, 2.4, 0.2, 2.4, 0.08);
        level.playSound((Player) null, x, y, z, SoundEvents.IRON_GOLEM_DAMAGE, e.getSoundSource(), 2.0F, 0.45F);
    }
}
