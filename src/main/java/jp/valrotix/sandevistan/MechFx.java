/*
 * Static server-side effect helpers: particle rings, bursts and impact sprays, crater digging,
 * timed floating text and distance-scaled screen shake. Two static lists hold pending work: WAVES
 * gets an entry from wave and TEMP from warningText, and the ServerTickEvent.Post subscriber
 * advances both every server tick, drawing each wave's ring as it grows and discarding text
 * displays when their countdown ends. impact composes bursts with two queued waves. crater is the
 * only method that edits blocks, and it does nothing unless the mob-griefing game rule is on.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.ScreenShakePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side VFX / terrain destruction helpers.
 * Everything broadcasts from the logical server so it is visible to every
 * client in range (particles sent via ServerLevel.sendParticles).
 */
@EventBusSubscriber(modid = "sandevistan")
public final class MechFx {
    private MechFx() {
    }

    /**
     * Shared dust colors; WHITE is also used by impact's outer wave.
     */
    public static final Vector3f RED = new Vector3f(1.0f, 0.12f, 0.12f);
    public static final Vector3f BLUE = new Vector3f(0.25f, 0.75f, 1.0f);
    public static final Vector3f WHITE = new Vector3f(1.0f, 1.0f, 1.0f);

    /** A horizontal dust ring laid briefly on the ground. */
    public static void ring(ServerLevel level, Vec3 c, double radius, Vector3f color, float size, int points, double height) {
        DustParticleOptions dust = new DustParticleOptions(color, size);
        for (int i = 0; i < points; i++) {
            // Each point gets its own angular slot plus jitter of up to 0.3 of a slot; with 12
            // points, slots are 30 degrees and the jitter is up to 9 degrees.
            double a = (i + level.random.nextDouble() * 0.3) / points * Math.PI * 2.0;
            level.sendParticles(dust,
                    c.x + Math.cos(a) * radius,
                    c.y + 0.12 + level.random.nextDouble() * height,
                    c.z + Math.sin(a) * radius,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * age is a one-element array so the immutable record can carry a counter that tick increments
     * in place.
     */
    private record Wave(ServerLevel level, Vec3 center, double maxRadius, Vector3f color, int duration, int[] age) {
    }

    private static final List<Wave> WAVES = new ArrayList<>();

    /** Kicks off an expanding shockwave ring drawn over the next few ticks. */
    public static void wave(ServerLevel level, Vec3 center, double maxRadius, Vector3f color, int duration) {
        // Nothing is drawn here; the ring appears from the next server tick on.
        WAVES.add(new Wave(level, center, maxRadius, color, duration, new int[]{0}));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (var it = WAVES.iterator(); it.hasNext(); ) {
            Wave w = it.next();
            w.age()[0]++;
            // Ease-out quadratic growth: at half the duration the radius is already 75% of its
            // maximum.
            double t = (double) w.age()[0] / w.duration();
            double r = w.maxRadius() * (1.0 - Math.pow(1.0 - t, 2.0));
            // Density tracks circumference at 9 points per block of radius, clamped to 12..160; a
            // radius of 10 gives 90 points.
            int points = (int) Mth.clamp(r * 9.0, 12, 160);
            ring(w.level(), w.center(), r, w.color(), 2.2f, points, 0.25);
            // block debris chasing the ring edge
            if (w.age()[0] % 2 == 0) {
                // Debris uses the texture of the block under the centre and is skipped over air.
                BlockPos under = BlockPos.containing(w.center()).below();
                BlockState st = w.level().getBlockState(under);
                if (!st.isAir()) {
                    // A third as many debris positions as ring points, each sending 2 block
                    // particles.
                    for (int i = 0; i < points / 3; i++) {
                        double a = w.level().random.nextDouble() * Math.PI * 2.0;
                        w.level().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                                w.center().x + Math.cos(a) * r, w.center().y + 0.1, w.center().z + Math.sin(a) * r,
                                2, 0.1, 0.05, 0.1, 0.2);
                    }
                }
            }
            // Removes the wave once its age reaches the duration, so the last tick draws the full
            // radius.
            if (w.age()[0] >= w.duration()) it.remove();
        }
        // discard expired or removed temporary warning-text displays
        for (var it = TEMP.iterator(); it.hasNext(); ) {
            Timed t = it.next();
            // Counts down and discards when time runs out, or when the display was already removed
            // elsewhere, so the list cannot keep stale entries.
            t.ticks()[0]--;
            if (t.ticks()[0] <= 0 || t.entity().isRemoved()) {
                t.entity().discard();
                it.remove();
            }
        }
    }

    private record Timed(Entity entity, int[] ticks) {
    }

    private static final List<Timed> TEMP = new ArrayList<>();

    /** Particle spray and shockwave rings at a detonation. */
    public static void impact(ServerLevel level, Vec3 c, double radius, Vector3f color, boolean bigBeam) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 0.5, c.z, 1, 0, 0, 0, 0);
        // explosion puffs, colored heat cloud, sonic rings, smoke, and the ground erupting
        level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.4, c.z, 10, radius * 0.4, 0.3, radius * 0.4, 0);
        level.sendParticles(new DustParticleOptions(color, 3.0f), c.x, c.y + 0.8, c.z, 120, radius * 0.5, 1.0, radius * 0.5, 0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y + 0.3, c.z, 30, radius * 0.4, 0.2, radius * 0.4, 0.03);
        if (bigBeam) {
            for (int i = 0; i < 6; i++) {
                double a = i / 6.0 * Math.PI * 2.0;
                level.sendParticles(ParticleTypes.SONIC_BOOM, c.x + Math.cos(a) * radius * 0.5, c.y + 0.6, c.z + Math.sin(a) * radius * 0.5, 1, 0, 0, 0, 0);
            }
            level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y + 1.0, c.z, 1, 0, 0, 0, 0);
        }
        // Two rings: a colored one reaching radius+3 in 10 ticks and a white one reaching radius+6
        // in 16 ticks.
        wave(level, c, radius + 3.0, color, 10);
        wave(level, c, radius + 6.0, MechFx.WHITE, 16);
        // spray some ground blocks
        BlockState under = level.getBlockState(BlockPos.containing(c).below());
        if (!under.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    c.x, c.y + 0.3, c.z, 160, radius * 0.5, 0.4, radius * 0.5, 0.35);
        }
    }

    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        // Refuses air, blocks holding fluid and block entities, and accepts only a destroy speed
        // in [0, 30); negative values mark unbreakable blocks.
        if (state.isAir() || !state.getFluidState().isEmpty() || level.getBlockEntity(pos) != null) return false;
        float s = state.getDestroySpeed(level, pos);
        return s >= 0.0f && s < 30.0f;
    }

    private static boolean solid(ServerLevel level, BlockPos pos, BlockState state) {
        // Solid means not air, not replaceable cover such as plants, and holding no fluid.
        return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /**
     * Bowl-shaped crater: within {@code radius} each column is dug down up to
     * {@code depth} blocks, tapering toward the edge, and the exposed floor is
     * turned into rubble. Just outside the radius, rubble is sometimes piled on
     * the rim. Does nothing unless mob griefing is enabled.
     */
    public static void crater(ServerLevel level, Vec3 center, double radius, int depth) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        int cx = Mth.floor(center.x), cz = Mth.floor(center.z), surf = Mth.floor(center.y);
        // Scans a square one block wider than the radius; the cutoff below keeps a disc plus a
        // 1.2-block rim, so radius 4 scans ±5 and keeps columns up to 5.2 away.
        int range = Mth.ceil(radius) + 1;
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > radius + 1.2) continue;
                // find the actual ground under this column
                BlockPos topPos = null;
                // Searches five blocks, from one above the centre's Y down to three below; columns
                // with no solid block there are left untouched.
                for (int y = surf + 1; y >= surf - 3; y--) {
                    BlockPos p = new BlockPos(cx + dx, y, cz + dz);
                    if (solid(level, p, level.getBlockState(p))) { topPos = p; break; }
                }
                if (topPos == null) continue;
                BlockPos abovePos = topPos.above();
                BlockState aboveTop = level.getBlockState(abovePos);
                if (dist <= radius) {
                    double t = dist / radius;
                    // Depth tapers with the square of relative distance, with 0.45 added before
                    // rounding; for depth 3: the centre digs 3, t = 0.5 gives 2.7 → 3, t = 0.9
                    // gives 1.02 → 1, and the exact edge gives 0.45 → 0 and is skipped.
                    int dig = (int) Math.round(depth * (1.0 - t * t) + 0.45);
                    if (dig <= 0) continue;
                    // clear replaceable cover on the surface, then dig down
                    if (aboveTop.canBeReplaced() && !aboveTop.isAir() && aboveTop.getFluidState().isEmpty()) {
                        // Clears non-air replaceable cover such as grass on top, so it is not left
                        // floating over the hole.
                        level.setBlock(abovePos, Blocks.AIR.defaultBlockState(), 3);
                    }
                    // Sampled from the original top block before digging, so the rubble matches
                    // the removed ground.
                    boolean needsTool = level.getBlockState(topPos).requiresCorrectToolForDrops();
                    int dropped = 0;
                    for (int i = 0; i < dig; i++) {
                        BlockPos p = topPos.below(i);
                        // Stops at the first block that fails breakable, so dropped counts only
                        // the blocks actually removed.
                        if (!breakable(level, p, level.getBlockState(p))) break;
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        dropped++;
                    }
                    // turn the exposed floor into rubble matching the removed ground
                    BlockPos floor = topPos.below(dropped);
                    BlockState fs = level.getBlockState(floor);
                    if (dropped > 0 && breakable(level, floor, fs) && solid(level, floor, fs)) {
                        BlockState rubble = needsTool
                                ? (level.random.nextBoolean() ? Blocks.COBBLED_DEEPSLATE : Blocks.BLACKSTONE).defaultBlockState()
                                : (level.random.nextInt(3) == 0 ? Blocks.GRAVEL : Blocks.COARSE_DIRT).defaultBlockState();
                        level.setBlock(floor, rubble, 3);
                    }
                } else {
                    // the rim: sometimes pile rubble on top
                    if (level.random.nextInt(3) != 0 && aboveTop.canBeReplaced() && aboveTop.getFluidState().isEmpty()) {
                        boolean needsTool = level.getBlockState(topPos).requiresCorrectToolForDrops();
                        level.setBlock(abovePos, needsTool ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * A floating text display. Returns the spawned entity, which is discarded
     * after {@code ticks} server ticks, or null if it could not be created.
     * Text starting with "lang:" is used as a translation key.
     */
    public static Entity warningText(ServerLevel level, Vec3 pos, String text, String color, float scale, int ticks) {
        Entity e = EntityType.TEXT_DISPLAY.create(level);
        if (e == null) return null;
        CompoundTag t = new CompoundTag();
        // A "lang:" prefix is stripped by its 5 characters; "lang:a.b" becomes a translate
        // component with key a.b, and anything else becomes a literal text component.
        String name = text.startsWith("lang:") ? "{\"translate\":\"" + text.substring(5) + "\"" : "{\"text\":\"" + text + "\"";
        t.putString("text", name + ",\"color\":\"" + color + "\",\"bold\":true}");
        t.putString("billboard", "center");
        t.putInt("background", 0x9A000814);
        t.putBoolean("shadow", true);
        t.putBoolean("see_through", true);
        t.putInt("line_width", 400);
        CompoundTag b = new CompoundTag();
        // Full sky and block light, so the text reads the same in the dark.
        b.putInt("sky", 15);
        b.putInt("block", 15);
        t.put("brightness", b);
        CompoundTag xf = new CompoundTag();
        // (0,0,0,1) is the identity quaternion, so only scale changes the transform.
        xf.put("left_rotation", floats(0, 0, 0, 1));
        xf.put("right_rotation", floats(0, 0, 0, 1));
        xf.put("translation", floats(0, 0, 0));
        xf.put("scale", floats(scale, scale, scale));
        t.put("transformation", xf);
        e.load(t);
        // Position is applied after load.
        e.moveTo(pos.x, pos.y, pos.z, 0, 0);
        level.addFreshEntity(e);
        // Registers the display so the tick handler discards it after the given number of ticks.
        TEMP.add(new Timed(e, new int[]{ticks}));
        return e;
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    /** Sends a server-driven screen shake to nearby players. */
    public static void shake(ServerLevel level, Vec3 origin, float intensity, int ticks, double range) {
        for (ServerPlayer player : level.players()) {
            double d = player.position().distanceTo(origin);
            if (d < range) {
                // Linear falloff: with intensity 1, range 20 and distance 5, the amount is 0.75;
                // players at or beyond range get nothing.
                float amt = intensity * (float) (1.0 - d / range);
                PacketDistributor.sendToPlayer(player, new ScreenShakePayload(amt, ticks));
            }
        }
    }

    /** Pure-particle burst helper. */
    public static void burst(ServerLevel level, ParticleOptions particle, Vec3 c, int points, double spread, double speed) {
        // Uses the same spread on all three axes, and speed is passed as the particle speed
        // parameter.
        level.sendParticles(particle, c.x, c.y, c.z, points, spread, spread, spread, speed);
    }
}
