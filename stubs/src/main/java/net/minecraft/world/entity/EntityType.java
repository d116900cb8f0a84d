/*
 * Registers a few vanilla entity types in the entity registry and builds new types through a
 * Builder. Each type makes, loads or spawns its entities through its factory. A type's id is the
 * key the registry gives back for it, so unregistered types get a placeholder name.
 */
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's {@code EntityType}: a factory with a category and a size. Its id is the
 * key it was registered under in {@code BuiltInRegistries.ENTITY_TYPE}.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0, 0);
    public static final EntityType<TropicalFish> TROPICAL_FISH = vanilla("tropical_fish", TropicalFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.4F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0, 0);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ItemFrame> ITEM_FRAME = vanilla("item_frame", ItemFrame::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<SmallFireball> SMALL_FIREBALL = vanilla("small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange, updateInterval;
    private final boolean summonable;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange,
            int updateInterval, boolean summonable) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.summonable = summonable;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category, float w, float h) {
        // Every type here gets tracking range 10 and update interval 3, whereas the game sets
        // these per type; items and arrows, for example, have their own values.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(factory, category, EntityDimensions.scalable(w, h), 10, 3, true));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** A new entity of the type named by the tag's "id", loaded from the tag. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    /** As {@link #create(CompoundTag, Level)}, then the passengers under "Passengers"; the callback may veto (null). */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        Entity e = create(tag, level).map(after).orElse(null);
        if (e == null) return null;
        var passengers = tag.getList("Passengers", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < passengers.size(); i++) {
            Entity p = loadEntityRecursive(passengers.getCompound(i), level, after);
            if (p != null) p.startRiding(e, true);
        }
        return e;
    }

    /** A new entity of this type, not yet added to the level; null when the type can't be made. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /** Creates one at the block (bottom centre), lets the callback adjust it, finalizes a mob, and adds it. */
    public T spawn(ServerLevel level, Consumer<T> config, BlockPos pos, MobSpawnType spawnType, boolean alignToSurface,
            boolean invertY) {
        T e = create(level);
        if (e == null) return null;
        // With alignToSurface the entity is raised by one whole block and invertY is ignored; the
        // game instead works out the offset from the collision shape at the spot.
        e.moveTo(pos.getX() + 0.5, pos.getY() + (alignToSurface ? 1 : 0), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        if (config != null) config.accept(e);
        if (e instanceof Mob mob) mob.setSpawnType(spawnType);
        if (e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), spawnType, null);
        level.addFreshEntity(e);
        return e;
    }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return getDescriptionId(); }

    /** Stand-in for Minecraft's {@code EntityType.EntityFactory}. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Stand-in for Minecraft's {@code EntityType.Builder}. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5, updateInterval = 3;
        private boolean summonable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSummon() {
            summonable = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, summonable);
        }
    }
}
