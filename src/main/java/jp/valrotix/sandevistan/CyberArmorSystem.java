/*
 * Both entry points return the same server-independent value read from the player's attribute.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Reads a player's armor attribute, rounded and clamped to 0..{@value #MAX_ARMOR}.
 */
public final class CyberArmorSystem {
    public static final int MAX_ARMOR = 2000;

    private CyberArmorSystem() {
    }

    public static int clientArmor(Player player) {
        return currentArmor(player);
    }

    public static int serverArmor(Player player) {
        return currentArmor(player);
    }

    private static int currentArmor(Player player) {
        if (player == null) {
            return 0;
        }
        // A null player gives 0. Otherwise the value is rounded, then clamped, so 23.6 gives 24
        // and 2500 gives 2000.
        return Math.max(0, Math.min(MAX_ARMOR, (int) Math.round(player.getAttributeValue(Attributes.ARMOR))));
    }
}
