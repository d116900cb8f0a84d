/*
 * Routes player input to AiasAbility. A left click on an entity, or the start of a left click on a
 * block, fires the held AIAS instead of attacking or mining. Every server player tick advances any
 * reload.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class AiasEvents {
    private AiasEvents() {}

    @SubscribeEvent
    public static void fireAtEntity(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.getMainHandItem().is(SandevistanMod.AIAS.get())) {
            return;
        }

        // Cancelling stops the normal melee hit, so only the shot lands.
        event.setCanceled(true);
        AiasAbility.fire(player);
    }

    @SubscribeEvent
    public static void fireAtBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action fires, so the later actions of the same click on a block do not
        // fire again.
        if (event.getEntity().level().isClientSide || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.getMainHandItem().is(SandevistanMod.AIAS.get())) {
            return;
        }

        event.setCanceled(true);
        AiasAbility.fire(player);
    }

    @SubscribeEvent
    public static void finishReload(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AiasAbility.tickReload(player);
        }
    }
}
