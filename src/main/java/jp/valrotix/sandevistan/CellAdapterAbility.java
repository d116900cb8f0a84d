/*
 * Computes the cell adapter's bonus from the player's experience level. The bonus shortens
 * recharge times, and energy weapons are recognised by their registry path.
 */
package jp.valrotix.sandevistan;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CellAdapterAbility {
    private CellAdapterAbility() {
    }

    /**
     * Zero without a cell adapter. Otherwise it is 0.5% per level, capped at 10% (reached at level
     * 20), so level 12 gives 0.06.
     */
    public static double technicalBonus(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.CELL_ADAPTER)) {
            return 0.0D;
        }
        return Math.min(0.10D, Math.max(0, player.experienceLevel) * 0.005D);
    }

    public static long adjustRechargeTicks(ServerPlayer player, long cooldownTicks) {
        double bonus = technicalBonus(player);
        // Divides by the bonus and rounds up, never below one tick: 100 ticks at bonus 0.06 gives
        // ceil(94.3) = 95.
        return Math.max(1L, (long) Math.ceil(cooldownTicks / (1.0D + bonus)));
    }

    public static boolean isTechWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id.getPath();
        // Matches substrings of the item id's path only; the namespace is ignored.
        return path.contains("tech") || path.contains("railgun") || path.contains("laser") || path.contains("plasma") || path.contains("energy");
    }
}
