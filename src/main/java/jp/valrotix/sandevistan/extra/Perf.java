package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.NcpdEntity;

import net.minecraft.server.level.ServerLevel;

/**
 * Lets idle NCPD entities (no target, not hurt by a mob) run their patrol logic
 * only one tick in four.
 */
public final class Perf {
    private Perf() {}

    /** True when this tick can be skipped (idle, no target) — the caller returns. */
    public static boolean skipPatrol(NcpdEntity e, ServerLevel level) {
        // Any target or last attacker means full logic every tick.
        if (e.getTarget() != null || e.getLastHurtByMob() != null) return false;
        // Example: tickCount 7 and id 1 give 8, so this tick runs.
        return (e.tickCount + e.getId()) % 4 != 0; // one tick in four, staggered by entity id
    }
}
