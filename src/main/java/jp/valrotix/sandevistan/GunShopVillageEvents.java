/*
 * Places arms-dealer shops near villages, builds them on demand for city lots, and records every
 * shop spot so it is not built again. Player ticks drive ensureShop on two schedules: one checks
 * the player's own position, and the other checks a village spot found near the player. ensureShop
 * filters out cities and places away from villages, and it skips areas that already have a claim,
 * a build this session or a live dealer. It then asks findSite for a clear footprint, stamps the
 * building with build and spawns the dealer. buildCity skips the filtering and searching, and both
 * paths record the spot in the per-dimension ShopData.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Keeps roughly one arms dealer near every normal village, and lets cities claim their own shop site. */
@EventBusSubscriber(modid = "sandevistan")
public final class GunShopVillageEvents {
	/**
	 * Keys are 32-block cells built in ensureShop; held only in memory, so after a restart the
	 * persisted ShopData claims are what stop rebuilding.
	 */
	private static final Set<String> GENERATED_THIS_SESSION = new HashSet<>();

	/**
	 * W and D are the shop body's size along x and z, and H its wall height; build and siteClear
	 * also reach one block past each side and three blocks in front of z 0 for the plaza.
	 */
	private static final int W = 13;
	private static final int D = 11;
	private static final int H = 6;

	private GunShopVillageEvents() {}

	/**
	 * Fires every player tick, so the modulo checks spread the work: the first schedule runs at
	 * tickCount 200, 600, 1000 and the second at 150, 350, 550, so the two never fire on the same
	 * tick.
	 */
	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		// Checks the player's own spot and still needs village evidence near it, since
		// villageReason is false here.
		if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 400 == 200) {
			ensureShop(player.serverLevel(), player.blockPosition(), false);
		}
		// The village-driven pass runs only in the overworld and passes villageReason true,
		// because the spot already came from the village search.
		if (event.getEntity() instanceof ServerPlayer player
			&& player.tickCount % 200 == 150
			&& player.serverLevel().dimension() == Level.OVERWORLD) {
			BlockPos spot = VillageFinder.nearby(player);
			// The chunk test comes first so the heightmap is only read from a chunk that is
			// already loaded; a null spot means no village was found.
			if (spot != null && player.serverLevel().hasChunk(spot.getX() >> 4, spot.getZ() >> 4)) {
				// Takes the surface height that ignores leaves, so the shop centre sits on the
				// ground rather than on a canopy.
				int y = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot.getX(), spot.getZ());
				ensureShop(player.serverLevel(), new BlockPos(spot.getX(), y, spot.getZ()), true);
			}
		}
	}

	/**
	 * The checks go from cheapest to costliest, and any failure returns with nothing changed, so a
	 * later tick simply tries again.
	 */
	private static void ensureShop(ServerLevel level, BlockPos center, boolean villageReason) {
		if (CityGen.inCity(level, center.getX(), center.getZ())) return;
		if (GunRegistry.ARMS_DEALER == null) return;
		// A forced village reason skips the tests; otherwise the centre and four diagonal points 8
		// blocks out are tested, and then any living villager in a box 48 blocks around the centre
		// counts.
		boolean nearVillage = villageReason || level.isVillage(center)
			|| level.isVillage(center.offset(8, 0, 8)) || level.isVillage(center.offset(-8, 0, -8))
			|| level.isVillage(center.offset(8, 0, -8)) || level.isVillage(center.offset(-8, 0, 8))
			|| !level.getEntitiesOfClass(Villager.class, new AABB(center).inflate(48), Entity::isAlive).isEmpty();
		if (!nearVillage) return;
		if (!VillageShops.allowed(level, center, 1)) return;

		// Arithmetic shift floors toward negative infinity, so x 100 gives cell 3 and x -1 gives
		// cell -1, and each cell is 32 blocks wide.
		String cell = level.dimension().location() + ":" + (center.getX() >> 5) + ":" + (center.getZ() >> 5);
		ShopData data = ShopData.get(level);
		// hasNear rejects any claim within 128 blocks horizontally; the session set also stops a
		// second build in the same cell.
		if (data.hasNear(center) || GENERATED_THIS_SESSION.contains(cell)) return;
		// A living dealer within 128 blocks means a shop exists that is not yet claimed; claiming
		// the centre lets later calls stop at hasNear without this entity scan.
		if (!level.getEntitiesOfClass(ArmsDealerEntity.class, new AABB(center).inflate(128), Entity::isAlive).isEmpty()) {
			data.claim(center);
			return;
		}

		// A null result records nothing, so the same area is searched again on a later tick.
		BlockPos site = findSite(level, center);
		if (site == null) return;
		build(level, site);
		// The claim and the cell are recorded only after building, so a failed search leaves no
		// record.
		data.claim(site);
		GENERATED_THIS_SESSION.add(cell);
		ArmsDealerEntity dealer = GunRegistry.ARMS_DEALER.create(level);
		if (dealer != null) {
			// x + 6.5 centres the dealer on column 6 of the 13-wide body, and z 8 puts it between
			// the counter at z 6 and the gun wall; yaw 180 faces north toward the open front at z
			// 0.
			dealer.moveTo(site.getX() + 6.5, site.getY() + 1, site.getZ() + 8, 180, 0);
			dealer.setYHeadRot(180);
			dealer.yBodyRot = 180;
			level.addFreshEntity(dealer);
		}
	}

	/**
	 * Searches square rings around the centre, from radius 14 out to 47 in steps of 3, and returns
	 * the first point that siteClear accepts, so nearer rings win; the point's y is the local
	 * surface height.
	 */
	private static BlockPos findSite(ServerLevel level, BlockPos center) {
		for (int radius = 14; radius <= 48; radius += 3) {
			// Steps by 3 but snaps the last step to the edge: for radius 14, dx runs -14, -11, and
			// so on up to 13, then 14, then leaves the loop.
			for (int dx = -radius; dx <= radius; dx = dx < radius && dx + 3 > radius ? radius : dx + 3) {
				for (int dz = -radius; dz <= radius; dz = dz < radius && dz + 3 > radius ? radius : dz + 3) {
					// Only points on the ring's edge are tested; interior points were covered by
					// smaller rings.
					if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
					int x = center.getX() + dx, z = center.getZ() + dz;
					int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
					BlockPos p = new BlockPos(x, y, z);
					if (siteClear(level, p)) return p;
				}
			}
		}
		return null;
	}

	/** Builds a shop on a city lot without site checks and spawns a persistent dealer tagged as a city shop. */
	public static Entity buildCity(ServerLevel level, BlockPos pos) {
		build(level, pos);
		ShopData.get(level).claim(pos);
		ArmsDealerEntity dealer = GunRegistry.ARMS_DEALER.create(level);
		if (dealer != null) {
			dealer.moveTo(pos.getX() + 6.5, pos.getY() + 1, pos.getZ() + 8, 180, 0);
			dealer.setYHeadRot(180);
			dealer.yBodyRot = 180;
			dealer.setPersistenceRequired();
			dealer.addTag("sande_city_shop");
			level.addFreshEntity(dealer);
		}
		return dealer;
	}

	private static boolean siteClear(ServerLevel level, BlockPos origin) {
		// The loaded area starts at (-1, -3) and spans W + 2 by D + 4, which is 15 by 15 blocks,
		// the same footprint that build fills.
		if (!VillageFinder.loaded(level, origin.offset(-1, 0, -3), W + 2, D + 4)) return false;
		// Every column must pass all four tests, and the first failure rejects the site.
		for (int x = -1; x <= W; x++) for (int z = -3; z <= D; z++) {
			int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX() + x, origin.getZ() + z);
			if (ShopSites.blocked(level, origin.getX() + x, ground, origin.getZ() + z)) return false;
			// The ground may differ from the origin height by at most one block, which keeps the
			// foundation fill in build shallow.
			if (Math.abs(ground - origin.getY()) > 1) return false;
			// The block just under the surface must hold no fluid, which keeps the shop off water.
			if (!level.getFluidState(new BlockPos(origin.getX() + x, ground - 1, origin.getZ() + z)).isEmpty()) return false;
			// Checks H + 2 blocks upward from the origin height, not from each column's own
			// ground, so the whole body volume must be replaceable.
			for (int y = 0; y < H + 2; y++) if (!level.getBlockState(origin.offset(x, y, z)).canBeReplaced()) return false;
		}
		return true;
	}

	/**
	 * Flag 2 sends the change to clients without neighbour block updates, so placed blocks such as
	 * the dripstone and rods are not re-checked as each piece goes in.
	 */
	private static void set(ServerLevel level, BlockPos o, int x, int y, int z, BlockState state) { level.setBlock(o.offset(x, y, z), state, 2); }
	private static void set(ServerLevel level, BlockPos o, int x, int y, int z, Block block) { set(level, o, x, y, z, block.defaultBlockState()); }

	/**
	 * Lines past the fourth are ignored; if no sign block entity exists the sign stays blank.
	 * Waxing stops players from editing the text.
	 */
	private static void sign(ServerLevel level, BlockPos o, int x, int y, int z, Direction facing, DyeColor colour, String... lines) {
		BlockPos pos = o.offset(x, y, z);
		level.setBlock(pos, Blocks.DARK_OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, facing), 2);
		if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
			SignText text = new SignText().setColor(colour).setHasGlowingText(true);
			for (int i = 0; i < Math.min(4, lines.length); i++) text = text.setMessage(i, Component.literal(lines[i]));
			sign.setText(text, true);
			sign.setWaxed(true);
			sign.setChanged();
			// Resends the block so clients receive the new text, which setChanged alone does not
			// push out.
			level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), 2);
		}
	}

	private static void frame(ServerLevel level, BlockPos o, int x, int y, int z, Direction facing, String id) {
		// Bare ids get the sandevistan namespace, so "handgun_ammo" becomes
		// sandevistan:handgun_ammo.
		var loc = id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("sandevistan", id);
		Item item = BuiltInRegistries.ITEM.get(loc);
		// The item registry returns air for an unknown id, so a missing item just leaves the spot
		// empty.
		if (item == Items.AIR) return;
		ItemFrame entity = new ItemFrame(level, o.offset(x, y, z), facing);
		entity.setItem(new ItemStack(item), false);
		CompoundTag tag = new CompoundTag();
		// Writes the frame to a tag, sets Fixed and Invulnerable, and reloads it, which turns on
		// both flags through the saved fields.
		entity.saveWithoutId(tag);
		tag.putBoolean("Fixed", true);
		tag.putBoolean("Invulnerable", true);
		entity.load(tag);
		// The frame is added only if it can hang there; gun frames at z D - 2 facing north hang on
		// the back wall at z D - 1.
		if (entity.survives()) level.addFreshEntity(entity);
	}

	private static BlockState rod(Direction facing) { return Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, facing); }
	private static BlockState light(int level) { return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level); }

	/**
	 * The steps run in order, and later placements overwrite earlier ones, so moving a section can
	 * change what ends up in the shop.
	 */
	private static void build(ServerLevel level, BlockPos o) {
		for (int x = -1; x <= W; x++) for (int z = -3; z <= D; z++) {
			// Fills up to five blocks of foundation under each column, stopping at the first solid
			// non-fluid block.
			for (int y = -1; y >= -5; y--) {
				BlockPos target = o.offset(x, y, z);
				if (level.getBlockState(target).canBeReplaced() || !level.getFluidState(target).isEmpty()) set(level, o, x, y, z, Blocks.STONE_BRICKS);
				else break;
			}
			// Clears y 0 to H + 2 before anything is placed, so old terrain never mixes into the
			// build.
			for (int y = 0; y <= H + 2; y++) set(level, o, x, y, z, Blocks.AIR);
		}

		// Front plaza: a yellow kerb row and checkered paving; inside, a patterned floor with yellow chevrons.
		for (int x = -1; x <= W; x++) for (int z = -3; z < 0; z++) {
			set(level, o, x, 0, z, z == -3 ? Blocks.YELLOW_CONCRETE : ((x + z) & 1) == 0 ? Blocks.SMOOTH_STONE : Blocks.ANDESITE);
		}
		// Cyan tiles land where (x * 7 + z * 3) % 5 is 0: x 0 z 0 gives 0 and x 1 z 1 gives 10,
		// both cyan, while x 1 z 0 gives 7, grey.
		for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) {
			set(level, o, x, 0, z, (x * 7 + z * 3) % 5 == 0 ? Blocks.CYAN_TERRACOTTA : Blocks.LIGHT_GRAY_CONCRETE);
		}
		// Each entry draws a V of yellow blocks from z to z + 2 with its point at x 6, so the two
		// chevrons point toward the back of the shop.
		for (int[] zStop : new int[][] {{1, 3}, {4, 6}}) {
			int z = zStop[0];
			set(level, o, 4, 0, z, Blocks.YELLOW_CONCRETE); set(level, o, 8, 0, z, Blocks.YELLOW_CONCRETE);
			set(level, o, 5, 0, z + 1, Blocks.YELLOW_CONCRETE); set(level, o, 7, 0, z + 1, Blocks.YELLOW_CONCRETE);
			set(level, o, 6, 0, z + 2, Blocks.YELLOW_CONCRETE);
		}

		// Main shop body.
		for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) {
			// Only the outer ring of the body gets wall blocks; the interior stays open.
			boolean wall = x == 0 || x == W - 1 || z == 0 || z == D - 1;
			if (!wall) continue;
			for (int y = 1; y <= 5; y++) {
				Block block = y == 1 ? Blocks.BLACK_CONCRETE : (y == 5 ? Blocks.GRAY_CONCRETE : Blocks.DEEPSLATE_TILES);
				// Corner columns are overridden to blackstone at every height.
				if ((x == 0 || x == W - 1) && (z == 0 || z == D - 1)) block = Blocks.POLISHED_BLACKSTONE;
				set(level, o, x, y, z, block);
			}
		}
		// Open front with pillars and barred windows.
		for (int x = 1; x <= W - 2; x++) for (int y = 1; y <= 3; y++) set(level, o, x, y, 0, Blocks.AIR);
		// Pillars go in after the front is cleared; reversing the order would erase them.
		for (int x : new int[]{4, 8}) for (int y = 1; y <= 3; y++) set(level, o, x, y, 0, Blocks.POLISHED_BLACKSTONE);
		// The left bay is barred full height; on the right, only the top row x 9 to 11 gets bars.
		for (int x = 1; x <= 3; x++) for (int y = 1; y <= 3; y++) set(level, o, x, y, 0, Blocks.IRON_BARS);
		for (int x = 9; x <= 11; x++) set(level, o, x, 3, 0, Blocks.IRON_BARS);

		// Lintel and lit fascia above the front.
		for (int x = 1; x <= W - 2; x++) set(level, o, x, 4, 0, Blocks.GRAY_CONCRETE);
		// Places end rods at x 2, 6 and 10 just inside the lintel.
		for (int x = 2; x <= 10; x += 4) set(level, o, x, 4, 1, Blocks.END_ROD.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST));
		for (int x = 0; x < W; x++) {
			set(level, o, x, 5, 0, Blocks.BLACK_CONCRETE);
			set(level, o, x, 6, 0, x >= 3 && x <= 11 ? Blocks.SHROOMLIGHT : Blocks.BLACK_CONCRETE);
			// The red glass sits one block in front of the lit fascia, over x 3 to 11.
			if (x >= 3 && x <= 11) set(level, o, x, 6, -1, Blocks.RED_STAINED_GLASS);
		}
		sign(level, o, 6, 5, -1, Direction.NORTH, DyeColor.RED, "", "2ND", "AMENDMENT", "");
		sign(level, o, 5, 5, -1, Direction.NORTH, DyeColor.ORANGE, "", "WEAPONS", "武器", "");
		sign(level, o, 7, 5, -1, Direction.NORTH, DyeColor.ORANGE, "", "AMMO", "弾薬", "");
		sign(level, o, 9, 5, -1, Direction.NORTH, DyeColor.RED, "", "24H", "営業中", "");
		sign(level, o, 3, 5, -1, Direction.NORTH, DyeColor.YELLOW, "", "GUNS", "& AMMO", "");

		// Neon corners and vertical sign stack.
		for (int[] p : new int[][]{{1,5},{2,5},{1,6},{2,6}}) set(level, o, p[0], p[1], -1, Blocks.RED_CONCRETE);
		set(level, o, 1, 7, -1, Blocks.RED_STAINED_GLASS); set(level, o, 2, 7, -1, Blocks.RED_STAINED_GLASS);
		set(level, o, 0, 6, -1, Blocks.RED_STAINED_GLASS); set(level, o, 3, 6, -1, Blocks.RED_STAINED_GLASS);
		set(level, o, W - 1, 5, -1, Blocks.LIGHT_BLUE_STAINED_GLASS); set(level, o, W - 1, 6, -1, Blocks.LIGHT_BLUE_STAINED_GLASS);
		set(level, o, W - 1, 5, 0, Blocks.SEA_LANTERN);
		// Shutter awning over the right side of the front.
		for (int x = W - 5; x <= W - 1; x++) {
			set(level, o, x, 4, -1, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP));
			set(level, o, x, 4, -2, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP));
		}

		// Price tags.
		sign(level, o, W - 1, 2, -1, Direction.NORTH, DyeColor.WHITE, "LEXINGTON 24G", "OVERTURE 44G", "AIAS 36G", "NEKOMATA 56G");
		sign(level, o, W - 1, 3, -1, Direction.NORTH, DyeColor.ORANGE, "NEW!", "DB-2 TESTERA", "40G", "SHELLS 12/3G");

		// Ceiling, roof parapet, rooftop vent and lightning rod, ceiling lights.
		for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) {
			set(level, o, x, 6, z, z == 0 && x >= 3 && x <= 11 ? Blocks.SHROOMLIGHT : Blocks.BLACK_CONCRETE);
			// Only the perimeter gets a second layer, which makes a one-block parapet around the
			// flat roof.
			if (x == 0 || x == W - 1 || z == 0 || z == D - 1) set(level, o, x, 7, z, Blocks.GRAY_CONCRETE);
		}
		set(level, o, 3, 7, D - 5, Blocks.IRON_BLOCK); set(level, o, 4, 7, D - 5, Blocks.IRON_BLOCK);
		set(level, o, 3, 8, D - 5, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.BOTTOM));
		set(level, o, 9, 7, D - 7, Blocks.LIGHTNING_ROD);
		// Two rows of five end rods hang at y 5, at z 3 and z 7.
		for (int z : new int[]{3, 7}) for (int x = 2; x <= 10; x += 2) set(level, o, x, 5, z, Blocks.END_ROD.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST));

		// Side light strip.
		for (int z = 2; z <= D - 3; z++) {
			set(level, o, W - 1, 4, z, Blocks.SHROOMLIGHT); set(level, o, W - 2, 4, z, Blocks.RED_STAINED_GLASS);
		}
		// Counter with a slab top and a register.
		for (int x = 2; x <= W - 3; x++) { set(level, o, x, 1, D - 5, Blocks.LIME_CONCRETE); set(level, o, x, 2, D - 5, x % 3 == 0 ? Blocks.AIR.defaultBlockState() : Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM)); }
		set(level, o, 5, 2, D - 5, Blocks.DAYLIGHT_DETECTOR);
		// Gun bays with customer-facing wall guns. The shelves are blocks; the guns are item-frame entities.
		for (int x = 1; x <= W - 2; x++) {
			// Replaces the back wall's inner blocks from x 1 to 11, heights 1 to 4, so the frames
			// placed later hang on terracotta.
			for (int y = 1; y <= 4; y++) set(level, o, x, y, D - 1, y == 1 ? Blocks.GREEN_TERRACOTTA : Blocks.GRAY_TERRACOTTA);
		}

		// Stock for the wall: non-iconic priced guns and non-thrown melee weapons, shuffled per shop.
		List<String> wallGuns = new ArrayList<>();
		// Gun stock takes only non-iconic guns with a positive price; melee stock leaves out the
		// throw category.
		for (var entry : GunCatalog.GUNS.values()) if (!entry.iconic() && entry.price() > 0) wallGuns.add(entry.id());
		List<String> wallMelee = new ArrayList<>();
		for (var entry : GunCatalog.MELEE.values()) if (!entry.iconic() && !"throw".equals(entry.cat())) wallMelee.add(entry.id());
		// Seeding by the packed origin makes a rebuild at the same spot pick the same wall; the
		// two lists use different seeds.
		Collections.shuffle(wallGuns, new Random(o.asLong()));
		Collections.shuffle(wallMelee, new Random(o.asLong() * 31));
		// The signature guns are always on the gun wall.
		for (String anchor : new String[]{"lexington", "aias", "db2_testera", "tsunami_nekomata", "overture", "shingen", "yukimura", "defender"}) wallGuns.add(0, anchor);
		Collections.shuffle(wallGuns, new Random(o.asLong() ^ 0x5eedL));
		// Wall display guns over the shelves, each position moved by the shop's stable seed so
		// neighbouring shops do not look stamped from the same cookie cutter.
		for (int x = 1; x <= 11; x++) {
			// Eight anchor ids are always added, so wallGuns is never empty and the modulo is
			// safe. With 8 entries, x 1 shows index 0 here and index 3 on the row above.
			frame(level, o, x, 3, D - 2, Direction.NORTH, wallGuns.get((x - 1) % wallGuns.size()));
			// Every third slot (x 3, 6, 9) on the top row shows melee, at index x / 3, which is 1,
			// 2 and 3 taken modulo the list size.
			boolean knife = (x % 3 == 0) && !wallMelee.isEmpty();
			frame(level, o, x, 4, D - 2, Direction.NORTH,
				knife ? wallMelee.get((x / 3) % wallMelee.size()) : wallGuns.get((x + 10) % wallGuns.size()));
			// Odd columns get an ammo frame on the lower row: x 1 and 7 handgun, x 3 and 9
			// shotgun, x 5 and 11 rifle.
			if (x % 2 == 1) frame(level, o, x, 2, D - 2, Direction.NORTH, x % 6 == 1 ? "handgun_ammo" : x % 6 == 3 ? "shotgun_ammo" : "rifle_ammo");
		}
		sign(level, o, 6, 5, D - 2, Direction.NORTH, DyeColor.RED, "", "NO REFUNDS", "返品不可", "");

		// Ammo samples lying on the counter.
		frame(level, o, 3, 2, D - 5, Direction.UP, "handgun_ammo");
		frame(level, o, W - 4, 2, D - 5, Direction.UP, "rifle_ammo");
		frame(level, o, W - 7, 2, D - 5, Direction.UP, "shotgun_ammo");

		// Left corner: dripstone spikes, a rod-lined rack and barrels.
		for (int z = 1; z <= D - 7; z++) set(level, o, 1, 1, z, Blocks.POINTED_DRIPSTONE.defaultBlockState().setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP).setValue(PointedDripstoneBlock.THICKNESS, DripstoneThickness.TIP));
		for (int z = 1; z <= D - 6; z++) {
			set(level, o, 2, 1, z, Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
			set(level, o, 2, 2, z, rod(Direction.SOUTH));
			set(level, o, 3, 1, z, z % 2 == 0 ? rod(Direction.NORTH) : Blocks.AIR.defaultBlockState());
		}
		set(level, o, 1, 1, D - 6, Blocks.BARREL); set(level, o, 1, 2, D - 6, Blocks.BARREL);
		// Right corner: stacked terracotta crates and a barrel.
		for (int z = 1; z <= D - 7; z++) {
			// Crate stacks are three high on even z and two high on odd z.
			for (int y = 1; y <= (z % 2 == 0 ? 3 : 2); y++) {
				set(level, o, W - 3, y, z, (y + z) % 2 == 0 ? Blocks.ORANGE_TERRACOTTA : Blocks.BROWN_TERRACOTTA);
				set(level, o, W - 2, y, z, Blocks.ORANGE_TERRACOTTA);
			}
		}
		set(level, o, W - 4, 1, D - 9, Blocks.BARREL);
		// Black carpet runner and a floor hatch.
		for (int x = 7; x <= W - 2; x++) set(level, o, x, 1, D - 6, Blocks.BLACK_CARPET);
		set(level, o, W - 5, 0, D - 8, Blocks.IRON_BLOCK);
		set(level, o, W - 5, 1, D - 8, Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.BOTTOM));
		// Customer-side aisle carpet.
		for (int x = 4; x <= 8; x++) set(level, o, x, 1, D - 6, (x & 1) == 0 ? Blocks.ORANGE_CARPET : Blocks.WHITE_CARPET);
		set(level, o, 6, 1, D - 9, Blocks.WHITE_CARPET);
		set(level, o, W - 3, 5, D - 3, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
		set(level, o, W - 3, 4, D - 3, Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true));
		// Invisible light blocks keep the interior lit.
		for (int[] lightPos : new int[][]{{3,3,3},{W-4,3,3},{W-7,3,D-3},{3,3,D-3},{W-4,3,D-3}}) set(level, o, lightPos[0], lightPos[1], lightPos[2], light(13));
	}

	/** Tiny persisted claim list; keeps old chunks from endlessly rebuilding a shop that was destroyed. */
	public static final class ShopData extends SavedData {
		/**
		 * Combined with the dimension path in get, for example "sandevistan_gun_shops_overworld".
		 */
		private static final String NAME = "sandevistan_gun_shops";
		/**
		 * Creates an empty claim list when none is saved, and otherwise rebuilds it with load.
		 */
		private static final Factory<ShopData> FACTORY = new Factory<>(ShopData::new, (tag, provider) -> load(tag));
		/**
		 * Stores packed BlockPos longs; the set ignores a claim at a spot already recorded.
		 */
		private final Set<Long> shops = new HashSet<>();
		public static ShopData get(ServerLevel level) {
			// Always uses the overworld's storage, with one entry per dimension name, so the data
			// is reachable even if the dimension itself has no storage loaded.
			return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, NAME + "_" + level.dimension().location().getPath());
		}
		public boolean hasNear(BlockPos pos) {
			// Uses only horizontal distance, with long maths to avoid overflow: dx 100 and dz 80
			// give 16400, just over 16384, so that claim does not count as near.
			for (long value : shops) { BlockPos p = BlockPos.of(value); long dx = p.getX() - pos.getX(), dz = p.getZ() - pos.getZ(); if (dx * dx + dz * dz <= 128L * 128L) return true; }
			return false;
		}
		/**
		 * Marks the data for saving only when the spot is new.
		 */
		public void claim(BlockPos pos) { if (shops.add(pos.asLong())) setDirty(); }
		private static ShopData load(CompoundTag tag) {
			ShopData data = new ShopData();
			// A missing "Shops" key reads as an empty array, which gives an empty list.
			for (long v : tag.getLongArray("Shops")) data.shops.add(v);
			return data;
		}
		@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) { tag.putLongArray("Shops", shops.stream().mapToLong(Long::longValue).toArray()); return tag; }
	}
}
