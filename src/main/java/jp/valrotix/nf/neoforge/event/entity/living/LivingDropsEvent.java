/*
 * Wraps a Forge drops event and forwards each query to it on every call; this class caches
 * nothing.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * NeoForge {@code LivingDropsEvent} → Forge {@code LivingDropsEvent}. {@code getDrops()} hands back
 * Forge's own collection.
 */
public class LivingDropsEvent extends LivingEvent {
    private final net.minecraftforge.event.entity.living.LivingDropsEvent forge;

    public LivingDropsEvent(net.minecraftforge.event.entity.living.LivingDropsEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public DamageSource getSource() { return forge.getSource(); }
    /**
     * No copy is made, so adding or removing items in the returned collection changes the drops
     * that the Forge event itself holds.
     */
    public Collection<ItemEntity> getDrops() { return forge.getDrops(); }
    public boolean isRecentlyHit() { return forge.isRecentlyHit(); }
}
