/*
 * Persists one world-wide slot holding the UUID of the Adam Smasher currently counted as naturally
 * spawned. get always loads it from the overworld's data storage, whichever level is passed, so
 * every dimension shares the slot. claim, release and canNaturalSpawn read and change the slot,
 * and any change is marked dirty for saving.
 */
package jp.valrotix.sandevistan;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class AdamNaturalSpawnData extends SavedData {
    private static final String DATA_NAME = "sandevistan_adam_natural_spawn";
    private static final String ACTIVE_UUID_KEY = "ActiveAdamUuid";
    private static final SavedData.Factory<AdamNaturalSpawnData> FACTORY = new SavedData.Factory<>(
            AdamNaturalSpawnData::new,
            (tag, registries) -> load(tag),
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private UUID activeAdamUuid;

    public static AdamNaturalSpawnData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public boolean canNaturalSpawn() {
        return this.activeAdamUuid == null;
    }

    /**
     * Succeeds when the slot is empty, storing the UUID, or when it already holds this same UUID,
     * which changes nothing. It fails only for a different UUID.
     */
    public boolean claim(UUID adamUuid) {
        if (this.activeAdamUuid != null && !this.activeAdamUuid.equals(adamUuid)) {
            return false;
        }
        if (this.activeAdamUuid == null) {
            this.activeAdamUuid = adamUuid;
            this.setDirty();
        }
        return true;
    }

    public void release(UUID adamUuid) {
        if (this.activeAdamUuid != null && this.activeAdamUuid.equals(adamUuid)) {
            this.activeAdamUuid = null;
            this.setDirty();
        }
    }

    private static AdamNaturalSpawnData load(CompoundTag tag) {
        AdamNaturalSpawnData data = new AdamNaturalSpawnData();
        if (tag.hasUUID(ACTIVE_UUID_KEY)) {
            data.activeAdamUuid = tag.getUUID(ACTIVE_UUID_KEY);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty slot writes no key, and load then leaves the field null, so natural spawning is
        // open again after a reload.
        if (this.activeAdamUuid != null) {
            tag.putUUID(ACTIVE_UUID_KEY, this.activeAdamUuid);
        }
        return tag;
    }
}
