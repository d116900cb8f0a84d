package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;

/** Stand-in for Forge's {@code LivingEvent}: an event about a living entity, with its jump and visibility events. */
public class LivingEvent extends EntityEvent {
    public LivingEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }

    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) { super(entity); }
    }

    /** How visible the entity is to {@code lookingEntity}; listeners multiply the modifier. */
    public static class LivingVisibilityEvent extends LivingEvent {
        private final Entity lookingEntity;
        private double visibilityModifier;

        public LivingVisibilityEvent(LivingEntity entity, Entity lookingEntity, double originalMultiplier) {
            super(entity);
            this.lookingEntity = lookingEntity;
            this.visibilityModifier = originalMultiplier;
        }

        public void modifyVisibility(double modifier) { visibilityModifier *= modifier; }
        public double getVisibilityModifier() { return visibilityModifier; }
        public Entity getLookingEntity() { return lookingEntity; }
    }
}
