/*
 * Marks server-side bullet impacts: glass-like blocks are broken outright, and other solid
 * surfaces get a small dark block_display stuck just off the hit face. Each spawned display goes
 * into a FIFO queue with its expiry game time, and its UUID goes into a set. The queue is capped
 * at MAX by discarding the oldest entry, and the post-server-tick handler pops entries from the
 * front once they expire or are removed. The join handler refuses any tagged entity whose UUID is
 * not in the set, such as a display loaded back from disk after the static set was emptied.
 */
package jp.valrotix.sandevistan.extra;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class BulletHoles {
    /**
     * Scoreboard tag written into every hole display's NBT; join uses it to recognise hole
     * displays.
     */
    public static final String TAG = "sande_hole";

    /**
     * Lifetime in game ticks, added to the spawn game time; 1200 ticks is 60 seconds at the normal
     * 20 ticks per second.
     */
    public static final int LIFE = 1200;

    /**
     * Cap on tracked holes; spawning the 151st discards the oldest.
     */
    public static final int MAX = 150;

    /**
     * Each entry is {Entity display, Long deadline} in spawn order, so the oldest sits at the
     * front and tick can stop at the first entry that has not expired.
     */
    private static final ArrayDeque<Object[]> HOLES = new ArrayDeque<>();

    /**
     * UUIDs of displays spawned by hole and not yet dropped; join lets only these tagged entities
     * into a level.
     */
    private static final Set<UUID> MINE = new HashSet<>();

    private BulletHoles() {
    }

    /**
     * Matches any non-air block whose registry path contains "glass", such as glass_pane or
     * tinted_glass; the namespace is not checked.
     */
    public static boolean glass(BlockState state) {
        return !state.isAir() && BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("glass");
    }

    /**
     * Returns true only when a glass block was destroyed; leaving a hole or hitting nothing usable
     * returns false.
     */
    public static boolean hit(ServerLevel level, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // A negative destroy speed marks an unbreakable block, so unbreakable glass falls through
        // to the hole check; destroyBlock with false drops no items.
        if (glass(state) && state.getDestroySpeed(level, pos) >= 0) {
            level.destroyBlock(pos, false);
            return true;
        }
        // Blocks with no collision shape get no hole; a breakable block qualifies, and an
        // unbreakable one only if it renders as a solid full block.
        if (!state.getCollisionShape(level, pos).isEmpty()
                && (!(state.getDestroySpeed(level, pos) < 0) || state.isSolidRender(level, pos))) {
            hole(level, hit.getLocation(), hit.getDirection());
            return false;
        }
        return false;
    }

    static void hole(ServerLevel level, Vec3 at, Direction side) {
        // Face size is random in 0.06–0.095 blocks, and the axis along the hit face's normal gets
        // 0.008 instead; e.g. a hit on the UP face gives sy = 0.008 and sx = sz = size.
        float size = 0.06F + level.random.nextFloat() * 0.035F;
        float thin = 0.008F;
        float sx = side.getAxis() == Direction.Axis.X ? thin : size;
        float sy = side.getAxis() == Direction.Axis.Y ? thin : size;
        float sz = side.getAxis() == Direction.Axis.Z ? thin : size;
        // Moves the decal 0.003 blocks out along the face normal so it sits just off the surface
        // instead of inside the block.
        Vec3 pos = at.add(side.getStepX() * 0.003, side.getStepY() * 0.003, side.getStepZ() * 0.003);
        CompoundTag data = new CompoundTag();
        data.putString("id", "minecraft:block_display");
        ListTag posTag = new ListTag();
        posTag.add(DoubleTag.valueOf(pos.x));
        posTag.add(DoubleTag.valueOf(pos.y));
        posTag.add(DoubleTag.valueOf(pos.z));
        data.put("Pos", posTag);
        CompoundTag blockState = new CompoundTag();
        blockState.putString("Name",
                level.random.nextInt(3) == 0 ? "minecraft:coal_block" : "minecraft:black_concrete");
        data.put("block_state", blockState);
        CompoundTag transform = new CompoundTag();
        // A block display's model spans 0..1 from its origin, so translating by minus half the
        // scale centres the tiny cuboid on pos.
        transform.put("translation", floats(-sx / 2, -sy / 2, -sz / 2));
        // (0, 0, 0, 1) is the identity quaternion, so the cuboid stays axis-aligned.
        transform.put("left_rotation", floats(0, 0, 0, 1));
        transform.put("scale", floats(sx, sy, sz));
        transform.put("right_rotation", floats(0, 0, 0, 1));
        data.put("transformation", transform);
        data.putFloat("view_range", 0.35F);
        ListTag tags = new ListTag();
        tags.add(StringTag.valueOf(TAG));
        data.put("Tags", tags);
        // An empty Optional means the NBT could not become an entity; nothing is tracked in that
        // case.
        Entity display = EntityType.create(data, level).orElse(null);
        if (display == null) {
            return;
        }
        // The UUID is recorded before addFreshEntity because adding fires the join event, which
        // would otherwise cancel this tagged display.
        MINE.add(display.getUUID());
        HOLES.addLast(new Object[]{display, level.getGameTime() + LIFE});
        level.addFreshEntity(display);
        // Trimming after the add means the newest hole always survives, and drop discards the
        // oldest.
        while (HOLES.size() > MAX) {
            drop(HOLES.pollFirst());
        }
    }

    private static ListTag floats(float... values) {
        ListTag tag = new ListTag();
        for (float value : values) {
            tag.add(FloatTag.valueOf(value));
        }
        return tag;
    }

    private static void drop(Object[] entry) {
        // pollFirst returns null on an empty queue; drop ignores it.
        if (entry == null) {
            return;
        }
        Entity display = (Entity) entry[0];
        MINE.remove(display.getUUID());
        display.discard();
    }

    public static int count() {
        return HOLES.size();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // A deadline counts as reached by either the overworld's game time or the display's own
        // level time; the loop stops at the first live head.
        if (HOLES.isEmpty()) {
            return;
        }
        long overworld = event.getServer().overworld().getGameTime();
        while (!HOLES.isEmpty()) {
            Object[] head = HOLES.peekFirst();
            Entity display = (Entity) head[0];
            long deadline = (Long) head[1];
            boolean expired = display.isRemoved()
                    || overworld >= deadline
                    || display.level().getGameTime() >= deadline;
            if (!expired) {
                break;
            }
            drop(HOLES.pollFirst());
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only server-side joins are filtered; a tagged entity not spawned by hole is cancelled.
        if (event.getLevel().isClientSide) {
            return;
        }
        if (event.getEntity().getTags().contains(TAG) && !MINE.contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }
}
