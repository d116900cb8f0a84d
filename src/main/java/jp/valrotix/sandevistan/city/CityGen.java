/*
 * Places, persists, builds and populates procedural cities in the overworld. Player-tick handlers
 * drive discovery (explore), the incremental search that places the large multi-tile nightCity
 * grid, district titles, terminal upkeep and fast travel. A level-tick handler (build) spends a
 * small per-tick budget turning registered footprints into blocks, then populates finished cities.
 * Every handler reaches the same Data through Data.get and keys chunks as ((long) cx << 32) ^ (cz
 * & 0xffffffffL). Static fields hold the in-progress grid search, pending trips and caches, so
 * they last only as long as the server process.
 */
package jp.valrotix.sandevistan.city;

import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.arasakatower.TowerLogic;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.MobSpawnEvent;
import jp.valrotix.nf.neoforge.event.level.BlockEvent;
import jp.valrotix.nf.neoforge.event.level.ExplosionEvent;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.GunShopVillageEvents;
import jp.valrotix.sandevistan.NetrunnerDenVillageEvents;
import jp.valrotix.sandevistan.RipperdocVillageEvents;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.extra.Lifepath;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.phone.PhoneNet;
import jp.valrotix.sandevistan.wanted.WantedAttachments;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

@EventBusSubscriber(modid = "sandevistan")
public final class CityGen {

    // 512ブロック四方のregionごとに1回サイコロを振る。当たり確率は控えめに。
    public static final float CHANCE = 0.12f;
    /**
     * Shifting a block coordinate right by 9 gives the 512-block region index that explore rolls
     * once. The shift is arithmetic, so x=1000 is region 1 and x=-1 is region -1.
     */
    private static final int REGION_SHIFT = 9;
    /**
     * If the player is within this many blocks of any existing city centre, explore marks the
     * region as rolled without trying to place anything.
     */
    private static final double MIN_SPACING = 900;

    private CityGen() {}

    public static final class City {
        /**
         * (x, z) is the north-west corner of the square footprint. y is the street level that
         * every layout builds up from and that streetLevel reports.
         */
        int x, z, y;
        long seed;
        int kind; // 0 通常 / 1 スラム / 2 巨大都市（Night City含む）
        /**
         * Side length depends only on kind. Changing kind after creation would also change
         * contains, chunks and every centre computed from size().
         */
        int size() { return kind == 1 ? SlumLayout.SIZE
                : kind == 2 ? MegaLayout.SIZE : CityLayout.SIZE; }
        /**
         * Holds the packed keys of chunks already generated for this city, so build never
         * generates them twice. A chunk shared by two overlapping cities is tracked separately in
         * each city.
         */
        final Set<Long> built = new HashSet<>();
        /**
         * Set once populate has run. It only gates work for kinds 0 and 1, because populate
         * returns at once for kind 2.
         */
        boolean populated;
        boolean tower; // 塔の処理を済ませた印
        /**
         * The keys are the same longs as the MegaLayout.shops keys: lot x in the high 32 bits and
         * lot z in the low 32.
         */
        final Set<Long> shopLots = new HashSet<>(); // 建て終わった路面店
        final Set<Long> shopClean = new HashSet<>(); // 上空を片付けた路面店
        boolean shopsDone; // 全店建て終わった印
        /**
         * Half-open square test. With x=0 and size 152, px=151 is inside and px=152 is outside.
         */
        boolean contains(int px, int pz) {
            return px >= x && pz >= z && px < x + size() && pz < z + size();
        }
        /**
         * Counts every chunk the footprint touches, partial edge chunks included; build compares
         * built.size() with this count to decide whether the city is finished. For x=10 and size
         * 152, minC=0 and maxC=161>>4=10, giving 11 chunk columns.
         */
        int chunks() {
            int minC = x >> 4, maxC = (x + size() - 1) >> 4;
            int minD = z >> 4, maxD = (z + size() - 1) >> 4;
            return (maxC - minC + 1) * (maxD - minD + 1);
        }
    }

    /**
     * World-level SavedData stored under sandevistan_cities. Any change must be followed by
     * setDirty, or it is not written on the next save.
     */
    public static final class Data extends SavedData {
        /**
         * A new world starts from the no-arg constructor and an existing file goes through load.
         * The third argument is the data-fixer type; passing null means no conversion is applied.
         */
        private static final SavedData.Factory<Data> FACTORY = new SavedData.Factory<>(
            Data::new,
            (tag, lookup) -> load(tag),
            null);

        /**
         * Holds every city of every kind in creation order. Most lookups scan this list linearly
         * and stop at the first match, so the order decides which of two overlapping cities
         * answers.
         */
        final List<City> cities = new ArrayList<>();
        /**
         * Region keys from explore that have already been decided, so each 512-block region is
         * rolled at most once.
         */
        final Set<Long> rolled = new HashSet<>();
        /**
         * spawnCity records that a city exists near world spawn. crownGone, gutsPlaced and
         * gutsTaken record one-time world edits, so those edits are not repeated after a restart.
         */
        boolean spawnCity, crownGone, gutsPlaced, gutsTaken;
        boolean oldWorld, ageKnown; // ゲーム時間で一度だけ分類してキャッシュ
        CompoundTag flats = new CompoundTag(); // 「棟番号:プレイヤー」→部屋の席
        CompoundTag shops = new CompoundTag(); // 店の住所録（entityUUID → 種類/座標）
        /**
         * Set once placeNightCity succeeds. ncBase is the layout seed base, (ncOx, ncOz) the grid
         * origin, and (ncX, ncY, ncZ) the home point used as build focus and as the lifepath
         * reference.
         */
        boolean nightCity;
        int ncX, ncY, ncZ;
        long ncBase;
        int ncOx, ncOz;

        /**
         * Callers call this every time instead of caching the result; the data storage hands back
         * the same instance once it is loaded or created.
         */
        static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(FACTORY, "sandevistan_cities");
        }

        /**
         * A missing key reads as zero, false or empty, so data written before that key existed
         * still loads.
         */
        private static Data load(CompoundTag tag) {
            Data d = new Data();
            for (long L : tag.getLongArray("Rolled")) d.rolled.add(L);
            d.spawnCity = tag.getBoolean("SpawnCity");
            d.nightCity = tag.getBoolean("NightCity2");
            d.crownGone = tag.getBoolean("CrownGone");
            // gutsPlaced is only kept if the GutsV3 marker is also present. save always writes the
            // marker, so data lacking it has placeGuts run again.
            d.gutsPlaced = tag.getBoolean("GutsPlaced") && tag.getBoolean("GutsV3");
            d.gutsTaken = tag.getBoolean("GutsTaken");
            d.oldWorld = tag.getBoolean("OldWorld");
            d.ageKnown = tag.getBoolean("AgeKnown");
            d.flats = tag.getCompound("Flats");
            d.shops = tag.getCompound("Shops");
            d.ncBase = tag.getLong("NcBase");
            d.ncOx = tag.getInt("NcOx"); d.ncOz = tag.getInt("NcOz");
            d.ncX = tag.getInt("NcX"); d.ncY = tag.getInt("NcY"); d.ncZ = tag.getInt("NcZ");
            // The city list is rebuilt in stored order, which keeps first-match lookups stable
            // across restarts.
            for (Tag t : tag.getList("Cities", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                City city = new City();
                city.x = c.getInt("X"); city.y = c.getInt("Y"); city.z = c.getInt("Z");
                city.seed = c.getLong("Seed");
                city.populated = c.getBoolean("Populated");
                city.kind = c.getInt("Kind");
                city.tower = c.getBoolean("Tower");
                for (long b : c.getLongArray("Built")) city.built.add(b);
                for (long b : c.getLongArray("ShopLots")) city.shopLots.add(b);
                for (long b : c.getLongArray("ShopClean")) city.shopClean.add(b);
                city.shopsDone = c.getBoolean("ShopsDone");
                d.cities.add(city);
            }
            return d;
        }

        /**
         * Writes each field that load reads. The sets become long arrays in hash order, which is
         * harmless because load reads them back into sets.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            tag.putLongArray("Rolled", rolled.stream().mapToLong(Long::longValue).toArray());
            tag.putBoolean("SpawnCity", spawnCity);
            tag.putBoolean("NightCity2", nightCity);
            tag.putBoolean("CrownGone", crownGone);
            tag.putBoolean("GutsPlaced", gutsPlaced);
            // Written true unconditionally, so a gutsPlaced value saved here is honoured by load.
            tag.putBoolean("GutsV3", true);
            tag.putBoolean("GutsTaken", gutsTaken);
            tag.putBoolean("OldWorld", oldWorld);
            tag.putBoolean("AgeKnown", ageKnown);
            tag.put("Flats", flats);
            tag.put("Shops", shops);
            tag.putLong("NcBase", ncBase);
            tag.putInt("NcOx", ncOx); tag.putInt("NcOz", ncOz);
            tag.putInt("NcX", ncX); tag.putInt("NcY", ncY); tag.putInt("NcZ", ncZ);
            ListTag list = new ListTag();
            for (City c : cities) {
                CompoundTag ct = new CompoundTag();
                ct.putInt("X", c.x); ct.putInt("Y", c.y); ct.putInt("Z", c.z);
                ct.putLong("Seed", c.seed);
                ct.putBoolean("Populated", c.populated);
                ct.putInt("Kind", c.kind);
                ct.putBoolean("Tower", c.tower);
                ct.putLongArray("Built", c.built.stream().mapToLong(Long::longValue).toArray());
                ct.putLongArray("ShopLots", c.shopLots.stream().mapToLong(Long::longValue).toArray());
                ct.putLongArray("ShopClean", c.shopClean.stream().mapToLong(Long::longValue).toArray());
                ct.putBoolean("ShopsDone", c.shopsDone);
                list.add(ct);
            }
            tag.put("Cities", list);
            return tag;
        }
    }

    /**
     * True when any city footprint of any kind covers the block column; slums and ordinary pairs
     * count as well as mega tiles.
     */
    public static boolean inCity(ServerLevel level, int x, int z) {
        for (City c : Data.get(level).cities) if (c.contains(x, z)) return true;
        return false;
    }

    /** 座標に一番近い街の中心 */
    public static int[] nearest(ServerLevel level, int x, int z) {
        // Returns null when no city exists. Distance is measured between the point and each city's
        // centre; a 152-wide city at x=0 has its centre at 76.
        int[] best = null; double bd = Double.MAX_VALUE;
        for (City c : Data.get(level).cities) {
            int cx = c.x + c.size() / 2, cz = c.z + c.size() / 2;
            double d = Math.hypot(cx - x, cz - z);
            if (d < bd) { bd = d; best = new int[]{cx, cz}; }
        }
        return best;
    }

    /** 街を保証する。Night Cityがあれば真、無ければ近くに小さな街を作れたかを返す */
    public static boolean guarantee(ServerPlayer player) {
        // Once the nightCity grid exists this succeeds wherever the player is. Otherwise it
        // succeeds only if placeSmall manages to register a new pair near the player.
        if (Data.get(player.serverLevel()).nightCity) return true;
        return placeSmall(player) != null;
    }

    /** 矩形がNight City（余白込み）に重なるか */
    static boolean nearNightCity(ServerLevel level, int x0, int z0, int x1, int z1, int margin) {
        // Strict overlap of the rectangle [x0,x1)×[z0,z1) with the grid extent NcMap.W by NcMap.H,
        // grown by margin on every side. Returns false before the grid exists.
        Data data = Data.get(level);
        if (!data.nightCity) return false;
        return x0 < data.ncOx + NcMap.W + margin && data.ncOx - margin < x1
            && z0 < data.ncOz + NcMap.H + margin && data.ncOz - margin < z1;
    }

    /**
     * Makes up to 16 attempts at random points 140 to 220 blocks from the player; -76 turns a
     * centre into the corner of a 152-block tile. The overlap box spans from 152 before to 304
     * after the corner because create adds a partner tile 152 blocks away in any of four
     * directions, and it is padded by a further 60.
     */
    static City placeSmall(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos p = player.blockPosition();
        for (int tries = 0; tries < 16; tries++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double d = 140 + level.random.nextDouble() * 80;
            int cx = p.getX() + (int) (Math.cos(a) * d) - 76;
            int cz = p.getZ() + (int) (Math.sin(a) * d) - 76;
            boolean near = false;
            for (City c : Data.get(level).cities) {
                if (cx - 152 - 60 < c.x + c.size() && c.x < cx + 304 + 60
                        && cz - 152 - 60 < c.z + c.size() && c.z < cz + 304 + 60)
                    near = true;
            }
            // A candidate is skipped if it overlaps a city or lies within 120 blocks of the grid.
            // A skipped attempt costs no height scan.
            if (near || nearNightCity(level, cx - 152, cz - 152,
                    cx + 304, cz + 304, 120)) continue;
            // looseSite only reads loaded chunks and needs at least a quarter of its samples
            // loaded, so candidates out in unloaded terrain usually fail here.
            Integer y = looseSite(level, cx, cz);
            if (y == null) continue;
            // create chooses a random direction for the partner tile and returns the first tile of
            // the pair.
            City city = create(level, cx, y, cz);
            player.displayClientMessage(Component.translatable("message.sandevistan.city.appeared_small")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
            return city;
        }
        return null;
    }

    /**
     * Same attempt loop for one 448-wide mega tile at a distance between minD and maxD. Spacing is
     * tested between centres: the gap must exceed 224 plus half the other city's size plus 60.
     */
    static City placeMega(ServerPlayer player, double minD, double maxD) {
        ServerLevel level = player.serverLevel();
        BlockPos p = player.blockPosition();
        for (int tries = 0; tries < 24; tries++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double d = minD + level.random.nextDouble() * (maxD - minD);
            int cx = p.getX() + (int) (Math.cos(a) * d) - 224;
            int cz = p.getZ() + (int) (Math.sin(a) * d) - 224;
            boolean near = false;
            for (City c : Data.get(level).cities) {
                double cd = Math.hypot(c.x + c.size() / 2.0 - (cx + 224.0),
                    c.z + c.size() / 2.0 - (cz + 224.0));
                if (cd < 224.0 + c.size() / 2.0 + 60) near = true;
            }
            if (near) continue;
            // On a null result the attempt is abandoned and the next random point is tried.
            Integer y = megaSite(level, cx, cz);
            if (y == null) continue;
            City city = createMega(level, cx, y, cz);
            player.displayClientMessage(Component.translatable("message.sandevistan.city.appeared")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
            return city;
        }
        return null;
    }

    // 巨大都市の選定：判定格子28、10%点と90%点の高低差34まで
    static Integer megaSite(ServerLevel level, int x, int z) {
        // Samples a 17×17 grid every 28 blocks over the 448 square (0 to 448 inclusive), skipping
        // columns whose chunk is unloaded. A column counts as wet when the surface is more than
        // one block above the ocean floor, or when the top block holds fluid. Any sampled village
        // rejects the site at once.
        List<Integer> ys = new ArrayList<>();
        int wet = 0;
        for (int x2 = 0; x2 <= 448; x2 += 28) {
            for (int z2 = 0; z2 <= 448; z2 += 28) {
                int wx = x + x2, wz = z + z2;
                if (!level.hasChunk(wx >> 4, wz >> 4)) continue;
                int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz);
                int surf = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                if (surf - y > 1 || !level.getFluidState(new BlockPos(wx, surf - 1, wz)).isEmpty()) wet++;
                if (level.isVillage(new BlockPos(wx, y, wz))) return null;
                ys.add(y);
            }
        }
        // Needs at least 10 loaded samples. wet*10 > n*3 means more than 30% water; with 90
        // samples, up to 27 wet samples pass.
        if (ys.size() < 10 || wet * 10 > ys.size() * 3) return null; // 水が3割を超えたら街にしない
        ys.sort(Integer::compare);
        // lo and hi are the 10th and 90th percentile heights of the sorted samples, so a few
        // spikes or pits do not matter; with 100 samples they sit at indices 10 and 90. The median
        // becomes street level.
        int lo = ys.get(ys.size() / 10), hi = ys.get(ys.size() * 9 / 10);
        if (hi - lo > 34) return null;
        return ys.get(ys.size() / 2);
    }

    static City createMega(ServerLevel level, int x, int y, int z) {
        return createMega(level, x, y, z, false);
    }

    static City createMega(ServerLevel level, int x, int y, int z, boolean quiet) {
        // Only registers a kind-2 tile. No blocks change here; build generates its chunks later as
        // they load.
        Data data = Data.get(level);
        City city = new City();
        city.x = x; city.y = y; city.z = z;
        city.seed = level.random.nextLong() & 0x00FF_FFFF_FFFF_FFFFL | 1; // 上位8ビットを落とし、最下位ビットを立てる
        city.kind = 2;
        data.cities.add(city);
        data.setDirty();
        Outskirts.add(level, x, z, x + 448, z + 448, city.seed);
        return city;
    }

    // 添え都市の選定：格子19、10%点と90%点の高低差16まで、水25%まで
    static Integer looseSite(ServerLevel level, int x, int z) {
        // Same wet and village rules on a 9×9 grid every 19 blocks over 152 blocks. Every grid
        // point counts in cells, even when its chunk is not loaded, so the quarter rule below sees
        // how much was actually sampled.
        List<Integer> ys = new ArrayList<>();
        int wet = 0, cells = 0;
        for (int x2 = 0; x2 <= 152; x2 += 19) {
            for (int z2 = 0; z2 <= 152; z2 += 19) {
                cells++;
                int wx = x + x2, wz = z + z2;
                if (!level.hasChunk(wx >> 4, wz >> 4)) continue;
                int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz);
                int surf = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                if (surf - y > 1 || !level.getFluidState(new BlockPos(wx, surf - 1, wz)).isEmpty()) wet++;
                if (level.isVillage(new BlockPos(wx, y, wz))) return null;
                ys.add(y);
            }
        }
        if (ys.size() * 4 < cells) return null; // 読み込み済みの点が4分の1未満なら見送る
        ys.sort(Integer::compare);
        // With 81 samples the percentiles are indices 8 and 72, and more than 20 wet samples
        // rejects the site.
        int lo = ys.get(ys.size() / 10), hi = ys.get(ys.size() * 9 / 10);
        if (hi - lo > 16 || wet > ys.size() / 4) return null; // 断崖や水辺は添え都市にしない
        return ys.get(ys.size() / 2); // 中央値を基準の高さにする
    }

    // 街の下に埋めてはいけない構造物
    private static final java.util.Set<String> KEEP = java.util.Set.of(
        "pillager_outpost", "desert_pyramid", "jungle_pyramid", "igloo", "swamp_hut", "mansion",
        "trail_ruins",
        "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle",
        "ruined_portal_mountain", "ruined_portal_swamp");

    // 街の置き場に既に何かあるか（構造物・ブロックエンティティ・人工ブロック）
    static boolean occupied(ServerLevel level, int x, int z, int size, int ground) {
        // 8ブロックの余白をとって調べる
        for (int cx = (x - 8) >> 4; cx <= (x + size + 8) >> 4; cx++) {
            // Scans every loaded chunk touching the footprint grown by 8 blocks and returns true
            // at the first hit, which is logged through odbg. Unloaded chunks are skipped, so an
            // area with none of its chunks loaded reports free.
            for (int cz = (z - 8) >> 4; cz <= (z + size + 8) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                var chunk = level.getChunk(cx, cz);
                // A reference entry with a non-empty set means that structure reaches into this
                // chunk.
                for (var e : chunk.getAllReferences().entrySet()) {
                    if (e.getValue().isEmpty()) continue;
                    var id = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(e.getKey());
                    if (id == null) continue;
                    // 村とKEEPは守る。それ以外のバニラ構造物と廃坑・要塞は無視
                    String p = id.getPath();
                    // Villages and KEEP entries always block. Other structures in the minecraft
                    // namespace, and any whose path mentions mineshaft or stronghold, are ignored.
                    // A structure from any other namespace blocks.
                    if (p.startsWith("village") || KEEP.contains(p)) { odbg("structure " + id); return true; }
                    if (id.getNamespace().equals("minecraft")
                            || p.contains("mineshaft") || p.contains("stronghold")) continue;
                    odbg("structure " + id);
                    return true;
                }
                // Block entities more than 12 blocks below ground are ignored. The natural kinds
                // listed (hives, brushable blocks, spawners, sculk blocks, decorated pots) also
                // pass; any other kind, such as a chest or furnace, blocks.
                for (var be : chunk.getBlockEntities().values()) {
                    if (be.getBlockPos().getY() < ground - 12) continue; // 地中深くのものは無視
                    if (be instanceof net.minecraft.world.level.block.entity.BeehiveBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.BrushableBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.SculkSensorBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.SculkShriekerBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.SculkCatalystBlockEntity
                            || be instanceof net.minecraft.world.level.block.entity.DecoratedPotBlockEntity) continue;
                    odbg("block entity " + be.getType() + " at " + be.getBlockPos());
                    return true;
                }
                // 地表の人工ブロックを5ブロック間隔で粗く調べる
                for (int lx = 1; lx < 16; lx += 5) for (int lz = 1; lz < 16; lz += 5) {
                    // Samples lx and lz at 1, 6 and 11, nine columns per chunk, reading the block
                    // just under the top non-leaf surface. Any building-like block found there
                    // counts as occupied.
                    int wx = (cx << 4) + lx, wz = (cz << 4) + lz;
                    int surf = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                    BlockState b = level.getBlockState(new BlockPos(wx, surf - 1, wz));
                    if (b.is(BlockTags.PLANKS) || b.is(BlockTags.WOOL) || b.is(BlockTags.BEDS)
                            || b.is(BlockTags.DOORS) || b.is(Blocks.GLASS) || b.is(Blocks.BRICKS)
                            || b.is(Blocks.STONE_BRICKS) || b.is(Blocks.COBBLESTONE)
                            || b.is(Blocks.TORCH) || b.is(Blocks.CRAFTING_TABLE)
                            || b.is(BlockTags.SLABS) || b.is(BlockTags.STAIRS)) {
                        odbg("block " + b + " at " + wx + "," + wz); return true;
                    }
                }
            }
        }
        return false;
    }

    // 1チャンクに守るべき構造物やブロックエンティティがあるか
    static boolean protectedChunk(ServerLevel level, int cx, int cz, int ground) {
        // Single-chunk version. It requests the chunk through getChunk instead of skipping it when
        // unloaded, also inspects structure starts, and ignores chests below sea level. The
        // reference rules are the same as in occupied.
        var chunk = level.getChunk(cx, cz);
        for (var e : chunk.getAllReferences().entrySet()) {
            if (e.getValue().isEmpty()) continue;
            var id = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(e.getKey());
            if (id == null) continue;
            String p = id.getPath();
            if (p.startsWith("village") || KEEP.contains(p)) return true;
            if (id.getNamespace().equals("minecraft") || p.contains("mineshaft") || p.contains("stronghold")) continue;
            return true;
        }
        // Starts are checked so that a village or KEEP structure beginning here blocks the chunk
        // even if no reference reaches in. Other starts are not considered.
        for (var e : chunk.getAllStarts().entrySet()) {
            var id = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(e.getKey());
            if (id == null) continue;
            String p = id.getPath();
            if (p.startsWith("village") || KEEP.contains(p)) return true;
        }
        for (var be : chunk.getBlockEntities().values()) {
            if (be.getBlockPos().getY() < ground - 12) continue;
            if (be instanceof net.minecraft.world.level.block.entity.BeehiveBlockEntity
                    || be instanceof net.minecraft.world.level.block.entity.BrushableBlockEntity
                    || be instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity
                    || be instanceof net.minecraft.world.level.block.entity.SculkSensorBlockEntity
                    || be instanceof net.minecraft.world.level.block.entity.SculkShriekerBlockEntity
                    || be instanceof net.minecraft.world.level.block.entity.SculkCatalystBlockEntity
                    || be instanceof net.minecraft.world.level.block.entity.DecoratedPotBlockEntity
                    // 海面下のチェストは無視する
                    || (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
                        && be.getBlockPos().getY() < level.getSeaLevel())) continue;
            return true;
        }
        return false;
    }

    // 診断用：JVMプロパティでON（起動引数 -Dsandevistan.ncdebug=true）
    static void odbg(String s) {
        // Reads the JVM system property on every call and prints to standard output, not to the
        // server logger.
        if (Boolean.getBoolean("sandevistan.ncdebug"))
            System.out.println("[sandevistan] occupied: " + s);
    }

    /**
     * Memo of ground results keyed only by packed x and z. It is emptied all at once when it
     * passes 20000 entries, which keeps memory bounded.
     */
    private static final java.util.Map<Long, Integer> HCACHE = new java.util.HashMap<>();

    /** 地面の高さ（水なら-9999）。未読み込みのチャンクはジェネレータから推定する */
    static int ground(ServerLevel level, int x, int z) {
        // Packs x into the high 32 bits and the low 32 bits of z into the low half, the same
        // packing used for chunk keys.
        long k = ((long) x << 32) ^ (z & 0xffffffffL);
        Integer c = HCACHE.get(k);
        if (c != null) return c;
        int y;
        // Loaded columns use the real heightmaps. Water is judged by the same rule as the site
        // scans and is reported as -9999.
        if (level.hasChunk(x >> 4, z >> 4)) {
            y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
            int surf = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (surf - y > 1 || !level.getFluidState(new BlockPos(x, surf - 1, z)).isEmpty()) y = -9999;
        } else {
            // Unloaded columns ask the chunk generator for its predicted ocean-floor height
            // without generating anything. A height below sea level minus one counts as water.
            net.minecraft.server.level.ServerChunkCache cc = level.getChunkSource();
            y = cc.getGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                cc.randomState());
            if (y < level.getSeaLevel() - 1) y = -9999; // 海面より低ければ水扱い
        }
        if (HCACHE.size() > 20000) HCACHE.clear();
        HCACHE.put(k, y);
        return y;
    }

    /** 候補地の基準高さ（tierが低いほど厳しい。3以上は無条件で受理） */
    static Integer ncSite(ServerLevel level, int x, int z, int tier) {
        // Samples every 64-block grid point strictly inside the 448 square, starting at the first
        // multiple of 64 above x. For example, x=100 gives 128, 192 and so on up to 512. Tiers 0
        // and 1 are strict, tier 2 is lenient, and tier 3 and up always returns a height.
        int strict = tier < 2 ? 1 : 0; // 厳しい判定：水12%まで・高低差34まで
        List<Integer> ys = new ArrayList<>();
        int wet = 0, cells = 0;
        for (int x2 = Math.floorDiv(x, 64) * 64 + 64; x2 < x + 448; x2 += 64)
            for (int z2 = Math.floorDiv(z, 64) * 64 + 64; z2 < z + 448; z2 += 64) {
                int y = ground(level, x2, z2);
                cells++;
                if (y == -9999) wet++; else ys.add(y);
            }
        ys.sort(Integer::compare);
        if (Boolean.getBoolean("sandevistan.ncdebug") && !ys.isEmpty())
            System.out.println("[sandevistan] site wet " + wet + "/" + cells
                + " h10 " + ys.get(ys.size() / 10) + " h50 " + ys.get(ys.size() / 2)
                + " h90 " + ys.get(ys.size() * 9 / 10));
        // With no dry samples the median falls back to 0, and max then yields sea level plus one.
        if (tier >= 3)
            return Math.max(level.getSeaLevel() + 1, ys.isEmpty() ? 0 : ys.get(ys.size() / 2));
        // The strict tiers allow 12% water and tier 2 allows 60%. With 49 cells under strict
        // rules, 5 wet cells pass (500 ≤ 588) and 6 fail (600 > 588).
        if (ys.size() < 10 || wet * 100 > cells * (strict != 0 ? 12 : 60)) return null;
        int lo = ys.get(ys.size() / 10), hi = ys.get(ys.size() * 9 / 10);
        if (strict != 0 && hi - lo > 34) return null;
        return ys.get(ys.size() / 2);
    }

    /**
     * Structure-set ids checked by plannedStructure. They are resolved in the default namespace,
     * and any id the registry lacks is skipped.
     */
    private static final String[] SETS = {
        "villages", "pillager_outposts", "desert_pyramids", "jungle_temples",
        "igloos", "swamp_huts", "woodland_mansions"};
    /**
     * State of the nightCity search, carried between calls of placeNightCity. A base of 0 means no
     * search is running; a started base always has bit 1 set and so is never 0. ncTries holds
     * offsets from spawn, ncIdx the next one to test, and ncBest the driest rejected candidate as
     * {x, z, y, wet%}.
     */
    static long ncPendingBase;
    static int[] ncHw;
    static List<int[]> ncTries;
    static int ncIdx;
    static int[] ncBest;

    /** これから生成される構造物が範囲に入るか */
    static boolean plannedStructure(ServerLevel level, int x, int z, int size) {
        // Predicts structures that are not generated yet. For each chunk within 32 blocks of the
        // area that a set's placement marks as a structure chunk, it samples the biome at the
        // chunk centre at the predicted surface height. It returns true if any structure of that
        // set may appear in that biome.
        net.minecraft.server.level.ServerChunkCache cc = level.getChunkSource();
        var gs = cc.getGeneratorState();
        var biomes = cc.getGenerator().getBiomeSource();
        var sampler = cc.randomState().sampler();
        var sets = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET);
        for (String s : SETS) {
            var set = sets.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(s));
            if (set == null) continue;
            for (int cx = (x - 32) >> 4; cx <= (x + size + 32) >> 4; cx++)
            for (int cz = (z - 32) >> 4; cz <= (z + size + 32) >> 4; cz++) {
                if (!set.placement().isStructureChunk(gs, cx, cz)) continue;
                int sx = (cx << 4) + 8, sz = (cz << 4) + 8;
                int sy = cc.getGenerator().getBaseHeight(sx, sz, Heightmap.Types.WORLD_SURFACE_WG, level, cc.randomState());
                var biome = biomes.getNoiseBiome(
                    net.minecraft.core.QuartPos.fromBlock(sx), net.minecraft.core.QuartPos.fromBlock(sy),
                    net.minecraft.core.QuartPos.fromBlock(sz), sampler);
                for (var e : set.structures())
                    if (e.structure().value().biomes().contains(biome)) return true;
            }
        }
        return false;
    }

    /**
     * Traces one candidate. wet is the wet percentage, or 0 for candidates rejected before the
     * water test.
     */
    static void dbg(int[] c, int wet, String m) {
        if (Boolean.getBoolean("sandevistan.ncdebug"))
            System.out.println("[sandevistan] NC try " + c[0] + "," + c[1] + " pass " + wet + ": " + m);
    }

    /** Night City候補域の水の割合(%)と基準高さ。市街の地区だけを調べる */
    static int[] ncGround(ServerLevel level, int x, int z) {
        // Samples every 160 blocks from 64 in, only in cells that NcMap marks as city districts.
        // Each sample is snapped down to a multiple of 32, so nearby candidates reuse HCACHE
        // entries. Returns {wet percent, street level}; with no city cells it reports 100% wet.
        List<Integer> ys = new ArrayList<>();
        int wet = 0, cells = 0;
        for (int x2 = 64; x2 < NcMap.W; x2 += 160)
            for (int z2 = 64; z2 < NcMap.H; z2 += 160) {
                if (!NcMap.city(NcMap.district(x2, z2))) continue;
                int y = ground(level, Math.floorDiv(x + x2, 32) * 32, Math.floorDiv(z + z2, 32) * 32);
                cells++;
                if (y == -9999) wet++; else ys.add(y);
            }
        ys.sort(Integer::compare);
        // Street level is the dry median but never below sea level plus one.
        int ty = ys.isEmpty() ? level.getSeaLevel() + 1
            : Math.max(level.getSeaLevel() + 1, ys.get(ys.size() / 2));
        return new int[]{cells == 0 ? 100 : wet * 100 / cells, ty};
    }

    /** 候補域が保存済みのregionかプレイヤーの近くに触れているか */
    static boolean touchesSavedLand(ServerLevel level, int x, int z) {
        // Looks for saved region files (each covers 512×512 blocks) for every region touched by
        // the grid grown by 64 blocks. An existing file means that terrain has already been
        // generated and saved.
        java.nio.file.Path region = level.getServer()
            .getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("region");
        for (int rx = (x - 64) >> 9; rx <= (x + NcMap.W + 64) >> 9; rx++)
            for (int rz = (z - 64) >> 9; rz <= (z + NcMap.H + 64) >> 9; rz++)
                if (java.nio.file.Files.exists(region.resolve("r." + rx + "." + rz + ".mca")))
                    return true;
        // Also returns true when any player is within 600 blocks of the grid rectangle.
        for (var pl : level.players())
            if (pl.getX() > x - 600 && pl.getX() < x + NcMap.W + 600
             && pl.getZ() > z - 600 && pl.getZ() < z + NcMap.H + 600)
                return true;
        return false;
    }

    // Night Cityの置き場を探す。1回あたり6msまで進め、残りは次の呼び出しへ繰り越す。
    // 水が15%以下の候補があれば即採用、なければ最も水の少ない候補を使う
    static boolean placeNightCity(ServerPlayer player) {
        // Returns false while the search is unfinished or has found nothing, and true once the
        // grid is registered. explore keeps calling it on later ticks until it succeeds, and each
        // call resumes at ncIdx.
        ServerLevel level = player.serverLevel();
        Data data = Data.get(level);
        BlockPos sp = level.getSharedSpawnPos();
        // A new search starts only when none is pending. It draws the base seed, asks MegaLayout
        // for the home offset hw inside the grid, and builds the candidate list.
        if (ncTries == null || ncPendingBase == 0) {
            ncBest = null;
            ncPendingBase = level.random.nextLong() & 0xFFFF_FFFF_FFFEL | 2;
            ncHw = MegaLayout.heywoodSpawn(ncPendingBase);
            ncTries = new ArrayList<>();
            ncTries.add(new int[]{0, 0});
            // 古いワールドは4〜40km、新しいワールドは3〜12kmの環を順に試す
            if (data.oldWorld) { ncTries.clear(); for (int r = 4000; r <= 40000; r += 2000) for (int m = 0; m < 12; m++)
                ncTries.add(new int[]{(int) (Math.cos(r + m * Math.PI / 6) * r), (int) (Math.sin(r + m * Math.PI / 6) * r)}); }
            else { ncTries.clear();
                // Each ring has twelve points at 30° steps; the angle also adds r itself in
                // radians, so each ring is rotated differently. New worlds get 10 rings from 3000
                // to 12000 blocks (120 candidates). Old worlds get 19 rings from 4000 to 40000
                // blocks (228 candidates).
                for (int r = 3000; r <= 12000; r += 1000) for (int m = 0; m < 12; m++)
                    ncTries.add(new int[]{(int) (Math.cos(r + m * Math.PI / 6) * r), (int) (Math.sin(r + m * Math.PI / 6) * r)}); }
            ncIdx = 0;
        }
        long base = ncPendingBase;
        int[] hw = ncHw;
        // Once 6 ms have passed since dl, the call returns false and ncIdx still points at the
        // next untested candidate.
        long dl = System.nanoTime();
        int ox = 0, oz = 0, oy = 0;
        boolean found = false;
        while (!found) {
            // 時間切れなら次の呼び出しへ繰り越す
            if (System.nanoTime() - dl > 6_000_000L) return false;
            // When the list is exhausted, the driest rejected candidate is used. If every
            // candidate failed before the water test, ncIdx rewinds and the list is tried again
            // later with the same base.
            if (ncIdx >= ncTries.size()) {
                if (ncBest == null) { ncIdx = 0; return false; }
                ox = ncBest[0]; oz = ncBest[1]; oy = ncBest[2]; found = true; break;
            }
            int[] c = ncTries.get(ncIdx++);
            // Chooses the corner so that the home point hw lands at spawn plus the ring offset.
            int x = sp.getX() + c[0] - hw[0], z = sp.getZ() + c[1] - hw[1];
            boolean near = false;
            // Rejects a candidate whose rectangle comes within 40 blocks of any existing city.
            for (City o : data.cities) if (x < o.x + o.size() + 40 && o.x < x + NcMap.W + 40
                    && z < o.z + o.size() + 40 && o.z < z + NcMap.H + 40) near = true;
            if (near) { dbg(c, 0, "clash"); continue; } // 既存の街と重ねない
            if (sp.getX() > x - 1500 && sp.getX() < x + NcMap.W + 1500
                && sp.getZ() > z - 1500 && sp.getZ() < z + NcMap.H + 1500)
                { dbg(c, 0, "spawn"); continue; } // スポーンから1500ブロック以上離す
            if (touchesSavedLand(level, x, z)) { dbg(c, 0, "explored"); continue; } // 保存済みの土地は避ける
            int[] g = ncGround(level, x, z);
            dbg(c, g[0], "wet%");
            // 水が15%を超える候補は最良だけ記録して次へ
            if (g[0] > 15 && !Boolean.getBoolean("sandevistan.ncquick")) {
                // Keeps the candidate with the lowest wet percentage. Setting the system property
                // sandevistan.ncquick accepts the first candidate that gets this far.
                if (ncBest == null || g[0] < ncBest[3]) ncBest = new int[]{x, z, g[1], g[0]};
                continue;
            }
            ox = x; oz = z; oy = g[1]; found = true;
        }
        ncBest = null; ncPendingBase = 0; // この探索は終わり
        // Registers one kind-2 City for each slot that tileUsed accepts out of 80. Slot i sits at
        // column i % COLS and row i / COLS, tiles are 448 blocks apart, and all share street level
        // oy. Each tile seed comes from ncSeed(base, i).
        for (int i = 0; i < 80; i++) {
            int cx = i % NcMap.COLS, cz = i / NcMap.COLS;
            if (!NcMap.tileUsed(cx, cz, false)) continue;
            City c = new City();
            c.x = ox + cx * 448; c.y = oy; c.z = oz + cz * 448;
            c.seed = MegaLayout.ncSeed(base, i);
            c.kind = 2;
            c.tower = !MegaLayout.hasPlaza(c.seed); // 広場のない区画には塔を建てない
            data.cities.add(c);
        }
        // spawnCity is set as well, so explore does not add a separate mega tile near spawn.
        data.nightCity = true;
        data.spawnCity = true;
        data.ncBase = base; data.ncOx = ox; data.ncOz = oz;
        // The home point in world coordinates is the grid origin plus hw.
        data.ncX = ox + hw[0]; data.ncY = oy; data.ncZ = oz + hw[1];
        data.setDirty();
        for (var pl : level.players()) {
            pl.displayClientMessage(Component.translatable("message.sandevistan.nc.appeared",
                data.ncX, data.ncZ).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
            welcome(pl, data);
        }
        return true;
    }

    /** ホーム周辺が建て終わったか */
    static boolean homeBuilt(ServerLevel level, Data data) {
        return areaBuilt(data, data.ncX, data.ncZ);
    }

    /** 座標の周囲3×3チャンクが建て終わったか（Night Cityの外なら真） */
    static boolean areaBuilt(Data data, int x, int z) {
        // Only the first nightCity tile containing the point is checked. Every chunk in the 3×3
        // around the point that overlaps the tile must be in built; the -15 lets in chunks that
        // start up to 15 blocks before the tile corner. A point outside every such tile counts as
        // built, so callers go ahead immediately.
        for (City c : data.cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(x, z)) continue;
            int mx = x >> 4, mz = z >> 4;
            for (int cxi = mx - 1; cxi <= mx + 1; cxi++)
            for (int czi = mz - 1; czi <= mz + 1; czi++)
                if (cxi << 4 >= c.x - 15 && czi << 4 >= c.z - 15
                        && cxi << 4 < c.x + c.size() && czi << 4 < c.z + c.size()
                        && !c.built.contains(((long) cxi << 32) ^ (czi & 0xffffffffL))) return false;
            return true;
        }
        return true;
    }

    /**
     * Night Cityへの出迎え：人生経路が未選択なら選ばせ、選択済みなら開始地点へ送る。
     * 開始地点がまだ建っていなければ目標として覚え、チャンクを読み込ませる。
     */
    static void welcome(ServerPlayer player, Data data) {
        // Returns at once when sande_nc_home is set, so each player completes the welcome at most
        // once, even though districtTitle calls this every second.
        if (!data.nightCity || player.getPersistentData().getBoolean("sande_nc_home")) return;
        CompoundTag tag = player.getPersistentData();
        ServerLevel level = player.serverLevel();
        if (Lifepath.of(player).isEmpty()) {
            // 新しいプレイヤーだけに選ばせ、既に遊んでいる者は出迎え済みにする
            int played = player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME));
            // PLAY_TIME counts ticks, so 20*60*15 is 15 minutes. A player with no respawn point
            // and no more play time than that is prompted, and prompted again on later calls until
            // a lifepath exists. Anyone else is marked as welcomed without being moved.
            if (player.getRespawnPosition() == null && played <= 20 * 60 * 15) {
                Lifepath.prompt(player);
                return;
            }
            tag.putBoolean("sande_nc_home", true);
            return;
        }
        // tp is stored as a three-element target below, which is the form build's focus loop
        // reads.
        int[] tp = Lifepath.start(player, data.ncOx, data.ncOz, data.ncX, data.ncY, data.ncZ);
        if (!areaBuilt(data, tp[0], tp[2])) {
            // まだ建っていない：目標を覚えて優先的に建てさせる
            tag.putIntArray("sande_lp_target", tp);
            // A PORTAL ticket of radius 3 loads the chunks around the target so that build can
            // generate them. welcome runs again the next second and completes once the area is
            // built.
            level.getChunkSource().addRegionTicket(net.minecraft.server.level.TicketType.PORTAL,
                new net.minecraft.world.level.ChunkPos(new net.minecraft.core.BlockPos(tp[0], 64, tp[2])),
                3, new net.minecraft.core.BlockPos(tp[0], 64, tp[2]));
            return;
        }
        tag.remove("sande_lp_target");
        tag.putBoolean("sande_nc_home", true);
        Lifepath.arrive(player, tp);
    }

    /** 地図用の情報：Night Cityの配置、近くの他の街、店の一覧 */
    public static CompoundTag mapInfo(ServerLevel level, int pcx, int pcz) {
        // Builds the map payload. The grid origin, seed and home are written once, from the first
        // nightCity tile found. Every other city whose corner is within 3000 blocks of (pcx, pcz)
        // is listed, followed by a copy of every shop entry.
        CompoundTag out = new CompoundTag();
        ListTag others = new ListTag();
        for (City c : Data.get(level).cities) {
            if (c.kind == 2 && MegaLayout.nc(c.seed)) {
                if (!out.contains("ncseed")) {
                    var data = Data.get(level);
                    out.putLong("ncseed", data.ncBase);
                    out.putInt("ncx", data.ncOx); out.putInt("ncz", data.ncOz);
                    out.putInt("nchx", data.ncX); out.putInt("nchz", data.ncZ);
                }
            } else if (Math.hypot(c.x - pcx, c.z - pcz) < 3000) {
                CompoundTag t = new CompoundTag();
                t.putInt("x", c.x); t.putInt("z", c.z);
                t.putInt("s", c.size()); t.putInt("k", c.kind);
                others.add(t);
            }
        }
        out.put("others", others);
        ListTag shopList = new ListTag(); // 店の一覧
        for (String k : Data.get(level).shops.getAllKeys()) shopList.add(Data.get(level).shops.getCompound(k).copy());
        out.put("shops", shopList);
        return out;
    }

    /** 端末を叩く：地図を開き、60秒間の移動許可を与える */
    public static void tapTerminal(ServerPlayer player) {
        // Acts only when the player stands within 5.5 blocks of a terminal of the tile they are
        // in. It then grants 1200 ticks (60 s) of travel permission through sande_term_until and
        // opens the map.
        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(player.getBlockX(), player.getBlockZ())) continue;
            for (int[] t : MegaLayout.travelPoints(c.seed))
                if (Math.hypot(c.x + t[0] + 0.5 - player.getX(), c.z + t[1] + 0.5 - player.getZ()) <= 5.5) {
                    player.getPersistentData().putLong("sande_term_until", level.getGameTime() + 1200L);
                    level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.8f);
                    PhoneNet.openMap(player);
                    return;
                }
        }
    }

    /**
     * A block is a terminal when the layout marks its column as a terminal and it lies 0 to 5
     * blocks above street level. These are the six blocks that terminalUpkeep maintains.
     */
    public static boolean isTerminal(ServerLevel level, net.minecraft.core.BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD) return false;
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(pos.getX(), pos.getZ())) continue;
            int h = pos.getY() - c.y;
            return h >= 0 && h <= 5 && MegaLayout.terminal(c.seed, pos.getX() - c.x, pos.getZ() - c.z);
        }
        return false;
    }

    // 端末は壊せない
    @SubscribeEvent
    public static void terminalBreak(BlockEvent.BreakEvent e) {
        if (e.getLevel() instanceof ServerLevel l && isTerminal(l, e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void terminalBlast(ExplosionEvent.Detonate e) {
        if (e.getLevel() instanceof ServerLevel l)
            e.getAffectedBlocks().removeIf(p -> isTerminal(l, p)); // 爆発からは端末だけ残す
    }

    // 近くの端末のブロックとラベルを維持する
    @SubscribeEvent
    public static void terminalUpkeep(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Runs every 60 ticks per player at offset 23, which never falls on the same tick as
        // districtTitle (20, offset 7), gutsBeacon (20, offset 9) or the 400-tick part of explore
        // (offset 200).
        if (p.tickCount % 60 != 23 || !(p.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) return;
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(p.getBlockX(), p.getBlockZ())) continue;
            for (int[] t : MegaLayout.travelPoints(c.seed)) {
                int wx = c.x + t[0], wz = c.z + t[1];
                if (Math.abs(wx - p.getX()) > 48 || Math.abs(wz - p.getZ()) > 48) continue; // 近くの端末だけ
                // Repairs only loaded chunks already in built, so it never writes into a chunk
                // that build has yet to generate.
                if (!level.hasChunkAt(new net.minecraft.core.BlockPos(wx, c.y, wz))
                        || !c.built.contains((((long) (wx >> 4)) << 32) ^ ((wz >> 4) & 0xffffffffL))) continue;
                for (int dy = 0; dy <= 5; dy++) { // 欠けたブロックを敷き直す
                    net.minecraft.core.BlockPos bp = new net.minecraft.core.BlockPos(wx, c.y + dy, wz);
                    net.minecraft.world.level.block.state.BlockState want =
                        MegaLayout.terminalAt(dy);
                    // Compares block state identity. Flag 2 sends the change to clients.
                    if (level.getBlockState(bp) != want)
                        level.setBlock(bp, want, 2);
                }
                // Looks for the tagged label in the column above the terminal. A new text display
                // is created only when none is found, so labels do not pile up.
                var box = new net.minecraft.world.phys.AABB(wx, c.y + 1, wz, wx + 1, c.y + 5, wz + 1);
                if (!level.getEntitiesOfClass(
                        net.minecraft.world.entity.Display.TextDisplay.class, box,
                        de -> de.getTags().contains("sande_term_label")).isEmpty()) continue;
                // The display is built from NBT so that its text, billboard mode, background and
                // tag are set in one step. The text is a JSON translatable component.
                CompoundTag td = new CompoundTag();
                td.putString("id", "minecraft:text_display");
                td.putString("text", "{\"translate\":\"map.sandevistan.terminal_label\",\"color\":\"aqua\",\"bold\":true}");
                td.putString("billboard", "center");
                td.putInt("background", 0x90001018);
                ListTag tags = new ListTag(); tags.add(net.minecraft.nbt.StringTag.valueOf("sande_term_label"));
                td.put("Tags", tags);
                var ent = net.minecraft.world.entity.EntityType.loadEntityRecursive(td, level,
                    e2 -> { e2.moveTo(wx + 0.5, c.y + 2.25, wz + 0.5, 0f, 0f); return e2; });
                if (ent != null) level.addFreshEntity(ent);
            }
        }
    }

    // 建設待ちの移動先（プレイヤー → {x, y, z, 開始時刻, 行き先}）
    static final java.util.Map<java.util.UUID, int[]> PENDING = new java.util.HashMap<>();
    /**
     * Process-wide flag, so cleanShops runs once per server run, on the first matching build tick
     * after the grid exists.
     */
    static boolean shopsCleaned;

    @SubscribeEvent
    public static void pendingTravel(PlayerTickEvent.Post e) {
        // Checks every 5 ticks per player. A pending trip waits until its area is built, or until
        // 1200 ticks (60 s) have passed since the request, and renews the chunk ticket every 100
        // ticks in the meantime.
        if (PENDING.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)
                || p.tickCount % 5 != 0) return;
        int[] t = PENDING.get(p.getUUID());
        if (t == null) return;
        ServerLevel level = p.serverLevel();
        boolean ready = areaBuilt(Data.get(level), t[0], t[2]);
        if (!ready && level.getGameTime() - t[3] < 1200) {
            // 待っている間はチケットを張り直す
            if (p.tickCount % 100 == 0)
                level.getChunkSource().addRegionTicket(net.minecraft.server.level.TicketType.PORTAL,
                    new net.minecraft.world.level.ChunkPos(new net.minecraft.core.BlockPos(t[0], t[1], t[2])),
                    3, new net.minecraft.core.BlockPos(t[0], t[1], t[2]));
            return;
        }
        // The entry is removed and the player gets 20 ticks of permission, so the fastTravel call
        // below passes its terminal check. After a timeout the permission is still granted but no
        // travel happens.
        PENDING.remove(p.getUUID());
        p.getPersistentData().putLong("sande_term_until", level.getGameTime() + 20);
        if (ready) fastTravel(p, t[4]);
    }

    /** 地図から選んだ端末へ移動する（packed = タイル番号 << 8 | 端末番号） */
    public static void fastTravel(ServerPlayer player, int packed) {
        // packed holds the tile number above bit 8 and the terminal index in the low 8 bits. For
        // example, 0x0503 means tile 5, terminal 3.
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) return;
        // Travel is allowed while the terminal permission lasts, or when resuming a trip that is
        // queued in PENDING.
        if (level.getGameTime() >= player.getPersistentData().getLong("sande_term_until")
                && !PENDING.containsKey(player.getUUID())) {
            player.displayClientMessage(Component.translatable("map.sandevistan.need_terminal")
                .withStyle(ChatFormatting.AQUA), true); // 端末のそばでしか使えない
            return;
        }
        // Any failure while reading the wanted level is swallowed, and travel continues.
        try { // 手配中は移動できない
            if (WantedAttachments.get(player).stars() > 0) {
                player.displayClientMessage(Component.translatable("message.sandevistan.travel.wanted")
                    .withStyle(ChatFormatting.RED), true);
                return;
            }
        } catch (Throwable ignored) {}
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || MegaLayout.tile(c.seed) != (packed >> 8)) continue;
            int[][] ts = MegaLayout.travelPoints(c.seed);
            int ti = packed & 0xFF;
            if (ti >= ts.length) return;
            // 端末の隣の歩ける路面を着地点にする
            int ox = ts[ti][0], oz = ts[ti][1];
            // Defaults to the block east of the terminal. It then takes the first of east, west,
            // south and north that is street, not a terminal and not a lamp.
            int[] stand = new int[]{ox + 1, oz};
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                int px = ox + d[0], pz = oz + d[1];
                if (MegaLayout.street(c.seed, px, pz) != null && !MegaLayout.terminal(c.seed, px, pz)
                        && !MegaLayout.lamp(c.seed, px, pz)) { stand = new int[]{px, pz}; break; }
            }
            int sx = c.x + stand[0], sz = c.z + stand[1];
            // If the landing area is not built yet, the trip is queued with the game time cast to
            // int and the chunks are ticketed. pendingTravel later calls this method again to
            // finish the trip.
            if (!areaBuilt(Data.get(level), sx, sz)) {
                PENDING.put(player.getUUID(), new int[]{sx, c.y, sz, (int) level.getGameTime(), packed});
                level.getChunkSource().addRegionTicket(net.minecraft.server.level.TicketType.PORTAL,
                    new net.minecraft.world.level.ChunkPos(new net.minecraft.core.BlockPos(sx, c.y, sz)),
                    3, new net.minecraft.core.BlockPos(sx, c.y, sz));
                player.displayClientMessage(Component.translatable("message.sandevistan.travel.wait")
                    .withStyle(ChatFormatting.AQUA), true);
                return;
            }
            Data.get(level).setDirty();
            level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
            // The trip uses up the permission, so another jump needs another tap on a terminal.
            player.getPersistentData().remove("sande_term_until");
            player.stopRiding();
            // Lands 0.05 above street level and keeps the player's facing.
            player.teleportTo(level, sx + 0.5, c.y + 0.05, sz + 0.5, player.getYRot(), player.getXRot());
            // 到着時に短く暗転させる
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DARKNESS, 30, 0, false, false));
            level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.6f);
            // A negative district is clamped to 0, so D_NAME is never indexed with -1.
            int d = Math.max(0, MegaLayout.district(c.seed, ox, oz));
            player.displayClientMessage(Component.translatable("message.sandevistan.travel.done",
                Component.translatable("district.sandevistan." + MegaLayout.D_NAME[d])).withStyle(ChatFormatting.AQUA), true);
            return;
        }
    }

    // 地区タイトル：地区をまたぐたびにサブタイトル付きで告げる
    @SubscribeEvent
    public static void districtTitle(PlayerTickEvent.Post e) {
        // Every 20 ticks: retries welcome once the player has been online for 40 ticks, then finds
        // the district underfoot (-1 outside every tile; the last containing tile wins). A title
        // is shown only when the district differs from the stored sande_nc_d.
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (p.tickCount % 20 != 7 || p.level().dimension() != Level.OVERWORLD) return;
        Data data = Data.get(p.serverLevel());
        if (!data.nightCity) return;
        if (p.tickCount > 40) welcome(p, data);
        int d = -1;
        for (City c : data.cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(p.getBlockX(), p.getBlockZ())) continue;
            d = MegaLayout.district(c.seed, p.getBlockX() - c.x, p.getBlockZ() - c.z);
        }
        if (d == (p.getPersistentData().contains("sande_nc_d") ? p.getPersistentData().getInt("sande_nc_d") : -1)) return;
        p.getPersistentData().putInt("sande_nc_d", d); // 街の外は-1
        if (d < 0) return;
        // Title colour per district index. d indexes this array directly, so it needs an entry for
        // every district value the layout can return.
        ChatFormatting[] FC = {ChatFormatting.RED, ChatFormatting.GOLD, ChatFormatting.YELLOW,
            ChatFormatting.GREEN, ChatFormatting.LIGHT_PURPLE, ChatFormatting.BLUE,
            ChatFormatting.GOLD, ChatFormatting.GRAY};
        String k = MegaLayout.D_NAME[d];
        // Title timing in ticks: 8 fading in, 50 held, 15 fading out. The animation packet is sent
        // before the texts.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(8, 50, 15));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
            Component.translatable("district.sandevistan." + k + ".sub").withStyle(ChatFormatting.GRAY)));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
            Component.translatable("district.sandevistan." + k)
                .withStyle(FC[d], ChatFormatting.BOLD)));
    }

    /** 最寄りのanimalsの根城（地区4のギャング区画の中心）——無ければnull */
    public static int[] animalsBase(ServerLevel level, int fx, int fz) {
        int[] best = null; double bd = Double.MAX_VALUE;
        // CityLayout.MEGA is a static switch that CityLayout reads. It is set only for this scan
        // and reset in finally, even if the scan throws.
        CityLayout.MEGA = true;
        try {
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed)) continue;
            boolean has = false;
            // A coarse 32-block scan first, so tiles with no PACIFICA district skip the per-lot
            // work.
            for (int x = 0; x < c.size() && !has; x += 32)
                for (int z = 0; z < c.size() && !has; z += 32)
                    if (MegaLayout.district(c.seed, x, z) == NcMap.PACIFICA) has = true;
            if (!has) continue;
            for (int[] b : MegaLayout.lots(c.seed)) {
                // A lot qualifies when it lies in that district, has lot type 4, and ncGang
                // assigns that gang to its coordinate sum (an even sum). Distance is measured to
                // the lot origin plus 14 on both axes.
                if (MegaLayout.lotDistrict(c.seed, b[0], b[1]) != NcMap.PACIFICA
                        || CityLayout.lotType(c.seed, b[0], b[1]) != 4
                        || !"animals".equals(ncGang(NcMap.PACIFICA, b[0] + b[1]))) continue;
                double d = Math.hypot(c.x + b[0] + 14 - fx, c.z + b[1] + 14 - fz);
                if (d < bd) { bd = d; best = new int[]{c.x + b[0] + 14, c.y, c.z + b[1] + 14}; }
            }
        }
        } finally { CityLayout.MEGA = false; }
        return best;
    }

    /** 番号のメガビルの建設基点 */
    public static BlockPos megaOrigin(ServerLevel level, int num) {
        Data data = Data.get(level);
        if (!data.nightCity) return null;
        CityLayout.MEGA = true;
        // lot is read as {tile index, x, z}: the tile index picks column and row in the grid, and
        // the offsets are within that tile.
        int[] lot; try { lot = MegaLayout.megaLot(data.ncBase, num); } finally { CityLayout.MEGA = false; }
        if (lot == null) return null;
        int tx = lot[0] % NcMap.COLS, tz = lot[0] / NcMap.COLS;
        return new BlockPos(data.ncOx + tx * 448 + lot[1] + 2, data.ncY,
            data.ncOz + tz * 448 + lot[2] + 2);
    }

    /** プレイヤーに割り当てられたメガビルの部屋 */
    public static BlockPos megaFlat(ServerLevel level, int num, UUID who) {
        Data data = Data.get(level);
        if (!data.nightCity) return null;
        CityLayout.MEGA = true;
        int[] lot; try { lot = MegaLayout.megaLot(data.ncBase, num); } finally { CityLayout.MEGA = false; }
        if (lot == null) return null;
        int tx = lot[0] % NcMap.COLS, tz = lot[0] / NcMap.COLS;
        // Seat s maps to floor 6 + s / 6 and unit s % 6. Seat 0 is floor 6, unit 0; seat 71 is
        // floor 17, unit 5. y adds FLOOR blocks per storey plus one.
        int seat = flatSlot(data, num, who);
        int floor = 6 + seat / 6, k = seat % 6;
        int[] u = MegaBuilding.UNIT[k];
        return new BlockPos(data.ncOx + tx * 448 + lot[1] + 2 + u[0],
            data.ncY + floor * MegaBuilding.FLOOR + 1, data.ncOz + tz * 448 + lot[2] + 2 + u[1]);
    }

    /** 店を住所録に記す */
    public static void noteShop(ServerLevel level, Entity entity, String type) {
        Data data = Data.get(level);
        String k = entity.getStringUUID();
        CompoundTag t = data.shops.getCompound(k);
        // Skips the write when the stored type and position already match, so repeated calls for a
        // stationary shop do not mark the data dirty.
        if (t.getString("t").equals(type) && t.getInt("x") == entity.getBlockX()
                && t.getInt("z") == entity.getBlockZ()) return;
        t.putString("t", type);
        t.putInt("x", entity.getBlockX());
        t.putInt("z", entity.getBlockZ());
        // The city flag records whether the entity carries sande_city_shop. nearestShop only
        // considers entries with the flag set.
        t.putBoolean("city", entity.getTags().contains("sande_city_shop"));
        data.shops.put(k, t);
        data.setDirty();
    }

    /** 指定の種類の街の店で一番近いもの */
    public static int[] nearestShop(ServerLevel level, int px, int pz, String type) {
        Data data = Data.get(level);
        // Squared distances are computed as long so that large coordinate gaps cannot overflow
        // int. Returns null when no entry of that type has the city flag.
        int[] best = null; long bd = Long.MAX_VALUE;
        for (String k : data.shops.getAllKeys()) {
            CompoundTag t = data.shops.getCompound(k);
            if (!type.equals(t.getString("t")) || !t.getBoolean("city")) continue;
            long d = (long) (t.getInt("x") - px) * (t.getInt("x") - px)
                   + (long) (t.getInt("z") - pz) * (t.getInt("z") - pz);
            if (d < bd) { bd = d; best = new int[]{t.getInt("x"), t.getInt("z")}; }
        }
        return best;
    }

    /** 店を住所録から消す */
    public static void forgetShop(ServerLevel level, Entity entity) {
        Data data = Data.get(level);
        if (data.shops.contains(entity.getStringUUID())) {
            data.shops.remove(entity.getStringUUID());
            data.setDirty();
        }
    }

    /** プレイヤーの部屋の席（一度決めたら動かない。埋まっていれば次の空きへ） */
    static int flatSlot(Data data, int num, UUID who) {
        // Keyed by building number and UUID, so each player keeps one seat per building. A new
        // occupant starts from a seat derived from the UUID hash (floor hash mod 12, unit (hash >>
        // 8) mod 6). It then walks forward, wrapping at 72, to the first seat free in that
        // building; if all 72 are taken, the hashed seat is reused. The choice is stored at once.
        String k = num + ":" + who;
        if (data.flats.contains(k)) return data.flats.getInt(k);
        int units = 12 * 6; // 12フロア×6戸
        int hh = who.hashCode(), slot = Math.floorMod(hh, 12) * 6 + Math.floorMod(hh >> 8, 6);
        var taken = new HashSet<Integer>();
        // The colon in the prefix stops building 1 from matching keys of building 12.
        for (String o : data.flats.getAllKeys()) if (o.startsWith(num + ":")) taken.add(data.flats.getInt(o));
        int chosen = slot;
        for (int i = 0; i < units; i++) {
            int s = Math.floorMod(slot + i, units);
            if (!taken.contains(s)) { chosen = s; break; }
        }
        data.flats.putInt(k, chosen);
        data.setDirty();
        return chosen;
    }

    /** 部屋のチェストの位置 */
    public static BlockPos megaChest(ServerLevel level, int num, UUID who) {
        BlockPos home = megaFlat(level, num, who);
        if (home == null) return null;
        int k = flatSlot(Data.get(level), num, who) % 6;
        // Moves from the unit anchor to that unit's chest by the difference between the two offset
        // tables.
        int[] u = MegaBuilding.UNIT[k], ch = MegaBuilding.CHEST[k];
        return home.offset(ch[0] - u[0], 0, ch[1] - u[1]);
    }

    /** 座標の周りが建て終わったか */
    public static boolean builtAt(ServerLevel level, int wx, int wz) {
        return areaBuilt(Data.get(level), wx, wz);
    }

    /** 行き先を目標として覚え、先に読み込ませる */
    public static void prioritise(ServerLevel level, ServerPlayer p, int x, int y, int z) {
        // The three-element array is the form build reads as a focus point, so the destination is
        // generated before other chunks.
        p.getPersistentData().putIntArray("sande_lp_target", new int[]{x, y, z});
        level.getChunkSource().addRegionTicket(net.minecraft.server.level.TicketType.PORTAL,
            new net.minecraft.world.level.ChunkPos(new net.minecraft.core.BlockPos(x, y, z)), 3,
            new net.minecraft.core.BlockPos(x, y, z));
    }

    /** 座標の街の地面の高さ（街の外ならnull） */
    public static Integer streetLevel(ServerLevel level, int x, int z) {
        // The first city in list order wins. Any kind counts, so slums and ordinary cities report
        // their street level too.
        for (City c : Data.get(level).cities) if (c.contains(x, z)) return c.y;
        return null;
    }

    /** 指定の地区の区画外の路面をランダムに選ぶ（地区6は路面でなくてもよい） */
    public static net.minecraft.core.BlockPos districtSpot(ServerLevel level, int d,
            java.util.Random rnd) {
        var cs = new ArrayList<City>();
        // Makes up to 600 random tries across nightCity tiles, using local offsets 8 to 439 so
        // spots stay off tile edges. A spot must be in district d, outside lots and mini lots, and
        // on street unless d is BADLANDS. Returns null when nothing fits.
        for (City c : Data.get(level).cities) if (c.kind == 2 && MegaLayout.nc(c.seed)) cs.add(c);
        if (cs.isEmpty()) return null;
        for (int t = 0; t < 600; t++) {
            City c = cs.get(rnd.nextInt(cs.size()));
            int x = 8 + rnd.nextInt(432), z = 8 + rnd.nextInt(432);
            if (MegaLayout.district(c.seed, x, z) != d || MegaLayout.lotAt(c.seed, x, z) != null
                    || MegaLayout.miniAt(c.seed, x, z) != null
                    || (d != NcMap.BADLANDS && MegaLayout.street(c.seed, x, z) == null)) continue;
            int wx = c.x + x, wz = c.z + z;
            int y = c.y;
            // BADLANDS spots use the real surface when the chunk is loaded. All other districts
            // always use street level.
            if (level.hasChunk(wx >> 4, wz >> 4)) y = d == NcMap.BADLANDS
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz) : y;
            return new net.minecraft.core.BlockPos(wx, y, wz);
        }
        return null;
    }

    /** 近くの、街の地面の高さで立てる場所（屋根の下や上は避ける） */
    public static net.minecraft.core.BlockPos streetSpot(ServerLevel level, net.minecraft.core.BlockPos at) {
        Integer y = streetLevel(level, at.getX(), at.getZ());
        if (y == null) return at; // 街の外ならそのまま
        var c = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int r = 0; r <= 16; r++)
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Walks square rings of radius 0 to 16 and only visits each ring's border, so the
                // column closest by Chebyshev distance wins.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int wx = at.getX() + dx, wz = at.getZ() + dz;
                if (!level.hasChunk(wx >> 4, wz >> 4)) continue;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                if (top > y + 1) continue; // 上に何かある所は避ける
                // Needs two air blocks at street level with a non-air block below. Unloaded
                // columns were skipped above.
                if (level.getBlockState(c.set(wx, y, wz)).isAir()
                        && level.getBlockState(c.set(wx, y + 1, wz)).isAir()
                        && !level.getBlockState(c.set(wx, y - 1, wz)).isAir())
                    return new net.minecraft.core.BlockPos(wx, y, wz);
            }
        // If nothing fits, the original column is used at street level.
        return new net.minecraft.core.BlockPos(at.getX(), y, at.getZ());
    }

    // 街の地面より高い所（屋上など）には敵を自然湧きさせない
    @SubscribeEvent
    public static void noRoofSpawns(MobSpawnEvent.SpawnPlacementCheck e) {
        if (e.getSpawnType() != MobSpawnType.NATURAL
                || e.getEntityType().getCategory() != MobCategory.MONSTER) return;
        if (!(e.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        Integer sy = streetLevel(level, e.getPos().getX(), e.getPos().getZ());
        // Natural monster spawns more than two blocks above a city's street level fail, so roofs
        // and upper floors stay free of them. Ground-level spawns and all other spawn types are
        // untouched.
        if (sy != null && e.getPos().getY() > sy + 2)
            e.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
    }

    /** 座標がNight Cityの市街地区か */
    public static boolean inNightCity(ServerLevel level, int x, int z) {
        // Only the first matching tile is consulted. A badlands district inside a tile returns
        // false.
        for (City c : Data.get(level).cities)
            if (c.kind == 2 && MegaLayout.nc(c.seed) && c.contains(x, z))
                return NcMap.city(MegaLayout.district(c.seed, x - c.x, z - c.z));
        return false;
    }

    /** その場所を縄張りにするギャング（市街の外ならnull） */
    public static String gangAt(ServerLevel level, int x, int z) {
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(x, z)) continue;
            int d = MegaLayout.district(c.seed, x - c.x, z - c.z);
            return NcMap.city(d) ? ncGang(d, x + z) : null;
        }
        return null;
    }

    /**
     * h matters only for PACIFICA, where its parity splits positions between two gangs. Any
     * district not listed falls to the default case.
     */
    static String ncGang(int d, int h) {
        return switch (d) {
            case NcMap.WATSON -> "maelstrom";
            case NcMap.WESTBROOK -> "tyger_claw";
            case NcMap.CENTER -> "militech";
            case NcMap.HEYWOOD -> "valentinos";
            case NcMap.PACIFICA -> (h & 1) == 0 ? "animals" : "voodoo_boys"; // 地区4は座標で2組に分ける
            default -> "sixth_street";
        };
    }
    /** 地区ごとの縄張りの種 */
    static long turf(City c, int d) { return c.seed ^ (40503L * (d + 1)); }

    // 探索：Night Cityの配置、スポーン近くの街、regionごとの街・スラムの抽選
    @SubscribeEvent
    public static void explore(PlayerTickEvent.Post e) {
        // Runs each player tick in the overworld, in a fixed order: the one-time world age check,
        // then the grid search, then, every 400 ticks, the spawn city and the region roll.
        if (!(e.getEntity() instanceof ServerPlayer player) || player.level().dimension() != Level.OVERWORLD) return;
        ServerLevel level = player.serverLevel();
        Data data = Data.get(level);
        BlockPos p = player.blockPosition();
        // The first tick that reaches here classifies the world. More than 6000 game ticks marks
        // it old, which widens the search rings and lets the search run at any distance from
        // spawn.
        if (!data.ageKnown) {
            data.oldWorld = level.getGameTime() > 6000L;
            data.ageKnown = true;
            data.setDirty();
        }
        // A new world only searches while a player is within 160 blocks of spawn (25600 = 160²).
        // On success the rest of this tick is skipped.
        if (!data.nightCity && player.tickCount > 60
                && (data.oldWorld || p.distSqr(level.getSharedSpawnPos()) < 25600.0) && placeNightCity(player)) return;
        if (player.tickCount % 400 != 200) return;
        // Once the grid exists, a city is wanted within 1200 blocks of spawn. If there is none and
        // the player is within 300 blocks of spawn, a mega tile is placed 300 to 340 blocks from
        // the player.
        if (!data.spawnCity && data.nightCity) {
            BlockPos sp = level.getSharedSpawnPos();
            boolean near = false;
            for (City c : data.cities)
                if (Math.hypot(c.x + c.size() / 2.0 - sp.getX(), c.z + c.size() / 2.0 - sp.getZ()) < 1200) near = true;
            if (near) { data.spawnCity = true; data.setDirty(); }
            else if (p.distSqr(sp) < 90000.0 && placeMega(player, 300, 340) != null) {
                data.spawnCity = true; data.setDirty(); return;
            }
        }
        // Packs the 512-block region indices in the same way as chunk keys.
        long region = ((long) (p.getX() >> REGION_SHIFT) << 32) ^ ((p.getZ() >> REGION_SHIFT) & 0xffffffffL);
        if (data.rolled.contains(region)) return;
        // Too close to an existing city, so the region is used up without a roll.
        for (City c : data.cities)
            if (Math.hypot(c.x + c.size() / 2.0 - p.getX(), c.z + c.size() / 2.0 - p.getZ()) < MIN_SPACING) {
                data.rolled.add(region); data.setDirty(); return;
            }
        // A player standing in a village also uses up the region.
        if (level.isVillage(p)) { data.rolled.add(region); data.setDirty(); return; }
        // One roll decides the outcome. Below CHANCE (0.12) it goes on to a small city pair; 0.12
        // up to 0.22 tries a slum; anything higher places nothing. For example, a roll of 0.15
        // tries a slum.
        float roll = level.random.nextFloat();
        if (roll >= CHANCE) {
            if (roll < 0.22f) { // 街が外れたらスラムの抽選
                for (int tries = 0; tries < 16; tries++) {
                    double a = level.random.nextDouble() * Math.PI * 2;
                    double d = 80 + level.random.nextDouble() * 40;
                    // The slum corner lies 80 to 120 blocks away; -56 turns a centre into the
                    // corner of the 112-block footprint that the overlap tests use, with a
                    // 40-block gap.
                    int cx = p.getX() + (int) (Math.cos(a) * d) - 56;
                    int cz = p.getZ() + (int) (Math.sin(a) * d) - 56;
                    boolean near = nearNightCity(level, cx, cz, cx + 112, cz + 112, 120);
                    for (City c : data.cities)
                        if (cx < c.x + c.size() + 40 && c.x < cx + 112 + 40
                                && cz < c.z + c.size() + 40 && c.z < cz + 112 + 40) near = true;
                    // site requires every sample to be loaded, so slums only appear on ground that
                    // is already generated.
                    Integer y = near ? null : site(level, cx, cz);
                    if (y != null) {
                        createSlum(level, cx, y, cz);
                        player.displayClientMessage(Component.translatable("message.sandevistan.slum.appeared")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
                        break;
                    }
                }
            }
            // The region is used up whether or not a slum fitted.
            data.rolled.add(region); data.setDirty();
            return;
        }
        // A winning roll still faces a coin flip. The region is used up only when placeSmall
        // succeeds, so a failed attempt leaves it open for a later 400-tick pass.
        if (level.random.nextFloat() < 0.5f && placeSmall(player) != null) { data.rolled.add(region); data.setDirty(); }
    }

    // スラムの選定：全点が読み込み済みで、高低差12まで、水20%まで
    static Integer site(ServerLevel level, int x, int z) {
        // The strictest site check: any unloaded sample or village rejects the site. It allows a
        // height spread of 12 and 20% water, which is at most 16 of 81 samples.
        List<Integer> ys = new ArrayList<>();
        int wet = 0;
        for (int x2 = 0; x2 <= 152; x2 += 19) {
            for (int z2 = 0; z2 <= 152; z2 += 19) {
                int wx = x + x2, wz = z + z2;
                if (!level.hasChunk(wx >> 4, wz >> 4)) return null;
                int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz);
                int surf = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                if (surf - y > 1 || !level.getFluidState(new BlockPos(wx, surf - 1, wz)).isEmpty()) wet++;
                if (level.isVillage(new BlockPos(wx, y, wz))) return null;
                ys.add(y);
            }
        }
        ys.sort(Integer::compare);
        int lo = ys.get(ys.size() / 10), hi = ys.get(ys.size() * 9 / 10);
        if (hi - lo <= 12 && wet <= ys.size() / 5) return ys.get(ys.size() / 2);
        return null;
    }

    static City create(ServerLevel level, int x, int y, int z) {
        // The partner direction is random, from 0 to 3.
        return create(level, x, y, z, level.random.nextInt(4));
    }

    /** 向きごとの相方の街のずれ */
    static int[] offset(int dir) {
        // Direction 0 puts the partner east (+x), 1 west, 2 south (+z) and 3 north. Because of dir
        // ^ 1 in create, each tile's stored direction points back at the other tile.
        return switch (dir) {
            case 1 -> new int[]{-152, 0};
            case 2 -> new int[]{0, 152};
            case 3 -> new int[]{0, -152};
            default -> new int[]{152, 0};
        };
    }

    /** 通常の街は2区画の組で作る。seedの下位ビットに向きと片割れの印を入れる */
    static City create(ServerLevel level, int x, int y, int z, int dir) {
        Data data = Data.get(level);
        // Seeds hold the direction in bits 1 and 2 and a partner mark in bit 0. The first tile has
        // bit 0 clear; the second gets a mixed seed with bit 0 set. For dir 2, the first seed ends
        // in binary 100 and the second in 111.
        long s = level.random.nextLong();
        int other = dir ^ 1;
        City a = new City();
        a.x = x; a.y = y; a.z = z;
        a.seed = s & ~7L | (long) dir << 1;
        data.cities.add(a);
        int[] o = offset(dir);
        City b = new City();
        b.x = x + o[0]; b.y = y; b.z = z + o[1];
        b.seed = mixSeed(s) & ~7L | (long) other << 1 | 1L;
        data.cities.add(b);
        data.setDirty();
        // Receives the bounding box of both tiles, 304 by 152 or 152 by 304 blocks, together with
        // the unmasked seed.
        Outskirts.add(level, Math.min(a.x, b.x), Math.min(a.z, b.z), Math.max(a.x, b.x) + 152,
            Math.max(a.z, b.z) + 152, s);
        return a;
    }

    private static long mixSeed(long l) {
        // Derives the partner seed from the first tile's seed through CityLayout.mix, so the pair
        // follows from a single random long.
        return CityLayout.mix(l ^ 0x5deece66dL);
    }

    // 毎tickの建設：重い時は控え、目標地点→プレイヤー周辺→残りの順に建てる
    @SubscribeEvent
    public static void build(LevelTickEvent.Post e) {
        // Runs every overworld level tick. The work comes in three stages (focus points, rings
        // around players, a scan of every city), and each of the first two returns once it builds
        // something.
        if (!(e.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        Data data = Data.get(level);
        if (data.cities.isEmpty()) return;
        // The base budget is one chunk on even ticks and none on odd ticks.
        int budget = level.getGameTime() % 2L == 0L ? 1 : 0;
        // Tried every 100 ticks until crownGone is set.
        if (!data.crownGone && data.nightCity && level.getGameTime() % 100L == 0L) removeCrown(level, data);
        // Every 40 ticks at offset 20: the one-time shop cleanup, then shop building and shop lot
        // clearing for any mega tile a player stands in.
        if (data.nightCity && level.getGameTime() % 40L == 20L) {
            if (!shopsCleaned) { shopsCleaned = true; cleanShops(level, data); }
            for (ServerPlayer pl : level.players())
                for (City c : data.cities)
                    if (c.kind == 2 && c.contains(pl.getBlockX(), pl.getBlockZ())) {
                        if (!c.shopsDone) buildShops(level, c);
                        if (c.shopClean.size() < c.shopLots.size()) cleanShopLots(level, c);
                    }
        }
        // When the server averages more than 40 ms per tick, the budget is zeroed except on every
        // sixth tick.
        if (budget > 0 && level.getServer().getAverageTickTimeNanos() > 40_000_000L && level.getGameTime() % 6L != 0L) budget = 0;
        if (data.nightCity && budget > 0) {
            // ホーム・移動待ち・人生経路の目標を先に建てる
            List<int[]> focus = new ArrayList<>();
            // Focus points are the home point, pending trips and lifepath targets, in that order.
            // Only nightCity tiles are built here, and at most one chunk per tick in the 5×5
            // around a focus.
            focus.add(new int[]{data.ncX, data.ncZ});
            for (int[] t : PENDING.values()) focus.add(new int[]{t[0], t[2]});
            for (ServerPlayer pl : level.players()) {
                int[] tg = pl.getPersistentData().getIntArray("sande_lp_target");
                if (tg.length == 3) focus.add(new int[]{tg[0], tg[2]});
            }
            for (int[] f : focus)
                for (City c : data.cities) {
                    if (budget <= 0 || c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(f[0], f[1])) continue;
                    for (int cx = (f[0] >> 4) - 2; cx <= (f[0] >> 4) + 2 && budget > 0; cx++)
                        for (int cz = (f[1] >> 4) - 2; cz <= (f[1] >> 4) + 2 && budget > 0; cz++) {
                            long k = ((long) cx << 32) ^ (cz & 0xffffffffL);
                            // The chunk must be loaded, not yet built, and overlap the tile; the
                            // +15 admits a chunk that starts before the tile corner.
                            if (!c.built.contains(k) && level.hasChunk(cx, cz) && (cx << 4) + 15 >= c.x
                                    && (cz << 4) + 15 >= c.z && cx << 4 < c.x + c.size() && cz << 4 < c.z + c.size()) {
                                buildChunk(level, c, cx, cz);
                                // The key is added only after buildChunk returns, so a chunk whose
                                // build throws stays unbuilt and is tried again.
                                c.built.add(k);
                                data.setDirty();
                                budget = 0;
                            }
                        }
                }
            if (budget <= 0) return;
        }
        if (budget > 0) {
            // プレイヤーの近くから外へ、時間の許す限り建てる
            long t0 = System.nanoTime();
            // Time budget per tick: 2.5 ms when the server averages more than 30 ms per tick,
            // otherwise 9 ms. Each player's loaded chunks are visited in square rings out to
            // radius 10, and a chunk inside several cities is built once for each of them.
            long limit = level.getServer().getAverageTickTimeNanos() > 30_000_000L ? 2_500_000L : 9_000_000L;
            boolean any = false;
            for (ServerPlayer pl : level.players()) {
                int pcx = pl.getBlockX() >> 4, pcz = pl.getBlockZ() >> 4;
                for (int r = 0; r <= 10 && System.nanoTime() - t0 < limit; r++)
                    for (int dx = -r; dx <= r && System.nanoTime() - t0 < limit; dx++)
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                            int cx = pcx + dx, cz = pcz + dz;
                            if (!level.hasChunk(cx, cz)) continue;
                            long k = ((long) cx << 32) ^ (cz & 0xffffffffL);
                            for (City c : data.cities)
                                if (!c.built.contains(k) && (cx << 4) + 15 >= c.x
                                        && (cz << 4) + 15 >= c.z && cx << 4 < c.x + c.size()
                                        && cz << 4 < c.z + c.size()) {
                                    buildChunk(level, c, cx, cz);
                                    c.built.add(k);
                                    data.setDirty();
                                    any = true;
                                }
                            if (System.nanoTime() - t0 >= limit) break;
                        }
            }
            // If nothing near a player was built, the final scan only spends budget every tenth
            // tick.
            if (any) return;
            if (level.getGameTime() % 10L != 0L) budget = 0;
        }
        // The final stage builds each unfinished city's loaded chunks in column order until the
        // budget is spent. A finished city with a player within 120 blocks of its centre, or with
        // the forcePopulate property set, is populated once.
        for (City c : data.cities) {
            if (c.built.size() < c.chunks() && budget > 0) {
                for (int cx = c.x >> 4; cx <= (c.x + c.size() - 1) >> 4 && budget > 0; cx++)
                    for (int cz = c.z >> 4; cz <= (c.z + c.size() - 1) >> 4 && budget > 0; cz++) {
                        long k = ((long) cx << 32) ^ (cz & 0xffffffffL);
                        if (!c.built.contains(k) && level.hasChunk(cx, cz)) {
                            buildChunk(level, c, cx, cz);
                            c.built.add(k);
                            data.setDirty();
                            budget--;
                        }
                    }
                if (budget <= 0) return;
                continue;
            }
            if (c.built.size() < c.chunks() || c.populated
                    || !anyPlayerNear(level, c, 120) && !Boolean.getBoolean("sandevistan.forcePopulate")) continue;
            populate(level, c);
            c.populated = true;
            data.setDirty();
        }
    }

    private static boolean anyPlayerNear(ServerLevel level, City c, double r) {
        // Measures from the city centre in the horizontal plane only.
        for (ServerPlayer pl : level.players())
            if (Math.hypot(pl.getX() - (c.x + c.size() / 2), pl.getZ() - (c.z + c.size() / 2)) < r) return true;
        return false;
    }

    static void buildChunk(ServerLevel level, City c, int cx, int cz) {
        // CityLayout.MEGA is set for mega tiles for the whole build, so every layout lookup made
        // during it sees the flag. finally resets it.
        CityLayout.MEGA = c.kind == 2;
        try {
            buildColumns(level, c, cx, cz);
            if (c.kind == 2) populateChunk(level, c, cx, cz);
            if (c.kind == 2) buildShops(level, c);
            // 広場の周りが建ったら塔を建てる
            if (c.kind == 2 && !c.tower && MegaLayout.nc(c.seed) && plazaBuilt(c)) {
                c.tower = true;
                Data.get(level).setDirty();
                try {
                    TowerLogic.buildTower(level,
                        new BlockPos(c.x + (int) MegaLayout.plazaX(c.seed), c.y,
                            c.z + (int) MegaLayout.plazaZ(c.seed) - 26), Direction.SOUTH, null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } finally { CityLayout.MEGA = false; }
    }

    /** 座標が塔の敷地（余白margin込み）にあるか */
    public static boolean inTower(ServerLevel level, double x, double z, int margin) {
        // The box is the tower footprint relative to plaza x and plaza z minus 26: x from -23 to
        // +25 and z from +3 to +51, each widened by margin.
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !c.tower || !MegaLayout.nc(c.seed)) continue;
            double tx = c.x + (int) MegaLayout.plazaX(c.seed);
            double tz = c.z + (int) MegaLayout.plazaZ(c.seed) - 26;
            if (x >= tx - 23.0 - margin && x <= tx + 25.0 + margin && z >= tz + 3.0 - margin && z <= tz + 51.0 + margin)
                return true;
        }
        return false;
    }

    /** 街のidx番目の店の位置 {x, y, z, 種類, 建設済み1/0} */
    public static int[] shopSpot(ServerLevel level, int x, int z, int idx) {
        for (City c : Data.get(level).cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !c.contains(x, z)) continue;
            // idx follows the iteration order of MegaLayout.shops. The key splits into lot x (high
            // 32 bits) and lot z (low 32), and the position is taken at that lot's offset (11, 1).
            List<Map.Entry<Long, Integer>> list = new ArrayList<>(MegaLayout.shops(c.seed).entrySet());
            if (idx >= list.size()) return null;
            long k = list.get(idx).getKey();
            int[] p = MegaLayout.lotPos(c.seed, (int) (k >> 32), (int) k, 11, 1);
            return new int[]{c.x + p[0], c.y, c.z + p[1], list.get(idx).getValue(), c.shopLots.contains(k) ? 1 : 0};
        }
        return null;
    }

    /** 街の外の店の記録を消す */
    static void cleanShops(ServerLevel level, Data data) {
        // Removes entries of the three shop types that lack the city flag. Other types and city
        // shops stay.
        List<String> gone = new ArrayList<>();
        for (String k : data.shops.getAllKeys()) {
            CompoundTag t = data.shops.getCompound(k);
            String type = t.getString("t");
            if (!t.getBoolean("city")
                    && ("ripperdoc".equals(type) || "arms".equals(type) || "netrunner".equals(type))) gone.add(k);
        }
        for (String k : gone) data.shops.remove(k);
        if (!gone.isEmpty()) data.setDirty();
    }

    /** 区画のチャンクが全部建った店から建てる */
    static void buildShops(ServerLevel level, City c) {
        // A shop lot is built only when every chunk of its 28×28 area, from the lot corner to +27,
        // is both built and loaded. Lots that are not ready leave shopsDone false, so the next
        // call retries them. A shop placed here is also marked clean, because placeShop clears
        // above it.
        if (c.kind != 2 || c.shopsDone || !MegaLayout.nc(c.seed)) return;
        boolean all = true;
        for (Map.Entry<Long, Integer> e : MegaLayout.shops(c.seed).entrySet()) {
            long k = e.getKey();
            if (c.shopLots.contains(k)) continue;
            int lx = (int) (k >> 32), lz = (int) k;
            int wx = c.x + lx, wz = c.z + lz;
            boolean ready = true;
            for (int cx = wx >> 4; cx <= (wx + 27) >> 4 && ready; cx++)
                for (int cz = wz >> 4; cz <= (wz + 27) >> 4 && ready; cz++)
                    if (!c.built.contains(((long) cx << 32) ^ (cz & 0xffffffffL)) || !level.hasChunk(cx, cz)) ready = false;
            if (!ready) { all = false; continue; }
            placeShop(level, c, lx, lz, e.getValue());
            c.shopLots.add(k);
            c.shopClean.add(k);
            Data.get(level).setDirty();
        }
        if (all) { c.shopsDone = true; Data.get(level).setDirty(); }
    }

    /** 区画の上空を空にする（内側はfromと12の高い方から、外周はfromから40まで） */
    static void clearAbove(ServerLevel level, City c, int lx, int lz, int from) {
        // Clears a 24×24 area from the lot offset (0, 0) up to 40 above street level. The outer
        // two-block ring clears from from; the inner 20×20 clears from max(from, 12), so the inner
        // part below 12 is never touched here. Flag 18 updates clients and skips neighbour shape
        // updates.
        int[] o = MegaLayout.lotPos(c.seed, lx, lz, 0, 0);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 24; dx++)
            for (int dz = 0; dz < 24; dz++) {
                boolean inner = dx >= 2 && dx < 22 && dz >= 2 && dz < 22;
                for (int dy = inner ? Math.max(from, 12) : from; dy <= 40; dy++) {
                    p.set(c.x + o[0] + dx, c.y + dy, c.z + o[1] + dz);
                    if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
                }
            }
    }

    static void cleanShopLots(ServerLevel level, City c) {
        // Handles lots recorded in shopLots but not yet in shopClean. It tests only the four
        // corner chunks of the 28×28 area before clearing from height 12.
        for (long k : c.shopLots) {
            if (c.shopClean.contains(k)) continue;
            int lx = (int) (k >> 32), lz = (int) k;
            int wx = c.x + lx, wz = c.z + lz;
            if (level.hasChunk(wx >> 4, wz >> 4) && level.hasChunk((wx + 27) >> 4, (wz + 27) >> 4)
                    && level.hasChunk(wx >> 4, (wz + 27) >> 4) && level.hasChunk((wx + 27) >> 4, wz >> 4)) {
                clearAbove(level, c, lx, lz, 12);
                c.shopClean.add(k);
                Data.get(level).setDirty();
            }
        }
    }

    /** 区画を更地にして店を建てる（1 リッパードク / 2 銃砲店 / 他 ネットランナー） */
    public static Entity placeShop(ServerLevel level, City c, int lx, int lz, int kind) {
        // Steps in order: clear above the lot; empty a 20×20×16 box at offset (2, 2) and lay a
        // patterned floor one block below street; discard hanging and display entities in that
        // box; let the shop builder work at offset (5, 7). A builder that throws is printed and
        // yields null, which is not recorded.
        int[] o = MegaLayout.lotPos(c.seed, lx, lz, 5, 7);
        BlockPos at = new BlockPos(c.x + o[0], c.y, c.z + o[1]);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        clearAbove(level, c, lx, lz, 0);
        int[] f = MegaLayout.lotPos(c.seed, lx, lz, 2, 2);
        for (int dx = 0; dx < 20; dx++) {
            for (int dz = 0; dz < 20; dz++) {
                for (int dy = 0; dy < 16; dy++) {
                    p.set(c.x + f[0] + dx, c.y + dy, c.z + f[1] + dz);
                    if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
                }
                p.set(c.x + f[0] + dx, c.y - 1, c.z + f[1] + dz);
                // (dx + dz) % 4 == 0 makes diorite diagonals; for example, (0,0), (1,3) and (2,2)
                // are diorite.
                level.setBlock(p, (dx + dz) % 4 == 0 ? Blocks.POLISHED_DIORITE.defaultBlockState()
                    : Blocks.POLISHED_ANDESITE.defaultBlockState(), 18);
            }
        }
        // Hanging and display entities left by the layout would otherwise float in the emptied
        // box.
        for (Entity old : level.getEntities((Entity) null,
                new AABB(c.x + f[0], c.y, c.z + f[1], c.x + f[0] + 20, c.y + 16, c.z + f[1] + 20),
                en -> en instanceof HangingEntity || en instanceof Display)) old.discard();
        Entity shop = null;
        try {
            shop = switch (kind) {
                case 1 -> RipperdocVillageEvents.buildCity(level, at);
                case 2 -> GunShopVillageEvents.buildCity(level, at);
                default -> NetrunnerDenVillageEvents.buildCity(level, at);
            };
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (shop != null) noteShop(level, shop, kind == 1 ? "ripperdoc" : kind == 2 ? "arms" : "netrunner");
        return shop;
    }

    /** 広場の脇に血痕と一緒に銃を置く */
    static void placeGuts(ServerLevel level, Data data) {
        // Needs the item registered, a spot, and loaded chunks at the centre and at both ±6
        // corners. Otherwise it returns without setting gutsPlaced, so gutsBeacon tries again.
        Item item = PerkContent.gun("carnage_guts");
        int[] spot = gutsSpot(level);
        if (item == null || spot == null) return;
        int x = spot[0], z = spot[2];
        if (!level.hasChunk(x >> 4, z >> 4) || !level.hasChunk((x + 6) >> 4, (z + 6) >> 4)
                || !level.hasChunk((x - 6) >> 4, (z - 6) >> 4)) return;
        // Earlier tagged drops within 96 blocks are discarded first, so repeated placements leave
        // a single item.
        for (ItemEntity old : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(x - 96, level.getMinBuildHeight(), z - 96, x + 96, level.getMaxBuildHeight(), z + 96),
                it -> it.getTags().contains("sande_guts"))) old.discard();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Seeded from the position, so a given spot always gets the same stain pattern.
        Random rnd = new Random(x * 31L + z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Covers a disc of offsets with dx² + dz² ≤ 11: (3,1) is in and (3,2) is out.
                // Columns more than one block off the centre height, or without a sturdy top, are
                // skipped.
                if (dx * dx + dz * dz > 11) continue;
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                if (Math.abs(h - y) > 1) continue;
                p.set(x + dx, h - 1, z + dz);
                if (!level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)) continue;
                // Within radius 2 a column is blood two times in three; further out, one time in
                // four.
                boolean blood = dx * dx + dz * dz <= 4 ? rnd.nextInt(3) != 0 : rnd.nextInt(4) == 0;
                level.setBlock(p, blood
                    ? rnd.nextBoolean() ? Blocks.RED_CONCRETE_POWDER.defaultBlockState() : Blocks.CRIMSON_NYLIUM.defaultBlockState()
                    : Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                p.set(x + dx, h, z + dz);
                if (level.getBlockState(p).isAir() && (dx != 0 || dz != 0)) {
                    if (blood && rnd.nextBoolean()) level.setBlock(p, Blocks.REDSTONE_WIRE.defaultBlockState(), 2);
                    else if (!blood) level.setBlock(p, rnd.nextInt(3) == 0 ? Blocks.TALL_GRASS.defaultBlockState()
                        : Blocks.SHORT_GRASS.defaultBlockState(), 2);
                }
            }
        }
        // The drop never despawns and can be picked up at once; zero velocity keeps it on the
        // spot.
        ItemEntity drop = new ItemEntity(level, x + 0.5, y + 0.15, z + 0.5, new ItemStack(item));
        drop.setUnlimitedLifetime();
        drop.setNoPickUpDelay();
        drop.addTag("sande_guts");
        drop.setDeltaMovement(0.0, 0.0, 0.0);
        level.addFreshEntity(drop);
        data.gutsPlaced = true;
        data.setDirty();
    }

    /** 銃を置く場所（まだ拾われていなければ） */
    public static int[] gutsSpot(ServerLevel level) {
        Data data = Data.get(level);
        // Uses the first nightCity tile with a plaza. The spot is 14 blocks west and 34 blocks
        // north of the plaza.
        if (!data.nightCity || data.gutsTaken) return null;
        for (City c : data.cities)
            if (c.kind == 2 && MegaLayout.nc(c.seed) && MegaLayout.hasPlaza(c.seed))
                return new int[]{c.x + (int) MegaLayout.plazaX(c.seed) - 14, c.y,
                    c.z + (int) MegaLayout.plazaZ(c.seed) - 34};
        return null;
    }

    @SubscribeEvent
    public static void gutsBeacon(PlayerTickEvent.Post e) {
        // Every 20 ticks per player. Carrying the item sets gutsTaken for good; otherwise a player
        // within 64 blocks horizontally of the spot (4096 = 64²) triggers placement until
        // gutsPlaced is set.
        if (!(e.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 9 || player.level().dimension() != Level.OVERWORLD) return;
        ServerLevel level = player.serverLevel();
        Data data = Data.get(level);
        if (!data.nightCity || data.gutsTaken) return;
        Item item = PerkContent.gun("carnage_guts");
        if (item != null && player.getInventory().contains(new ItemStack(item))) {
            data.gutsTaken = true;
            data.setDirty();
            return;
        }
        int[] spot = gutsSpot(level);
        if (spot != null && !data.gutsPlaced
                && player.distanceToSqr(spot[0] + 0.5, player.getY(), spot[2] + 0.5) < 4096.0) placeGuts(level, data);
    }

    /** 塔の上の古い冠を取り除く */
    static void removeCrown(ServerLevel level, Data data) {
        // Handles the first tile with a plaza. If its tower was never built, there is nothing to
        // remove. If the plaza chunk is unloaded, it returns without setting crownGone, so build
        // retries 100 ticks later.
        for (City c : data.cities) {
            if (c.kind != 2 || !MegaLayout.nc(c.seed) || !MegaLayout.hasPlaza(c.seed)) continue;
            int px = c.x + (int) MegaLayout.plazaX(c.seed);
            int pz = c.z + (int) MegaLayout.plazaZ(c.seed);
            if (!c.tower) { data.crownGone = true; data.setDirty(); return; }
            if (!level.hasChunk(px >> 4, pz >> 4)) return;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // The crown starts 111 above street level. From base+16 to base+102 (capped 10 below
            // build height), every crown block within 8 of the plaza is removed.
            int base = c.y + 111;
            var crown = Set.of(Blocks.BLACK_CONCRETE, Blocks.RED_STAINED_GLASS, Blocks.SHROOMLIGHT,
                Blocks.RED_CONCRETE, Blocks.POLISHED_DEEPSLATE, Blocks.IRON_BARS, Blocks.REDSTONE_LAMP,
                Blocks.LIGHTNING_ROD);
            for (int y = base + 16; y <= Math.min(level.getMaxBuildHeight() - 10, base + 102); y++)
                for (int dx = -8; dx <= 8; dx++)
                    for (int dz = -8; dz <= 8; dz++) {
                        p.set(px + dx, y, pz + dz);
                        if (crown.contains(level.getBlockState(p).getBlock()))
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
                    }
            // 根元16段は四隅の柱だけ消す
            int[] ring = {-8, -7, 7, 8};
            // Then only the corner pillars of the lowest 16 layers go: offsets -8, -7, 7 and 8 on
            // both axes, a 2×2 column at each corner of the 17-wide square.
            for (int y = base; y < base + 16; y++)
                for (int dx : ring)
                    for (int dz : ring) {
                        p.set(px + dx, y, pz + dz);
                        BlockState b = level.getBlockState(p);
                        if (b.is(Blocks.BLACK_CONCRETE) || b.is(Blocks.SHROOMLIGHT))
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
                    }
            data.crownGone = true;
            data.setDirty();
            return;
        }
        data.crownGone = true;
        data.setDirty();
    }

    /** 段々に細くなる冠を建てる */
    static void crown(ServerLevel level, int x, int y0, int z) {
        // The crown tapers with height h above y0: radius 8 below 30, 6 below 50, 4 below 70, 2
        // below 86, then a single column. Below 24 only corners are placed, with a light every
        // sixth layer. Above that, corners are frame, edges cycle red, light and glass over five
        // layers, and decks fill layer 24 and every tenth layer. The single column is bars topped
        // by a lamp.
        BlockState frame = Blocks.BLACK_CONCRETE.defaultBlockState();
        BlockState glass = Blocks.RED_STAINED_GLASS.defaultBlockState();
        BlockState light = Blocks.SHROOMLIGHT.defaultBlockState();
        BlockState red = Blocks.RED_CONCRETE.defaultBlockState();
        BlockState deck = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Capped 12 below build height so the lightning rod on top still fits.
        int top = Math.min(level.getMaxBuildHeight() - 12, y0 + 100);
        for (int y = y0; y <= top; y++) {
            int h = y - y0;
            int r = h < 30 ? 8 : h < 50 ? 6 : h < 70 ? 4 : h < 86 ? 2 : 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    boolean edge = Math.abs(dx) == r || Math.abs(dz) == r;
                    boolean corner = Math.abs(dx) >= r - 1 && Math.abs(dz) >= r - 1;
                    BlockState s = null;
                    if (h < 24) {
                        if (corner) s = h % 6 == 5 ? light : frame;
                    } else if (r > 0) {
                        if (corner) s = frame;
                        else if (edge) s = h % 5 == 0 ? red : h % 5 == 2 ? light : glass;
                        else if (h % 10 == 0 || h == 24) s = deck;
                    } else {
                        s = h < top - y0 ? Blocks.IRON_BARS.defaultBlockState() : Blocks.REDSTONE_LAMP.defaultBlockState();
                    }
                    if (s != null) {
                        p.set(x + dx, y, z + dz);
                        // On the widest section existing blocks are kept; narrower sections
                        // overwrite whatever is there.
                        if (level.getBlockState(p).isAir() || r < 8) level.setBlock(p, s, 18);
                    }
                }
            }
        }
        p.set(x, top + 1, z);
        level.setBlock(p, Blocks.LIGHTNING_ROD.defaultBlockState(), 18);
    }

    /** 広場の周り（±34）のチャンクが全部建ったか */
    static boolean plazaBuilt(City c) {
        // Covers every chunk within 34 blocks of the plaza on both axes.
        int px = c.x + (int) MegaLayout.plazaX(c.seed);
        int pz = c.z + (int) MegaLayout.plazaZ(c.seed);
        for (int cx = (px - 34) >> 4; cx <= (px + 34) >> 4; cx++)
            for (int cz = (pz - 34) >> 4; cz <= (pz + 34) >> 4; cz++)
                if (!c.built.contains(((long) cx << 32) ^ (cz & 0xffffffffL))) return false;
        return true;
    }

    /** 1チャンク分の街を建てる：下を石で埋め、街の柱を積み、上を空にする */
    private static void buildColumns(ServerLevel level, City c, int cx, int cz) {
        // Handles each column of the chunk that the city covers. nightCity columns outside city
        // districts go to Badlands; every other column gets fill, surface, layout column and
        // clearing, in that order.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState stone = Blocks.STONE.defaultBlockState();
        boolean nc = c.kind == 2 && MegaLayout.nc(c.seed);
        for (int wx = cx << 4; wx < (cx << 4) + 16; wx++) {
            for (int wz = cz << 4; wz < (cz << 4) + 16; wz++) {
                if (!c.contains(wx, wz)) continue;
                int lx = wx - c.x, lz = wz - c.z;
                if (nc) {
                    int d = MegaLayout.district(c.seed, lx, lz);
                    // A negative district means no district at this offset, so nothing is built in
                    // this column.
                    if (d < 0) continue;
                    if (!NcMap.city(d)) { // 市街の外は荒地
                        Badlands.column(level, c, wx, wz, MegaLayout.gx(c.seed, lx), MegaLayout.gz(c.seed, lz), d, p);
                        continue;
                    }
                }
                // 足元の空洞や水を石で埋める（6段より下で地面に当たったら止める）
                for (int y = c.y - 2; y >= Math.max(level.getMinBuildHeight(), c.y - 48); y--) {
                    // Fills downward from two below street for up to 48 blocks. Air, fluid and
                    // replaceable blocks become stone; solid ground is kept, and solid ground
                    // deeper than six below street ends the fill. The five layers just under the
                    // surface block therefore end up solid.
                    p.set(wx, y, wz);
                    BlockState b = level.getBlockState(p);
                    if (!b.isAir() && b.getFluidState().isEmpty() && !b.canBeReplaced()) {
                        if (y < c.y - 6) break;
                    } else {
                        set(level, p, stone);
                    }
                }
                boolean slum = c.kind == 1;
                p.set(wx, c.y - 1, wz);
                set(level, p, slum ? SlumLayout.surface(c.seed, lx, lz) : CityLayout.surface(c.seed, lx, lz));
                // top is the highest layout layer of this column. Layers 0 to top are written with
                // whatever state the layout gives, air included, which clears terrain inside the
                // building volume.
                int top = slum ? SlumLayout.top(c.seed, lx, lz) : CityLayout.top(c.seed, lx, lz);
                for (int dy = 0; dy <= top; dy++) {
                    p.set(wx, c.y + dy, wz);
                    set(level, p, slum ? SlumLayout.at(c.seed, lx, dy, lz) : CityLayout.at(c.seed, lx, dy, lz));
                }
                // Anything left between the layout top and the world surface, such as hills or
                // trees, is set to air.
                int surf = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                for (int y = c.y + top + 1; y < surf; y++) {
                    p.set(wx, y, wz);
                    if (!level.getBlockState(p).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
                }
            }
        }
        if (nc) Badlands.chunk(level, c, cx, cz);
    }

    private static final Item[] DISCS = {Items.MUSIC_DISC_CAT, Items.MUSIC_DISC_BLOCKS, Items.MUSIC_DISC_CHIRP,
        Items.MUSIC_DISC_FAR, Items.MUSIC_DISC_MALL, Items.MUSIC_DISC_STAL, Items.MUSIC_DISC_STRAD,
        Items.MUSIC_DISC_PIGSTEP, Items.MUSIC_DISC_OTHERSIDE, Items.MUSIC_DISC_CREATOR, Items.MUSIC_DISC_PRECIPICE};

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Unchanged states are skipped. Flag 18 updates clients without neighbour shape updates. A
        // stash barrel gets the mod's loot table with a seed derived from its position, so its
        // contents depend on where it stands.
        if (level.getBlockState(pos) == state) return;
        level.setBlock(pos, state, 18);
        // 隠し樽には戦利品テーブルを付ける
        if (state == MegaLayout.STASH && level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel)
            barrel.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath("sandevistan", "chests/stash")), pos.asLong() ^ 0x5ea5L);
    }

    private static EntityType<?> type(String id) {
        // Returns null for an unregistered id, and spawn treats null as a no-op.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath("sandevistan", id))
            .orElse(null);
    }

    private static void spawn(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        // Spawns as a structure spawn with a random yaw. Mobs are finalized and made persistent so
        // that they stay after the chunk unloads.
        if (type == null) return;
        Entity e = type.create(level);
        if (e == null) return;
        e.moveTo(x, y, z, level.random.nextFloat() * 360f, 0f);
        if (e instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, y, z)),
                MobSpawnType.STRUCTURE, null);
            mob.setPersistenceRequired();
        }
        level.addFreshEntity(e);
    }

    /** 動かない屋台の売り子 */
    static void vendor(ServerLevel level, double x, double y, double z) {
        // A civilian frozen in place, invulnerable, tagged sande_vendor and with a visible name.
        // Nothing spawns when the civilian type is not registered.
        CivilianEntity v = PerkContent.CIVILIAN == null ? null : PerkContent.CIVILIAN.create(level);
        if (v == null) return;
        v.moveTo(x, y, z, level.random.nextFloat() * 360f, 0f);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, y, z)), MobSpawnType.STRUCTURE, null);
        v.setPersistenceRequired();
        v.setNoAi(true);
        v.setInvulnerable(true);
        v.addTag("sande_vendor");
        v.setCustomName(Component.translatable("entity.sandevistan.food_vendor").withStyle(ChatFormatting.GOLD));
        v.setCustomNameVisible(true);
        level.addFreshEntity(v);
    }

    public static void civilian(ServerLevel level, double x, double y, double z) {
        // Same as vendor but free to move and without tag or name. It still becomes persistent.
        CivilianEntity v = PerkContent.CIVILIAN == null ? null : PerkContent.CIVILIAN.create(level);
        if (v == null) return;
        v.moveTo(x, y, z, level.random.nextFloat() * 360f, 0f);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, y, z)), MobSpawnType.STRUCTURE, null);
        v.setPersistenceRequired();
        level.addFreshEntity(v);
    }

    /** 通常の街の建物内で立てる場所（30回試して無ければnull） */
    private static double[] indoorSpot(City c, int bx, int bz, int dy, Random rnd) {
        // Picks offsets 1 to 22 inside the building area of ordinary-city lot (bx, bz), which
        // begins ROAD + 2 into its CELL. It checks the layout rather than the world: a solid floor
        // below and two air blocks.
        for (int t = 0; t < 30; t++) {
            int ox = 1 + rnd.nextInt(22), oz = 1 + rnd.nextInt(22);
            int lx = bx * CityLayout.CELL + CityLayout.ROAD + 2 + ox, lz = bz * CityLayout.CELL + CityLayout.ROAD + 2 + oz;
            BlockState floor = CityLayout.at(c.seed, lx, dy - 1, lz);
            if (!floor.isAir() && floor.isSolid() && CityLayout.at(c.seed, lx, dy, lz).isAir()
                    && CityLayout.at(c.seed, lx, dy + 1, lz).isAir())
                return new double[]{c.x + lx + 0.5, c.y + dy + 0.05, c.z + lz + 0.5};
        }
        return null;
    }

    /** 通常の街の区画内の座標 {x, z} */
    private static double[] lot(City c, int bx, int bz, int ox, int oz) {
        // Same lot origin arithmetic as indoorSpot, plus 0.5 to centre on the block.
        return new double[]{c.x + bx * CityLayout.CELL + CityLayout.ROAD + 2 + ox + 0.5, c.z + bz * CityLayout.CELL + CityLayout.ROAD + 2 + oz + 0.5};
    }

    /** 巨大都市の1チャンク分の住人を置く */
    static void populateChunk(ServerLevel level, City c, int cx, int cz) {
        // Seeded from the city seed and chunk coordinates, so a chunk's NPCs depend only on them.
        Random rnd = new Random(c.seed ^ cx * 341873128712L ^ cz * 132897987541L);
        double y = c.y + 0.1;
        for (int wx = cx << 4; wx < (cx << 4) + 16; wx++) {
            for (int wz = cz << 4; wz < (cz << 4) + 16; wz++) {
                int lx = wx - c.x, lz = wz - c.z;
                // Each lot is handled only at the column whose in-lot offset is (22, 22), so a lot
                // spawns its NPCs once, in the chunk that contains that column.
                int[] lot = MegaLayout.lotAt(c.seed, lx, lz);
                // 区画ごとに1回だけ（区画内の決まった1マスで）
                if (lot == null || lot[2] != 22 || lot[3] != 22) continue;
                int bx = lot[0], bz = lot[1];
                int lt = CityLayout.lotType(c.seed, bx, bz);
                // Lot types 0 and 1 are buildings and go to the else branch. Types 6, 2, 4 and 3
                // (the latter with no shop kind) are open lots; any other type spawns nobody.
                if (lt != 0 && lt != 1) {
                    if (lt == 6) {
                        // メガビル：大家と住人
                        int num = MegaLayout.megaNum(c.seed, bx, bz);
                        // The landlord stands frozen at lot offset (11, 17), one block up, named
                        // with the building number padded to two digits (7 becomes 07). Three
                        // civilians go to random floors 1 to 18, each at a random unit.
                        int[] o = MegaLayout.lotPos(c.seed, bx, bz, 11, 17);
                        CivilianEntity lord = PerkContent.CIVILIAN == null ? null
                            : PerkContent.CIVILIAN.create(level);
                        if (lord != null) {
                            lord.moveTo(c.x + o[0] + 0.5, c.y + 1.05, c.z + o[1] + 0.5, 180f, 0f);
                            lord.finalizeSpawn(level, level.getCurrentDifficultyAt(
                                BlockPos.containing(lord.getX(), lord.getY(), lord.getZ())), MobSpawnType.STRUCTURE, null);
                            lord.setPersistenceRequired();
                            lord.setNoAi(true);
                            lord.setInvulnerable(true);
                            lord.addTag("sande_landlord");
                            lord.getPersistentData().putInt("sande_mega", num);
                            lord.setCustomName(Component.translatable("entity.sandevistan.landlord",
                                String.format("%02d", num)).withStyle(ChatFormatting.AQUA));
                            lord.setCustomNameVisible(true);
                            level.addFreshEntity(lord);
                        }
                        for (int k = 0; k < 3; k++) {
                            int floor = 1 + rnd.nextInt(18);
                            int[] u = MegaBuilding.UNIT[rnd.nextInt(6)];
                            int[] q = MegaLayout.lotPos(c.seed, bx, bz, u[0], u[1]);
                            civilian(level, c.x + q[0] + 0.5, c.y + floor * MegaBuilding.FLOOR + 1.05, c.z + q[1] + 0.5);
                        }
                    } else if (lt == 2) {
                        int[] a = MegaLayout.lotPos(c.seed, bx, bz, 3, 3);
                        int[] b = MegaLayout.lotPos(c.seed, bx, bz, 20, 20);
                        // Only outside the nightCity grid do these lots get the ripperdoc and the
                        // arms dealer; inside the grid they are civilians. The middle of the three
                        // stall spots is a vendor.
                        if (!MegaLayout.nc(c.seed)) {
                            spawn(level, type("ripperdoc"), c.x + a[0] + 0.5, y, c.z + a[1] + 0.5);
                            spawn(level, type("arms_dealer"), c.x + b[0] + 0.5, y, c.z + b[1] + 0.5);
                        } else {
                            civilian(level, c.x + a[0] + 0.5, y, c.z + a[1] + 0.5);
                            civilian(level, c.x + b[0] + 0.5, y, c.z + b[1] + 0.5);
                        }
                        for (int k = 0; k < 3; k++) {
                            int[] q = MegaLayout.lotPos(c.seed, bx, bz, 8 + k * 2, 16);
                            if (k == 1) vendor(level, c.x + q[0] + 0.5, y, c.z + q[1] + 0.5);
                            else civilian(level, c.x + q[0] + 0.5, y, c.z + q[1] + 0.5);
                        }
                    } else if (lt == 4) {
                        // ギャングのたまり場
                        for (int k = 0; k < 4; k++) {
                            int[] q = MegaLayout.lotPos(c.seed, bx, bz, 6 + k * 3, 8 + k % 2 * 6);
                            // nightCity gang members use the district's turf seed and the gang
                            // that ncGang picks for the parity of bx + bz.
                            if (MegaLayout.nc(c.seed)) {
                                int d = MegaLayout.lotDistrict(c.seed, bx, bz);
                                ExtraEvents.spawnGang(level, turf(c, d), c.x + q[0] + 0.5, y, c.z + q[1] + 0.5,
                                    ncGang(d, bx + bz));
                            } else {
                                spawn(level, type("scavenger"), c.x + q[0] + 0.5, y, c.z + q[1] + 0.5);
                            }
                        }
                    } else if (lt == 3 && MegaLayout.shopKind(c.seed, bx, bz) == 0) {
                        for (int k = 0; k < 3; k++) {
                            int[] q = MegaLayout.lotPos(c.seed, bx, bz, 4 + rnd.nextInt(16), 4 + rnd.nextInt(16));
                            civilian(level, c.x + q[0] + 0.5, y, c.z + q[1] + 0.5);
                        }
                    }
                } else {
                    // 建物：店番、1〜2人の住人、上の階に1人
                    String keeper = Interiors.keeper(c.seed, bx, bz);
                    // Building lots: a keeper type from Interiors when there is one. Otherwise,
                    // outside the grid, a lot with cdown and CityLayout.r(..., 97, 7) equal to 0
                    // gets a ripperdoc or arms dealer. Then one or two ground-floor civilians, and
                    // one more on an upper floor when the building has at least two five-block
                    // floors.
                    if (keeper != null) {
                        double[] s = megaSpot(c, bx, bz, 1, rnd);
                        if (s != null) spawn(level, type(keeper), s[0], s[1], s[2]);
                    } else if (!MegaLayout.nc(c.seed) && CityLayout.cdown(c.seed, bx, bz)
                            && CityLayout.r(c.seed, bx, bz, 97, 7) == 0) {
                        double[] s = megaSpot(c, bx, bz, 1, rnd);
                        if (s != null) spawn(level, type(rnd.nextBoolean() ? "ripperdoc" : "arms_dealer"), s[0], s[1], s[2]);
                    }
                    int n = 1 + rnd.nextInt(2);
                    for (int k = 0; k < n; k++) {
                        double[] s = megaSpot(c, bx, bz, 1, rnd);
                        if (s != null) civilian(level, s[0], s[1], s[2]);
                    }
                    int floors = CityLayout.height(c.seed, bx, bz) / 5;
                    for (int k = 0; k < 1 && floors > 1; k++) {
                        // Upper floors are at multiples of 5 plus 1. With height 20 (4 floors), dy
                        // is 6, 11 or 16.
                        double[] s = megaSpot(c, bx, bz, (1 + rnd.nextInt(Math.max(1, floors - 1))) * 5 + 1, rnd);
                        if (s != null) civilian(level, s[0], s[1], s[2]);
                    }
                }
            }
        }
        // 路上：地区の危険度に応じてギャング、それ以外は市民か警官
        for (int k = 0; k < 2; k++) {
            // Two random columns per chunk. Columns outside the tile, in lots or mini lots,
            // without street, or on asphalt or lane lines are skipped, so walkers land on the
            // remaining street surfaces.
            int lx = (cx << 4) + rnd.nextInt(16) - c.x;
            int lz = (cz << 4) + rnd.nextInt(16) - c.z;
            if (lx < 0 || lz < 0 || lx >= 448 || lz >= 448 || MegaLayout.lotAt(c.seed, lx, lz) != null
                    || MegaLayout.miniAt(c.seed, lx, lz) != null) continue;
            BlockState s = MegaLayout.street(c.seed, lx, lz);
            if (s == null || s == CityLayout.ASPHALT || s == CityLayout.LINE_Y || s == CityLayout.LINE_W) continue;
            // In nightCity tiles the gang chance is twice the district's D_DANGER value in
            // percent; danger 20 gives 40%. Otherwise one column in three gets someone, and one in
            // fourteen of those is police.
            if (MegaLayout.nc(c.seed) && rnd.nextInt(100)
                    < MegaLayout.D_DANGER[Math.max(0, MegaLayout.district(c.seed, lx, lz))] * 2) {
                int d = Math.max(0, MegaLayout.district(c.seed, lx, lz));
                ExtraEvents.spawnGang(level, turf(c, d), c.x + lx + 0.5, y, c.z + lz + 0.5, ncGang(d, lx + lz));
            } else if (rnd.nextInt(3) == 0) {
                if (rnd.nextInt(14) == 0) spawn(level, type("ncpd"), c.x + lx + 0.5, y, c.z + lz + 0.5);
                else civilian(level, c.x + lx + 0.5, y, c.z + lz + 0.5);
            }
        }
    }

    /** 巨大都市の建物内で立てる場所（30回試して無ければnull） */
    private static double[] megaSpot(City c, int bx, int bz, int dy, Random rnd) {
        // Same checks as indoorSpot, with positions mapped through MegaLayout.lotPos so they
        // follow the mega lot arrangement.
        for (int t = 0; t < 30; t++) {
            int ox = 1 + rnd.nextInt(22), oz = 1 + rnd.nextInt(22);
            int[] q = MegaLayout.lotPos(c.seed, bx, bz, ox, oz);
            BlockState floor = CityLayout.at(c.seed, q[0], dy - 1, q[1]);
            if (!floor.isAir() && floor.isSolid() && CityLayout.at(c.seed, q[0], dy, q[1]).isAir()
                    && CityLayout.at(c.seed, q[0], dy + 1, q[1]).isAir())
                return new double[]{c.x + q[0] + 0.5, c.y + dy + 0.05, c.z + q[1] + 0.5};
        }
        return null;
    }

    /** 通常の街とスラムの住人を一度に置く（巨大都市はチャンクごとに置く） */
    static void populate(ServerLevel level, City c) {
        double y = c.y + 0.1;
        // Mega tiles are populated chunk by chunk in buildChunk, so this returns for them.
        if (c.kind == 2) return;
        if (c.kind == 1) { populateSlum(level, c); return; }
        VillagerProfession[] jobs = {VillagerProfession.CLERIC, VillagerProfession.LIBRARIAN,
            VillagerProfession.TOOLSMITH, VillagerProfession.BUTCHER, VillagerProfession.CARTOGRAPHER,
            VillagerProfession.ARMORER, VillagerProfession.FARMER, VillagerProfession.FLETCHER};
        int job = 0;
        boolean down = CityLayout.down(c.seed);
        int dealers = 0;
        for (int bx = 0; bx < CityLayout.CELLS; bx++) {
            for (int bz = 0; bz < 4; bz++) {
                int lt = CityLayout.lotType(c.seed, bx, bz);
                // In down cities, type-0 lots with bx + bz divisible by 3 get up to two dealers,
                // the first a ripperdoc and the second an arms dealer, one block up at offset (12,
                // 12).
                if (down && lt == 0 && dealers < 2 && (bx + bz) % 3 == 0) {
                    double[] s = lot(c, bx, bz, 12, 12);
                    spawn(level, type(dealers++ == 0 ? "ripperdoc" : "arms_dealer"), s[0], y + 1.0, s[1]);
                }
                if (lt != 0 && lt != 1) {
                    if (lt == 2) {
                        double[] a = lot(c, bx, bz, 3, 3);
                        double[] b = lot(c, bx, bz, 20, 20);
                        double[] m = lot(c, bx, bz, 8, 16);
                        spawn(level, type("ripperdoc"), a[0], y, a[1]);
                        spawn(level, type("arms_dealer"), b[0], y, b[1]);
                        vendor(level, m[0] + 7.0, y, m[1]);
                        for (int k = 0; k < 3; k++) {
                            Villager v = EntityType.VILLAGER.create(level);
                            if (v != null) {
                                // Three level-2 villagers stand two blocks apart. Their
                                // professions cycle through the eight entries across all market
                                // lots of the city.
                                v.moveTo(m[0] + k * 2, y, m[1], 0f, 0f);
                                v.setVillagerData(v.getVillagerData()
                                    .setProfession(jobs[job++ % jobs.length]).setLevel(2));
                                v.setPersistenceRequired();
                                level.addFreshEntity(v);
                            }
                        }
                    } else if (lt == 4) {
                        for (int k = 0; k < 5; k++) {
                            double[] s = lot(c, bx, bz, 6 + k * 3, 8 + k % 2 * 6);
                            spawn(level, type("scavenger"), s[0], y, s[1]);
                        }
                    }
                } else {
                    // Seeded per lot, so building residents depend only on the city seed and the
                    // lot.
                    Random rnd = new Random(c.seed * 31L + bx * 7L + bz);
                    String keeper = Interiors.keeper(c.seed, bx, bz);
                    if (keeper != null) {
                        double[] s = indoorSpot(c, bx, bz, 1, rnd);
                        if (s != null) spawn(level, type(keeper), s[0], s[1], s[2]);
                    }
                    // Two to four civilians on the ground floor, then up to three on upper floors.
                    int n = 2 + rnd.nextInt(3);
                    for (int k = 0; k < n; k++) {
                        double[] s = indoorSpot(c, bx, bz, 1, rnd);
                        if (s != null) civilian(level, s[0], s[1], s[2]);
                    }
                    int floors = CityLayout.height(c.seed, bx, bz) / 5;
                    for (int k = 0; k < 3 && floors > 1; k++) {
                        double[] s = indoorSpot(c, bx, bz, (1 + rnd.nextInt(Math.max(1, floors - 1))) * 5 + 1, rnd);
                        if (s != null) civilian(level, s[0], s[1], s[2]);
                    }
                }
            }
        }
        // 通りを歩く市民
        for (int k = 0; k < 30; k++) {
            // a picks one of five lines spaced 36 apart and 2 to 5 blocks in; for example,
            // 1*36+2+3 gives 41. b is any position along the 152-block side, and flip decides
            // whether the line runs along x or along z.
            int a = level.random.nextInt(5) * 36 + 2 + level.random.nextInt(4);
            int b = level.random.nextInt(152);
            boolean flip = level.random.nextBoolean();
            civilian(level, c.x + (flip ? a : b) + 0.5, y, c.z + (flip ? b : a) + 0.5);
        }
        // Four police, or six in down cities, in two columns 36 blocks either side of the centre
        // at z offsets 40.5, 76.5 and 112.5.
        for (int k = 0; k < (down ? 6 : 4); k++) {
            double px = c.x + 76 + (k % 2 == 0 ? -36 : 36) + 0.5;
            double pz = c.z + 36 * (1 + k / 2) + 4.5;
            spawn(level, type("ncpd"), px, y, pz);
        }
    }

    static void populateSlum(ServerLevel level, City c) {
        double y = c.y + 0.1;
        int mid = (SlumLayout.MAIN0 + SlumLayout.MAIN1) / 2; // 中央通り
        // Thirty-six civilians with a between 2 and 109 along the slum.
        for (int k = 0; k < 36; k++) {
            int a = 2 + level.random.nextInt(108);
            // Half go on the main street (56 to 59). The rest go on side rows every 11 blocks from
            // 1, shifted by 6 when a is 58 or more.
            int b = level.random.nextBoolean() ? mid - 2 + level.random.nextInt(4)
                : 1 + 11 * level.random.nextInt(10) + (a >= 58 ? 6 : 0);
            boolean flip = level.random.nextBoolean();
            civilian(level, c.x + (flip ? a : b) + 0.5, y, c.z + (flip ? b : a) + 0.5);
        }
        // The ripperdoc and arms dealer stand 8 blocks either side of the slum centre.
        spawn(level, type("ripperdoc"), c.x + mid - 8 + 0.5, y, c.z + mid + 0.5);
        spawn(level, type("arms_dealer"), c.x + mid + 8 + 0.5, y, c.z + mid + 0.5);
        // Ten gang members on the main street, all seeded with the slum's own seed.
        for (int k = 0; k < 10; k++) {
            int a = 3 + level.random.nextInt(106);
            int b = mid - 2 + level.random.nextInt(4);
            boolean flip = level.random.nextBoolean();
            ExtraEvents.spawnGang(level, c.seed, c.x + (flip ? a : b) + 0.5, y, c.z + (flip ? b : a) + 0.5);
        }
        for (int k = 0; k < 2; k++)
            spawn(level, type("ncpd"), c.x + mid + 0.5, y, c.z + 20 + k * 60 + 0.5);
    }

    static City createSlum(ServerLevel level, int x, int y, int z) {
        // Only records the slum. build generates it later, and populateSlum runs once it is
        // finished and a player comes near.
        Data data = Data.get(level);
        City city = new City();
        city.x = x; city.y = y; city.z = z;
        city.seed = level.random.nextLong();
        city.kind = 1;
        data.cities.add(city);
        data.setDirty();
        return city;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // /cybercity (permission level 2) creates a mega tile centred on the source; /cybercity
        // slum creates a slum. Both fall back to the surface height at the source when the site
        // check fails, so they always place something.
        e.getDispatcher().register(Commands.literal("cybercity")
            .requires(s -> s.hasPermission(2))
            .executes(CityGen::cmd)
            .then(Commands.literal("slum").executes(CityGen::cmdSlum)));
    }

    private static int cmdSlum(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        BlockPos p = BlockPos.containing(src.getPosition());
        // -56 centres the 112-block slum footprint on the command source.
        int x = p.getX() - 56, z = p.getZ() - 56;
        Integer y = site(level, x, z);
        createSlum(level, x, y != null ? y
            : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()), z);
        src.sendSuccess(() -> Component.translatable("message.sandevistan.slum.appeared")
            .withStyle(ChatFormatting.RED), true);
        return 1;
    }

    private static int cmd(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        BlockPos p = BlockPos.containing(src.getPosition());
        // -224 centres the 448-block mega tile on the command source.
        int x = p.getX() - 224, z = p.getZ() - 224;
        Integer y = megaSite(level, x, z);
        createMega(level, x, y != null ? y
            : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()), z);
        src.sendSuccess(() -> Component.translatable("message.sandevistan.city.appeared")
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }
}
