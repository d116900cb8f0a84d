package jp.valrotix.sandevistan.hack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-class quickhack economy: RAM cost, upload time, duration, damage and
 * range for each quickhack id.
 */
public final class QuickhackTables {

    /** One class tier. {@code null} = quickhack not available at that class. */
    public record Tier(int ram, double upload, double duration, double damage, double range) {
    }

    /**
     * The four-argument form leaves the range at 0.
     */
    private static Tier t(int ram, double upload, double duration, double damage) {
        return new Tier(ram, upload, duration, damage, 0.0);
    }

    private static Tier t(int ram, double upload, double duration, double damage, double range) {
        return new Tier(ram, upload, duration, damage, range);
    }

    /** Quickhack id → tiers by class; index 5 is the Iconic column. */
    private static final Map<String, Tier[]> TABLES = new HashMap<>();

    private static void put(String id, Tier... byClass) {
        // Stores the array itself. Every row here has six entries, one per class 0..5.
        TABLES.put(id, byClass);
    }

    static {
        // id:   [ class0, class1, class2, class3, class4, class5 (Iconic) ]
        put("ping",
                t(4, 1.0, 8, 0), t(4,  1.0,  8, 0), t(5, 1.0, 12, 0), t(5, 1.0, 12, 0), t(7, 1.0, 16, 0), t(4, 1.0, 30, 0));
        put("lure",
                t(2, 0.3, 15, 0), t(3, 0.3, 15, 0), t(3, 0.3, 15, 0), t(4, 0.3, 15, 0), t(4, 0.3, 15, 0), t(3, 0.3, 15, 0));
        put("sonic_shock",
                null, t(3, 2, 30, 0), t(4, 2, 30, 0), t(5, 2, 30, 0), t(6, 2, 30, 0), t(2, 2, 30, 0));
        put("memory_wipe",
                null, null, t(8, 1.5, 6, 0), t(10, 1.5, 6, 0), t(32, 10, 6, 0), t(32, 3, 6, 0));
        put("reinforcement",
                null, t(3, 2, 15, 0, 10), t(3, 2, 15, 0, 16), t(4, 2, 15, 0, 20), t(6, 2, 15, 0, 30), t(3, 2, 15, 0, 30));
        put("reboot_optics",
                t(2, 0.3, 8, 0), t(2, 0.3, 15, 0), t(5, 0.3, 15, 0), t(7, 0.3, 15, 0), t(7, 0.3, 15, 0), t(7, 0.3, 15, 0));
        put("cyberware_malfunction",
                null, t(3, 0.3, 10, 0), t(4, 0.3, 10, 0), t(4, 0.3, 10, 0), t(4, 0.3, 10, 0), t(4, 0.3, 10, 0));
        put("weapon_glitch",
                null, t(3, 0.3, 14, 0), t(4, 0.3, 14, 0), t(6, 0.3, 14, 0), t(6, 0.3, 14, 0), t(6, 0.3, 15, 0));
        put("cripple_movement",
                null, t(3, 0.3, 12, 0), t(4, 0.3, 12, 0), t(6, 0.3, 12, 0), t(6, 0.3, 12, 0), t(6, 0.3, 12, 0));
        put("short_circuit",
                t(3, 1.5, 0, 78), t(4, 1.5, 0, 100), t(5, 1, 0, 136), t(7, 1, 0, 150), t(10, 0.5, 0, 260), t(10, 0.5, 0, 260));
        put("overheat",
                t(3, 2, 5, 29), t(4, 2, 5, 37), t(6, 2, 5, 63), t(7, 2, 5, 92), t(9, 2, 5, 120), t(9, 2, 5, 120));
        put("contagion",
                null, t(5, 3, 6, 13), t(6, 3, 7, 24), t(9, 2, 8, 28), t(12, 2, 8, 38), t(12, 2, 8, 38));
        put("synapse_burnout",
                null, null, t(10, 3, 0, 122), t(14, 3, 0, 156), t(16, 3, 0, 176), t(16, 3, 0, 176));
        put("suicide",
                null, null, null, t(24, 1, 0, 0), t(24, 1, 0, 0), t(24, 1, 0, 0));
        put("system_collapse",
                null, null, null, t(28, 1, 0, 0), t(28, 1, 0, 0), t(28, 1, 0, 0));
        put("detonate_grenade",
                null, null, null, t(24, 1, 15, 0), t(24, 1, 1, 0), t(24, 1, 1, 0));
        put("cyberpsychosis",
                null, null, null, t(22, 1.5, 20, 0), t(22, 1.5, 60, 0), t(22, 1.5, 60, 0));
        // Only from class 4. tier() still returns the class 4 tier for lower classes.
        put("militech_canto",
                null, null, null, null, t(12, 9, 0, 0, 20), t(12, 9, 0, 0, 25));
    }

    private QuickhackTables() {
    }

    /** Index of the Iconic column. */
    public static final int ICONIC = 5;

    /** Tier for a quickhack id at a class, or null if unknown or unavailable. */
    public static Tier tier(String id, int hackClass) {
        Tier[] row = TABLES.get(id);
        if (row == null) {
            return null;
        }
        // Negative classes clamp to 0, and classes above 5 clamp to the Iconic column.
        int idx = Math.max(0, Math.min(row.length - 1, hackClass)); // clamp to the Iconic column
        // Because of the fallback below, tier can return a tier when available is false. For
        // example, memory_wipe at class 0 yields its class 2 tier.
        if (row[idx] != null) {
            return row[idx];
        }
        // Below the entry class: fall back to the first defined tier above.
        for (int i = idx + 1; i < row.length; i++) {
            if (row[i] != null) {
                return row[i];
            }
        }
        return null;
    }

    /** Does the table know this id at all? */
    public static boolean has(String id) {
        return TABLES.containsKey(id);
    }

    /** Is this quickhack usable at this class? */
    public static boolean available(String id, int hackClass) {
        Tier[] row = TABLES.get(id);
        if (row == null) {
            // Ids without a table row are usable below the Iconic column.
            return hackClass < ICONIC;
        }
        // Unlike tier, nothing is clamped here: out-of-range classes are unavailable for every
        // tabled id.
        return hackClass >= 0 && hackClass < row.length && row[hackClass] != null;
    }

    /** Lowest class at which this quickhack is usable (0 if unknown). */
    public static int minClass(String id) {
        Tier[] row = TABLES.get(id);
        if (row == null) {
            return 0;
        }
        for (int i = 0; i < row.length; i++) {
            if (row[i] != null) {
                return i;
            }
        }
        return 0;
    }

    /** All quickhack ids that have a table row. */
    public static Set<String> ids() {
        // This is the map's live key view, so removing from it removes the row.
        return TABLES.keySet();
    }
}
