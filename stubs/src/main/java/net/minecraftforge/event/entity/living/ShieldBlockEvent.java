package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Forge's {@code ShieldBlockEvent}: a shield block about to happen (cancelable). */
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalBlockedDamage;
    private float blockedDamage;

    /**
     * Unlike Forge, this stub keeps no flag for whether the shield takes damage.
     */
    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blockedDamage) {
        super(blocker);
        this.source = source;
        this.originalBlockedDamage = blockedDamage;
        this.blockedDamage = blockedDamage;
    }

    @Override public boolean isCancelable() { return true; }
    public DamageSource getDamageSource() { return source; }
    public float getOriginalBlockedDamage() { return originalBlockedDamage; }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float damage) { blockedDamage = damage; }
}
