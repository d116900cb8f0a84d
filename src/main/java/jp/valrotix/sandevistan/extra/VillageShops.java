package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which services each village has for sale.
 *
 * Every village gets 1-3 of the three trades (Clinic, Guns, Den).  The masks
 * are rolled lazily the first time each village is seen, which keeps worldgen
 * untouched and means the data only ever grows.
 */
public final class VillageShops extends SavedData {

    public static final int CLINIC = 0, GUNS = 1, DEN = 2;

    static final int RANGE = 160; // positions within this many blocks share one village entry

    private static final Factory<VillageShops> FACTORY =
            new Factory<>(VillageShops::new, (tag, hp) -> load(tag), null);
    /**
     * Each entry holds a village centre "x", "z" and a trade mask "m".
     */
    final ListTag villages = new ListTag();

    static VillageShops get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "sandevistan_village_shops");
    }

    static VillageShops load(CompoundTag tag) {
        VillageShops s = new VillageShops();
        s.villages.addAll(tag.getList("V", Tag.TAG_COMPOUND));
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider hp) {
        tag.put("V", villages);
        return tag;
    }

    /** Is this trade on offer at this village?  Rolls the mask on first contact. */
    public static boolean allowed(ServerLevel level, BlockPos center, int kind) {
        VillageShops s = get(level);
        for (int i = 0; i < s.villages.size(); i++) {
            CompoundTag v = s.villages.getCompound(i);
            // Scans in insertion order. Where ranges overlap, the oldest entry within 160 blocks
            // wins.
            if (Math.hypot(v.getInt("x") - center.getX(), v.getInt("z") - center.getZ()) < RANGE) {
                // Bit n of the mask stands for trade n: CLINIC 1, GUNS 2, DEN 4.
                return (v.getInt("m") >> kind & 1) != 0;
            }
        }
        // First visit: decide which trades this place has, and remember it.
        List<Integer> kinds = new ArrayList<>(List.of(CLINIC, GUNS, DEN));
        // Mixes in the level's random, so the same seed and position can still roll differently.
        Collections.shuffle(kinds, new Random(level.getSeed() ^ center.asLong()
                ^ level.random.nextLong()));
        int keep = 1 + level.random.nextInt(3); // 1..3
        int mask = 0;
        // Takes the first keep kinds of the shuffled list. Example: order [DEN, CLINIC, GUNS] with
        // keep 2 gives 4|1 = mask 5.
        for (int i = 0; i < keep; i++) mask |= 1 << kinds.get(i);
        CompoundTag v = new CompoundTag();
        v.putInt("x", center.getX());
        v.putInt("z", center.getZ());
        v.putInt("m", mask);
        s.villages.add(v);
        // Marks the data dirty so the new entry is saved.
        s.setDirty();
        return (mask >> kind & 1) != 0;
    }
}
