/*
 * Persists every tower's placement, build state, kill progress and quest flags as one SavedData
 * entry per level, fetched or created through get. create hands out increasing ids, and byId and
 * at look towers up by id or by world position. save writes each Tower as a compound tag, and load
 * rebuilds them from those tags. Code that changes a Tower's fields must call setDirty on the
 * owning TowerData for the change to be written.
 */
package jp.valrotix.arasakatower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;

/** 全タワーの状態（配置・建造進行・撃破数・進入フラグ）を保存する。 */
public final class TowerData extends SavedData {

    private static final String NAME = "arasakatower_towers";
    private static final Factory<TowerData> FACTORY = new Factory<>(TowerData::new, TowerData::load, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public static TowerData get(ServerLevel level) {
        // Returns the instance cached by the level's data storage under NAME, loading it through
        // load on first access or creating an empty one through TowerData::new.
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    private final List<Tower> towers = new ArrayList<>();
    /**
     * Next id to assign. It starts at 1 and only increases, so ids stay unique within one level's
     * data.
     */
    private int nextId = 1;

    public List<Tower> towers() { return towers; }

    /**
     * Marks the data dirty so the new tower is saved even if nothing else changes.
     */
    public Tower create(TowerPlacement placement) {
        Tower tower = new Tower();
        tower.id = nextId++;
        tower.placement = placement;
        towers.add(tower);
        setDirty();
        return tower;
    }

    public Tower byId(int id) {
        for (Tower tower : towers) {
            if (tower.id == id) return tower;
        }
        return null;
    }

    /**
     * Returns the first tower in list order whose placement contains pos, so with overlapping
     * placements the earlier-created tower wins; returns null if none matches.
     */
    public Tower at(BlockPos pos) {
        for (Tower tower : towers) {
            if (tower.placement.contains(pos)) return tower;
        }
        return null;
    }

    private static TowerData load(CompoundTag tag, HolderLookup.Provider registries) {
        TowerData data = new TowerData();
        // nextId is at least 1 and is then raised past the highest loaded id. A missing NextId
        // with towers 3 and 5 yields 6, so a stale counter cannot reuse an id.
        data.nextId = Math.max(1, tag.getInt("NextId"));
        ListTag list = tag.getList("Towers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            data.towers.add(Tower.load(list.getCompound(i)));
        }
        for (Tower t : data.towers) {
            data.nextId = Math.max(data.nextId, t.id + 1);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextId", nextId);
        ListTag list = new ListTag();
        for (Tower tower : towers) list.add(tower.save());
        tag.put("Towers", list);
        return tag;
    }

    public static final class Tower {
        public int id;
        public TowerPlacement placement;
        public boolean built;
        public long builtTime;
        /** 討伐目標となる配備総数。 */
        public int total = TowerExtras.KILLS_FOR_KEY;
        /** 撃破済み数。 */
        public int killed;
        /**
         * Maps the UUID of each soldier spawned for this tower to the block where it was spawned;
         * it is saved with the tower.
         */
        public final Map<UUID, BlockPos> pending = new HashMap<>();
        /**
         * Not written by save, so it is empty after a reload.
         */
        public final Map<UUID, Integer> missingAudits = new HashMap<>();
        public boolean elevatorKeyIssued;
        public boolean adamDefeated;
        public UUID adamUuid;
        public boolean officeKeyIssued;
        public boolean doorOpened;
        public boolean completed;
        /**
         * Also not written by save; it is zero after a reload.
         */
        public int arenaTicks;

        /**
         * True once killed reaches total; with a total of 0 it is true immediately.
         */
        public boolean cleared() { return killed >= total; }

        /**
         * The origin is packed with BlockPos.asLong and the rotation is stored by enum name,
         * matching how load rebuilds the placement; adamUuid is written only when set.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putLong("Origin", placement.origin().asLong());
            tag.putString("Rotation", placement.rotation().name());
            tag.putBoolean("Built", built);
            tag.putLong("BuiltTime", builtTime);
            tag.putInt("Total", total);
            tag.putInt("Killed", killed);
            ListTag list = new ListTag();
            pending.forEach((uuid, pos) -> {
                CompoundTag t = new CompoundTag();
                t.putUUID("U", uuid);
                t.putLong("P", pos.asLong());
                list.add(t);
            });
            tag.put("Pending", list);
            tag.putBoolean("ElevatorKey", elevatorKeyIssued);
            tag.putBoolean("AdamDefeated", adamDefeated);
            if (adamUuid != null) tag.putUUID("Adam", adamUuid);
            tag.putBoolean("OfficeKey", officeKeyIssued);
            tag.putBoolean("DoorOpened", doorOpened);
            tag.putBoolean("Completed", completed);
            return tag;
        }

        static Tower load(CompoundTag tag) {
            Tower tower = new Tower();
            tower.id = tag.getInt("Id");
            Rotation rotation;
            try {
                // An unrecognised or missing rotation name falls back to Rotation.NONE instead of
                // failing the load.
                rotation = Rotation.valueOf(tag.getString("Rotation"));
            } catch (IllegalArgumentException e) {
                rotation = Rotation.NONE;
            }
            tower.placement = new TowerPlacement(BlockPos.of(tag.getLong("Origin")), rotation);
            tower.built = tag.getBoolean("Built");
            tower.builtTime = tag.getLong("BuiltTime");
            // A tag without Total keeps the default target rather than 0, which would make
            // cleared() true at once.
            tower.total = tag.contains("Total") ? tag.getInt("Total") : TowerExtras.KILLS_FOR_KEY;
            tower.killed = tag.getInt("Killed");
            ListTag list = tag.getList("Pending", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                tower.pending.put(t.getUUID("U"), BlockPos.of(t.getLong("P")));
            }
            tower.elevatorKeyIssued = tag.getBoolean("ElevatorKey");
            tower.adamDefeated = tag.getBoolean("AdamDefeated");
            if (tag.hasUUID("Adam")) tower.adamUuid = tag.getUUID("Adam");
            tower.officeKeyIssued = tag.getBoolean("OfficeKey");
            tower.doorOpened = tag.getBoolean("DoorOpened");
            tower.completed = tag.getBoolean("Completed");
            return tower;
        }
    }
}
