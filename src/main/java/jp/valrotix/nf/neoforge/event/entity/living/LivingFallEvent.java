/*
 * Wraps a Forge fall event. Every getter and setter reads or writes the held Forge event directly,
 * so a distance or multiplier set by a handler replaces the value the Forge event holds.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

/** NeoForge {@code LivingFallEvent} → Forge {@code LivingFallEvent}, with mutable distance and damage multiplier. */
public class LivingFallEvent extends LivingEvent {
    private final net.minecraftforge.event.entity.living.LivingFallEvent forge;

    public LivingFallEvent(net.minecraftforge.event.entity.living.LivingFallEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public float getDistance() { return forge.getDistance(); }
    public void setDistance(float distance) { forge.setDistance(distance); }
    public float getDamageMultiplier() { return forge.getDamageMultiplier(); }
    public void setDamageMultiplier(float multiplier) { forge.setDamageMultiplier(multiplier); }
}
