package jp.valrotix.nf.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;

/** NeoForge {@code AttackEntityEvent} → Forge {@code AttackEntityEvent}; the target is captured at construction. */
public class AttackEntityEvent extends PlayerEvent {
    private final Entity target;

    public AttackEntityEvent(net.minecraftforge.event.entity.player.AttackEntityEvent forge) {
        super(forge, forge.getEntity());
        // Read once here, so getTarget keeps returning this reference even if the Forge event's
        // target later changes.
        this.target = forge.getTarget();
    }

    public Entity getTarget() { return target; }
}
