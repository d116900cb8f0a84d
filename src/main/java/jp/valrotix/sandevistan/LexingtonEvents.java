/*
 * Routes server-side player input to the handgun. A left click on an entity, or the start of a
 * left click on a block, fires it instead of attacking or breaking. Every server player tick also
 * advances any reload in progress.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class LexingtonEvents {
    private LexingtonEvents() {
    }

    @SubscribeEvent
    public static void fireAtEntity(AttackEntityEvent event) {
        if (!(event.getEntity().level().isClientSide) && event.getEntity() instanceof ServerPlayer player && player.getMainHandItem().is(SandevistanMod.LEXINGTON.get())) {
            // Cancelling stops the normal melee hit, so the click only fires.
            event.setCanceled(true);
            LexingtonAbility.fire(player);
        }
    }

    @SubscribeEvent
    public static void fireAtBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action fires, so one click yields one shot rather than one per stage of
        // the block click.
        if (!(event.getEntity().level().isClientSide) && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START && event.getEntity() instanceof ServerPlayer player && player.getMainHandItem().is(SandevistanMod.LEXINGTON.get())) {
            event.setCanceled(true);
            LexingtonAbility.fire(player);
        }
    }

    @SubscribeEvent
    public static void finishReload(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LexingtonAbility.tickReload(player);
        }
    }

}
