package jp.valrotix.nf.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * NeoForge {@code LivingIncomingDamageEvent}. Keeps its own source and amount rather than forwarding
 * to a Forge event; the amount starts at the original value and can be changed.
 */
public class LivingIncomingDamageEvent extends LivingEvent {
    private final net.minecraft.world.damagesource.DamageSource source;
    private final float original;
    private float amount;

    /**
     * The Forge event only reaches the base class; source and amount live here, so setAmount never
     * writes back to Forge.
     */
    public LivingIncomingDamageEvent(Event forge, LivingEntity living, DamageSource source, float amount) {
        super(forge, living);
        this.source = source;
        // Fixed at construction. Example: built with 5, then setAmount(2) gives getAmount 2 while
        // getOriginalAmount stays 5.
        this.original = amount;
        this.amount = amount;
    }

    public DamageSource getSource() { return source; }
    public float getAmount() { return amount; }
    public float getOriginalAmount() { return original; }
    public void setAmount(float amount) { this.amount = amount; }
}
