/*
 * At the end of each entity tick, removes the Regeneration effect from player-derived cyberpsychos
 * whose source cyberware includes BERSERK.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.world.effect.MobEffects;

@EventBusSubscriber(modid = "sandevistan")
public final class PlayerCyberpsychoNoRegen {
    private PlayerCyberpsychoNoRegen() {
    }

    /**
     * Lowest priority runs this after other end-of-tick handlers, so Regeneration they add in the
     * same tick is removed as well.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removeAutomaticRegeneration(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof CyberpsychoEntity cyber
                && cyber.isPlayerCyberpsycho()
                && cyber.hasSourceCyberware(CyberwareData.Type.BERSERK)) {
            cyber.removeEffect(MobEffects.REGENERATION);
        }
    }
}
