/*
 * Blocks the normal right-click use of every deck item. At HIGHEST priority the event is cancelled
 * with a FAIL result before lower-priority listeners act on it. The event fires on both sides, and
 * the hint message is sent only from the server, so the player sees it once.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.sandevistan.cyberdeck.DeckItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;

/**
 * Right-clicking a deck item is cancelled and the player is told to use it
 * on the table instead.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class DeckOnTable {
    private DeckOnTable() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickItem e) {
        if (!(e.getItemStack().getItem() instanceof DeckItems.DeckItem)) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
        if (!e.getLevel().isClientSide)
            e.getEntity().displayClientMessage(
                    Component.translatable("message.sandevistan.deck_on_table")
                            .withStyle(ChatFormatting.YELLOW), true);
    }
}
