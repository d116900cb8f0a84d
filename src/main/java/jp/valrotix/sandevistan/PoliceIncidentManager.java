/*
 * Gives two static entry points into the wanted system: begin() adds the villager-kill points to
 * an offender who is not peaceful, and clearIncident() clears a player's wanted state only when
 * they are currently wanted.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.wanted.WantedAttachments;
import jp.valrotix.sandevistan.wanted.WantedEvents;
import jp.valrotix.sandevistan.wanted.WantedRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 犯罪発生時に手配ポイントを加算し、手配を解除する窓口。
 */
public final class PoliceIncidentManager {
    private PoliceIncidentManager() {}

    /** 犯罪者に村人殺害分の手配ポイントを加算する (平和扱いのプレイヤーは対象外)。 */
    public static void begin(ServerLevel level, BlockPos crime, ServerPlayer offender) {
        // Null and peaceful offenders get no points.
        if (offender == null || WantedEvents.peaceful(offender)) return;
        WantedEvents.addPoints(offender, WantedRules.villagerKillPoints(), false);
    }

    /**
     * 手配中なら手配を解除する。
     */
    public static void clearIncident(ServerPlayer offender) {
        // Players who are not wanted return early, so clear runs only on an active wanted state.
        if (!WantedAttachments.get(offender).wanted()) return;
        WantedEvents.clear(offender);
    }
}
