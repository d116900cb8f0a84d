/*
 * Caches per-entity cyberware bitmasks received through apply and answers installed checks from
 * them, deferring to CyberwareData.clientInstalled for players with no cached mask.
 */
package jp.valrotix.sandevistan.client;

import java.util.HashMap;
import java.util.Map;

import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.world.entity.player.Player;

public final class CyberMaskClient {

    private static final Map<Integer, Integer> MASKS = new HashMap<>();

    private CyberMaskClient() {}

    public static void apply(int id, int mask) {
        MASKS.put(id, mask);
    }

    public static boolean installed(Player player, int bit, CyberwareData.Type type) {
        Integer mask = MASKS.get(player.getId());
        if (mask == null) {
            return CyberwareData.clientInstalled(player, type);
        }
        // For example, mask 0b101 with bit 0b100 reports installed.
        return (mask & bit) != 0;
    }
}
