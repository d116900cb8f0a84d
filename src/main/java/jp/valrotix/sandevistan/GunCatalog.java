/*
 * Holds static tables of guns and melee weapons keyed by item id, filled once by the static
 * initializer through addGun and addMelee and read through get, melee or the public maps. Each
 * record carries numeric stats, flags, a price and a space-separated effect token string that
 * has() queries by whole token; gun records also carry a shot sound pitch. Both maps are
 * LinkedHashMap, so iteration follows the order of declaration, grouped by category.
 */
package jp.valrotix.sandevistan;

import java.util.LinkedHashMap;
import java.util.Map;

/** 銃・近接武器カタログ */
public final class GunCatalog {
    /**
     * @param id          アイテムID
     * @param cat         種類
     * @param cls         power / tech / smart
     * @param pellets     ペレット数
     * @param burst       バースト数
     * @param lock        ロック対象数
     * @param fx          効果トークン（空白区切り）
     * @param auto        フルオート
     * @param iconic      唯一無二
     * @param price       価格
     * @param pitch       銃声のピッチ
     */
    public record Entry(String id, String cat, String cls, int pellets, int burst, int lock,
                        String fx, boolean auto, boolean iconic, int price, float pitch) {
        /**
         * Pads both sides with a space so only whole tokens match. For example, fx "adsauto" gives
         * " adsauto ", which does not contain " auto ", so has("auto") is false, while fx "auto
         * lock3" matches "auto" but not "lock". Tokens compare literally and are case-sensitive,
         * so "headshot+" must be passed with its plus sign.
         */
        public boolean has(String token) {
            return (" " + fx + " ").contains(" " + token + " ");
        }
    }

    /** 近接武器カタログ */
    public record Melee(String id, String cat, double damage, double speed, String fx,
                        boolean iconic, int price) {
        /**
         * Same whole-token rule as Entry.has, applied to the melee effect string.
         */
        public boolean has(String token) {
            return (" " + fx + " ").contains(" " + token + " ");
        }
    }

    /**
     * Public and filled during class initialization, so both maps are complete before any code can
     * read them; iteration order equals the order of the add calls.
     */
    public static final Map<String, Entry> GUNS = new LinkedHashMap<>();
    public static final Map<String, Melee> MELEE = new LinkedHashMap<>();

    private static void addGun(String id, String cat, String cls, int pellets, int burst, int lock,
                               String fx, boolean auto, boolean iconic, int price, float pitch) {
        // The id is stored both as the key and inside the record. Reusing an id replaces the
        // earlier record, but LinkedHashMap keeps that key's first position.
        GUNS.put(id, new Entry(id, cat, cls, pellets, burst, lock, fx, auto, iconic, price, pitch));
    }

    private static void addMelee(String id, String cat, double dmg, double spd, String fx,
                                 boolean iconic, int price) {
        MELEE.put(id, new Melee(id, cat, dmg, spd, fx, iconic, price));
    }

    static {
        // ---- ハンドガン: パワー ----
        addGun("unity", "pistol", "power", 1, 1, 0, "", false, false, 6000, 0.99f);
        // Pitch values in this table all fall between 0.90 and 1.10.
        addGun("nue", "pistol", "power", 1, 1, 0, "", false, false, 6000, 1.03f);
        addGun("liberty", "pistol", "power", 1, 1, 0, "", false, false, 6000, 0.96f);
        // As listed, an iconic gun costs three times the non-iconic price of its category and
        // class: for example, a pistol of the power class goes from 6000 to 18000.
        addGun("lexington_dying_night", "pistol", "power", 1, 1, 0, "headshot+ fastreload", false, true, 18000, 0.97f);
        addGun("tamayura", "pistol", "power", 1, 1, 0, "", false, false, 6000, 0.94f);
        addGun("malorian_3516", "pistol", "power", 1, 1, 0, "fire", false, true, 18000, 0.96f);
        addGun("liberty_pride", "pistol", "power", 1, 1, 0, "headshot+ stun", false, true, 18000, 1.00f);
        addGun("liberty_kongou", "pistol", "power", 1, 1, 0, "ricochet", false, true, 18000, 0.98f);
        addGun("nue_la_chingona_dorada", "pistol", "power", 1, 1, 0, "fire stun fastreload", false, true, 18000, 0.94f);
        addGun("slaught_o_matic", "pistol", "power", 1, 1, 0, "", false, false, 6000, 0.92f);
        addGun("liberty_plan_b", "pistol", "power", 1, 1, 0, "bleed eddies", false, true, 18000, 0.93f);
        // ---- ハンドガン: テック ----
        addGun("omaha", "pistol", "tech", 1, 1, 0, "auto", true, false, 7200, 0.90f);
        addGun("omaha_lizzie", "pistol", "tech", 1, 2, 0, "auto double", true, true, 21600, 1.06f);
        addGun("kenshin", "pistol", "tech", 1, 1, 0, "", false, false, 7200, 1.00f);
        addGun("kenshin_chaos", "pistol", "tech", 1, 1, 0, "chaos", false, true, 21600, 0.95f);
        addGun("kenshin_apparition", "pistol", "tech", 1, 1, 0, "apparition", false, true, 21600, 1.03f);
        // ---- ハンドガン: スマート ----
        addGun("chao", "pistol", "smart", 1, 1, 3, "", false, false, 7800, 1.09f);
        addGun("skippy", "pistol", "smart", 1, 1, 3, "skippy", false, true, 23400, 1.08f);
        addGun("yukimura_genjiroh", "pistol", "smart", 1, 4, 6, "electric burst4 lock6", false, true, 23400, 0.93f);

        // ---- リボルバー ----
        addGun("nova", "revolver", "power", 1, 1, 0, "", false, false, 12000, 1.00f);
        addGun("overture_archangel", "revolver", "power", 1, 1, 0, "electric stun", false, true, 36000, 0.92f);
        addGun("overture_crash", "revolver", "power", 1, 1, 0, "adsauto", false, true, 36000, 1.10f);
        // The burst field likewise stands on its own: this entry has burst 4 with no burst token,
        // while yukimura_genjiroh carries both burst 4 and "burst4".
        addGun("nova_doom_doom", "revolver", "power", 1, 4, 0, "dismember", false, true, 36000, 0.92f);
        addGun("quasar", "revolver", "tech", 1, 1, 0, "auto", true, false, 14400, 1.03f);
        addGun("burya_comrades_hammer", "revolver", "tech", 1, 1, 0, "boom", false, true, 43200, 0.96f);
        addGun("burya", "revolver", "tech", 1, 1, 0, "pierce", false, false, 14400, 0.90f);

        // ---- SMG ----
        addGun("pulsar", "smg", "power", 1, 1, 0, "auto", true, false, 12000, 0.97f);
        addGun("pulsar_buzzsaw", "smg", "power", 1, 1, 0, "auto pierce", true, true, 36000, 1.03f);
        addGun("saratoga", "smg", "power", 1, 1, 0, "auto", true, false, 12000, 0.96f);
        addGun("saratoga_problem_solver", "smg", "power", 1, 1, 0, "auto", true, true, 36000, 1.06f);
        addGun("shigure", "smg", "power", 1, 1, 0, "auto", true, false, 12000, 1.01f);
        addGun("dian", "smg", "smart", 1, 1, 3, "auto lock3", true, false, 15600, 1.09f);
        addGun("dian_yinglong", "smg", "smart", 1, 1, 3, "auto lock3 electric emp", true, true, 46800, 0.90f);
        addGun("shingen_mk5", "smg", "smart", 1, 3, 3, "auto lock3 explosive burst3", true, true, 46800, 0.91f);

        // ---- アサルトライフル ----
        addGun("copperhead_psalm", "ar", "power", 1, 1, 0, "auto fire", true, true, 54000, 0.98f);
        addGun("masamune", "ar", "power", 1, 1, 0, "auto", true, false, 18000, 1.02f);
        addGun("copperhead", "ar", "power", 1, 1, 0, "auto", true, false, 18000, 0.97f);
        addGun("ajax_molon_labe", "ar", "power", 1, 1, 0, "auto dismember", true, true, 54000, 0.92f);
        addGun("nowaki", "ar", "power", 1, 1, 0, "auto", true, false, 18000, 1.10f);
        addGun("sidewinder", "ar", "smart", 1, 1, 3, "auto lock3", true, false, 23400, 1.08f);
        addGun("sidewinder_divided", "ar", "smart", 1, 1, 5, "auto lock5 poison", true, true, 70200, 1.01f);

        // ---- プレシジョン ----
        addGun("sor22", "precision", "power", 1, 1, 0, "", false, false, 20000, 1.02f);
        addGun("achilles_widow_maker", "precision", "tech", 1, 2, 0, "auto double poison pierce", true, true, 72000, 0.99f);
        addGun("achilles", "precision", "tech", 1, 1, 0, "auto pierce", true, false, 24000, 0.92f);

        // ---- スナイパー ----
        addGun("grad_overwatch", "sniper", "power", 1, 1, 0, "fastreload silent", false, true, 90000, 0.97f);
        addGun("grad", "sniper", "power", 1, 1, 0, "", false, false, 30000, 1.00f);
        addGun("grad_o_five", "sniper", "power", 1, 1, 0, "explosive", false, true, 90000, 1.04f);
        addGun("nekomata_breakthrough", "sniper", "tech", 1, 1, 0, "pierce ricochet", false, true, 108000, 1.03f);
        addGun("ashura", "sniper", "smart", 1, 1, 1, "lock1", false, false, 39000, 1.10f);

        // ---- ショットガン ----
        addGun("carnage", "shotgun", "power", 20, 1, 0, "dismember", false, false, 15000, 1.01f);
        addGun("tactician", "shotgun", "power", 10, 1, 0, "", false, false, 15000, 1.04f);
        addGun("crusher", "shotgun", "power", 6, 1, 0, "", false, false, 15000, 0.92f);
        addGun("tactician_headsman", "shotgun", "power", 20, 1, 0, "fastreload dismember", false, true, 45000, 1.02f);
        addGun("carnage_mox", "shotgun", "power", 20, 1, 0, "fastreload tight dismember", false, true, 45000, 1.10f);
        addGun("carnage_guts", "shotgun", "power", 20, 1, 0, "dismember kick", false, true, 0, 0.97f);
        addGun("zhuo", "shotgun", "smart", 8, 1, 2, "lock2", false, false, 19500, 0.92f);
        addGun("zhuo_ba_xing_chong", "shotgun", "smart", 8, 1, 2, "lock2 explosive", false, true, 58500, 0.98f);

        // ---- ダブルバレルショットガン ----
        addGun("igla", "dbshotgun", "power", 10, 1, 0, "dismember", false, false, 12000, 0.95f);
        addGun("igla_sovereign", "dbshotgun", "power", 10, 1, 0, "fastreload tight dismember", false, true, 36000, 0.98f);
        addGun("satara", "dbshotgun", "tech", 14, 1, 0, "pierce", false, false, 14400, 1.01f);
        addGun("palica", "dbshotgun", "smart", 9, 1, 2, "lock2", false, false, 15600, 1.06f);

        // ---- 近接: 棍棒1 ----
        addMelee("tomahawk", "club1", 73.4, 2.13, "", false, 2500);
        addMelee("steel_pipe", "club1", 60.4, 2.13, "", false, 2500);
        addMelee("pipe_wrench", "club1", 59.6, 2.13, "", false, 2500);
        addMelee("baton_alpha", "club1", 66.8, 2.13, "electric", false, 2500);
        addMelee("tire_iron", "club1", 71.8, 2.13, "", false, 2500);
        addMelee("crowbar", "club1", 74.6, 2.13, "", false, 2500);
        // Melee prices follow the same threefold rule for iconic entries: club1 goes from 2500 to
        // 7500 and club2 from 4000 to 12000.
        addMelee("cottonmouth", "club1", 34.0, 2.29, "electric poison", true, 7500);
        addMelee("tinker_bell", "club1", 96.0, 2.67, "knockdown", true, 7500);
        addMelee("baton_beta", "club1", 52.0, 2.13, "electric", false, 2500);
        addMelee("baton_gamma", "club1", 73.6, 2.13, "electric", false, 2500);
        // ---- 棍棒2 ----
        addMelee("baseball_bat", "club2", 134.2, 2.66, "", false, 4000);
        addMelee("kanabo", "club2", 45.8, 2.66, "", false, 4000);
        addMelee("gold_plated_bat", "club2", 39.8, 4.70, "bleed stun", true, 12000);
        // ---- ハンマー ----
        addMelee("caretakers_spade", "hammer", 26.8, 2.50, "", true, 15000);
        // ---- ブレード ----
        addMelee("machete", "blade", 60.0, 2.33, "bleed", false, 3500);
        addMelee("cleaver", "blade", 60.0, 2.33, "bleed", false, 3500);
        addMelee("kukri", "blade", 60.0, 2.33, "bleed", false, 3500);
        addMelee("chefs_knife", "blade", 60.0, 2.33, "bleed", false, 3500);
        // ---- 刀 ----
        addMelee("scalpel", "katana", 32.4, 2.50, "electric sandebleed", true, 27000);
        addMelee("satori", "katana", 21.6, 5.00, "crit", true, 27000);
        addMelee("cocktail_stick", "katana", 25.2, 2.50, "", true, 27000);
        addMelee("jinchu_maru", "katana", 50.0, 2.50, "kerenzikov giant", true, 27000);
        addMelee("tsumetogi", "katana", 50.0, 2.50, "electric shock", true, 27000);
        // ---- 投擲武器 ----
        addMelee("throwing_knife", "throw", 40.0, 3.33, "", false, 600);
        addMelee("tanto", "throw", 40.0, 3.33, "", false, 600);
    }

    private GunCatalog() {}

    public static Entry get(String id) {
        // Exact, case-sensitive lookup that returns null for an id not in the table.
        return GUNS.get(id);
    }

    public static Melee melee(String id) {
        // Returns null for an unknown id; melee ids live in a separate map, so a gun id returns
        // null here.
        return MELEE.get(id);
    }
}
