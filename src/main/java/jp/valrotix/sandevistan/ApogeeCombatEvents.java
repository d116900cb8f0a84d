/*
 * Adjusts combat for server players whose normal Apogee mode is active in SandevistanAbility.
 * Their outgoing damage is raised by 20%, with a further 20% roll on top. Separately, every kill
 * by any server player is passed on to SandevistanAbility.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class ApogeeCombatEvents {
    private ApogeeCombatEvents() {
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        // The attacker is the entity behind the damage source, so projectiles fired by the player
        // also qualify.
        if (event.getEntity().level().isClientSide
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !SandevistanAbility.isNormalApogeeActive(player)) {
            return;
        }
        // Example: 10 damage becomes 12, and with the 20% roll it becomes 14.4, an overall factor
        // of 1.44.
        float damage = event.getNewDamage() * 1.20F;
        if (player.getRandom().nextFloat() < 0.20F) {
            damage *= 1.20F;
        }
        event.setNewDamage(damage);
    }

    @SubscribeEvent
    public static void onEnemyNeutralized(LivingDeathEvent event) {
        // Kills are forwarded whether or not Apogee is active; any check for that is left to
        // SandevistanAbility.
        if (!event.getEntity().level().isClientSide
                && event.getSource().getEntity() instanceof ServerPlayer player) {
            SandevistanAbility.onEnemyNeutralized(player);
        }
    }
}
