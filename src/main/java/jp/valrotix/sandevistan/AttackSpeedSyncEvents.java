/*
 * Runs the server's per-player attribute upkeep after every player tick: cyberware modifiers
 * first, then Berserk attributes, then Quantum Tuner processing only while Sandevistan is active.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class AttackSpeedSyncEvents {
    private AttackSpeedSyncEvents() {
    }

    @SubscribeEvent
    public static void sync(PlayerTickEvent.Post event) {
        // Client-side players are skipped, so all three updates run only on the server.
        if (event.getEntity() instanceof ServerPlayer player) {
            CyberwareData.updateModifiers(player);
            BerserkAbility.syncAttributes(player);
            if (SandevistanAbility.isActive(player)) {
                QuantumTunerAbility.tickDuringSandevistan(player);
            }
        }
    }
}
