/*
 * Adds a ripperdoc clinic near villages and spawns a ripperdoc in it, driven by server player
 * ticks. The tick handler checks two candidate points on separate schedules: the player's own
 * position, and a nearby village spot from VillageFinder. Each goes through ensureClinic, which
 * drops anything inside a city, not village-like, refused by VillageShops, already claimed in
 * ClinicSavedData, or already tried in this run's 32-block cell. For the rest it searches outward
 * rings for a flat, dry, open site, builds the clinic block by block and moves a ripperdoc behind
 * its counter. buildCity is a public entry that builds the same clinic at a given spot without any
 * of these checks.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

@EventBusSubscriber(modid = "sandevistan")
public final class RipperdocVillageEvents {
    /**
     * Keys of 32-block cells where a clinic was built during this run. The set lives only in
     * memory, unlike the claims kept by ClinicSavedData, so it starts empty again whenever the
     * class is loaded anew.
     */
    private static final Set<String> GENERATED_THIS_SESSION = new HashSet<>();
    /**
     * Clinic footprint: W blocks along x and D along z, with the roof at H-1 and the parapet at H.
     * buildClinic also works one block beyond each side and three blocks toward negative z for the
     * forecourt.
     */
    private static final int W = 13, D = 11, H = 7;
    private RipperdocVillageEvents() {}

    /**
     * Runs two schedules for each server player. tickCount % 400 == 0 and tickCount % 200 == 50
     * can never hold on the same tick, so the two checks never share a tick.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.tickCount % 400 == 0) ensureClinic(player.serverLevel(), player.blockPosition(), true, false);
            if (player.tickCount % 200 == 50 && player.serverLevel().dimension() == Level.OVERWORLD) {
                BlockPos nearby = VillageFinder.nearby(player);
                // Shifting by 4 turns block coordinates into chunk coordinates, for example x =
                // -37 gives chunk -3. Unloaded chunks are skipped so the heightmap read below does
                // not touch them.
                if (nearby != null && player.serverLevel().hasChunk(nearby.getX() >> 4, nearby.getZ() >> 4)) {
                    int y = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nearby.getX(), nearby.getZ());
                    // The found spot counts as a known village site, so the village and villager
                    // tests in ensureClinic are bypassed.
                    ensureClinic(player.serverLevel(), new BlockPos(nearby.getX(), y, nearby.getZ()), false, true);
                }
            }
        }
    }

    /**
     * Cheapest rejections run first and the ring search and build run last. If any step returns
     * early, nothing is claimed, so a later tick can try the same area again.
     */
    private static void ensureClinic(ServerLevel level, BlockPos origin, boolean checkVillagers, boolean knownSite) {
        if (CityGen.inCity(level, origin.getX(), origin.getZ())) return;
        AABB nearby = new AABB(origin).inflate(48.0);
        // Villagers only count when the caller asks for that check
        boolean looksLikeVillage = knownSite || isVillageChunkArea(level, origin) || (checkVillagers && !level.getEntitiesOfClass(Villager.class, nearby, Entity::isAlive).isEmpty());
        if (!looksLikeVillage) return;
        if (!VillageShops.allowed(level, origin, 0)) return;
        // One attempt per 32x32 block cell per session
        String key = level.dimension().location() + ":" + (origin.getX() >> 5) + ":" + (origin.getZ() >> 5);
        ClinicSavedData data = ClinicSavedData.get(level);
        if (data.hasNear(origin) || GENERATED_THIS_SESSION.contains(key)) return;
        // An existing ripperdoc within 128 blocks means this area is already served. The origin is
        // claimed so later ticks stop here, and nothing is built.
        if (!level.getEntitiesOfClass(RipperdocEntity.class, new AABB(origin).inflate(128.0), Entity::isAlive).isEmpty()) {
            data.claim(origin); return;
        }
        BlockPos site = findSite(level, origin);
        // When no ring point passes siteClear, the key is not recorded and the origin is not
        // claimed, so the area is searched again on a later tick.
        if (site == null) return;
        // The site is claimed rather than the origin, because the site can lie up to 40 blocks
        // away.
        buildClinic(level, site); data.claim(site); GENERATED_THIS_SESSION.add(key);
        // A living ripperdoc within 96 blocks is reused. Otherwise a new one is created, and
        // create may return null.
        RipperdocEntity ripper = level.getEntitiesOfClass(RipperdocEntity.class, new AABB(origin).inflate(96.0), Entity::isAlive)
                .stream().findFirst().orElseGet(() -> SandevistanMod.RIPPERDOC.get().create(level));
        if (ripper != null) {
            // Places the ripperdoc behind the counter at x 8..10, z 3. Yaw 180 faces negative z,
            // toward the doorway in the front wall at z = 0.
            ripper.moveTo(site.getX() + 9.5, site.getY() + 1.0, site.getZ() + 4.5, 180.0f, 0.0f);
            // A reused ripperdoc is already in the level and is only moved. Adding it again would
            // register it twice.
            if (!ripper.isAddedToLevel()) level.addFreshEntity(ripper);
        }
    }

    /**
     * Asks isVillage at the origin and at the four diagonal points 8 blocks away on both x and z.
     * A village edge that misses the origin can still be detected this way.
     */
    private static boolean isVillageChunkArea(ServerLevel level, BlockPos pos) {
        return level.isVillage(pos) || level.isVillage(pos.offset(8, 0, 8)) || level.isVillage(pos.offset(8, 0, -8))
                || level.isVillage(pos.offset(-8, 0, 8)) || level.isVillage(pos.offset(-8, 0, -8));
    }

    /**
     * Walks square rings of radius 10, 13, ... up to 40; the next step, 43, exceeds 42. Inner
     * rings are tried first, and the first perimeter point whose surface column passes siteClear
     * is returned.
     */
    private static BlockPos findSite(ServerLevel level, BlockPos origin) {
        for (byte ring = 10; ring <= 42; ring += 3) {
            // Steps by 3 but snaps to ring when the next step would overshoot, so both edges are
            // always visited. For ring 10 the values are -10, -7, -4, -1, 2, 5, 8, 10.
            for (int dx = -ring; dx <= ring; dx = dx < ring && dx + 3 > ring ? ring : dx + 3) for (int dz = -ring; dz <= ring; dz = dz < ring && dz + 3 > ring ? ring : dz + 3) {
                // Interior points are skipped, so only the ring's border is tested.
                if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                int x = origin.getX() + dx, z = origin.getZ() + dz;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);
                if (siteClear(level, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Builds and claims at exactly the given origin, without the city, village, site or session
     * checks used by ensureClinic.
     */
    public static net.minecraft.world.entity.Entity buildCity(ServerLevel level, BlockPos origin) {
        buildClinic(level, origin);
        ClinicSavedData.get(level).claim(origin);
        // Always creates a fresh ripperdoc, even if one is already nearby.
        RipperdocEntity ripper = SandevistanMod.RIPPERDOC.get().create(level);
        if (ripper != null) {
            ripper.moveTo(origin.getX() + 9.5, origin.getY() + 1, origin.getZ() + 4.5, 180f, 0f);
            ripper.setYHeadRot(180f); ripper.yBodyRot = 180f;
            // Persistence keeps this shopkeeper from despawning, and the tag marks it as a city
            // shop for other code.
            ripper.setPersistenceRequired(); ripper.addTag("sande_city_shop");
            level.addFreshEntity(ripper);
        }
        return ripper;
    }

    /**
     * Rejects the site unless every column from x 0..W-1 and z -2..D-1 is on level ground within
     * one block of the origin, its top block holds no fluid, and ShopSites does not block it. The
     * eight blocks from origin height up must also be replaceable.
     */
    private static boolean siteClear(ServerLevel level, BlockPos origin) {
        // The area handed to VillageFinder.loaded starts three blocks toward negative z and spans
        // W by D+3, which is 13 by 14.
        if (!VillageFinder.loaded(level, origin.offset(0, 0, -3), W, D + 3)) return false;
        for (int x = 0; x < W; x++) for (int z = -2; z < D; z++) {
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX() + x, origin.getZ() + z);
            // With origin y = 64, a column whose surface is 66 differs by 2 and fails the site.
            // The heightmap counts fluids, so ground-1 is the topmost block, and water there also
            // fails the site.
            if (ShopSites.blocked(level, origin.getX() + x, ground, origin.getZ() + z) || Math.abs(ground - origin.getY()) > 1 || !level.getFluidState(new BlockPos(origin.getX() + x, ground-1, origin.getZ()+z)).isEmpty()) return false;
            for (int y = 0; y < H + 1; y++) if (!level.getBlockState(origin.offset(x, y, z)).canBeReplaced()) return false;
        }
        return true;
    }

    /**
     * Flag 2 sends the change to clients without neighbour updates, so blocks placed during the
     * build do not react to each other halfway through.
     */
    private static void set(ServerLevel level, BlockPos origin, int x, int y, int z, BlockState state) { level.setBlock(origin.offset(x, y, z), state, 2); }
    private static void set(ServerLevel level, BlockPos origin, int x, int y, int z, net.minecraft.world.level.block.Block block) { set(level, origin, x, y, z, block.defaultBlockState()); }

    /**
     * Places a dark oak wall sign and fills its front with glowing coloured text. If the block
     * entity is not a sign, only the block is placed.
     */
    private static void sign(ServerLevel level, BlockPos origin, int x, int y, int z, Direction face, DyeColor color, String... lines) {
        BlockPos pos = origin.offset(x,y,z);
        level.setBlock(pos, Blocks.DARK_OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, face), 2);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            SignText text = new SignText().setColor(color).setHasGlowingText(true);
            // At most four lines fit on a sign, so lines beyond the fourth are ignored.
            for (int i=0;i<Math.min(4,lines.length);i++) text = text.setMessage(i, Component.literal(lines[i]));
            // Waxing stops players from editing the text. sendBlockUpdated pushes the new text to
            // clients.
            sign.setText(text, true); sign.setWaxed(true); sign.setChanged(); level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), 2);
        }
    }

    /**
     * Hangs a fixed, invulnerable item frame holding the named item from this mod. The frame is
     * added only if it can attach to the block behind it.
     */
    private static void frame(ServerLevel level, BlockPos origin, int x, int y, int z, Direction face, String implantId) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", implantId));
        // The item registry falls back to air for an unknown id, so an unregistered implant name
        // just leaves its slot empty.
        if (item == Items.AIR) return;
        ItemFrame frame = new ItemFrame(level, origin.offset(x,y,z), face);
        frame.setItem(new ItemStack(item), false);
        // Fixed and Invulnerable are written through a save-and-load pass over the frame's own
        // tag, since they are set from saved data here.
        CompoundTag tag = new CompoundTag(); frame.saveWithoutId(tag); tag.putBoolean("Fixed", true); tag.putBoolean("Invulnerable", true); frame.load(tag);
        if (frame.survives()) level.addFreshEntity(frame);
    }

    private static BlockState stairs(Block block, Direction facing, boolean top) { return block.defaultBlockState().setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM); }
    private static BlockState slab(Block block, SlabType type) { return block.defaultBlockState().setValue(SlabBlock.TYPE, type); }

    /**
     * Builds in a fixed order: foundation and clearing, floors, walls, facade, roof, then interior
     * rooms. Later writes overwrite earlier ones on purpose, for example the terracotta band over
     * the wall rows.
     */
    private static void buildClinic(ServerLevel level, BlockPos o) {
        for (int x=-1;x<=W;x++) for(int z=-3;z<=D;z++) {
            // Fills up to five blocks under each column with stone bricks while the block is
            // replaceable or holds fluid. It stops at the first solid block, so bridging never
            // goes deeper than 5.
            for(int y=-1;y>=-5;y--) { BlockPos p=o.offset(x,y,z); if(level.getBlockState(p).canBeReplaced()||!level.getFluidState(p).isEmpty()) set(level,o,x,y,z,Blocks.STONE_BRICKS); else break; }
            // Clears the full height plus one above the parapet, so the roof fixtures at y 7..8
            // also get free space.
            for(int y=0;y<=H+1;y++) set(level,o,x,y,z,Blocks.AIR);
        }
        // The forecourt alternates its two stones by the parity of x+z, which gives a
        // checkerboard.
        for(int x=-1;x<=W;x++) for(int z=-3;z<0;z++) set(level,o,x,0,z,((x+z)&1)==0?Blocks.SMOOTH_STONE:Blocks.POLISHED_ANDESITE);
        for(int x=0;x<W;x++) for(int z=0;z<D;z++) set(level,o,x,0,z,Blocks.POLISHED_DEEPSLATE);
        for(int z=1;z<D-1;z++) { set(level,o,6,-1,z,Blocks.SEA_LANTERN); set(level,o,6,0,z,Blocks.LIGHT_BLUE_STAINED_GLASS); if(z<=4){set(level,o,5,1,z,Blocks.IRON_TRAPDOOR); set(level,o,7,1,z,Blocks.IRON_TRAPDOOR);} }
        // Perimeter wall, y 1..5: corner columns are light gray, and the other columns are gray at
        // the base, cyan at the top and white between.
        for(int x=0;x<W;x++) for(int z=0;z<D;z++) if(x==0||x==W-1||z==0||z==D-1) for(int y=1;y<=5;y++) { var b=(x==0||x==W-1)&&(z==0||z==D-1)?Blocks.LIGHT_GRAY_CONCRETE:(y==1?Blocks.GRAY_CONCRETE:(y==5?Blocks.CYAN_CONCRETE:Blocks.WHITE_CONCRETE)); set(level,o,x,y,z,b); }
        for(int x=0;x<W;x++){set(level,o,x,4,0,Blocks.ORANGE_TERRACOTTA); set(level,o,x,4,D-1,Blocks.ORANGE_TERRACOTTA);} for(int z=0;z<D;z++){set(level,o,0,4,z,Blocks.ORANGE_TERRACOTTA); set(level,o,W-1,4,z,Blocks.ORANGE_TERRACOTTA);} 
        // Opens a 3-wide, 3-tall doorway at x 5..7 in the front wall, framed by black concrete
        // jambs.
        for(int y=1;y<=3;y++) for(int x=5;x<=7;x++) set(level,o,x,y,0,Blocks.AIR); for(int y=1;y<=3;y++){ set(level,o,4,y,0,Blocks.BLACK_CONCRETE); set(level,o,8,y,0,Blocks.BLACK_CONCRETE); }
        for(int x:new int[]{1,2,3,9,10,11}) {set(level,o,x,2,0,Blocks.GLASS); set(level,o,x,3,0,Blocks.GLASS);} for(int z:new int[]{2,3,7,8}){set(level,o,0,3,z,Blocks.GLASS); set(level,o,W-1,3,z,Blocks.GLASS);} 
        for(int x=3;x<=9;x++) set(level,o,x,4,-1,slab(Blocks.POLISHED_BLACKSTONE_SLAB,SlabType.TOP));
        for(int x=1;x<=W-2;x++) if(x<3||x>9) set(level,o,x,5,-1,Blocks.END_ROD.defaultBlockState().setValue(DirectionalBlock.FACING,Direction.EAST));
        // A sea lantern plus-shape centred on (10, 6) in front of the wall, surrounded by light
        // blue glass.
        int sx=10, sy=6; for(int[] p:new int[][]{{0,0},{1,0},{-1,0},{0,1},{0,-1}}) set(level,o,sx+p[0],sy+p[1],-1,Blocks.SEA_LANTERN); for(int[] p:new int[][]{{2,0},{-2,0},{0,2},{1,1},{-1,1},{1,-1},{-1,-1}}) set(level,o,sx+p[0],sy+p[1],-1,Blocks.LIGHT_BLUE_STAINED_GLASS);
        // The facade signs stand one block in front of the wall at z -1 and face north, away from
        // the building.
        sign(level,o,5,5,-1,Direction.NORTH,DyeColor.CYAN,"","RIPPERDOC","クリニック","");
        sign(level,o,6,5,-1,Direction.NORTH,DyeColor.LIGHT_BLUE,"","CYBERWARE","サイバーウェア","");
        sign(level,o,7,5,-1,Direction.NORTH,DyeColor.PINK,"","OPEN 24H","営業中","");
        sign(level,o,2,5,-1,Direction.NORTH,DyeColor.CYAN,"","PHARMA","ファーマ","");
        for(int x:new int[]{0,1,W-2,W-1}){set(level,o,x,1,-2,Blocks.WHITE_CONCRETE); set(level,o,x,2,-2,Blocks.POTTED_FLOWERING_AZALEA);}
        set(level,o,3,1,-2,Blocks.BARREL); set(level,o,3,2,-2,Blocks.BARREL); set(level,o,4,1,-2,Blocks.BARREL);
        // Roof slab at y H-1 with two sea lantern strips at z 3 and 7, plus a parapet ring at y H.
        for(int x=0;x<W;x++) for(int z=0;z<D;z++) { set(level,o,x,H-1,z,(z==3||z==7)&&x>=2&&x<=W-3?Blocks.SEA_LANTERN:Blocks.SMOOTH_STONE); if(x==0||x==W-1||z==0||z==D-1) set(level,o,x,H,z,Blocks.GRAY_CONCRETE); }
        for(int[] p:new int[][]{{2,8},{3,8},{9,8}}){set(level,o,p[0],7,p[1],Blocks.IRON_BLOCK); set(level,o,p[0],8,p[1],Blocks.IRON_TRAPDOOR);} set(level,o,10,7,2,Blocks.LIGHTNING_ROD); set(level,o,10,8,2,Blocks.LIGHTNING_ROD);
        for(int[] p:new int[][]{{1,5,1},{W-2,5,1},{1,5,D-2},{W-2,5,D-2}}) set(level,o,p[0],p[1],p[2],Blocks.PEARLESCENT_FROGLIGHT);
        for(int z=2;z<=6;z++) for(int y=2;y<=5;y++) set(level,o,0,y,z,Blocks.BLACK_CONCRETE); for(int z=3;z<=5;z++){set(level,o,0,3,z,Blocks.SEA_LANTERN); set(level,o,0,4,z,Blocks.SEA_LANTERN);}
        set(level,o,0,2,3,Blocks.LIGHT_BLUE_STAINED_GLASS); set(level,o,0,2,5,Blocks.LIGHT_BLUE_STAINED_GLASS);
        for(int z=2;z<=6;z++){set(level,o,1,1,z,Blocks.DARK_PRISMARINE); set(level,o,1,2,z,slab(Blocks.SMOOTH_QUARTZ_SLAB,SlabType.BOTTOM));} set(level,o,1,2,2,Blocks.BREWING_STAND); set(level,o,2,1,4,stairs(Blocks.POLISHED_BLACKSTONE_STAIRS,Direction.EAST,false));
        // Places both halves of the surgery table, lower at x 6 and upper east of it at x 7. Flag
        // 3 also updates neighbours, so the two-block table is placed with neighbour updates.
        sign(level,o,1,3,6,Direction.EAST,DyeColor.LIGHT_BLUE,"VITALS","HR 72  BP 120","NEURAL LINK","STABLE"); var table = SandevistanMod.SURGERY_TABLE.get().defaultBlockState().setValue(SurgeryTableBlock.FACING, Direction.EAST).setValue(SurgeryTableBlock.HALF, DoubleBlockHalf.LOWER); level.setBlock(o.offset(6,1,6), table,3); level.setBlock(o.offset(6,1,6).relative(Direction.EAST), table.setValue(SurgeryTableBlock.HALF, DoubleBlockHalf.UPPER),3);
        set(level,o,6,5,6,Blocks.CHAIN); set(level,o,6,4,6,Blocks.PEARLESCENT_FROGLIGHT); set(level,o,7,5,6,Blocks.CHAIN); set(level,o,7,4,6,Blocks.PEARLESCENT_FROGLIGHT);
        set(level,o,8,1,7,Blocks.END_ROD); set(level,o,8,2,7,Blocks.END_ROD); set(level,o,8,3,7,Blocks.LANTERN.defaultBlockState()); set(level,o,5,1,7,Blocks.IRON_BLOCK); set(level,o,5,2,7,slab(Blocks.SMOOTH_QUARTZ_SLAB,SlabType.BOTTOM)); set(level,o,4,1,7,Blocks.CAULDRON);
        // The east wall gets 7 frame slots per row (z 2..8) over 3 rows (y 4, 3, 2), which is 21,
        // the same as the implant list. Frames fill row by row from the top. The n bound stops the
        // loop if the list is shorter than the slots.
        for(int z=2;z<=D-3;z++){for(int y=2;y<=4;y++)set(level,o,W-1,y,z,Blocks.GRAY_CONCRETE); set(level,o,W-2,1,z,Blocks.POLISHED_BLACKSTONE);} String[] implants={"gorilla_arms","thermal_gorilla_arms","toxic_gorilla_arms","titanium_bones","kereznikov","reflex_tuner","kiroshi","projectile_launcher","apogee_sandevistan","berserk_mk5","optical_camo","subdermal_armor","epimorphic_skeleton","blood_pump","artificial_lung","lara_avis","black_mamba","micro_rotors","leroy_tendon_system","scarab","quantum_tuner"}; int n=0; for(int y=4;y>=2;y--) for(int z=2;z<=D-3&&n<implants.length;z++) frame(level,o,W-2,y,z,Direction.WEST,implants[n++]); sign(level,o,W-2,5,5,Direction.WEST,DyeColor.MAGENTA,"未来","科学","CHROME","PARTS");
        for(int x=8;x<=10;x++){set(level,o,x,1,3,Blocks.POLISHED_BLACKSTONE); set(level,o,x,2,3,slab(Blocks.SMOOTH_QUARTZ_SLAB,SlabType.BOTTOM));} set(level,o,10,2,3,Blocks.LIGHT_BLUE_STAINED_GLASS_PANE);
        // Builds the aquarium at x 7..11, z 8..9. Skipping x W-2 at z 8 above y 1 leaves the
        // spaces where the last frame of each row hangs. The three fish are marked as from a
        // bucket, which in vanilla keeps them from despawning.
        for(int x=7;x<=11;x++) for(int y=1;y<=3;y++) { boolean edge=x==7||x==11; if(x!=W-2||y==1) set(level,o,x,y,8,edge?Blocks.GLASS:(y==1?Blocks.SAND:Blocks.GLASS)); set(level,o,x,y,9,edge?Blocks.GLASS:(y==1?Blocks.SAND:Blocks.WATER)); } for(int x=7;x<=11;x++){if(x!=W-2) set(level,o,x,4,8,Blocks.LIGHT_BLUE_STAINED_GLASS); set(level,o,x,4,9,Blocks.LIGHT_BLUE_STAINED_GLASS);} set(level,o,8,2,9,Blocks.SEA_PICKLE.defaultBlockState().setValue(SeaPickleBlock.PICKLES,3).setValue(SeaPickleBlock.WATERLOGGED,true)); set(level,o,10,2,9,Blocks.SEA_PICKLE.defaultBlockState().setValue(SeaPickleBlock.PICKLES,2).setValue(SeaPickleBlock.WATERLOGGED,true)); set(level,o,9,2,9,Blocks.TUBE_CORAL_BLOCK); for(int i=0;i<3;i++){ TropicalFish fish=EntityType.TROPICAL_FISH.create(level); if(fish!=null){fish.moveTo(o.getX()+8.5+i,o.getY()+3,o.getZ()+9.5,0,0); fish.setFromBucket(true); level.addFreshEntity(fish);} }
        set(level,o,1,1,D-2,Blocks.BARREL); set(level,o,2,1,D-2,Blocks.BARREL); set(level,o,1,2,D-2,Blocks.CHISELED_BOOKSHELF); set(level,o,2,2,D-2,Blocks.CHISELED_BOOKSHELF); set(level,o,1,3,D-2,Blocks.CHISELED_BOOKSHELF); set(level,o,3,1,D-2,Blocks.SMOKER); set(level,o,4,1,D-2,Blocks.OBSERVER.defaultBlockState()); set(level,o,4,2,D-2,Blocks.OBSERVER.defaultBlockState()); set(level,o,4,3,D-2,Blocks.REDSTONE_LAMP);
        set(level,o,1,1,1,stairs(Blocks.QUARTZ_STAIRS,Direction.NORTH,false)); set(level,o,2,1,1,stairs(Blocks.QUARTZ_STAIRS,Direction.NORTH,false)); set(level,o,3,1,1,Blocks.POTTED_FLOWERING_AZALEA); set(level,o,W-2,1,1,Blocks.POTTED_BAMBOO);
    }
}
