/*
 * Wraps a Forge target-change event so handlers can read and replace the target through it. Each
 * accessor reads or writes the held Forge event on every call, so nothing is cached here.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/**
 * NeoForge {@code LivingChangeTargetEvent}, forwarding straight to Forge's {@code LivingChangeTargetEvent}.
 */
public class LivingChangeTargetEvent extends LivingEvent {
    private final net.minecraftforge.event.entity.living.LivingChangeTargetEvent forge;

    public LivingChangeTargetEvent(net.minecraftforge.event.entity.living.LivingChangeTargetEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public LivingEntity getNewAboutToBeSetTarget() { return forge.getNewTarget(); }
    /**
     * Writes through to Forge, so later listeners of the Forge event see the replacement target.
     */
    public void setNewAboutToBeSetTarget(LivingEntity target) { forge.setNewTarget(target); }
    public LivingEntity getOriginalAboutToBeSetTarget() { return forge.getOriginalTarget(); }
}
