/*
 * Turns a player's perk levels into stamina numbers: base costs per weapon category, a cost
 * multiplier per action kind, and multipliers for regen, spread, recoil, fire rate and draw time.
 * Every perk lookup goes through lv, which treats null ProgressData as level 0, so each
 * perk-reading method accepts null data and then gives the no-perk value. Callers apply the
 * returned multipliers to their own base values. MAX is the stamina ceiling: fireRate clamps
 * against it and PerkState starts each player at it.
 */
package jp.valrotix.sandevistan.progress;

/** スタミナのコスト・倍率計算。費用は perk で変化。 */
public final class PerkStamina {
    public static final float MAX = 100f;

    // ---- アクションの種類 ----
    public static final int K_GUN = 0;
    public static final int K_MELEE = 1;
    public static final int K_DASH = 2;
    public static final int K_AIR_DASH = 3;
    public static final int K_DOUBLE_JUMP = 4;
    public static final int K_LAUNCHER = 5;
    public static final int K_BOW = 6;
    public static final int K_GORILLA_THROW = 7;
    public static final int K_THROW = 8;
    public static final int K_BLOCK = 9;
    public static final int K_TACKLE = 10;
    public static final int K_CROUCH_SPRINT = 11;
    public static final int K_FOCUS = 12;

    public static final int REGEN_DELAY = 14;

    private PerkStamina() {}

    /** 銃カテゴリの基礎コスト。 */
    public static float gunBase(WeaponCategory cat) {
        // A switch on a null category throws NullPointerException; categories outside the gun list
        // cost 0, so passing a melee category yields a free base.
        return switch (cat) {
            case PISTOL -> 3f;
            case REVOLVER -> 6f;
            case ASSAULT_RIFLE -> 2f;
            case SMG -> 1.6f;
            case SHOTGUN -> 8f;
            case LMG -> 1.4f;
            case SNIPER -> 10f;
            case TECH -> 8f;
            default -> 0f;
        };
    }

    /**
     * Any category not listed, including gun categories, falls back to a base of 4.
     */
    public static float meleeBase(WeaponCategory cat) {
        return switch (cat) {
            case BLADE -> 7f;
            case BLUNT -> 9f;
            case UNARMED -> 5f;
            case GORILLA -> 9f;
            case MONOWIRE -> 6f;
            case THROWN -> 6f;
            default -> 4f;
        };
    }

    /**
     * Null data counts as having no perks at all.
     */
    static int lv(ProgressData d, String id) {
        return d == null ? 0 : d.perkLevel(id);
    }

    // ================ コスト倍率(perk) ================

    /** 実コスト = 基礎 × この倍率。0 以下=無料。 */
    public static float costMult(ProgressData d, int kind, WeaponCategory cat, boolean sprint,
                                  int rinse, boolean bigWeapon) {
        // Without progress data the base cost is used unchanged.
        if (d == null) return 1f;
        // Reductions subtract from 1.0 and the sum is clamped only at the end. For a blade with
        // ready_rested_reloaded, lead_and_steel and finisher_bladerunner this gives 1 - 0.10 -
        // 0.15 - 0.15 = 0.60.
        double m = 1.0;
        if (lv(d, "ready_rested_reloaded") >= 1) m -= 0.10;             // 常時全コスト-10%
        switch (kind) {
            case K_GUN -> {
                // run_n_gun returns before any other reduction, so non-sprint gun use is free
                // whatever else applies.
                if (!sprint && lv(d, "run_n_gun") > 0) return 0f;       // 無料
                if (!sprint && lv(d, "spray_and_pray") > 0) m -= 0.10;
                // The reduction grows with rinse, for example 3 stacks take off 0.21; enough
                // stacks drive m below zero, which the final clamp turns into 0.
                if (cat != null && cat.reflexGun() && lv(d, "shoot_to_chill") > 0) m -= 0.07 * rinse;
                if (lv(d, "deadeye") >= 2) m -= 0.25;
            }
            case K_MELEE -> {
                if (cat != null && cat.blunt()) {
                    if (lv(d, "wrecking_ball") >= 1) m -= 0.15;
                    if (lv(d, "quake") >= 1) m -= 0.15;
                }
                if (cat == WeaponCategory.BLADE) {
                    if (lv(d, "lead_and_steel") >= 1) m -= 0.15;
                    if (lv(d, "finisher_bladerunner") >= 1) m -= 0.15;
                }
            }
            case K_DASH, K_AIR_DASH -> {
                // tailwind は空中ダッシュのみ無料
                if (kind == K_AIR_DASH && lv(d, "tailwind") > 0) return 0f;
                if (lv(d, "dash") >= 1) m -= 0.20;
                if (lv(d, "air_dash") >= 1) m -= 0.20;
            }
            case K_CROUCH_SPRINT -> {
                if (lv(d, "shinobi_sprint") > 0) m -= 0.75; // 75%OFF
            }
            case K_THROW -> {
                if (lv(d, "scorpion_sting") >= 1) m -= 0.15;
                if (lv(d, "juggler") >= 1) m -= 0.15;
            }
            // Launcher and gorilla throw share this case, but only a tackle gets the wrecking_ball
            // reduction.
            case K_TACKLE, K_LAUNCHER, K_GORILLA_THROW -> {
                if (lv(d, "wrecking_ball") >= 1 && kind == K_TACKLE) m -= 0.15;
            }
            case K_BLOCK -> {
                if (lv(d, "lead_and_steel") >= 1) m -= 0.15;
            }
            default -> {}
        }
        // The clamp keeps the multiplier from going negative; crouch sprint with shinobi_sprint
        // and the global perk gives 1 - 0.10 - 0.75 = 0.15.
        return (float) Math.max(0.0, m);
    }

    /** 回復速度倍率(perk)。 */
    public static float regenMult(ProgressData d, int rinse) {
        // Each rinse stack adds 7% once sharpshooter reaches level 3, so 2 stacks give 1.14;
        // without that level the result is always 1.0.
        double m = 1.0;
        if (lv(d, "sharpshooter") >= 3) m += 0.07 * rinse;
        return (float) m;
    }

    // ================ 低スタミナ時の補正 ================

    /** 枯渇時の拡散倍率。33以上=1.0、0で1.6(perk で軽減)。 */
    public static double lowStaminaSpread(ProgressData d, float stamina) {
        if (stamina >= 33f) return 1.0;
        // The penalty ramps linearly below 33 stamina: at 16.5 the base is 0.3, and at 0 it is
        // 0.6.
        double base = 0.6 * (1.0 - stamina / 33.0); // 枯渇で+60%
        int st = 0;
        if (lv(d, "die_die_die") >= 1) st++;
        if (lv(d, "spontaneous_obliteration") >= 1) st++;
        // Each of the two perks cuts the penalty by 15%; with both, stamina 0 gives 1 + 0.6 × 0.7
        // = 1.42.
        return 1.0 + base * Math.max(0.0, 1.0 - 0.15 * st);
    }

    /** 反動倍率。低スタミナ拡散を基準にする。 */
    public static double recoilMult(ProgressData d, float stamina, boolean blocking) {
        double m = lowStaminaSpread(d, stamina);
        // The 0.75 scales the whole value, including the 1.0 baseline, so a blocking player at
        // full stamina gets 0.75.
        if (blocking && lv(d, "mind_over_matter") > 0) m *= 0.75;       // -25%
        return m;
    }

    /** 射速倍率。die_die_die 2以上で低スタミナほど最大+25%、SMGは+22%。 */
    public static double fireRate(ProgressData d, float stamina, WeaponCategory cat, boolean hasPerk) {
        double m = 1.0;
        // Stamina is clamped to 0..MAX and divided by MAX. Stamina 40 adds 0.15.
        if (lv(d, "die_die_die") >= 2) m += 0.25 * (1.0 - Math.max(0f, Math.min(MAX, stamina)) / (double) MAX);
        // The SMG bonus depends on the caller's hasPerk flag, not on a perk lookup here.
        if (hasPerk && cat == WeaponCategory.SMG) m += 0.22;
        return m;
    }

    /** 射速倍率の上限。 */
    public static double maxFireRate(ProgressData d) {
        // Adds both fire-rate bonuses at their peak (stamina 0 plus the SMG bonus), giving 1.47
        // when both apply; the SMG part checks submachine_fun directly and ignores category.
        double m = 1.0;
        if (lv(d, "die_die_die") >= 2) m += 0.25;
        if (lv(d, "submachine_fun") > 0) m += 0.22;
        return m;
    }

    // ================ 持ち替え時間(ticks) ================

    /** 持ち替え(抜き)時間。spice_of_life -15%、pistol系quick_draw -30%、SMG submachine_fun -50%。 */
    public static int drawTicks(ProgressData d, WeaponCategory cat) {
        // Base draw time is 14 ticks for LMG, 10 for shotgun and assault rifle, and 7 otherwise,
        // including a null category.
        double base = (cat == WeaponCategory.LMG) ? 14
                : (cat == WeaponCategory.SHOTGUN || cat == WeaponCategory.ASSAULT_RIFLE) ? 10 : 7;
        double m = 1.0;
        if (lv(d, "spice_of_life") > 0) m -= 0.15;
        if (cat == WeaponCategory.PISTOL || cat == WeaponCategory.REVOLVER) {
            if (lv(d, "quick_draw") > 0) m -= 0.30;
        }
        if (cat == WeaponCategory.SMG && lv(d, "submachine_fun") > 0) m -= 0.50;
        // The multiplier never drops below 0.2 before rounding. An SMG with spice_of_life and
        // submachine_fun has m = 0.35, and 7 × 0.35 = 2.45 rounds to 2 ticks. A pistol with
        // spice_of_life and quick_draw has m = 0.55, giving 3.85, which rounds to 4.
        return (int) Math.round(base * Math.max(0.2, m));
    }
}
