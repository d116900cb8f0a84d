package net.minecraft.network.syncher;

/** Stand-in for Minecraft's {@code SyncedDataHolder}: told when a synced value changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
