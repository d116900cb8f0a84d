/*
 * Wraps a Forge death event, passing it and its entity to the living-event base, and reads the
 * damage source from the held Forge event on each call.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;

/** NeoForge {@code LivingDeathEvent} → Forge {@code LivingDeathEvent}. */
public class LivingDeathEvent extends LivingEvent {
    private final net.minecraftforge.event.entity.living.LivingDeathEvent forge;

    public LivingDeathEvent(net.minecraftforge.event.entity.living.LivingDeathEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public DamageSource getSource() { return forge.getSource(); }
}
