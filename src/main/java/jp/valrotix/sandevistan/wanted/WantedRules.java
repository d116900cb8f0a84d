/*
 * Turns config entries into the balance numbers the wanted system uses: points per crime, escape
 * timers, spawn distances, wave sizes, vehicles per star, officer caps, sight range and per-star
 * point thresholds. Every method reads SandeConfig again on each call, so nothing is cached.
 * Second values are multiplied by 20 to give ticks. Some values are clamped: escape timers to 12
 * seconds, sight range to 32 blocks, and min/max pairs are put back in order when configured the
 * wrong way round.
 */
package jp.valrotix.sandevistan.wanted;

import jp.valrotix.sandevistan.config.SandeConfig;

/**
 * ゲームバランス値の集中管理。
 */
public final class WantedRules {

    private WantedRules() {}

    public static final int MAX_STARS = 5;
    public static final int SIGHT_CHECK_INTERVAL = 10;
    public static final int EASY_ESCAPE_SECONDS = 12;
    public static final double EASY_SIGHT_RANGE = 32.0;

    // --- 段階加点 (設定可) ---
    /** 住民 1 殺害あたりの加点。 */
    public static int villagerKillPoints() {
        return SandeConfig.i(SandeConfig.VILLAGER_KILL_POINTS);
    }

    public static int ncpdAttackPoints() {
        return SandeConfig.i(SandeConfig.NCPD_ATTACK_POINTS);
    }

    public static int ncpdKillPoints() {
        return SandeConfig.i(SandeConfig.NCPD_KILL_POINTS);
    }

    // --- 逃走 (設定可, 最大 12 秒にキャップ) ---
    public static int escapeBlinkTicks() { // 視界外経過 → 目撃点滅
        // Example: a configured 20 seconds becomes min(20, 12) = 12, which gives 240 ticks, while
        // 5 seconds gives 100 ticks.
        return Math.min(SandeConfig.i(SandeConfig.ESCAPE_BLINK_SECONDS), EASY_ESCAPE_SECONDS) * 20;
    }

    public static int escapeClearTicks() { // 視界外経過 → ★消滅
        return Math.min(SandeConfig.i(SandeConfig.ESCAPE_CLEAR_SECONDS), EASY_ESCAPE_SECONDS) * 20;
    }

    // --- 出現距離・★1 徒歩波 (設定可, min/max は入れ替わっていても整列する) ---
    public static int spawnDistanceMin() {
        // With min 40 and max 24 configured, this returns 24 and spawnDistanceMax returns 40, so
        // the range never inverts.
        return Math.min(SandeConfig.i(SandeConfig.SPAWN_DISTANCE_MIN), SandeConfig.i(SandeConfig.SPAWN_DISTANCE_MAX));
    }

    public static int spawnDistanceMax() {
        return Math.max(SandeConfig.i(SandeConfig.SPAWN_DISTANCE_MIN), SandeConfig.i(SandeConfig.SPAWN_DISTANCE_MAX));
    }

    public static int star1WaveMin() {
        return Math.min(SandeConfig.i(SandeConfig.STAR1_WAVE_MIN), SandeConfig.i(SandeConfig.STAR1_WAVE_MAX));
    }

    public static int star1WaveMax() {
        return Math.max(SandeConfig.i(SandeConfig.STAR1_WAVE_MIN), SandeConfig.i(SandeConfig.STAR1_WAVE_MAX));
    }

    public static int star1OfficerCap() {
        return SandeConfig.i(SandeConfig.STAR1_OFFICER_CAP);
    }

    // --- 配備テーブル [★1..★5] ---
    public static int cars(int stars) {
        // Zero or one star yields no cars. The star count indexes CARS directly and is clamped to
        // 5, so the array is read at indices 2 to 5.
        int c = stars < 2 ? 0 : SandeConfig.i(SandeConfig.CARS[Math.min(stars, MAX_STARS)]);
        // Example: 3 cars configured for ★4 gives 1.
        return stars >= 3 ? Math.min(c, 1) : c; // ★3+: 警察車は 1 台以下
    }

    public static int vans(int stars) {
        int v = stars < 2 ? 0 : SandeConfig.i(SandeConfig.VANS[Math.min(stars, MAX_STARS)]);
        // Example: 1 van configured for ★4 gives max(1, 3) = 3.
        return stars >= 3 ? Math.max(v, stars - 1) : v; // ★3+: 装甲車 ≥ star-1
    }

    // --- 配備上限 (設定可) ---
    public static int carOfficers() { // 車 1 台に乗る警官数
        return SandeConfig.i(SandeConfig.CAR_OFFICERS);
    }

    public static int vanOfficers() { // 装甲車 1 台に乗る警官数
        return SandeConfig.i(SandeConfig.VAN_OFFICERS);
    }

    public static int officerCapPerPlayer() { // 1 追跡者あたりの同時 NCPD 上限
        return SandeConfig.i(SandeConfig.OFFICER_CAP_PER_PLAYER);
    }

    public static int officerCapWorld() { // 全追跡者合計の同時 NCPD 上限
        return SandeConfig.i(SandeConfig.OFFICER_CAP_WORLD);
    }

    /** 増援補充の間隔 (tick, 設定可)。 */
    public static int reinforceTicks() {
        return SandeConfig.i(SandeConfig.REINFORCE_SECONDS) * 20;
    }

    /** MAXTAC 出動までの待ち (tick, 設定可)。 */
    public static int maxtacDelayTicks() {
        return SandeConfig.i(SandeConfig.MAXTAC_DELAY_SECONDS) * 20;
    }

    /** 目視可能距離 (ブロック, 設定可, 最大 32)。 */
    public static double policeSightRange() {
        // A configured 48 yields 32.
        return Math.min(SandeConfig.d(SandeConfig.POLICE_SIGHT_RANGE), EASY_SIGHT_RANGE);
    }

    // --- WANTED 段階→中間到達点 ---
    /** 星 star(0-based) に 到達する要求 WANTED ポイント = 星 0..star の閾値のうち最大。 */
    private static int starPoints(int star) {
        // Keeping the running maximum makes thresholds non-decreasing even when the config lists
        // them out of order. With entries 10, 30, 20, star index 2 requires 30.
        int points = 0;
        for (int i = 0; i <= star; i++) {
            points = Math.max(points, SandeConfig.i(SandeConfig.STAR_POINTS[i]));
        }
        return points;
    }

    /** WANTED → 現在星。 */
    public static int starsFor(int points) {
        int stars = 0;
        for (int s = 0; s < WantedRules.MAX_STARS; s++) {
            // Each star is checked and the highest one met wins. With thresholds 10, 30, 30, a
            // score of 30 gives 3 stars, and a score below the first threshold gives 0.
            if (points >= starPoints(s)) {
                stars = s + 1;
            }
        }
        return stars;
    }

    /** 星 → 中間到達点。 */
    public static int pointsFor(int stars) {
        if (stars <= 0) {
            return 0;
        }
        // pointsFor(3) returns starPoints(2), the score that first reaches 3 stars. Because
        // thresholds never decrease, starsFor of that score is at least 3. Counts above 5 are
        // treated as 5.
        return starPoints(Math.min(stars, WantedRules.MAX_STARS) - 1);
    }
}
