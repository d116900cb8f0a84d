/*
 * Wraps a Forge EntityAttributeModificationEvent, letting code add attributes to living entity
 * types with or without an explicit value, check whether a type already has an attribute, and list
 * the types. Every call goes directly to the wrapped event.
 */
package jp.valrotix.nf.neoforge.event.entity;

import java.util.List;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** NeoForge {@code EntityAttributeModificationEvent}, backed by the Forge original. */
public class EntityAttributeModificationEvent extends Event {
    private final net.minecraftforge.event.entity.EntityAttributeModificationEvent event;

    public EntityAttributeModificationEvent(
            net.minecraftforge.event.entity.EntityAttributeModificationEvent event) {
        this.event = event;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute,
            double value) {
        event.add(entityType, attribute, value);
    }

    /**
     * Same as the three-argument add, but no value is passed on to the Forge event.
     */
    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        event.add(entityType, attribute);
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        return event.has(entityType, attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return event.getTypes();
    }
}
