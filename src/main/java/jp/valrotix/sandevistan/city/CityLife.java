package jp.valrotix.sandevistan.city;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.MobSpawnEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.sandevistan.ArmsDealerEntity;
import jp.valrotix.sandevistan.NetrunnerEntity;
import jp.valrotix.sandevistan.RipperdocEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.SurgeryTableBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Living city bookkeeping in the overworld:
 *  - shops: shop NPCs are unstuck from blocks and noted or forgotten by the city, and
 *    ripperdocs get a surgery table placed next to them once;
 *  - vanilla spawns: natural, chunk-generation and patrol spawns of vanilla mobs, and
 *    joining phantoms, wandering traders, trader llamas and patrol members, are refused
 *    inside the city;
 *  - respawns: a killed civilian is replaced after a delay, unless a player is nearby.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class CityLife {

    private CityLife() {}

    // --- shops -----------------------------------------------------------------

    /** Shop role of an entity, or null if it is not a shop NPC. */
    static String shopType(Entity e) {
        // Class checks come before the tag check, so a tagged ripperdoc still counts as
        // "ripperdoc".
        if (e instanceof RipperdocEntity) return "ripperdoc";
        if (e instanceof ArmsDealerEntity) return "arms";
        if (e instanceof NetrunnerEntity) return "netrunner";
        if (e.getTags().contains("sande_vendor")) return "food";
        return null;
    }

    @SubscribeEvent
    public static void shops(EntityTickEvent.Post e) {
        Entity mob = e.getEntity();
        // Runs once per 200 ticks of the entity's own age (13, 213, ...), not on every tick.
        if (mob.level().isClientSide || mob.tickCount % 200 != 13) return;
        if (!(mob.level() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        String type = shopType(mob);
        // Shop NPCs and no-AI civilians are moved out of any block they ended up inside.
        if (type != null || mob instanceof CivilianEntity c && c.isNoAi()) unstuck(sl, mob);
        // Non-food shops without the city shop tag are dropped from the city's records.
        if (type != null && !"food".equals(type) && !mob.getTags().contains("sande_city_shop")) CityGen.forgetShop(sl, mob);
        else if (type != null) CityGen.noteShop(sl, mob, type);
        // A ripperdoc gets a surgery table placed near it once.
        if ("ripperdoc".equals(type) && !mob.getTags().contains("sande_table")) {
            // The tag is added before placement, so a ripperdoc with no free spot is never
            // retried.
            mob.addTag("sande_table");
            surgeryTable(sl, mob.blockPosition());
        }
    }

    /**
     * Places a surgery table near the given position unless one already stands within range;
     * returns whether one was placed.
     */
    public static boolean surgeryTable(ServerLevel level, BlockPos center) {
        Block table = SandevistanMod.SURGERY_TABLE.get();
        // A table anywhere in the 13 x 5 x 13 box around center counts as already present.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-6, -2, -6), center.offset(6, 2, 6)))
            if (level.getBlockState(p).is(table)) return false;
        Direction[] order = {Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH};
        // Searches square rings 1..4, first at center level and then one below. For each foot
        // cell, heads are tried in the order E, S, W, N, and the first fit wins.
        for (int ring = 1; ring <= 4; ring++) for (int dy = 0; dy >= -1; dy--)
            for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                BlockPos foot = center.offset(dx, dy, dz);
                for (Direction d : order) {
                    BlockPos head = foot.relative(d);
                    // Neither half may take the NPC's own cell.
                    if (head.equals(center) || foot.equals(center) || !free(level, foot) || !free(level, head)) continue;
                    BlockState base = table.defaultBlockState()
                            .setValue(SurgeryTableBlock.FACING, d)
                            .setValue(SurgeryTableBlock.HALF, DoubleBlockHalf.LOWER);
                    // The table spans two horizontal cells: LOWER at foot, UPPER at head toward
                    // FACING.
                    level.setBlock(foot, base, Block.UPDATE_ALL);
                    level.setBlock(head, base.setValue(SurgeryTableBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
                    return true;
                }
            }
        return false;
    }

    /**
     * True when there is room for a two-high body: no collision at p or above it, and no fluid at
     * p.
     */
    static boolean open(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                && level.getFluidState(p).isEmpty();
    }

    /** Moves an entity stuck inside a block to the nearest open cell with solid footing,
     *  searching outward in rings. */
    static void unstuck(ServerLevel level, Entity e) {
        BlockPos p = e.blockPosition();
        if (open(level, p)) return;
        // Outer rings are tried only after every height in nearer rings. Heights go in the order
        // 0, 1, -1, 2, 3. If nothing fits within radius 6, the entity stays put.
        for (int r = 1; r <= 6; r++) for (int dy : new int[]{0, 1, -1, 2, 3}) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                BlockPos c = p.offset(dx, dy, dz);
                if (open(level, c) && level.getBlockState(c.below()).isFaceSturdy(level, c.below(), Direction.UP)) {
                    e.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
                    return;
                }
            }
        }
    }

    static boolean free(ServerLevel level, BlockPos p) {
        // Stricter than open: both cells must be empty blocks, not merely free of collision.
        return level.isEmptyBlock(p) && level.isEmptyBlock(p.above())
                && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP);
    }

    // --- vanilla spawns --------------------------------------------------------

    /** Refuses natural, chunk-generation and patrol spawns of vanilla mobs inside the city. */
    @SubscribeEvent
    public static void noVanilla(MobSpawnEvent.SpawnPlacementCheck e) {
        MobSpawnType t = e.getSpawnType();
        // Spawner, egg, command and other spawn types are let through.
        if (t != MobSpawnType.NATURAL && t != MobSpawnType.CHUNK_GENERATION
                && t != MobSpawnType.PATROL) return;
        if (!(e.getLevel() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        // Only mobs in the "minecraft" namespace are refused, so modded mobs still spawn.
        if (!"minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntityType()).getNamespace())) return;
        if (CityGen.inCity(sl, e.getPos().getX(), e.getPos().getZ()))
            e.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
    }

    /**
     * Cancels newly joining phantoms, wandering traders, trader llamas and patrol leaders or
     * patrolling monsters inside the city; entities loaded from disk are left alone.
     */
    @SubscribeEvent
    public static void noVanillaJoin(EntityJoinLevelEvent e) {
        Entity ent = e.getEntity();
        // Skipping entities loaded from disk keeps saved ones from being deleted.
        if (e.loadedFromDisk() || !(e.getLevel() instanceof ServerLevel sl)
                || sl.dimension() != Level.OVERWORLD) return;
        boolean unwanted = ent instanceof Phantom || ent instanceof WanderingTrader
                || ent instanceof TraderLlama
                || (ent instanceof PatrollingMonster pm && (pm.isPatrolLeader() || pm.hasPatrolTarget()));
        if (unwanted && CityGen.inCity(sl, ent.getBlockX(), ent.getBlockZ())) e.setCanceled(true);
    }

    // --- civilian respawn ------------------------------------------------------

    record Respawn(long at, double x, double y, double z) {}

    /**
     * This list is held in memory only, so pending respawns are lost when the server stops.
     */
    static final java.util.List<Respawn> QUEUE = new java.util.ArrayList<>();
    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    static final long DELAY = 20 * 60L;

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        Entity ent = e.getEntity();
        if (!(ent.level() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        String shop = shopType(ent);
        // Shop NPCs are removed from records and never queued.
        if (shop != null) { CityGen.forgetShop(sl, ent); return; }
        // landlords are not respawned
        if (!(ent instanceof CivilianEntity) || ent.getTags().contains("sande_landlord")) return;
        // Once 400 are pending, further deaths are dropped.
        if (QUEUE.size() < 400) QUEUE.add(new Respawn(sl.getGameTime() + DELAY, ent.getX(), ent.getY(), ent.getZ()));
    }

    /** Cheap: one list scan every 40 ticks, at most four respawns per scan. */
    @SubscribeEvent
    public static void respawn(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        // Runs on game times divisible by 40, every 2 seconds.
        if (QUEUE.isEmpty() || sl.getGameTime() % 40 != 0) return;
        long now = sl.getGameTime();
        int done = 0;
        // An entry that is not yet due, is unloaded, or has a player near it stays queued and is
        // retried on the next pass. Only successful respawns are removed.
        for (var it = QUEUE.iterator(); it.hasNext() && done < 4; ) {
            Respawn r = it.next();
            if (now < r.at()) continue;
            BlockPos at = BlockPos.containing(r.x(), r.y(), r.z());
            if (!sl.hasChunkAt(at)) continue;
            // not while a player is close enough to see it
            if (sl.getNearestPlayer(r.x(), r.y(), r.z(), 12.0, false) != null) continue;
            BlockPos spot = CityGen.streetSpot(sl, at);
            CityGen.civilian(sl, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            it.remove();
            done++;
        }
    }
}
