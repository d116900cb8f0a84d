/*
 * Builds a tower in the world over many server ticks. start queues a Job that flattens the
 * blueprint into parallel coordinate and state arrays, and tick advances only the first queued job
 * by a fixed number of cells per call. When every cell of a job has been visited, finish props up
 * the footprint, repairs connecting block shapes, clears stray items and hostile mobs, spawns the
 * guards and the Yorinobu entity through spawnInhabitants, and marks the tower built in TowerData.
 * Jobs live only in the static JOBS list, which holds at most one job per tower; queued towers are
 * built one after another.
 */
package jp.valrotix.arasakatower;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.event.EventHooks;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TowerBuilder {

    /** 1 チックに配置するセル数（空気も含む）。 */
    private static final int CELLS_PER_TICK = 16000;
    /**
     * Block update flags 2 and 16 send the change to clients but skip neighbour shape updates.
     * Because of this, stairs, walls and cross-collision blocks are collected in shapeFix and
     * corrected in finish once all cells are placed.
     */
    private static final int FLAGS = 2 | 16;

    /**
     * Built on the first call and then shared by every job, by spawnInhabitants and by
     * TowerExtras; nothing here resets it.
     */
    private static TowerBlueprint cachedBlueprint;

    public static TowerBlueprint blueprint() {
        if (cachedBlueprint == null) {
            cachedBlueprint = new TowerBlueprint();
        }
        return cachedBlueprint;
    }

    /**
     * One tower build in progress. index is the next cell to place in the parallel xs, ys, zs and
     * states arrays, so each tick resumes exactly where the previous one stopped.
     */
    private static final class Job {
        final ServerLevel level;
        final TowerData.Tower tower;
        final UUID requester;
        final int[] xs, ys, zs;
        final String[] states;
        /**
         * Keyed by the raw blueprint state string and holding the parsed state already transformed
         * by the tower's placement, so each distinct string is parsed and transformed once per
         * job.
         */
        final Map<String, BlockState> cache = new HashMap<>();
        /**
         * World positions of placed blocks whose shape depends on their neighbours; filled during
         * step and consumed once in finish.
         */
        final List<BlockPos> shapeFix = new ArrayList<>();
        int index;
        int lastPercent = -1;
        boolean keepItems;

        Job(ServerLevel level, TowerData.Tower tower, UUID requester) {
            this.level = level;
            this.tower = tower;
            this.requester = requester;
            List<int[]> pos = new ArrayList<>();
            List<String> st = new ArrayList<>();
            // The blueprint reports every cell, air included, through this callback, and the order
            // of the calls becomes the placement order.
            blueprint().emit((x, y, z, s) -> {
                pos.add(new int[]{x, y, z});
                st.add(s);
            });
            xs = new int[pos.size()];
            ys = new int[pos.size()];
            zs = new int[pos.size()];
            for (int i = 0; i < pos.size(); i++) {
                xs[i] = pos.get(i)[0];
                ys[i] = pos.get(i)[1];
                zs[i] = pos.get(i)[2];
            }
            states = st.toArray(new String[0]);
        }

        BlockState state(String s) {
            return cache.computeIfAbsent(s, key -> {
                BlockState bs;
                try {
                    // A string that fails to parse becomes air instead of stopping the build;
                    // either way the result goes through the placement transform.
                    bs = BlockStateParser.parseForBlock(level.holderLookup(Registries.BLOCK), key, false).blockState();
                } catch (CommandSyntaxException | RuntimeException e) {
                    bs = Blocks.AIR.defaultBlockState();
                }
                return tower.placement.transform(bs);
            });
        }

        /** @return 完成したら true */
        boolean step() {
            // Handles at most CELLS_PER_TICK cells from the current index. Positions outside the
            // build height are skipped but still counted, so the index always reaches the end.
            int end = Math.min(states.length, index + CELLS_PER_TICK);
            while (index < end) {
                BlockPos pos = tower.placement.toWorld(xs[index], ys[index], zs[index]);
                if (!level.isOutsideBuildHeight(pos)) {
                    BlockState bs = state(states[index]);
                    level.setBlock(pos, bs, FLAGS);
                    // Passes the raw blueprint string, not the parsed state, to decide whether a
                    // loot table applies.
                    TowerLoot.apply(level, pos, states[index]);
                    Block b = bs.getBlock();
                    if (b instanceof CrossCollisionBlock || b instanceof WallBlock || b instanceof StairBlock) {
                        shapeFix.add(pos);
                    }
                }
                index++;
            }
            // Progress is reported only when the tens digit changes. lastPercent starts at -1 and
            // Java truncates -1/10 to 0, so nothing is shown below 10%. At 23% the check compares
            // 2 with 0 and sends the action-bar message.
            int percent = index * 100 / states.length;
            if (percent / 10 != lastPercent / 10) {
                lastPercent = percent;
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(requester);
                if (p != null) {
                    p.displayClientMessage(Component.translatable("message.arasakatower.building", percent)
                        .withStyle(ChatFormatting.RED), true);
                }
            }
            // True once every cell index has been visited; tick then calls finish and drops the
            // job.
            return index >= states.length;
        }

        void finish() {
            // Fills each footprint column downward from y = -1 for up to 24 blocks with polished
            // blackstone. Only replaceable or fluid blocks are replaced, and a column stops at the
            // first other block or at the build limit.
            BlockState pillar = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            for (int x = 0; x < TowerBlueprint.W; x++) {
                for (int z = 0; z < TowerBlueprint.D; z++) {
                    for (int y = -1; y >= -24; y--) {
                        BlockPos pos = tower.placement.toWorld(x, y, z);
                        if (level.isOutsideBuildHeight(pos)) break;
                        BlockState bs = level.getBlockState(pos);
                        if (bs.canBeReplaced() || !bs.getFluidState().isEmpty()) {
                            level.setBlock(pos, pillar, FLAGS);
                        } else {
                            break;
                        }
                    }
                }
            }

            // Shape updates were suppressed while placing, so each recorded stair, wall or
            // cross-collision block is recomputed against its now complete neighbours. It is
            // rewritten only if the state changed.
            for (BlockPos pos : shapeFix) {
                BlockState bs = level.getBlockState(pos);
                BlockState updated = Block.updateFromNeighbourShapes(bs, level, pos);
                if (updated != bs) {
                    level.setBlock(pos, updated, FLAGS);
                }
            }

            // Discards loose items unless keepItems is set, and discards hostile mobs inside the
            // tower bounds other than the tower's own soldiers; players are skipped explicitly.
            AABB box = tower.placement.bounds();
            for (Entity e : level.getEntitiesOfClass(Entity.class, box, e ->
                    (!keepItems && e instanceof ItemEntity)
                            || (e instanceof Enemy && !(e instanceof ArasakaSoldierEntity)))) {
                if (e instanceof Player) continue;
                e.discard();
            }

            // Runs after the clearing pass, so the entities spawned here are never subject to it.
            TowerBuilder.spawnInhabitants(level, tower);

            // Changing fields on the Tower is not enough to persist them; setDirty on the level's
            // TowerData is what gets built and builtTime written.
            tower.built = true;
            tower.builtTime = level.getGameTime();
            TowerData.get(level).setDirty();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(requester);
            if (p != null) {
                p.displayClientMessage(Component.translatable("message.arasakatower.built")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
                p.displayClientMessage(Component.translatable("message.arasakatower.built_hint")
                    .withStyle(ChatFormatting.GRAY), false);
            }
        }
    }

    /** 設計図の護衛とヨリノブを配置する。 */
    public static void spawnInhabitants(ServerLevel level, TowerData.Tower tower) {
        // Resets the kill bookkeeping. pending is cleared and refilled with one entry per soldier
        // actually created, and total is taken from its size, so guards whose entity type yields
        // null are not counted.
        TowerBlueprint bp = blueprint();
        tower.pending.clear();
        tower.missingAudits.clear();
        int idx = 0;
        for (TowerBlueprint.Guard guard : bp.guards) {
            ArasakaSoldierEntity soldier = ArasakaTowerMod.guardType(guard.type()).create(level);
            if (soldier == null) continue;
            BlockPos pos = tower.placement.toWorld(guard.x(), guard.y(), guard.z());
            Vec3 v = Vec3.atBottomCenterOf(pos);
            // Each guard stands at the bottom centre of its blueprint block with a random facing.
            soldier.moveTo(v.x, v.y, v.z, level.random.nextFloat() * 360f, 0f);
            EventHooks.finalizeMobSpawn(soldier, level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
            // Converts the route to world positions and finds the waypoint nearest the spawn
            // point; the soldier is bound to the following index. For example, if waypoint 2 is
            // closest, the patrol begins at index 3.
            List<BlockPos> route = new ArrayList<>();
            int start = 0;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < guard.route().length; i++) {
                int[] w = guard.route()[i];
                BlockPos wp = tower.placement.toWorld(w[0], w[1], w[2]);
                route.add(wp);
                double d = wp.distSqr(pos);
                if (d < best) {
                    best = d;
                    start = i;
                }
            }
            // Patrol direction alternates 1, -1, 1 and so on across the soldiers actually created,
            // because idx only advances after the null check.
            soldier.bindToTower(tower.id, route, start + 1, (idx++ % 2 == 0) ? 1 : -1);
            level.addFreshEntity(soldier);
            tower.pending.put(soldier.getUUID(), pos);
        }
        tower.total = tower.pending.size();

        YorinobuEntity yorinobu = ArasakaTowerMod.YORINOBU.get().create(level);
        if (yorinobu != null) {
            // The Yorinobu entity faces 180 degrees passed through the placement rotation, and its
            // home is the block containing its feet position.
            Vec3 v = tower.placement.feet(bp.yorinobuPos);
            float yaw = tower.placement.yaw(180f);
            yorinobu.moveTo(v.x, v.y, v.z, yaw, 0f);
            yorinobu.setYHeadRot(yaw);
            yorinobu.setYBodyRot(yaw);
            yorinobu.setHome(BlockPos.containing(v));
            level.addFreshEntity(yorinobu);
        }
    }

    public static void start(ServerLevel level, TowerData.Tower tower, ServerPlayer requester) {
        start(level, tower, requester, false);
    }

    /** @param keepItems true なら区画内に落ちているアイテムを消さない。 */
    public static void start(ServerLevel level, TowerData.Tower tower, ServerPlayer requester, boolean keepItems) {
        // Starting again for the same tower, compared by object identity, drops any unfinished job
        // for it, so the build restarts from cell 0.
        JOBS.removeIf(j -> j.tower == tower);
        // The whole blueprint is flattened here, synchronously, before the job is queued.
        Job job = new Job(level, tower, requester != null ? requester.getUUID() : new UUID(0, 0));
        job.keepItems = keepItems;
        JOBS.add(job);
    }

    /**
     * Compares Tower objects by identity, not by id.
     */
    public static boolean isBuilding(TowerData.Tower tower) {
        for (Job j : JOBS) {
            if (j.tower == tower) return true;
        }
        return false;
    }

    public static void tick(MinecraftServer server) {
        // Only the head of the queue is stepped each tick, so several queued towers are built one
        // after another in start order, not in parallel.
        Iterator<Job> it = JOBS.iterator();
        if (it.hasNext()) {
            Job job = it.next();
            if (job.step()) {
                job.finish();
                it.remove();
            }
        }
    }

    /**
     * Build queue held only in memory by this class; the finished state is recorded in TowerData
     * by finish.
     */
    private static final List<Job> JOBS = new ArrayList<>();
}
