/*
 * When a player with Axolotl installed neutralizes an enemy, all their cyberware cooldowns are
 * reduced, sparks are shown and an action-bar message is sent.
 */
package jp.valrotix.sandevistan;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class AxolotlAbility {
    private static final double COOLDOWN_REDUCTION = 0.075D;

    private AxolotlAbility() {
    }

    public static void onEnemyNeutralized(ServerPlayer player) {
        // Without Axolotl, the kill is ignored completely, with no cooldown change and no effects.
        if (!CyberwareData.installed(player, CyberwareData.Type.AXOLOTL)) {
            return;
        }
        CyberwareCooldownReducer.reduceAll(player, COOLDOWN_REDUCTION);
        // Fourteen spark particles appear around the player's upper body, about one block above
        // their feet.
        player.serverLevel().sendParticles(
                ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0D, player.getZ(), 14, 0.35D, 0.5D, 0.35D, 0.03D);
        player.displayClientMessage(Component.translatable("message.sandevistan.axolotl_trigger"), true);
    }
}
