/*
 * When a player with the Newton Module installed neutralizes an enemy, passes 0.0135 to both the
 * Sandevistan and the Berserk cooldown reducers, then shows electric sparks at chest height and an
 * action-bar message. Without the module it does nothing.
 */
package jp.valrotix.sandevistan;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class NewtonModuleAbility {
    private static final double COOLDOWN_REDUCTION = 0.0135D;

    private NewtonModuleAbility() {}

    public static void onEnemyNeutralized(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.NEWTON_MODULE)) return;
        SandevistanAbility.reduceCooldowns(player, COOLDOWN_REDUCTION);
        BerserkAbility.reduceCooldown(player, COOLDOWN_REDUCTION);
        player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 1.0D, player.getZ(), 5, 0.2D, 0.35D, 0.2D, 0.02D);
        player.displayClientMessage(Component.translatable("message.sandevistan.newton_module_trigger"), true);
    }
}
