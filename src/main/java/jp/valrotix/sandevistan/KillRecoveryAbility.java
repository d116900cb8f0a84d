/*
 * Heals a player with kill recovery installed by 7.5% of maximum health, e.g. 1.5 for a maximum of
 * 20.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;

public final class KillRecoveryAbility {
    private KillRecoveryAbility() {
    }

    public static void onEnemyNeutralized(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.KILL_RECOVERY)) {
            return;
        }
        player.heal(player.getMaxHealth() * 0.075F);
    }
}
