/*
 * Defines five skills as integer indices into parallel arrays of ids, Japanese and English names,
 * reward texts and XP-source texts, plus a rank curve. Total XP converts to rank and back through
 * one per-rank cost formula, capped at MAX_RANK.
 */
package jp.valrotix.sandevistan.progress;

public final class SkillDefs {
    /**
     * Each index selects the same skill's entry in IDS, JA, EN, REWARDS_JA and SOURCES_JA, so
     * those arrays must keep this order.
     */
    public static final int SOLO = 0;
    public static final int SHINOBI = 1;
    public static final int ENGINEER = 2;
    public static final int HEADHUNTER = 3;
    public static final int NETRUNNER = 4;

    /**
     * rankFor never returns more than this, even when XP would buy further ranks.
     */
    public static final int MAX_RANK = 60;
    public static final int[] PERK_POINT_RANKS = {15, 35};

    public static final String[] IDS = {"solo", "shinobi", "engineer", "headhunter", "netrunner"};
    public static final String[] JA = {"ソロ", "シノビ", "エンジニア", "ヘッドハンター", "ネットランナー"};
    public static final String[] EN = {"Solo", "Shinobi", "Engineer", "Headhunter", "Netrunner"};

    public static final String[][] REWARDS_JA = {
        {"所持重量+50（未対応）", "最大HP+10", "パークポイント+1", "素手・ゴリラアームの与ダメと攻撃速度+20%、素手で出血", "所持重量+100（未対応）", "最大HP+15", "パークポイント+1", "5m以内の敵へのクリティカル率+10%", "強攻撃・高速近接攻撃の与ダメ+25%", "フィニッシャー後HP+25（未対応）", "アドレナリンの減少-50%（未対応）", "バーサーク中、フィニッシャー閾値+30%・回復+50%・持続+30%（一部未対応）"},
        {"移動速度+5%", "回避・ダッシュのスタミナ消費-5%", "パークポイント+1", "回避・ダッシュ後の精度UP（未対応）", "回避・ダッシュ後しばらく精度UP（未対応）", "回避・ダッシュのスタミナ消費減", "パークポイント+1", "速く動くほど軽減発生率UP", "高速攻撃の与ダメ+25", "空中ダッシュ・スライディングで武器を20%リロード（未対応）", "空中・時間スロー中は低スタミナでも精度と攻撃速度が落ちない（未対応）", "サンデヴィスタン中、クリティカル率+40%"},
        {"アーマー+15", "サイバーウェア限度+5", "パークポイント+1", "グレネード・爆発の与ダメと範囲+10%", "アーマー+25", "サイバーウェア限度+10", "パークポイント+1", "テック武器のチャージで感電率UP（未対応）", "回復アイテムの効果+15%", "全サイバーウェアのステータス強化+30%（未対応）", "ボルトの与ダメ+10%・燃焼（未対応）", "フューリー中、ときどきEMP（未対応）"},
        {"敵からの視認性-10%", "ヘッドショット・脆弱性ダメ+10%", "パークポイント+1", "かがみ中は照準のブレなし（未対応）", "敵からの視認性-10%", "ヘッドショット・脆弱性ダメ+15%", "パークポイント+1", "敵を掴んでいる間は光学迷彩が有効（未対応）", "投擲後の回復時間-30%（未対応）", "かがみ歩き・かがみスプリント+30%", "未察知時のダメージボーナスが戦闘開始後3秒持続（未対応）", "集中中・デッドアイ中・投擲で無力化すると光学迷彩チャージ+15%（未対応）"},
        {"RAM回復+5%（未対応）", "最大RAM+1", "パークポイント+1", "スマート武器のロックオン範囲+20%（未対応）", "RAM回復+5%（未対応）", "最大RAM+1", "パークポイント+1", "装置・乗り物へのクイックハックRAM-20%（未対応）", "コントロール・隠密系の持続+15%、戦闘系与ダメ+5%（未対応）", "オーバークロック持続+40%（未対応）", "オーバークロック中のHP消費-10%（未対応）", "オーバークロック中、10m以内の敵を可視化（未対応）"}
    };

    public static final String[] SOURCES_JA = {
        "ショットガン・LMG・殴打・素手（ゴリラアーム含む）で無力化、バーサーク中の無力化",
        "ダッシュ・スプリント・ジャンプ、ブレード（マンティスブレード含む）・ARで無力化、サンデヴィスタン中の無力化",
        "爆発・テック武器で無力化、クラフト、サイバーウェアの装着",
        "ヘッドショット、ピストル・リボルバー・スナイパーで無力化、ステルス中・光学迷彩中の無力化",
        "モノワイヤーで無力化"
    };

    private SkillDefs() {}

    /**
     * Cost to leave the given rank, e.g. rank 1 costs 60 and rank 2 costs 80.
     */
    public static int xpForNextRank(int rank) {
        return 40 + 20 * rank;
    }

    /**
     * Sums the costs of ranks 1 through rank-1, so rank 1 needs 0 and rank 3 needs 60+80=140.
     */
    public static int totalXpFor(int rank) {
        int xp = 0;
        for (int r = 1; r < rank; r++) xp += xpForNextRank(r);
        return xp;
    }

    public static int rankFor(int totalXp) {
        int rank = 1;
        int remaining = totalXp;
        // E.g. 140 XP: 140-60=80 gives rank 2, 80-80=0 gives rank 3, and 0 is below 100 so it
        // stops; any XP below 60, negative included, stays rank 1.
        while (rank < MAX_RANK && remaining >= xpForNextRank(rank)) {
            remaining -= xpForNextRank(rank);
            rank++;
        }
        return rank;
    }

    public static int xpIntoRank(int totalXp) {
        // At MAX_RANK all XP beyond the cap's threshold is still counted here, so the result can
        // exceed that rank's cost.
        return totalXp - totalXpFor(rankFor(totalXp));
    }

    public static boolean has(ProgressData data, int skill, int rank) {
        // True once the skill has reached or passed the given rank.
        return data.skillRank(skill) >= rank;
    }
}
