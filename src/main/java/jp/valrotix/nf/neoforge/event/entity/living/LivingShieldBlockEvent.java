/*
 * Wraps Forge's shield-block event and maps blocking onto its cancel flag, while the damage values
 * stay on the Forge event.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/** NeoForge {@code LivingShieldBlockEvent} → Forge {@code ShieldBlockEvent}; "blocked" is the inverse of cancelled. */
public class LivingShieldBlockEvent extends LivingEvent {
    private final ShieldBlockEvent forge;

    public LivingShieldBlockEvent(ShieldBlockEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public DamageSource getDamageSource() { return forge.getDamageSource(); }
    /**
     * For example, a Forge event that isn't cancelled gives true; after setBlocked(false) cancels
     * it, this returns false.
     */
    public boolean getBlocked() { return !forge.isCanceled(); }
    public void setBlocked(boolean blocked) { forge.setCanceled(!blocked); }
    public float getBlockedDamage() { return forge.getBlockedDamage(); }
    public void setBlockedDamage(float damage) { forge.setBlockedDamage(damage); }
    public float getOriginalBlockedDamage() { return forge.getOriginalBlockedDamage(); }
}
