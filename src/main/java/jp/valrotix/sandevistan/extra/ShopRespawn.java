/*
 * Keeps dead shopkeeper mobs in a saved queue for each level and brings them back after a delay.
 * When a shopkeeper dies, died snapshots its entity data without transient state and queues it
 * with a due game time and a home position that remember may have set earlier. Then tick respawns
 * due entries whose block is loaded. The queue survives restarts through save and load under key
 * "P".
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.eddies.Shop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

public final class ShopRespawn extends SavedData {

    // Respawn delay in ticks, overridable through a system property.
    public static final long RESPAWN = Long.getLong("sandevistan.shopRespawn", 6000L);
    /**
     * Prefix for three persistent-data keys, with suffixes _x, _y and _z.
     */
    static final String HOME = "sandevistan.shop_home";
    final ListTag pending = new ListTag();

    /**
     * computeIfAbsent returns the one instance stored for the level, creating it through FACTORY
     * when none exists, so died and tick work on the same list.
     */
    static ShopRespawn get(ServerLevel lvl) {
        return lvl.getDataStorage().computeIfAbsent(FACTORY, "sandevistan_shop_respawn");
    }

    private static final Factory<ShopRespawn> FACTORY =
            new Factory<>(ShopRespawn::new, (tag, lookup) -> load(tag), null);

    static ShopRespawn load(CompoundTag tag) {
        ShopRespawn out = new ShopRespawn();
        // Only compound elements under "P" are read, and a missing key gives an empty queue.
        out.pending.addAll(tag.getList("P", Tag.TAG_COMPOUND));
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.put("P", pending);
        return tag;
    }

    /**
     * Players never count, even when they carry the landlord tag.
     */
    public static boolean shopkeeper(Entity e) {
        return e instanceof LivingEntity && !(e instanceof Player)
                && (Shop.isShop(e) || e.getTags().contains("sande_landlord"));
    }

    static void remember(Entity shopkeeper) {
        CompoundTag data = shopkeeper.getPersistentData();
        // The first recorded position is kept, so later calls never move the home.
        if (!data.contains(HOME + "_x")) {
            data.putDouble(HOME + "_x", shopkeeper.getX());
            data.putDouble(HOME + "_y", shopkeeper.getY());
            data.putDouble(HOME + "_z", shopkeeper.getZ());
        }
    }

    static void died(ServerLevel lvl, LivingEntity shopkeeper) {
        CompoundTag full = new CompoundTag();
        shopkeeper.saveWithoutId(full);

        // These tags are dropped so that the copy is not given the dead mob's UUID, damage,
        // motion, effects or leash.
        for (String transient_ : new String[]{"UUID", "Health", "DeathTime", "HurtTime",
                "HurtByTimestamp", "Fire", "Motion", "active_effects", "ActiveEffects",
                "AbsorptionAmount", "FallDistance", "Leash"}) {
            full.remove(transient_);
        }

        // saveWithoutId leaves out "id", and loadEntityRecursive needs it to pick the entity type.
        full.putString("id", BuiltInRegistries.ENTITY_TYPE
                .getKey(shopkeeper.getType()).toString());

        CompoundTag data = shopkeeper.getPersistentData();
        CompoundTag entry = new CompoundTag();
        entry.put("E", full);
        // For example, a death at game time 1000 with the default delay of 6000 gives an "At" of
        // 7000.
        entry.putLong("At", lvl.getGameTime() + RESPAWN);
        // Falls back to the death position when remember never ran.
        entry.putDouble("X", data.contains(HOME + "_x") ? data.getDouble(HOME + "_x") : shopkeeper.getX());
        entry.putDouble("Y", data.contains(HOME + "_y") ? data.getDouble(HOME + "_y") : shopkeeper.getY());
        entry.putDouble("Z", data.contains(HOME + "_z") ? data.getDouble(HOME + "_z") : shopkeeper.getZ());
        entry.putFloat("R", shopkeeper.getYRot());

        ShopRespawn respawn = get(lvl);
        respawn.pending.add(entry);
        respawn.setDirty();
    }

    static void tick(ServerLevel lvl) {
        ShopRespawn respawn = get(lvl);
        if (respawn.pending.isEmpty()) return;

        long now = lvl.getGameTime();
        boolean changed = false;
        // Iterates backwards so that remove(i) does not shift entries not yet visited.
        for (int i = respawn.pending.size() - 1; i >= 0; i--) {
            CompoundTag entry = respawn.pending.getCompound(i);
            if (now < entry.getLong("At")) continue;

            double x = entry.getDouble("X"), y = entry.getDouble("Y"), z = entry.getDouble("Z");
            // An entry whose block is not loaded stays queued until that area loads.
            if (!lvl.isLoaded(BlockPos.containing(x, y, z))) continue;

            // Copying keeps the stored snapshot unchanged during loading.
            Entity spawned = EntityType.loadEntityRecursive(
                    entry.getCompound("E").copy(), lvl, e -> {
                        e.moveTo(x, y, z, entry.getFloat("R"), 0);
                        return e;
                    });
            // The entry is removed even when loading fails, so a failed entry is dropped rather
            // than retried.
            respawn.pending.remove(i);
            changed = true;

            // A result that is not a LivingEntity is never added to the level.
            if (spawned instanceof LivingEntity living) {
                living.setHealth(living.getMaxHealth());
                lvl.addFreshEntity(living);
                living.setHealth(living.getMaxHealth());
            }
        }
        // The data is marked dirty only when an entry was removed.
        if (changed) respawn.setDirty();
    }
}
