/*
 * Wraps a Forge EntityAttributeCreationEvent so an attribute supplier given for a living entity
 * type is put directly into the wrapped event.
 */
package jp.valrotix.nf.neoforge.event.entity;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** NeoForge {@code EntityAttributeCreationEvent}, backed by the Forge original. */
public class EntityAttributeCreationEvent extends Event {
    private final net.minecraftforge.event.entity.EntityAttributeCreationEvent event;

    public EntityAttributeCreationEvent(
            net.minecraftforge.event.entity.EntityAttributeCreationEvent event) {
        this.event = event;
    }

    public void put(EntityType<? extends LivingEntity> entityType, AttributeSupplier supplier) {
        event.put(entityType, supplier);
    }
}
