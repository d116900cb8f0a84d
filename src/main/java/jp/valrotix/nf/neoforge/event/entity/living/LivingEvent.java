/*
 * Base for events about a living entity: it keeps the entity typed as LivingEntity and hands the
 * Forge event and the entity to EntityEvent. The nested variants wrap Forge's jump and visibility
 * events, and subclasses pass in the Forge event they wrap together with its entity.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

import jp.valrotix.nf.neoforge.event.entity.EntityEvent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Merged view of NeoForge's {@code LivingEvent} hierarchy; variants live as nested classes.
 */
public abstract class LivingEvent extends EntityEvent {
    /**
     * Stored separately so that getEntity can return the narrower LivingEntity type without a
     * cast.
     */
    private final LivingEntity living;

    protected LivingEvent(Event forge, LivingEntity living) {
        super(forge, living);
        this.living = living;
    }

    @Override public LivingEntity getEntity() { return living; }

    /**
     * Adds no state of its own; all of its data comes from the base class.
     */
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent forge) {
            super(forge, forge.getEntity());
        }
    }

    public static class LivingVisibilityEvent extends LivingEvent {
        private final net.minecraftforge.event.entity.living.LivingEvent.LivingVisibilityEvent forge;

        public LivingVisibilityEvent(net.minecraftforge.event.entity.living.LivingEvent.LivingVisibilityEvent forge) {
            super(forge, forge.getEntity());
            this.forge = forge;
        }

        /**
         * The change is applied to the Forge event, so getVisibilityModifier reflects it
         * afterward.
         */
        public void modifyVisibility(double modifier) { forge.modifyVisibility(modifier); }
        public double getVisibilityModifier() { return forge.getVisibilityModifier(); }
        public Entity getLookingEntity() { return forge.getLookingEntity(); }
    }
}
