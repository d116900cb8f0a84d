package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's {@code EntityAttributeModificationEvent}: extra attributes for existing
 * entity types, collected per type for the host to apply.
 */
public class EntityAttributeModificationEvent extends Event {
    private final List<EntityType<? extends LivingEntity>> types;
    private final Map<EntityType<? extends LivingEntity>, Map<Holder<Attribute>, Double>> added = new HashMap<>();

    public EntityAttributeModificationEvent(List<EntityType<? extends LivingEntity>> types) {
        this.types = types;
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute, double value) {
        added.computeIfAbsent(type, t -> new HashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        add(type, attribute, attribute.value().getDefaultValue());
    }

    public boolean has(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        // Only attributes added through this event count here; Forge's check also sees the type's
        // default attributes.
        return added.getOrDefault(type, Map.of()).containsKey(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() { return types; }
    public Map<EntityType<? extends LivingEntity>, Map<Holder<Attribute>, Double>> getAdded() { return added; }
}
