package jp.valrotix.nf.neoforge.event.entity.living;

/** NeoForge {@code LivingHealEvent} → Forge {@code LivingHealEvent} — just a mutable heal amount. */
public class LivingHealEvent extends LivingEvent {
    private final net.minecraftforge.event.entity.living.LivingHealEvent forge;

    public LivingHealEvent(net.minecraftforge.event.entity.living.LivingHealEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public float getAmount() { return forge.getAmount(); }
    /**
     * No copy is kept here, so getAmount reflects a change made by an earlier listener.
     */
    public void setAmount(float amount) { forge.setAmount(amount); }
}
