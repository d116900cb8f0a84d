/*
 * Multiplies incoming damage by three when either the responsible entity or the direct entity of
 * the damage source is a MaxTac operator. Operators hitting other operators keep the normal
 * amount.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.world.damagesource.DamageSource;

/** MAXTAC隊員が与えるダメージの倍率(隊員同士には掛けない)。 */
@EventBusSubscriber(modid = "sandevistan")
public final class MaxTacDamage {

    /** 威力倍率。 */
    public static final float MULTIPLIER = 3.0F;

    private MaxTacDamage() {
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        boolean maxtacSrc = src.getEntity() instanceof MaxTacOperatorEntity
                || src.getDirectEntity() instanceof MaxTacOperatorEntity;
        if (maxtacSrc && !(event.getEntity() instanceof MaxTacOperatorEntity)) {
            // Example: a hit of 4 becomes 12.
            event.setAmount(event.getAmount() * MULTIPLIER);
        }
    }
}
