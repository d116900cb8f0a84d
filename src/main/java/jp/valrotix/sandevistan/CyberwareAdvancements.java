/*
 * Grants the mod's advancements by path. Installing any cyberware grants the root, plus one
 * advancement for each type the switch maps, and a full-body advancement when every body slot
 * holds cyberware. award completes all remaining criteria of the named advancement at once. It
 * does nothing when no advancement with that id is loaded.
 */
package jp.valrotix.sandevistan;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class CyberwareAdvancements {
    private CyberwareAdvancements() {
    }

    public static void onInstalled(ServerPlayer player, CyberwareData.Type type) {
        award(player, "root");
        // Types without a case get only the root and the full-body check.
        switch (type) {
            case SANDEVISTAN, DYNALAR_SANDEVISTAN -> award(player, "faster_than_human");
            case DAVID_SANDEVISTAN -> award(player, "david_faster_than_human");
            case BERSERK, MOORE_TECH_BERSERK -> award(player, "too_angry_to_die");
            case ZETA_TECH_BERSERK -> award(player, "zeta_protocol");
            case GORILLA_ARMS -> award(player, "gorilla_mode");
            case KIROSHI -> award(player, "eyes_on_the_city");
            case METABOLIC_EDITOR -> award(player, "poison_to_power");
            case FIREPROOF_COATING -> award(player, "firewall_skin");
            case PROJECTILE_LAUNCHER -> award(player, "armory_of_one");
            case BALLISTIC_COPROCESSOR -> award(player, "trajectory_prediction");
            case CELL_ADAPTER -> award(player, "cellular_fortress");
            case RANGE_GUARD -> award(player, "keep_your_distance");
            case PROXIMITY_SHIELD -> award(player, "up_close_and_safe");
            case EPIMORPHIC_SKELETON -> award(player, "rebuilt_to_last");
            case ARTIFICIAL_LUNG -> award(player, "breathe_easy");
            default -> {
            }
        }
        if (CyberwareData.hasCyberwareInEveryBodySlot(player)) {
            award(player, "fully_chromed");
        }
    }

    public static void onAdamSmasherAllied(ServerPlayer player) {
        award(player, "adam_smasher_allied");
    }

    /**
     * Root and trajectory prediction are granted here too, so a player earns them even without the
     * matching installs.
     */
    public static void onBallisticDoubleRicochet(ServerPlayer player) {
        award(player, "root");
        award(player, "trajectory_prediction");
        award(player, "bank_shot");
    }

    private static void award(ServerPlayer player, String path) {
        // Looks up sandevistan:<path> among the server's loaded advancements.
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("sandevistan", path));
        if (advancement == null) {
            return;
        }
        // Awarding every remaining criterion completes the advancement whatever its criteria are.
        // Criteria already done are not listed.
        for (String criterion : player.getAdvancements()
                .getOrStartProgress(advancement)
                .getRemainingCriteria()) {
            player.getAdvancements().award(advancement, criterion);
        }
    }
}
