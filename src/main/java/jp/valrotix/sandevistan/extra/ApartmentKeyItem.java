package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.valrotix.sandevistan.city.CityGen;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Apartment key. Right-click teleports you into your own apartment (a mega-building flat or a
 * personal sky apartment), and right-clicking again inside it takes you back out.
 */
public class ApartmentKeyItem extends Item {

    static final String APT = "sandevistan.apt";                       // persistent-data key -> apartment position
    static final String RET = "sandevistan.apt_return";                 // persistent-data key -> where to teleport back
    static final int Y = 250;
    static final String TOWER = "sandevistan.apt_tower2";               // tower shafts added + storage-swap applied (persists)

    public ApartmentKeyItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Only a server player in a server level does anything. The client side returns success
        // with no other effect, and the server performs every teleport and block change.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResultHolder.success(held);
        if (sl.dimension() != Level.OVERWORLD) {                                       // the tower lives in the overworld
            sp.displayClientMessage(Component.translatable("message.sandevistan.apt_overworld").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(held);
        }
        // The cooldown is checked and set before any branch, so a double right-click within 40
        // ticks (2 seconds) cannot enter and leave straight away. It is still spent when the
        // "wait" branch returns without teleporting.
        if (sp.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(held);
        sp.getCooldowns().addCooldown(this, 40);
        CompoundTag ud = sp.getPersistentData();
        // ── mega-building leave / approach ──
        int megaIdx = megaFor(sp);
        // A mega index of 0 or less, or a null flat from CityGen, skips this block and falls
        // through to the personal sky apartment.
        BlockPos megaFlat = megaIdx > 0 ? CityGen.megaFlat(sl, megaIdx, sp.getUUID()) : null;
        if (megaFlat != null) {
            // 12 * 12 = 144 is compared against squared block distance, so "inside" means within
            // 12 blocks of the flat position.
            if (sp.blockPosition().distSqr(megaFlat) < 12 * 12) {          // already inside it -> step back out
                // With no stored return point, the player is sent to the world spawn.
                BlockPos ret = ud.contains(RET) ? BlockPos.of(ud.getLong(RET)) : sl.getSharedSpawnPos();
                sp.teleportTo(sl, ret.getX() + 0.5, ret.getY(), ret.getZ() + 0.5, sp.getYRot(), sp.getXRot());
                sp.displayClientMessage(Component.translatable("message.sandevistan.apt_leave").withStyle(ChatFormatting.AQUA), true);
            } else {                                                        // approach the mega-building — only once its area is actually BUILT
                // If the area is not built yet, generation is prioritised and the method returns
                // early. The return point and mega choice are not stored, so the next use tries
                // again.
                if (!CityGen.builtAt(sl, megaFlat.getX(), megaFlat.getZ())) {
                    CityGen.prioritise(sl, sp, megaFlat.getX(), megaFlat.getY(), megaFlat.getZ());
                    sp.displayClientMessage(Component.translatable("message.sandevistan.apt_wait").withStyle(ChatFormatting.AQUA), true);
                    return InteractionResultHolder.success(held);
                }
                // The return point is taken before the teleport, so leaving puts the player back
                // where the key was used.
                ud.putLong(RET, sp.blockPosition().asLong());
                // The index is stored so megaFor keeps returning this building on later uses, even
                // if the lifepath-based default would differ.
                ud.putInt("sandevistan.apt_mega", megaIdx);
                ud.remove("sande_lp_target");
                sp.teleportTo(sl, megaFlat.getX() + 0.5, megaFlat.getY(), megaFlat.getZ() + 0.5, sp.getYRot(), 0f);
                // The kit flag is set only once a chest block entity is found, so a missing chest
                // retries on the next entry.
                if (!ud.getBoolean("sandevistan.apt_kit")) {               // one-time decked-out kit in the mega-building's resident chest
                    BlockPos chest = CityGen.megaChest(sl, megaIdx, sp.getUUID());
                    if (chest != null && sl.getBlockEntity(chest) instanceof ChestBlockEntity cbe) {
                        // The item registry returns air for an unregistered id, which is why the
                        // checks below compare against Items.AIR.
                        Item lex = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "lexington"));
                        Item ammo = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "handgun_ammo"));
                        ItemStack chicken = new ItemStack(Items.COOKED_CHICKEN, 64);
                        chicken.set(DataComponents.CUSTOM_NAME, Component.translatable("item.sandevistan.mystery_chicken").withStyle(s -> s.withItalic(false)));
                        List<ItemStack> kit = new ArrayList<>(List.of(new ItemStack(Items.IRON_HELMET), new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.IRON_BOOTS), katana(sp), new ItemStack(Items.SHIELD), chicken, new ItemStack(Items.BREAD, 64)));
                        if (lex != Items.AIR) { ItemStack ls = new ItemStack(lex); ExtraEvents.setTier(ls, 0); kit.add(ls); }
                        if (ammo != Items.AIR) for (int i = 0; i < 5; i++) kit.add(new ItemStack(ammo, 64));
                        int slot = 0;
                        for (ItemStack s : kit) {
                            while (slot < cbe.getContainerSize() && !cbe.getItem(slot).isEmpty()) slot++;
                            if (slot < cbe.getContainerSize()) cbe.setItem(slot++, s);
                        }
                        cbe.setChanged();
                        ud.putBoolean("sandevistan.apt_kit", true);
                    }
                }
                // %02d pads the index, for example 3 becomes "03".
                sp.displayClientMessage(Component.translatable("message.sandevistan.apt_enter_mega", String.format("%02d", megaIdx)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            // The sound is played at the player's position after the teleport, so it is heard at
            // the destination.
            sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
            return InteractionResultHolder.success(held);
        }
        BlockPos apt;
        if (ud.contains(APT)) {
            apt = BlockPos.of(ud.getLong(APT));                         // already has a sky apartment
        } else {                                                        // first use: place a sky apartment for this player
            // floorMod keeps h in 0..3999 even for negative hash codes. Players whose hashes give
            // the same h get the same site.
            int h = Math.floorMod(sp.getUUID().hashCode(), 4000);       // spread apartments across a wide area so they aren't stacked
            // The sites form a grid with 64-block spacing, 64 columns wide. For example, h = 130
            // gives x = 2,000,000 + 2 * 64 = 2,000,128 and z = 2,000,000 + 2 * 64 = 2,000,128.
            int x = 2_000_000 + (h % 64) * 64, z = 2_000_000 + (h / 64) * 64;
            // The chunk is loaded first so the heightmap query reads real terrain.
            sl.getChunk(x >> 4, z >> 4);
            int ground = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The room spans y-1 to y+6, so capping at max build height minus 12 keeps the ceiling
            // inside the world.
            apt = new BlockPos(x, Math.min(sl.getMaxBuildHeight() - 12, ground + 70), z); // 70 above the ground, capped below build height
            build(sl, apt);
            ud.putLong(APT, apt.asLong());
        }
        // The sky apartment uses a 20-block radius for "already here", wider than the 12 used for
        // the mega flat.
        if (sp.blockPosition().distSqr(apt) < 20 * 20) {               // already at the apartment -> step back out
            BlockPos ret = ud.contains(RET) ? BlockPos.of(ud.getLong(RET)) : sl.getSharedSpawnPos();
            sp.teleportTo(sl, ret.getX() + 0.5, ret.getY(), ret.getZ() + 0.5, sp.getYRot(), sp.getXRot());
            sp.displayClientMessage(Component.translatable("message.sandevistan.apt_leave").withStyle(ChatFormatting.AQUA), true);
        } else {                                                        // teleport up (re-place the room if its floor is gone)
            ud.putLong(RET, sp.blockPosition().asLong());
            // An air block under the spawn point triggers a full rebuild, which overwrites every
            // block of the 13x13x8 room box.
            if (sl.getBlockState(apt.below()).isAir()) build(sl, apt);
            // This runs once per player after any rebuild. Freshly built rooms already have
            // barrels under chests, so fixStorage leaves them alone.
            if (!ud.getBoolean(TOWER)) { tower(sl, apt); fixStorage(sl, apt); ud.putBoolean(TOWER, true); }   // one-time: shafts + chest/barrel swap
            // Pitch 0 makes the player arrive looking level.
            sp.teleportTo(sl, apt.getX() + 0.5, apt.getY(), apt.getZ() + 0.5, sp.getYRot(), 0f);
            sp.displayClientMessage(Component.translatable("message.sandevistan.apt_enter").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
        return InteractionResultHolder.success(held);
    }

    /** Which mega-building a player lives in: the stored choice if set, otherwise picked by lifepath. */
    public static int megaFor(ServerPlayer sp) {
        CompoundTag ud = sp.getPersistentData();
        if (ud.contains("sandevistan.apt_mega")) return ud.getInt("sandevistan.apt_mega");
        return switch (Lifepath.of(sp)) {
            case "corpo" -> 2;
            case "street" -> 3;
            case "nomad" -> 4;
            default -> 1;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sandevistan.apartment_key").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients.
     */
    private static void put(ServerLevel l, BlockPos p, BlockState s) { l.setBlock(p, s, 3); }

    // Per-shaft palettes, picked by the shaft's variant index.
    private static final net.minecraft.world.level.block.state.BlockState[] SHELL = {
        Blocks.GRAY_CONCRETE.defaultBlockState(), Blocks.BLACK_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), Blocks.CYAN_TERRACOTTA.defaultBlockState()};
    private static final net.minecraft.world.level.block.state.BlockState[] NEON = {
        Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(), Blocks.VERDANT_FROGLIGHT.defaultBlockState(), Blocks.OCHRE_FROGLIGHT.defaultBlockState()};

    /** The towers around the apartment: a central core up to just under the room, plus a few spires
     *  at varied heights. All shafts use the SHELL/NEON palettes.
     */
    static void tower(ServerLevel sl, BlockPos apt) {
        // the 15×15 central core under the apartment
        shaft(sl, apt.getX(), apt.getZ(), 7, apt.getY() - 2, 0, true);
        // spires at fixed offsets with random heights
        Random rng = new Random(apt.asLong());
        int[][] offs = {{-30, -6}, {28, 10}, {4, -32}, {-8, 30}, {30, -28}};
        for (int i = 0; i < offs.length; i++) {
            int cx = apt.getX() + offs[i][0], cz = apt.getZ() + offs[i][1];
            sl.getChunk(cx >> 4, cz >> 4);
            int g = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            // The top lies between apt.y - 30 and apt.y + 29. For apt.y = 140 that is 110 to 169,
            // capped two below build height.
            int top = Math.min(sl.getMaxBuildHeight() - 2, apt.getY() - 30 + rng.nextInt(60));  // top within 30 blocks of the apartment height; skipped if too close to the ground
            // A spire is built only if its top is more than 20 blocks above the ground. Its
            // half-width is 5 to 7, and variants 1 to 5 wrap around the 4-entry palettes.
            if (g + 20 < top) shaft(sl, cx, cz, 5 + rng.nextInt(3), top, i + 1, false);
        }
    }

    /** A square tower shaft of half-width {@code half} rising to {@code top}: SHELL walls with tinted
     *  windows, NEON seams on the mid faces and a crown at the top (palette per {@code variant}).
     *  Unless {@code core} is set, the shaft also gets smooth-stone floors every fourth level.
     */
    private static void shaft(ServerLevel sl, int x, int z, int half, int top, int variant, boolean core) {
        // walk down to the first solid block below the top, then start two blocks under it
        int y = top - 1;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos(x, y, z);
        int minY = sl.getMinBuildHeight();
        while (y > minY + 1 && (sl.getBlockState(probe.setY(y)).isAir() || sl.getBlockState(probe).canBeReplaced())) y--;
        // Starting two blocks below the first solid block sinks the walls into the terrain.
        y -= 2;
        BlockState shell = SHELL[variant % SHELL.length], neon = NEON[variant % NEON.length];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (; y <= top; y++) {
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    boolean edge = Math.abs(dx) == half || Math.abs(dz) == half;
                    boolean corner = Math.abs(dx) == half && Math.abs(dz) == half;
                    p.set(x + dx, y, z + dz);
                    BlockState st;
                    // Every shaft gets a crown layer. The core flag only suppresses the interior
                    // floors.
                    if (y == top) {                                   // a glowing crown — the tower's head
                        // On the top layer, the four edge midpoints are neon and every other
                        // block, including the interior, is shell, which caps the shaft.
                        st = (dx == 0 || dz == 0) && edge ? neon : shell;
                    } else if (edge) {                                // shell walls every level -> a solid silhouette from any angle
                        if (corner) {
                            st = shell;
                        } else if (dx == 0 || dz == 0) {
                            st = neon;                                // the neon seam — colour AND light from every angle
                        } else {
                            // tinted windows with a shell band every fourth level
                            st = (y % 4 == 0) ? shell : Blocks.BLACK_STAINED_GLASS.defaultBlockState();
                        }
                    } else if (!core && y % 4 == 0) {
                        st = Blocks.SMOOTH_STONE.defaultBlockState();      // floors only in the side spires
                    } else continue;
                    // Flag 18 sends the change to clients and skips neighbour shape updates for
                    // this large volume.
                    sl.setBlock(p, st, 18);
                }
            }
        }
    }

    /** Swap an old storage row with a chest below a barrel into a barrel below a chest, moving each
     *  container's contents along with it. */
    static void fixStorage(ServerLevel sl, BlockPos apt) {
        for (int dx = -2; dx <= 2; dx++) {
            BlockPos chestPos = apt.offset(dx, 0, 5), barrelPos = apt.offset(dx, 1, 5);
            // Only the old layout, a chest at y+0 under a barrel at y+1, is touched, so repeated
            // runs change nothing.
            if (!sl.getBlockState(chestPos).is(Blocks.CHEST) || !sl.getBlockState(barrelPos).is(Blocks.BARREL)) continue; // already fine / not the storage row
            // Both containers are emptied into lists before their blocks are replaced, so the
            // items are held here and not in a block entity being replaced.
            List<ItemStack> chestItems = take(sl, chestPos), barrelItems = take(sl, barrelPos);        // empty both bins, then swap their blocks
            sl.setBlock(chestPos, Blocks.BARREL.defaultBlockState(), 3);            // barrel where the chest was
            sl.setBlock(barrelPos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.SINGLE), 3); // chest where the barrel was
            give(sl, chestPos, barrelItems);                                         // load each bin with the OTHER's contents
            // Barrel contents go to the new barrel and chest contents to the new chest. Both hold
            // 27 slots, so nothing is truncated.
            give(sl, barrelPos, chestItems);
        }
    }

    private static List<ItemStack> take(ServerLevel sl, BlockPos p) {
        List<ItemStack> out = new ArrayList<>();
        // Empty slots are kept as empty stacks, so give restores each item to its original slot
        // index.
        if (sl.getBlockEntity(p) instanceof Container c) for (int i = 0; i < c.getContainerSize(); i++) out.add(c.removeItemNoUpdate(i));
        return out;
    }
    private static void give(ServerLevel sl, BlockPos p, List<ItemStack> items) {
        if (sl.getBlockEntity(p) instanceof Container c) {
            // Items past the target container's size are not placed.
            for (int i = 0; i < items.size() && i < c.getContainerSize(); i++) c.setItem(i, items.get(i));
            c.setChanged();
        }
    }

    /** A 13x13 lit room: floor at y-1, ceiling at y+6, furnished inside. */
    static void build(ServerLevel sl, BlockPos o) {
        int s = 6;   // half-size: 13x13
        for (int dx = -s; dx <= s; dx++)
            for (int dz = -s; dz <= s; dz++)
                for (int dy = -1; dy <= 6; dy++) {
                    BlockPos p = o.offset(dx, dy, dz);
                    boolean wall = Math.abs(dx) == s || Math.abs(dz) == s;
                    BlockState st;
                    // Only == 0 is tested, so the checker pattern holds even though Java's % gives
                    // -1 for odd negative sums.
                    if (dy == -1) st = ((dx + dz) % 2 == 0) ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : Blocks.DARK_OAK_PLANKS.defaultBlockState(); // checkered floor
                    else if (dy == 6) st = (dx % 4 == 0 && dz % 4 == 0) ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.BLACK_CONCRETE.defaultBlockState();  // lit grid ceiling, roof level
                    else if (wall) {
                        boolean corner = Math.abs(dx) == s && Math.abs(dz) == s;
                        if (corner) st = Blocks.BLACK_CONCRETE.defaultBlockState();                // solid corner pillars
                        else if (dy == 0) st = Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();   // neon trim at the floor base
                        else if (dy == 5) st = Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();   // glowing band just under the roof
                        else st = (dz == -s) ? Blocks.GLASS.defaultBlockState() : Blocks.BLACK_STAINED_GLASS.defaultBlockState(); // north glass wall, rest tinted for privacy
                    } else st = Blocks.AIR.defaultBlockState();
                    put(sl, p, st);
                }
        // bed facing south: head at (-4,3), foot at (-4,2)
        put(sl, o.offset(-4, 0, 3), Blocks.PURPLE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.HEAD));
        put(sl, o.offset(-4, 0, 2), Blocks.PURPLE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.FOOT));
        // a barrel beside the bed + a lantern on top
        put(sl, o.offset(-5, 0, 3), Blocks.BARREL.defaultBlockState());
        put(sl, o.offset(-5, 1, 3), Blocks.LANTERN.defaultBlockState());
        // storage wall along the south side (z=5): a barrel with a chest on top per slot
        for (int dx = -2; dx <= 2; dx++) { put(sl, o.offset(dx, 0, 5), Blocks.BARREL.defaultBlockState()); put(sl, o.offset(dx, 1, 5), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)); }
        // work row along the east wall: smoker, furnace, crafting table, cauldron, smithing table
        put(sl, o.offset(5, 0, 4), Blocks.SMOKER.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.WEST));
        put(sl, o.offset(5, 0, 3), Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.WEST));
        put(sl, o.offset(5, 0, 2), Blocks.CRAFTING_TABLE.defaultBlockState());
        put(sl, o.offset(5, 0, 1), Blocks.WATER_CAULDRON.defaultBlockState());
        put(sl, o.offset(5, 0, 0), Blocks.SMITHING_TABLE.defaultBlockState());
        // stair seats at x=-2 + a slab table
        for (int dz = -2; dz <= 0; dz++) put(sl, o.offset(-2, 0, dz), Blocks.CRIMSON_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST));
        put(sl, o.offset(0, 0, -1), Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState());
        // counter at x=3 with cyan glass above
        for (int dz = -2; dz <= 0; dz++) {
            put(sl, o.offset(3, 0, dz), Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
            put(sl, o.offset(3, 1, dz), Blocks.BLACK_CONCRETE.defaultBlockState());   // counter body, ~1 block tall
            put(sl, o.offset(3, 2, dz), Blocks.CYAN_STAINED_GLASS.defaultBlockState());
        }
        // warm carpet rug down the central aisle
        for (int dx = -1; dx <= 2; dx++) for (int dz = -3; dz <= 1; dz++) if (sl.getBlockState(o.offset(dx, 0, dz)).isAir()) put(sl, o.offset(dx, 0, dz), Blocks.PURPLE_CARPET.defaultBlockState());
        // greenery + a jukebox + an ender chest (private stash)
        put(sl, o.offset(-5, 0, -5), Blocks.POTTED_BAMBOO.defaultBlockState());
        put(sl, o.offset(5, 0, -5), Blocks.POTTED_CHERRY_SAPLING.defaultBlockState());
        BlockPos box = o.offset(-5, 0, -2); put(sl, box, Blocks.JUKEBOX.defaultBlockState());
        if (sl.getBlockEntity(box) instanceof net.minecraft.world.level.block.entity.JukeboxBlockEntity jb) jb.setTheItem(new ItemStack(Items.MUSIC_DISC_OTHERSIDE));   // pre-loaded with a disc
        put(sl, o.offset(-5, 0, -3), Blocks.ENDER_CHEST.defaultBlockState());
    }

    /** A random starter katana at tier 0, or an iron sword if none is registered. */
    static ItemStack katana(ServerPlayer sp) {
        Item[] pool = {ExtraContent.KATANA, ExtraContent.KATANA_RED, ExtraContent.KATANA_GREEN, ExtraContent.KATANA_YELLOW};
        Item k = pool[sp.getRandom().nextInt(pool.length)];
        // A null pool entry falls back to the base katana. If that is also null, an iron sword is
        // returned.
        if (k == null) k = ExtraContent.KATANA;                              // fall back to the base katana if a skin is missing
        if (k == null) return new ItemStack(net.minecraft.world.item.Items.IRON_SWORD); // last-ditch safety
        ItemStack s = new ItemStack(k);
        ExtraEvents.setTier(s, 0);
        return s;
    }
}
