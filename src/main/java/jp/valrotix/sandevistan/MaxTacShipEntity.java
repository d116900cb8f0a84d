/*
 * Scripted drop-ship entity whose movement, operator drops and particle effects run only on the
 * server side of tick. setup must be called after construction to give it a path and an offender;
 * until then landing stays the default Vec3.ZERO instance and the first server tick discards it.
 * Each tick advances a phase counter (approach, hover, leave) with a per-phase tick count that
 * resets on every transition, sets the position directly, then emits thruster and landing-frame
 * particles. Nothing is saved, and a loaded ship discards itself, so a flight never outlives a
 * restart.
 */
package jp.valrotix.sandevistan;

import java.util.UUID;

import jp.valrotix.nf.neoforge.event.EventHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MaxTac drop ship: flies in over the landing point, drops up to four
 * {@link MaxTacOperatorEntity} while hovering, then flies away and despawns.
 * No physics - the flight path is fully scripted.
 *
 * Phases: 0 approach  1 hover & drop  2 leave.
 */
public class MaxTacShipEntity extends Entity {

    private static final double HOVER_HEIGHT = 9.0;   // above the target block
    private static final int HOVER_TICKS = 80;        // ~4s over the player

    private int phase;
    private int ticks;

    private Vec3 from = Vec3.ZERO;
    private Vec3 landing = Vec3.ZERO;
    private Vec3 away = Vec3.ZERO;
    private int approachTicks = 100;

    private UUID offender;
    private int dropped;

    public MaxTacShipEntity(EntityType<? extends MaxTacShipEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public UUID offender() {
        return offender;
    }

    public void setup(Vec3 from, Vec3 landing, Vec3 away, UUID offender) {
        this.from = from;
        this.landing = landing;
        this.away = away;
        this.offender = offender;
        double hoverDist = from.distanceTo(landing.add(0, HOVER_HEIGHT, 0));
        // Approach duration scales with distance at about 0.9 blocks per tick, clamped to 60..160
        // ticks; for example, 90 blocks gives 100 ticks, and 200 blocks gives 222, which is
        // clamped to 160.
        this.approachTicks = Mth.clamp((int) (hoverDist / 0.9), 60, 160);
        this.moveTo(from.x, from.y, from.z, yawTo(from, landing), 0);
    }

    private static float yawTo(Vec3 a, Vec3 b) {
        // Converts the XZ direction to Minecraft yaw, where 0 faces +Z; for b straight along +Z,
        // atan2(1, 0) is 90 degrees, and minus 90 gives 0. This matches the forward vector built
        // in thrusters.
        return (float) (Mth.atan2(b.z - a.z, b.x - a.x) * Mth.RAD_TO_DEG) - 90f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the culling box 12 blocks on every side of the hitbox so the large hull is not
        // culled while its small box is off screen.
        return getBoundingBox().inflate(12);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // The argument is a squared distance, so this compares against 256 blocks.
        return dist < 256.0 * 256.0; // render from far away so it can approach
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Setup was never called (landing is still the default instance), so there is no path to
        // fly.
        if (landing == Vec3.ZERO) { discard(); return; }

        ticks++;
        Vec3 hover = landing.add(0, HOVER_HEIGHT, 0);
        Vec3 pos;
        float yaw = getYRot();

        switch (phase) {
            case 0 -> { // approach
                // Ease-out cubic: at t = 0.5, s = 0.875, so the ship covers most of the distance
                // early and slows into the hover point; the sine arc adds up to 6 blocks of height
                // at mid-flight and is 0 at both ends.
                double t = Math.min(1.0, ticks / (double) approachTicks);
                double s = 1 - Math.pow(1 - t, 3);
                pos = from.lerp(hover, s).add(0, Math.sin(t * Math.PI) * 6.0, 0);
                yaw = yawTo(from, hover);
                // On this tick pos is exactly the hover point; resetting ticks makes the hover
                // phase count from 0.
                if (t >= 1) { phase = 1; ticks = 0; }
            }
            case 1 -> { // hover and drop the team
                // Bobs ±0.25 blocks around the hover point.
                pos = hover.add(0, Math.sin(ticks * 0.15) * 0.25, 0);
                // Fires at ticks 6, 18, 30 and 42, so all four operators are out well before the
                // 80-tick hover ends; dropped caps the count.
                if (ticks % 12 == 6 && dropped < 4) dropOperator(level);
                // The leave path starts from the actual current bobbing position, so there is no
                // jump at the switch.
                if (ticks >= HOVER_TICKS) { phase = 2; ticks = 0; from = position(); }
            }
            default -> { // leave
                double t = Math.min(1.0, ticks / 110.0);
                // t squared eases in the departure, while the ship climbs linearly to 25 blocks
                // over 110 ticks.
                pos = from.lerp(away, t * t).add(0, t * 25, 0);
                yaw = yawTo(from, away);
                // Also discards early once the path leaves entity-ticking chunks, where the ship
                // would otherwise be left stranded.
                if (t >= 1 || !level.isPositionEntityTicking(BlockPos.containing(pos))) { discard(); return; }
            }
        }

        // Turns only 15% of the way toward the target yaw each tick; in the hover phase the target
        // is the current yaw, so heading holds.
        float newYaw = Mth.rotLerp(0.15f, getYRot(), yaw);
        setPos(pos.x, pos.y, pos.z);
        setYRot(newYaw);
        thrusters(level);

        // ticks was already incremented, so ticks == 1 is the first approach tick after setup; the
        // sound plays once.
        if (phase == 0 && ticks == 1) {
            level.playSound(null, getX(), getY(), getZ(), GunSounds.AV_ENGINE, SoundSource.HOSTILE, 8.0f, 1.0f);
        }

        // landing frame: shown until shortly after the ship starts leaving
        if (phase < 2 || ticks < 60) frame(level, landing, this.tickCount);
    }

    /** Four thruster flames under the hull + ground wash while hovering. */
    private void thrusters(ServerLevel level) {
        // fwd is the unit heading for this yaw and side is perpendicular to it in the horizontal
        // plane.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        // The four flames sit at ±3 sideways and ±4.2 fore/aft, 1.9 blocks below the entity
        // origin.
        for (double s : new double[]{-3.0, 3.0}) {
            for (double f : new double[]{-4.2, 4.2}) {
                Vec3 p = position().add(side.scale(s)).add(fwd.scale(f)).add(0, -1.9, 0);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 2, 0.3, 0.05, 0.3, 0.02);
                level.sendParticles(new DustParticleOptions(new Vector3f(0.35f, 0.7f, 1.0f), 1.5f), p.x, p.y - 0.3, p.z, 2, 0.25, 0.2, 0.25, 0);
                if (phase == 1) {
                    // The ground wash is placed at landing height, under each thruster, only while
                    // hovering.
                    level.sendParticles(ParticleTypes.CLOUD, p.x, landing.y + 0.2, p.z, 2, 1.2, 0.05, 1.2, 0.08);
                }
            }
        }
    }

    /** MaxTac alarm frame (red square outline with a darker red chase along two sides), drawn every other tick. */
    public static void frame(ServerLevel level, Vec3 c, int tick) {
        // Drawing on even ticks only halves the particle traffic.
        if (tick % 2 != 0) return;
        DustParticleOptions border = new DustParticleOptions(new Vector3f(1.0f, 0.08f, 0.08f), 1.6f);
        double h = 3.5;
        double y = c.y + 0.12;
        // With h = 3.5 and a 0.5 step, each side gets 15 points, outlining a 7 by 7 square at the
        // landing block.
        for (double t = -h; t <= h; t += 0.5) {
            level.sendParticles(border, c.x + t, y, c.z - h, 1, 0, 0, 0, 0);
            level.sendParticles(border, c.x + t, y, c.z + h, 1, 0, 0, 0, 0);
            level.sendParticles(border, c.x - h, y, c.z + t, 1, 0, 0, 0, 0);
            level.sendParticles(border, c.x + h, y, c.z + t, 1, 0, 0, 0, 0);
        }
        // The chase offset cycles 0 to 0.95 every 20 ticks, sliding 1-block-spaced dashes along
        // the two Z sides; each dash is three particles at +0, +0.3 and +0.6, clamped to the
        // square's edge.
        double chase = ((tick % 20) / 20.0);
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.8f, 0.05f, 0.05f), 1.0f);
        for (double t = -h + chase; t <= h; t += 1.0) {
            for (double k = 0; k <= 0.6; k += 0.3) {
                double tt = Mth.clamp(t + k, -h, h);
                level.sendParticles(red, c.x + tt, y, c.z - h + 0.3, 1, 0, 0, 0, 0);
                level.sendParticles(red, c.x + tt, y, c.z + h - 0.3, 1, 0, 0, 0, 0);
            }
        }
    }

    private void dropOperator(ServerLevel level) {
        MaxTacOperatorEntity op = GunRegistry.MAXTAC_OPERATOR.create(level);
        if (op == null) return;
        int idx = dropped;
        // Index 0..3 maps to the four corners (-1.8,-1.8), (1.8,-1.8), (-1.8,1.8), (1.8,1.8)
        // around the landing point.
        double ox = idx == 0 ? -1.8 : idx == 1 ? 1.8 : idx == 2 ? -1.8 : 1.8;
        double oz = idx == 0 || idx == 1 ? -1.8 : 1.8;
        Vec3 target = landing.add(ox, 0, oz);
        // Spawns just under the hull.
        op.moveTo(getX(), getY() - 1.5, getZ(), getYRot(), 0);
        // Difficulty is read at the operator's target corner, not under the ship.
        EventHooks.finalizeMobSpawn(op, level, level.getCurrentDifficultyAt(BlockPos.containing(target)),
                MobSpawnType.EVENT, null);
        op.setRole(idx);
        op.setOffender(offender);
        op.setDropping();
        Vec3 fall = target.subtract(op.position());
        // Horizontal speed is 8% of the remaining offset per tick, so the operator drifts toward
        // its corner while falling fast.
        op.setDeltaMovement(fall.x * 0.08, -0.9, fall.z * 0.08);
        level.addFreshEntity(op);
        dropped++;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, op.getX(), op.getY() + 1.0, op.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // the ship doesn't persist across restarts
        discard();
    }

    /**
     * Writes nothing; phase, path and offender exist only in memory.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so it cannot be targeted by the crosshair.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Not pushable, so other entities do not shove it; its position comes only from setPos in
        // tick.
        return false;
    }
}
