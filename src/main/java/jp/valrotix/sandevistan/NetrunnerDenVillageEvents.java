/*
 * Builds a small netrunner shop with a netrunner standing inside near villages, driven by
 * server-side player ticks. The tick handler runs two staggered checks: one around the player, and
 * one in the overworld around a village position from VillageFinder. Both feed ensureDen, which
 * rejects city areas, spots without village evidence and places already holding a den, then
 * searches rings for a flat, dry, empty site and builds there. DenData persists claimed positions
 * per dimension so later checks within 128 blocks stop, and GENERATED_THIS_SESSION adds an
 * in-memory guard keyed by 32-block cells.
 */
package jp.valrotix.sandevistan;

import java.util.HashSet;
import java.util.Set;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.extra.ShopSites;
import jp.valrotix.sandevistan.extra.VillageShops;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

@EventBusSubscriber(modid = "sandevistan")
public final class NetrunnerDenVillageEvents {
    /**
     * Keys are the dimension id plus x and z shifted right by 5, i.e. 32-block cells; being a
     * static in-memory set, it only guards until restart, while DenData covers the persistent
     * case.
     */
    private static final Set<String> GENERATED_THIS_SESSION = new HashSet<>();
    /**
     * Footprint width along x, depth along z and wall-plus-roof height; the interior spans x 0..10
     * and z 0..10, with a margin at x -1 and 11 and a pavement strip at z -3..-1.
     */
    private static final int W = 11, D = 11, H = 8;

    private NetrunnerDenVillageEvents() {}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Remainder 300 of 400 and remainder 50 of 200 never coincide, since tick 300 mod 200 is
        // 100, so one player never runs both checks in the same tick. Passing false keeps
        // ensureDen's village-evidence test active.
        if (e.getEntity() instanceof ServerPlayer sp && sp.tickCount % 400 == 300) ensureDen(sp.serverLevel(), sp.blockPosition(), false);
        if (e.getEntity() instanceof ServerPlayer sp && sp.tickCount % 200 == 50 && sp.serverLevel().dimension() == Level.OVERWORLD) {
            // The village's chunk (block coordinates shifted right by 4) must already be present
            // before its surface height is read.
            BlockPos v = VillageFinder.nearby(sp); if (v != null && sp.serverLevel().hasChunk(v.getX()>>4, v.getZ()>>4)) {
                // The village point is lifted to surface height so findSite's rings start at
                // ground level; true skips the village-evidence test in ensureDen.
                int y = sp.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, v.getX(), v.getZ()); ensureDen(sp.serverLevel(), new BlockPos(v.getX(), y, v.getZ()), true);
            }
        }
    }

    /**
     * Gates run in order: city check, village evidence, VillageShops permission, stored dens, live
     * netrunners, then site search and build. Without villageFeature, a spot needs isVillage at
     * the point or at one of four diagonal offsets 8 blocks away, or a living Villager within 48
     * blocks. A null NETRUNNER type aborts in every case.
     */
    private static void ensureDen(ServerLevel level, BlockPos around, boolean villageFeature) {
        if (CityGen.inCity(level, around.getX(), around.getZ())) return;
        if (NetrunnerRegistry.NETRUNNER == null || (!villageFeature && !level.isVillage(around) && !level.isVillage(around.offset(8,0,8)) && !level.isVillage(around.offset(-8,0,-8)) && !level.isVillage(around.offset(8,0,-8)) && !level.isVillage(around.offset(-8,0,8)) && level.getEntitiesOfClass(Villager.class, new AABB(around).inflate(48), Entity::isAlive).isEmpty())) return;
        if (!VillageShops.allowed(level, around, 2)) return;
        // Example: x=100, z=-40 gives cells 3 and -2 (the arithmetic shift floors negatives), so
        // the key reads minecraft:overworld:3:-2.
        String key = level.dimension().location() + ":" + (around.getX() >> 5) + ":" + (around.getZ() >> 5);
        DenData data = DenData.get(level);
        if (data.hasNear(around) || GENERATED_THIS_SESSION.contains(key)) return;
        // A living netrunner within 128 blocks is treated as an existing den; claiming the probe
        // point makes later ticks stop at hasNear without scanning entities.
        if (!level.getEntitiesOfClass(NetrunnerEntity.class, new AABB(around).inflate(128), Entity::isAlive).isEmpty()) { data.claim(around); return; }
        BlockPos base = findSite(level, around);
        if (base == null) return;
        // The claim and session key are recorded before the spawn, so a failed create still leaves
        // the site recorded and no second building follows.
        build(level, base); data.claim(base); GENERATED_THIS_SESSION.add(key);
        var shopMan = NetrunnerRegistry.NETRUNNER.create(level);
        // x+5.5 centres it in the 11-wide interior, z+5 is mid-depth, y+1 stands it on the floor,
        // and yaw 180 faces negative z, toward the doorway and front signs.
        if (shopMan != null) { shopMan.moveTo(base.getX() + 5.5, base.getY() + 1, base.getZ() + 5.0, 180, 0); shopMan.setYHeadRot(180); shopMan.yBodyRot = 180; level.addFreshEntity(shopMan); }
    }
    /**
     * Scans square rings of half-width 16, 19, ... 52, sampling border points every 3 blocks, and
     * returns the first surface position siteClear accepts, or null. The step clamps to r on its
     * last move so the far edge is always tested: for r=16, x runs -16, -13, ... 14, then 16.
     */
    private static BlockPos findSite(ServerLevel level, BlockPos around) {
        for (int r = 16; r <= 52; r += 3) for (int x = -r; x <= r; x = x < r && x + 3 > r ? r : x + 3) for (int z = -r; z <= r; z = z < r && z + 3 > r ? r : z + 3) {
            // Points strictly inside the square are skipped, so each ring visits only its border.
            if (Math.abs(x) != r && Math.abs(z) != r) continue;
            BlockPos p = new BlockPos(around.getX() + x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, around.getX() + x, around.getZ() + z), around.getZ() + z);
            if (siteClear(level, p)) return p;
        }
        return null;
    }

    /**
     * Builds and claims at a caller-chosen base with none of ensureDen's checks or site search,
     * then spawns a netrunner marked persistent and tagged sande_city_shop; returns it, or null
     * when create fails.
     */
    public static net.minecraft.world.entity.Entity buildCity(ServerLevel level, BlockPos base) {
        build(level, base);
        DenData.get(level).claim(base);
        var shopMan = NetrunnerRegistry.NETRUNNER.create(level);
        if (shopMan != null) {
            shopMan.moveTo(base.getX() + 5.5, base.getY() + 1, base.getZ() + 5.0, 180, 0);
            shopMan.setYHeadRot(180);
            shopMan.yBodyRot = 180;
            shopMan.setPersistenceRequired();
            shopMan.addTag("sande_city_shop");
            level.addFreshEntity(shopMan);
        }
        return shopMan;
    }
    /**
     * The loaded region starts at offset (-1,-3) with size 13 by 15, matching exactly the columns
     * build writes, margin and pavement included. Each column needs its surface within one block
     * of base height, no fluid in its top block at y-1, no ShopSites block, and replaceable blocks
     * for ten levels upward.
     */
    private static boolean siteClear(ServerLevel level, BlockPos base) {
        if (!VillageFinder.loaded(level, base.offset(-1,0,-3), W+2, D+4)) return false;
        for (int x = -1; x <= W; x++) for (int z = -3; z <= D; z++) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX()+x, base.getZ()+z);
            if (ShopSites.blocked(level, base.getX()+x, y, base.getZ()+z)) return false;
            if (Math.abs(y-base.getY())>1 || !level.getFluidState(new BlockPos(base.getX()+x,y-1,base.getZ()+z)).isEmpty()) return false;
            // Levels are counted from base height, not each column's surface, so a column one
            // block higher usually fails here unless its top block is replaceable.
            for (int h = 0; h < H+2; h++) if (!level.getBlockState(base.offset(x,h,z)).canBeReplaced()) return false;
        }
        return true;
    }
    /**
     * Flag 2 sends each change to clients without neighbor updates; every block build places goes
     * through here or through sign.
     */
    private static void set(ServerLevel level, BlockPos base, int x, int y, int z, BlockState state) { level.setBlock(base.offset(x,y,z), state, 2); }
    private static void set(ServerLevel level, BlockPos base, int x, int y, int z, Block block) { set(level, base, x, y, z, block.defaultBlockState()); }
    /**
     * The wall sign hangs on the block behind its facing. Up to four lines go on the front side in
     * glowing color, extra lines are dropped, and waxing stops players editing it.
     * sendBlockUpdated pushes the new text to clients, since setBlock carried only the block
     * state.
     */
    private static void sign(ServerLevel level, BlockPos base, int x, int y, int z, Direction face, DyeColor color, String... lines) {
        BlockPos p = base.offset(x, y, z);
        level.setBlock(p, Blocks.DARK_OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, face), 2);
        // Without a sign block entity at p, the bare sign stays without text.
        if (!(level.getBlockEntity(p) instanceof SignBlockEntity be)) return;
        SignText text = new SignText().setColor(color).setHasGlowingText(true);
        for (int i = 0; i < Math.min(4, lines.length); i++) text = text.setMessage(i, Component.literal(lines[i]));
        be.setText(text, true); be.setWaxed(true); be.setChanged(); level.sendBlockUpdated(p, level.getBlockState(p), level.getBlockState(p), 2);
    }
    /**
     * Invisible light source at the given brightness, valid 0..15; build uses 12.
     */
    private static net.minecraft.world.level.block.state.BlockState light(int level) { return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level); }
    private static net.minecraft.world.level.block.state.BlockState slab(Block b, net.minecraft.world.level.block.state.properties.SlabType t) { return b.defaultBlockState().setValue(SlabBlock.TYPE, t); }

    /**
     * Each string is one row of a 3-wide glyph, top row first; '#' marks a placed block.
     */
    private static final String[] LETTER_A = {".#.", "#.#", "###", "#.#", "#.#"};
    private static final String[] LETTER_B = {"##.", "#.#", "##.", "#.#", "##."};
    /**
     * Row index z maps to height 6 - z on the back wall at z=10, so five rows fill y 6 down to 2.
     * LETTER_A at ox 1 covers x 1..3, LETTER_B at ox 7 covers x 7..9.
     */
    private static void letter(ServerLevel level, BlockPos base, int ox, String[] rows) {
        for (int z = 0; z < rows.length; z++)
            for (int x = 0; x < 3; x++) if (rows[z].charAt(x) == '#') set(level, base, ox + x, 6 - z, 10, Blocks.CYAN_TERRACOTTA);
    }
    /**
     * Builds one seat assembly in column x from z 9 back to z 6, with pieces at x-1 and x+1; the
     * chain at y 5..7 hangs below the roof at y 8 and ends in a downward lightning rod at y 4.
     */
    private static void chair(ServerLevel level, BlockPos base, int x) {
        int z = 9;
        set(level, base, x, 1, z, Blocks.GRAY_CONCRETE); set(level, base, x, 1, z - 1, Blocks.GRAY_CONCRETE);
        set(level, base, x, 2, z, Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        set(level, base, x, 3, z, slab(Blocks.QUARTZ_SLAB, SlabType.BOTTOM));
        set(level, base, x, 2, z - 1, slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.BOTTOM));
        set(level, base, x, 1, z - 2, slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.TOP));
        set(level, base, x, 1, z - 3, slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.BOTTOM));
        set(level, base, x + 1, 1, z - 1, Blocks.POLISHED_ANDESITE);
        set(level, base, x + 1, 2, z - 1, Blocks.DAYLIGHT_DETECTOR);
        set(level, base, x - 1, 1, z - 1, slab(Blocks.POLISHED_ANDESITE_SLAB, SlabType.TOP));
        for (int y = 5; y <= 7; y++) set(level, base, x, y, z, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
        set(level, base, x, 4, z, Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, Direction.DOWN));
        set(level, base, x - 1, 1, z, Blocks.BLACK_CARPET);
        set(level, base, x + 1, 1, z, Blocks.BLACK_CARPET);
    }

    /**
     * Later steps overwrite earlier ones, so order matters: the back-wall pass replaces the floor
     * at z=10, the doorway cuts the front wall, and the sea-lantern band replaces wall blocks at y
     * 5.
     */
    private static void build(ServerLevel level, BlockPos base) {
        for (int x = -1; x <= W; x++) for (int z = -3; z <= D; z++) {
            // Stone bricks fill downward up to five blocks through replaceable or fluid blocks and
            // stop at the first solid one, supporting overhangs and water.
            for (int y = -1; y >= -5; y--) { BlockPos p = base.offset(x,y,z); if (level.getBlockState(p).canBeReplaced() || !level.getFluidState(p).isEmpty()) set(level, base, x, y, z, Blocks.STONE_BRICKS); else break; }
            // Clears y 0..H+2, one level above the parapet at H+1.
            for (int y = 0; y <= H + 2; y++) set(level, base, x, y, z, Blocks.AIR);
        }
        // front pavement
        for (int x = -1; x <= W; x++) for (int z = -3; z < 0; z++) set(level, base, x, 0, z, z == -3 ? Blocks.CYAN_CONCRETE : (x + z & 1) == 0 ? Blocks.SMOOTH_STONE : Blocks.ANDESITE);
        // patterned floor
        for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) {
            set(level, base, x, 0, z, (x * 3 + z * 5) % 7 == 0 ? Blocks.CYAN_TERRACOTTA : (x + z & 1) == 0 ? Blocks.GRAY_CONCRETE : Blocks.POLISHED_DEEPSLATE);
        }
        // walls and corner pillars
        for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) {
            boolean edge = x == 0 || x == W - 1 || z == 0 || z == D - 1;
            if (!edge) continue;
            // z==0 is the deepslate front; side walls stripe by z and the back by x, every third
            // block light gray, e.g. x=0 gives gray at z 3, 6 and 9. Rows y 1 and 7 then override
            // with a black base and gray cap.
            Block wall = z == 0 ? Blocks.DEEPSLATE_TILES : ((x == 0 || x == W - 1) ? z : x) % 3 == 0 ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.WHITE_CONCRETE;
            for (int y = 1; y <= H - 1; y++) set(level, base, x, y, z, y == 1 ? Blocks.BLACK_CONCRETE : y == H - 1 ? Blocks.GRAY_CONCRETE : wall);
            // Corners are rewritten after the edge pass as polished blackstone pillars.
            if ((x == 0 || x == W - 1) && (z == 0 || z == D - 1)) for (int y = 1; y <= H - 1; y++) set(level, base, x, y, z, Blocks.POLISHED_BLACKSTONE);
        }
        // back wall face with lettering and center column
        for (int x = 1; x < W - 1; x++) {
            // The back-wall interior x 1..9 becomes a white face for the letters, with iron bars
            // at y 1 and black concrete replacing the floor at y 0.
            for (int y = 2; y <= 6; y++) set(level, base, x, y, 10, Blocks.WHITE_CONCRETE);
            set(level, base, x, 1, 10, Blocks.IRON_BARS.defaultBlockState());
            set(level, base, x, 0, 10, Blocks.BLACK_CONCRETE);
        }
        letter(level, base, 1, LETTER_A);
        letter(level, base, 7, LETTER_B);
        // Centre column x 4..6 between the letters; x=5 then gets red blocks at y 3 and 4.
        for (int y = 1; y <= 7; y++) {
            set(level, base, 4, y, 10, Blocks.POLISHED_BLACKSTONE);
            set(level, base, 6, y, 10, Blocks.POLISHED_BLACKSTONE);
            set(level, base, 5, y, 10, y <= 5 ? Blocks.BLACK_CONCRETE : Blocks.POLISHED_BLACKSTONE);
        }
        set(level, base, 5, 3, 10, Blocks.RED_CONCRETE);
        set(level, base, 5, 4, 10, Blocks.RED_CONCRETE);
        set(level, base, 5, 2, 9, Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true));
        // End rods along the ceiling at y 7, just inside the back wall.
        for (int x : new int[]{1, 3, 7, 9}) set(level, base, x, 7, 9, Blocks.END_ROD.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST));
        // doorway
        for (int x = 4; x <= 6; x++) for (int y = 1; y <= 3; y++) set(level, base, x, y, 0, Blocks.AIR);
        // exterior light band and glass awning
        for (int x = 1; x <= W - 2; x++) { set(level, base, x, 5, 0, Blocks.SEA_LANTERN); set(level, base, x, 5, -1, Blocks.LIGHT_BLUE_STAINED_GLASS); }
        // Signs at z=-1 facing north hang on the front wall at z=0, below the glass awning at y 5.
        sign(level, base, 5, 4, -1, Direction.NORTH, DyeColor.CYAN, "", "NETRUNNER", "ネットランナー", "");
        sign(level, base, 3, 4, -1, Direction.NORTH, DyeColor.LIGHT_BLUE, "", "CHIPS", "チップ", "");
        sign(level, base, 7, 4, -1, Direction.NORTH, DyeColor.LIGHT_BLUE, "", "QUICKHACK", "クイックハック", "");
        // Top-half trapdoors at z=-2 form a ledge in front of the signs.
        for (int x = 3; x <= 7; x++) set(level, base, x, 4, -2, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP));
        // roof with lantern inlays and parapet
        for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) set(level, base, x, H, z, (x == 2 || x == W - 3) && (z == 3 || z == 6) ? Blocks.SEA_LANTERN : Blocks.BLACK_CONCRETE);
        // Parapet ring on the roof edge; the roof at H=8 has sea lanterns at x 2 and 8, z 3 and 6.
        for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) if (x == 0 || x == W - 1 || z == 0 || z == D - 1) set(level, base, x, H + 1, z, Blocks.GRAY_CONCRETE);
        set(level, base, 3, H + 1, 5, Blocks.IRON_BLOCK);
        set(level, base, 7, H + 1, 6, Blocks.LIGHTNING_ROD);
        // Columns 2 and 8 keep each chair's x±1 pieces within x 1..9, inside the side walls.
        chair(level, base, 2); chair(level, base, 8);
        // shelf
        for (int z = 2; z <= 4; z++) set(level, base, 1, 1, z, slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.TOP));
        set(level, base, 1, 2, 2, Blocks.WHITE_CARPET);
        set(level, base, 1, 2, 3, Blocks.LIGHT_GRAY_CARPET);
        // counter
        set(level, base, 1, 1, 5, Blocks.WHITE_CONCRETE); set(level, base, 1, 2, 5, Blocks.WHITE_CONCRETE); set(level, base, 1, 1, 6, Blocks.BROWN_TERRACOTTA);
        set(level, base, 2, 1, 1, Blocks.BARREL);
        // Right-side counter at x=9: blackstone bases at z 3 and 4 topped by red terracotta and a
        // daylight detector.
        for (int z : new int[]{3, 4}) { set(level, base, 9, 1, z, Blocks.POLISHED_BLACKSTONE); set(level, base, 9, 2, z, z == 3 ? Blocks.RED_TERRACOTTA : Blocks.DAYLIGHT_DETECTOR); }
        // Orange glass posts at z 5 and 6 capped with bottom-half trapdoors.
        for (int z : new int[]{5, 6}) { set(level, base, 9, 1, z, Blocks.ORANGE_STAINED_GLASS); set(level, base, 9, 2, z, Blocks.ORANGE_STAINED_GLASS); set(level, base, 9, 3, z, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.BOTTOM)); }
        for (int x = 4; x <= 6; x++) set(level, base, x, 1, 7, Blocks.BLACK_CARPET);
        set(level, base, 7, 1, 4, Blocks.BLACK_CARPET);
        set(level, base, 8, 1, 4, Blocks.BLACK_CARPET);
        set(level, base, 7, 1, 2, Blocks.WHITE_CARPET);
        // Each triple is x, y, z relative to base; all spots are interior air left by the earlier
        // steps.
        for (int[] c : new int[][]{{3,4,3},{7,4,3},{5,4,6},{2,5,8},{8,5,8}}) set(level, base, c[0], c[1], c[2], light(12));
    }

    /**
     * Persists packed BlockPos longs for every den built or claimed in one dimension.
     */
    public static final class DenData extends SavedData {
        private static final String NAME = "sandevistan_netrunner_dens";
        private final Set<Long> dens = new HashSet<>();
        public static DenData get(ServerLevel level) {
            // Every dimension's data lives in the overworld's storage under a name suffixed with
            // the dimension path, e.g. _the_nether for minecraft:the_nether; computeIfAbsent
            // creates an empty set on first use.
            return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, NAME + "_" + level.dimension().location().getPath());
        }
        /**
         * Horizontal distance only, compared squared in long math: dx=100, dz=80 gives 16400 >
         * 16384, so that den is outside 128 blocks. Every stored den is scanned on each call.
         */
        public boolean hasNear(BlockPos pos) { for (long packed : dens) { BlockPos p = BlockPos.of(packed); long dx = p.getX() - pos.getX(), dz = p.getZ() - pos.getZ(); if (dx * dx + dz * dz <= 128*128) return true; } return false; }
        /**
         * Marks dirty only when the position is new, so repeat claims do not force a save.
         */
        public void claim(BlockPos pos) { if (dens.add(pos.asLong())) setDirty(); }
        private static final Factory<DenData> FACTORY = new Factory<>(DenData::new, (t, r) -> load(t));
        /**
         * Rebuilds the set from the Dens long array that save writes.
         */
        private static DenData load(CompoundTag t) { DenData d = new DenData(); for (long p : t.getLongArray("Dens")) d.dens.add(p); return d; }
        @Override public CompoundTag save(CompoundTag t, HolderLookup.Provider r) { t.putLongArray("Dens", dens.stream().mapToLong(Long::longValue).toArray()); return t; }
    }
}
