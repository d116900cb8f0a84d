/*
 * Keeps a persisted set of clinic block positions, stored packed as longs. It answers whether a
 * position lies within 128 blocks horizontally of any claimed clinic.
 */
package jp.valrotix.sandevistan;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class ClinicSavedData extends SavedData {
    private static final String NAME = "sandevistan_ripperdoc_clinics";
    /**
     * Loading ignores the registry provider and reads the tag only.
     */
    private static final SavedData.Factory<ClinicSavedData> FACTORY = new SavedData.Factory<>(ClinicSavedData::new, (tag, provider) -> load(tag), DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Set<Long> clinics = new HashSet<>();

    public static ClinicSavedData get(ServerLevel level) {
        // Always uses the overworld's storage, so one set is shared whatever level is passed.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Compares X and Z only, over every entry, and ignores Y and dimension. A clinic at (0,0) and
     * a position at (100,80) give 10000 + 6400 = 16400, which exceeds 16384, so the result is
     * false.
     */
    public boolean hasNear(BlockPos pos) {
        for (long packed : clinics) {
            BlockPos other = BlockPos.of(packed);
            long dx = other.getX() - pos.getX();
            long dz = other.getZ() - pos.getZ();
            if (dx * dx + dz * dz <= 128L * 128L) {
                return true;
            }
        }
        return false;
    }

    public void claim(BlockPos pos) {
        // Marks the data dirty only when the position is new, so a repeated claim causes no save.
        if (clinics.add(pos.asLong())) {
            setDirty();
        }
    }

    private static ClinicSavedData load(CompoundTag tag) {
        ClinicSavedData data = new ClinicSavedData();
        // A missing key gives an empty array, so a new or empty tag loads with no clinics.
        long[] values = tag.getLongArray("Clinics");
        for (long value : values) {
            data.clinics.add(value);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLongArray("Clinics", clinics.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
