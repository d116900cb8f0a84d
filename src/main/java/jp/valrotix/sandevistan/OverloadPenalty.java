/*
 * Every 100 ticks, a living server player with positive overload gains 1 point of cyberpsychosis
 * progress in persistent data, capped at 100. On reaching 100 it stores a pending deadline 60 game
 * ticks ahead and sends two chat messages. The deadline key is not cleared here, so the messages
 * are sent only while no deadline is stored.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class OverloadPenalty {
    static final int INTERVAL = 100;
    static final float GAIN = 1.0F;

    private static final String KEY = "sandevistan.cyberpsychosis";
    private static final String PENDING_UNTIL = "sandevistan.cyberpsychosis_pending_until";
    private static final long PENDING_TICKS = 60L;

    private OverloadPenalty() {}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        if (player.tickCount % INTERVAL != 0
                || CyberpsychosisManager.overload(player) <= 0) return;
        float current = CyberpsychosisManager.progress(player);
        if (current >= 100.0F) return;
        // E.g. progress 99.5 becomes 100, which triggers the pending step below.
        float updated = Math.min(100.0F, current + GAIN);
        player.getPersistentData().putFloat(KEY, updated);
        if (updated >= 100.0F && !player.getPersistentData().contains(PENDING_UNTIL)) {
            player.getPersistentData().putLong(PENDING_UNTIL, player.level().getGameTime() + PENDING_TICKS);
            player.displayClientMessage(Component.translatable("message.sandevistan.humanity_loss"), false);
            player.displayClientMessage(Component.translatable("message.sandevistan.cyberpsychosis_title"), false);
        }
    }
}
