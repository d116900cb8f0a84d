package jp.valrotix.nf.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;

/**
 * NeoForge {@code LivingDamageEvent} → Forge {@code LivingDamageEvent}. The original damage is the
 * Forge amount captured when this wrapper is created; the new damage is Forge's current amount.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    protected final net.minecraftforge.event.entity.living.LivingDamageEvent forge;
    private final float original;

    /**
     * Shared by Pre and Post; only Pre exposes a setter, so Post handlers can read the amount but
     * not change it.
     */
    protected LivingDamageEvent(net.minecraftforge.event.entity.living.LivingDamageEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
        // Captured once here, so it never changes. Example: Forge holds 6 when wrapped and a Pre
        // handler sets 4; getOriginalDamage stays 6, getNewDamage returns 4.
        this.original = forge.getAmount();
    }

    public DamageSource getSource() { return forge.getSource(); }
    public float getOriginalDamage() { return original; }
    public float getNewDamage() { return forge.getAmount(); }

    /** {@code newDamage} is mutable here. */
    public static class Pre extends LivingDamageEvent {
        public Pre(net.minecraftforge.event.entity.living.LivingDamageEvent event) { super(event); }
        public void setNewDamage(float damage) { forge.setAmount(damage); }
    }

    /** Read-only view of the damage. */
    public static class Post extends LivingDamageEvent {
        public Post(net.minecraftforge.event.entity.living.LivingDamageEvent event) { super(event); }
    }
}
