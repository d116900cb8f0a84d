/*
 * Holds the perk table as a static id-to-perk map that the static block fills through big, small
 * and register, then copies into DEFAULTS. reload can later swap that table for externally decoded
 * perks, typically read with Perk.CODEC, whose "big" key sets the main flag, or restore the
 * defaults. get, all and tree read the map. checkBuy and checkRefund test a ProgressData against
 * the table and return a localized hint, or null when the action is allowed. buy and refund then
 * return a new ProgressData with the level moved by one and the cost applied to either perk points
 * or Relic points, depending on the tree.
 */
package jp.valrotix.sandevistan.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.sandevistan.Loc;

/**
 * パーク体系の定義。
 * 6ツリー（Body/Reflex/Tech/Cool/INT/Relic）× 列(branch 0..2) × 段(tier 0..3)。
 * メインパーク=最大レベルを持つパーク、小パーク=レベル1のみ。
 * 解放要件=属性値、Relicは専用ポイントで取得。
 */
public final class PerkTrees {

    /**
     * Tree ids are lowercase keys that perks store in their tree field; treeName also appends them
     * to its localization key.
     */
    public static final String BODY = "body", REFLEX = "reflex", TECH = "tech",
            COOL = "cool", INT = "int", RELIC = "relic";
    /**
     * The first five entries follow the same order as the attribute indexes 0..4 that attributeOf
     * returns, and Relic comes last with no attribute.
     */
    public static final List<String> TREES = List.of(BODY, REFLEX, TECH, COOL, INT, RELIC);

    /** branch=列 0..2、tier=段 0..3、main=メインパーク。 */
    public record Perk(String id, String ja, String en, String tree, int branch, int tier,
                       int maxLevel, List<String> parents, String desc, boolean main) {
        /**
         * The compact constructor replaces parents with an unmodifiable copy, so a caller's list
         * can't alter the prerequisites later; List.copyOf rejects a null list or null elements.
         */
        public Perk { parents = List.copyOf(parents); }
        /**
         * Only main perks count as leveled, whatever their maxLevel; a main perk may still have
         * maxLevel 1, as painkiller does.
         */
        public boolean leveled() { return main; }
        /**
         * True when the perk lists more than one prerequisite; bloodlust, for example, lists
         * rush_of_blood and juggernaut.
         */
        public boolean cross() { return parents.size() > 1; } // 前提が複数
        /** 外部定義からパークを読み込むためのコーデック。 */
        public static final Codec<Perk> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Perk::id),
                Codec.STRING.fieldOf("ja").forGetter(Perk::ja),
                Codec.STRING.fieldOf("en").forGetter(Perk::en),
                Codec.STRING.fieldOf("tree").forGetter(Perk::tree),
                Codec.intRange(0, 2).fieldOf("branch").forGetter(Perk::branch),
                Codec.intRange(0, 3).fieldOf("tier").forGetter(Perk::tier),
                Codec.intRange(1, 3).fieldOf("max_level").forGetter(Perk::maxLevel),
                Codec.STRING.listOf().optionalFieldOf("parents", List.of()).forGetter(Perk::parents),
                Codec.STRING.optionalFieldOf("desc", "").forGetter(Perk::desc),
                Codec.BOOL.optionalFieldOf("big", false).forGetter(Perk::main)
        ).apply(i, Perk::new));
    }

    /**
     * Because it is a LinkedHashMap, all() and tree() return perks in registration order;
     * re-putting an existing id replaces the perk but keeps its original position.
     */
    private static final Map<String, Perk> BY_ID = new LinkedHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private PerkTrees() {
    }

    /**
     * Returns null for an id that isn't registered.
     */
    public static Perk get(String id) {
        return BY_ID.get(id);
    }

    /**
     * Returns a snapshot, so a later reload doesn't change a list that was already returned.
     */
    public static List<Perk> all() {
        return List.copyOf(BY_ID.values());
    }

    /**
     * Scans the whole map and keeps perks whose tree string matches exactly, in registration
     * order; an unknown tree gives an empty list.
     */
    public static List<Perk> tree(String t) {
        List<Perk> r = new ArrayList<>();
        for (Perk p : BY_ID.values())
            if (p.tree().equals(t)) r.add(p);
        return Collections.unmodifiableList(r);
    }

    /** ツリーが要求する属性（Body/Reflex/Tech/Cool/INT）= 0..4。それ以外は -1。 */
    public static int attributeOf(String tree) {
        // The result is passed straight to ProgressData.attribute by checkBuy. Relic and any other
        // string map to -1, which checkBuy never uses because Relic skips the attribute gate.
        return switch (tree) {
            case BODY -> 0;
            case REFLEX -> 1;
            case TECH -> 2;
            case COOL -> 3;
            case INT -> 4;
            default -> -1;
        };
    }

    public static String treeName(String t) {
        // The Japanese label is only the fallback for Loc; any unrecognized tree, Relic included,
        // falls back to "Relic".
        String def = switch (t) {
            case BODY -> "肉体";
            case REFLEX -> "反応";
            case TECH -> "技術";
            case COOL -> "意志";
            case INT -> "知力";
            default -> "Relic";
        };
        // For example, body looks up "perk_tree.sandevistan.body".
        return Loc.t("perk_tree.sandevistan." + t, def);
    }

    public static String tierName(int tier) {
        // Any tier other than 0, 1 or 2 falls through to the legend label.
        String def = switch (tier) {
            case 0 -> "ルーキー";
            case 1 -> "プロ";
            case 2 -> "エキスパート";
            default -> "レジェンド";
        };
        // Tiers above 3 share the tier-3 key, so tier 5 looks up "perk_tier.sandevistan.3" with
        // the legend fallback.
        return Loc.t("perk_tier.sandevistan." + Math.min(tier, 3), def);
    }

    public static String name(Perk p) {
        // The fallback is the perk's Japanese or English name, chosen by Loc.japanese(); a
        // translation under "perk.sandevistan.<id>" takes precedence.
        return Loc.t("perk.sandevistan." + p.id(), Loc.japanese() ? p.ja() : p.en());
    }

    public static String desc(Perk p) {
        // Uses the same key as name plus ".desc"; perks decoded without a desc fall back to an
        // empty string.
        return Loc.t("perk.sandevistan." + p.id() + ".desc", p.desc());
    }

    public static int cost(Perk p) {
        // Relic roots (no parents) cost 3 Relic points and Relic children cost 1; every perk in
        // the other trees costs 1 perk point. For example, vulnerability_analytics costs 3 and
        // machine_learning costs 1.
        return RELIC.equals(p.tree()) ? (p.parents().isEmpty() ? 3 : 1) : 1;
    }

    /** 段ごとの必要属性値。Relicには適用しない。 */
    public static final int[] TIER_REQUIREMENT = {4, 9, 15, 20};

    public static int requiredAttribute(Perk p) {
        // The tier is clamped to 0..3 before indexing, so an out-of-range tier can't overrun the
        // array. Body tier 2 needs 15; Relic needs 0.
        return RELIC.equals(p.tree()) ? 0 : TIER_REQUIREMENT[Math.max(0, Math.min(p.tier(), 3))];
    }

    /** 購入可否のヒント文字列（買えれば null）。 */
    public static String checkBuy(ProgressData d, String id) {
        // Checks run in a fixed order: unknown id, already maxed, prerequisites, then attribute
        // and points. Only the first failure is reported.
        Perk p = BY_ID.get(id);
        if (p == null) return Loc.t("perk.sandevistan.msg.unknown", "不明なパーク");
        // A perk at or beyond its maxLevel can't be bought further; a small perk is blocked once
        // it reaches level 1.
        if (d.perkLevel(id) >= p.maxLevel())
            return Loc.t("perk.sandevistan.msg.max", "最大レベル");
        // Every parent must be at its own maxLevel, not just owned. For quake, wrecking_ball has
        // to reach level 2 first; cross perks need all of their parents maxed.
        for (String par : p.parents()) {
            // Parent ids that aren't in the table are skipped rather than blocking the purchase.
            Perk pp = BY_ID.get(par);
            if (pp != null && d.perkLevel(par) < pp.maxLevel())
                return Loc.t("perk.sandevistan.msg.prereq", "前提：" + pp.ja() + " をMAXにする", name(pp));
        }
        // Only non-Relic trees are gated by an attribute, and they spend perk points; Relic perks
        // go straight to the Relic point check below.
        if (!RELIC.equals(p.tree())) {
            // Worked case: quake is Body tier 2, so it checks attribute 0 against 15, then needs
            // at least 1 perk point.
            int attribute = attributeOf(p.tree());
            int need = requiredAttribute(p);
            // The localized message receives the tree name and the required value as arguments.
            if (d.attribute(attribute) < need)
                return Loc.t("perk.sandevistan.msg.attr",
                        treeName(p.tree()) + "が足りない（必要 " + need + "）", treeName(p.tree()), need);
            // Returns null only after every check has passed.
            return d.perkPoints() < cost(p) ? Loc.t("perk.sandevistan.msg.no_points", "パークポイント不足") : null;
        }
        // The Relic check compares against the tree-dependent cost, so a Relic root needs at least
        // 3 Relic points.
        return d.relicPoints() < cost(p)
                ? Loc.t("perk.sandevistan.msg.no_relic", "Relicポイント不足（必要 " + cost(p) + "）", cost(p)) : null;
    }

    /** 返金可否のヒント文字列（返金可なら null）。子（このパークを前提に持つ取得済みパーク）があれば不可。 */
    public static String checkRefund(ProgressData d, String id) {
        // Refund checks mirror checkBuy: unknown id first, then ownership, then dependents.
        if (BY_ID.get(id) == null) return Loc.t("perk.sandevistan.msg.unknown", "不明なパーク");
        // A level of 0 or below means there is nothing to return.
        if (d.perkLevel(id) <= 0) return Loc.t("perk.sandevistan.msg.not_owned", "未取得");
        // Any owned child blocks the refund, even when this perk is above level 1 and only one
        // level would be removed; the first child in registration order is named.
        for (Perk child : BY_ID.values())
            if (child.parents().contains(id) && d.perkLevel(child.id()) > 0)
                return Loc.t("perk.sandevistan.msg.refund_child", "先に " + child.ja() + " を取り消す", name(child));
        // Null means refund may proceed.
        return null;
    }

    /** 1レベル分を返金（ポイントを返し、レベルを1下げる）。 */
    public static ProgressData refund(ProgressData d, String id) {
        // Assumes the id is registered and checkRefund returned null; an unknown id makes cost(p)
        // fail on a null perk.
        Perk p = BY_ID.get(id);
        // Cost depends only on the tree and whether the perk has parents, so the refund matches
        // what buy charged unless reload changed the definition in between.
        int c = cost(p);
        // Exactly one of the two point deltas below is non-zero: the perk-point one for the five
        // attribute trees, the Relic one for Relic.
        boolean relic = RELIC.equals(p.tree());
        // The deltas are the negation of buy's. A Relic root at level 1 becomes withPerkLevel(id,
        // 0, 0, -3).
        return d.withPerkLevel(id, d.perkLevel(id) - 1, relic ? 0 : -c, relic ? -c : 0);
    }

    /** 1レベル分の購入を適用（コストはツリーで分岐）。 */
    public static ProgressData buy(ProgressData d, String id) {
        // Like refund, this assumes the id is registered and that checkBuy returned null; it
        // doesn't recheck limits, prerequisites or points.
        Perk p = BY_ID.get(id);
        int c = cost(p);
        boolean relic = RELIC.equals(p.tree());
        // A Tech perk at level 1 becomes withPerkLevel(id, 2, 1, 0); a Relic child becomes
        // withPerkLevel(id, 1, 0, 1).
        return d.withPerkLevel(id, d.perkLevel(id) + 1, relic ? 0 : c, relic ? c : 0);
    }

    private static void register(String tree, int branch, int tier, int maxLevel, boolean main, String id,
                                 String ja, String en, String parentsCsv, String desc) {
        // The empty-string case is handled separately because splitting "" would yield a single
        // empty id. Ids are split on commas without trimming, so "a,b" becomes a and b.
        List<String> parents = parentsCsv.isEmpty() ? List.of() : List.of(parentsCsv.split(","));
        // A repeated id overwrites the earlier definition in place.
        BY_ID.put(id, new Perk(id, ja, en, tree, branch, tier, maxLevel, parents, desc, main));
    }

    /** コードに焼き付けた既定のパーク定義一覧。 */
    public static List<Perk> defaults() {
        // Copies DEFAULTS so callers can't modify the list that reload falls back to.
        return List.copyOf(DEFAULTS);
    }

    /** テーブルを外部定義で洗い替える（空なら既定の定義に戻す）。 */
    public static synchronized void reload(List<Perk> data) {
        // The table is emptied before refilling, so perks absent from the new data disappear
        // entirely; within data, a repeated id keeps the last definition.
        BY_ID.clear();
        // An empty list restores the built-in definitions, re-inserted in their original order.
        for (Perk p : (data.isEmpty() ? DEFAULTS : data)) BY_ID.put(p.id(), p);
        // Layout coordinates are derived from the perk set, so the cache is cleared after every
        // replacement.
        PerkLayout.clearCache(); // パーク集合が変わったので座標キャッシュを破棄
    }

    /** メインパーク（最大レベル指定）を登録する。 */
    private static void big(String tree, int branch, int tier, int maxLevel, String id, String ja, String en,
                            String parentsCsv, String desc) {
        // Main perk: the caller's maxLevel is kept and main is true.
        register(tree, branch, tier, maxLevel, true, id, ja, en, parentsCsv, desc);
    }

    /** 小パーク（レベル1のみ）を登録する。 */
    private static void small(String tree, int branch, int tier, String id, String ja, String en,
                              String parentsCsv, String desc) {
        // Small perk: maxLevel is fixed at 1 and main is false.
        register(tree, branch, tier, 1, false, id, ja, en, parentsCsv, desc);
    }

    /**
     * Must be declared before the static block, because static initializers run in textual order;
     * placed after it, the list would still be null when the block copies into it.
     */
    private static final List<Perk> DEFAULTS = new ArrayList<>();

    static { // 引数: ツリー, 列, 段, (最大レベル,) id, 日本語名, 英語名, 前提(カンマ区切り), 説明
        // ===== 肉体 Body =====
        big(BODY, 1, 0, 1, "painkiller", "ペインキラー", "Painkiller", "", "戦闘中もHPがゆっくり再生");
        // Small perks sit in the same branch and tier as their main parent and unlock once it is
        // maxed; painkiller's max is 1.
        small(BODY, 1, 0, "comeback_kid", "返り咲き", "Comeback Kid", "painkiller", "失ったHP1%ごとにHP再生速度+1%");
        small(BODY, 1, 0, "dorph_head", "ドルフヘッド", "Dorph-Head", "painkiller", "回復アイテム・血液ポンプ使用後2秒間、軽減発生率+100%");
        small(BODY, 1, 0, "army_of_one", "一騎当千", "Army of One", "painkiller", "付近の敵1体ごとにHP再生速度+10%");
        small(BODY, 1, 0, "speed_junkie", "スピードジャンキー", "Speed Junkie", "painkiller", "スプリント中のHP再生速度+60%");
        big(BODY, 2, 0, 1, "fury_road", "怒りのデスロード", "Fury Road", "", "運転中の体当たりダメージ+50%、自車の被害-50%、乗車中は衝突・落下ダメージ無効");
        // A main perk without a parent at tier 1 is gated only by Body 9 and points.
        big(BODY, 0, 1, 2, "die_die_die", "あーしの力", "Die! Die! Die!", "", "Lv1：スタミナ低下時の反動・拡散ペナルティ-15% / Lv2：スタミナが減るほど連射速度UP（0で最大+25%）");
        small(BODY, 0, 1, "like_a_feather", "フェザーウェイト", "Like a Feather", "die_die_die", "重火器（LMG・ショットガン）の移動・ジャンプ・エイム時の速度ペナルティなし");
        small(BODY, 0, 1, "dont_stop_me_now", "そこのけそこのけ", "Don't Stop Me Now", "die_die_die", "スタミナ33%未満で軽減発生率+15%・軽減度+5%");
        small(BODY, 0, 1, "bullet_ballet", "バレットバレエ", "Bullet Ballet", "die_die_die", "移動時の銃弾拡散-25%");
        big(BODY, 2, 1, 2, "wrecking_ball", "レッキングボール", "Wrecking Ball", "", "Lv1：殴打系のスタミナ消費-15% / Lv2：殴打武器でスプリント中にしゃがむとタックル（12ダメ＋吹き飛ばし）");
        small(BODY, 2, 1, "breakthrough", "ブレイクスルー", "Breakthrough", "wrecking_ball", "強攻撃ヒット後7秒間、敵アーマー-40%");
        small(BODY, 2, 1, "kinetic_absorption", "衝撃吸収", "Kinetic Absorption", "wrecking_ball", "ブロック成功でスタミナ+10、5秒間殴打ダメージ+30%");
        small(BODY, 2, 1, "clapback", "しっぺ返し", "Clapback", "wrecking_ball", "ブロック時に攻撃者をノックダウン（CT10秒）");
        small(BODY, 2, 1, "fly_swatter", "蠅叩き", "Fly Swatter", "wrecking_ball", "殴打系でブロック中、遠隔攻撃の被ダメ-40%");
        // This perk needs painkiller maxed and Body 15, and takes three purchases of one point
        // each to reach level 3.
        big(BODY, 1, 2, 3, "adrenaline_rush", "アドレナリンラッシュ", "Adrenaline Rush", "painkiller", "Lv1：最大HP+7 / Lv2：全HP再生効果+20% / Lv3：大きく回復するとアドレナリン（一時的な追加HP）を獲得");
        small(BODY, 1, 2, "juggernaut", "ジャガーノート", "Juggernaut", "adrenaline_rush", "アドレナリン中、移動速度+20%・与ダメ+10%");
        small(BODY, 1, 2, "unstoppable_force", "不屈", "Unstoppable Force", "adrenaline_rush", "アドレナリン中、ノックバックと非ダメージ状態異常を無効");
        small(BODY, 1, 2, "calm_mind", "不動心", "Calm Mind", "adrenaline_rush", "アドレナリン中、減少開始が3秒遅れる");
        big(BODY, 0, 2, 3, "spontaneous_obliteration", "破砕機", "Spontaneous Obliteration", "die_die_die", "Lv1：スタミナ低下時の反動・拡散ペナルティ-15% / Lv2：5ブロック以内の敵への与ダメ+10% / Lv3：射撃で瀕死(25%未満)の敵を20%で「破砕」");
        small(BODY, 0, 2, "skullcracker", "スカルクラッカー", "Skullcracker", "spontaneous_obliteration", "スタミナが低いほど殴打系の与ダメUP（0で最大+200%）");
        small(BODY, 0, 2, "close_quarters_carnage", "近接殲滅", "Close-Quarters Carnage", "spontaneous_obliteration", "6ブロック以内の射撃で、HP50%未満の敵を破砕する確率UP（最大10%）");
        small(BODY, 0, 2, "dread", "戦々恐々", "Dread", "spontaneous_obliteration", "射撃で敵アーマー-15%、身体切断で付近の敵にも波及");
        small(BODY, 0, 2, "rush_of_blood", "ブラッドラッシュ", "Rush of Blood", "spontaneous_obliteration", "身体切断後8秒間リロード速度+20%");
        big(BODY, 2, 2, 3, "quake", "激震", "Quake", "wrecking_ball", "Lv1：殴打系のスタミナ消費-15% / Lv2：殴打系の攻撃速度+20% / Lv3：殴打武器で高所から着地すると周囲に衝撃波（CT10秒）");
        small(BODY, 2, 2, "aftershock", "アフターショック", "Aftershock", "quake", "激震でヒットした敵1体ごとにスタミナ+30");
        small(BODY, 2, 2, "epicenter", "エピセンター", "Epicenter", "quake", "落下距離に応じて激震の範囲と威力UP");
        // Cross perk: both rush_of_blood and juggernaut must be bought first, and each of them
        // needs its own main parent maxed.
        small(BODY, 1, 2, "bloodlust", "血の渇き", "Bloodlust", "rush_of_blood,juggernaut", "アドレナリン中、無力化・身体切断でアドレナリン+2");
        // Another cross perk, here joining a perk from branch 1 with one from branch 2.
        small(BODY, 1, 2, "ripple_effect", "波及効果", "Ripple Effect", "calm_mind,aftershock", "激震がヒットした敵1体ごとにHP+15%（最大3体分）");
        small(BODY, 0, 3, "rip_and_tear", "猛攻", "Rip and Tear", "spontaneous_obliteration", "ショットガン命中後3秒間の近接、近接命中後3秒間のショットガンが与ダメ+100%");
        small(BODY, 0, 3, "onslaught", "オンスロート", "Onslaught", "spontaneous_obliteration", "LMGで無力化するとマガジンの20%を補充");
        small(BODY, 1, 3, "pain_to_gain", "ペイン&ゲイン", "Pain to Gain", "adrenaline_rush", "アドレナリン中、無力化で回復アイテムのクールダウン-20%");
        small(BODY, 2, 3, "finisher_savage_sling", "フィニッシャー：巨人の進行", "Finisher: Savage Sling", "quake", "殴打フィニッシャー：HP25%以下の敵へのヒットで処刑しHP20%回復。しゃがみ中なら敵を投げ飛ばし着弾点に30ダメ");
        // ===== 反応 Reflex =====
        big(REFLEX, 0, 0, 1, "stuntjock", "スタントジョッキー", "Stuntjock", "", "降車時に大ジャンプ＆4秒間落下ダメ無効、乗車中の射撃拡散-50%（通常は+50%）");
        big(REFLEX, 1, 0, 1, "slippery", "スリッパリー", "Slippery", "", "速く動くほど撃たれにくい");
        small(REFLEX, 1, 0, "multitasker", "マルチタスカー", "Multitasker", "slippery", "スプリント中も射撃の拡散ペナルティなし");
        small(REFLEX, 1, 0, "muscle_memory", "マッスルメモリー", "Muscle Memory", "slippery", "スプリント・スライディング中でもリロードが止まらない");
        small(REFLEX, 1, 0, "power_slide", "パワースライド", "Power Slide", "slippery", "スライディング（スプリント中にしゃがむ）の距離・時間UP");
        small(REFLEX, 1, 0, "parkour", "パルクール", "Parkour!", "slippery", "段差を自動で乗り越え（ステップ+0.5）、はしご・ツタを素早く登る");
        big(REFLEX, 0, 1, 2, "ready_rested_reloaded", "レディ・セット・リロード", "Ready, Rested, Reloaded", "", "Lv1：スタミナ消費-10% / Lv2：スタミナ50%以上でAR・SMGのリロード速度+30%");
        small(REFLEX, 0, 1, "tunnel_vision", "トンネルビジョン", "Tunnel Vision", "ready_rested_reloaded", "AR・SMGの拡散-20%、ピストル・SMGの有効射程+5ブロック");
        small(REFLEX, 0, 1, "spice_of_life", "スイッチヒッター", "Spice of Life", "ready_rested_reloaded", "武器の持ち替え時間-15%、持ち替え後3秒間は拡散-30%");
        small(REFLEX, 0, 1, "mind_over_matter", "精神統一", "Mind Over Matter", "ready_rested_reloaded", "エイム時の反動・拡散-25%");
        big(REFLEX, 1, 1, 2, "dash", "ダッシュ", "Dash", "slippery", "Lv1：ダッシュのスタミナ消費-20% / Lv2：回避がより長距離のダッシュに変化");
        small(REFLEX, 1, 1, "steady_grip", "ハードグリップ", "Steady Grip", "dash", "ダッシュ中に射撃可能（通常はダッシュ中は撃てない）");
        small(REFLEX, 1, 1, "cant_touch_this", "アンタッチャブル", "Can't Touch This", "dash", "ダッシュ中は軽減発生率+100%");
        small(REFLEX, 1, 1, "mean_streak", "絶倫", "Mean Streak", "dash", "ダッシュ中（直後）に無力化するとスタミナ+40");
        small(REFLEX, 1, 1, "mad_dash", "マッドダッシュ", "Mad Dash", "dash", "敵方向へのダッシュ距離+100%");
        big(REFLEX, 2, 1, 2, "lead_and_steel", "鉛と鉄", "Lead and Steel", "slippery", "Lv1：ブレードのスタミナ消費-15% / Lv2：ブレードを構えて（しゃがみ）弾丸をブロック可能");
        small(REFLEX, 2, 1, "bullet_deflect", "バレットカウンター", "Bullet Deflect", "lead_and_steel", "スタミナ33%以上でブロックした弾を照準先の敵へ跳ね返す");
        // A small perk can itself be a parent: bullet_time needs bullet_deflect, which needs
        // lead_and_steel at level 2.
        small(REFLEX, 2, 1, "bullet_time", "バレットタイム", "Bullet Time", "bullet_deflect", "時間スロー中は弾のブロックにスタミナ不要、跳ね返しが確定クリティカル");
        small(REFLEX, 2, 1, "seeing_double", "二重像", "Seeing Double", "lead_and_steel", "ブロック後のカウンター攻撃の与ダメ+60%（通常+30%）");
        // Cross perk linking the dash and blade branches.
        small(REFLEX, 1, 1, "flash_and_thunderclap", "雷鳴一閃", "Flash and Thunderclap", "mad_dash,seeing_double", "ブレード・殴打のフルチャージ攻撃を空振りすると8ブロック内の敵へ飛びかかる（距離に応じ与ダメ最大+50%）");
        big(REFLEX, 0, 2, 3, "sharpshooter", "シャープシューター", "Sharpshooter", "ready_rested_reloaded", "Lv1：エイム速度+15% / Lv2：AR・SMGの拡散-15% / Lv3：命中ごとに累積（スタミナ再生+7%、最大7）");
        small(REFLEX, 0, 2, "spray_and_pray", "滅多撃ち", "Spray and Pray", "sharpshooter", "腰撃ちのスタミナ消費-10%");
        small(REFLEX, 0, 2, "shoot_to_chill", "シュート&チル", "Shoot to Chill", "sharpshooter", "累積1回ごとにAR・SMGのスタミナ消費-7%");
        small(REFLEX, 0, 2, "practice_makes_perfect", "継続は力なり", "Practice Makes Perfect", "sharpshooter", "累積1回ごとにAR・SMGのクリティカル率・与ダメ+7%");
        small(REFLEX, 0, 2, "gundancer", "ガンダンサー", "Gundancer", "sharpshooter", "AR・SMGでエイム中も移動速度が落ちない");
        big(REFLEX, 1, 2, 3, "air_dash", "空中ダッシュ", "Air Dash", "dash", "Lv1：ダッシュのスタミナ消費-20% / Lv2：ダッシュ速度+20% / Lv3：空中ダッシュ解放（空中で1回）");
        small(REFLEX, 1, 2, "aerial_acrobat", "空中アクロバット", "Aerial Acrobat", "air_dash", "空中での移動制御UP、落下ダメージ-50%");
        small(REFLEX, 1, 2, "aerodynamic", "空気力学", "Aerodynamic", "air_dash", "空中で軽減度+30%");
        // Cross perk; needs both gundancer and aerial_acrobat.
        small(REFLEX, 1, 2, "air_kerenzikov", "エア・ケレズニコフ", "Air Kerenzikov", "gundancer,aerial_acrobat", "空中でケレズニコフを使うと滞空し、持続時間延長");
        big(REFLEX, 2, 2, 3, "finisher_bladerunner", "フィニッシャー：ブレードランナー", "Finisher: Bladerunner", "lead_and_steel", "Lv1：ブレードのスタミナ消費-15% / Lv2：ブレードの攻撃速度+20% / Lv3：ブレードフィニッシャー解放（HP25%以下の敵を処刑しHP25%回復）");
        small(REFLEX, 2, 2, "going_the_distance", "可動域", "Going the Distance", "finisher_bladerunner", "フィニッシャーの飛びかかり範囲+100%（4→8ブロック、空振りで発動）");
        small(REFLEX, 2, 2, "opportunist", "好機の窓", "Opportunist", "finisher_bladerunner", "減速・暗闇・出血・弱体化・行動不能の敵はHP40%以下でフィニッシャー可能");
        small(REFLEX, 2, 2, "flash_of_steel", "ホットスチール", "Flash of Steel", "finisher_bladerunner", "ブレードでの無力化・フィニッシャー後6秒間、移動速度+25%");
        small(REFLEX, 0, 3, "salt_in_the_wound", "傷口に塩", "Salt in the Wound", "sharpshooter", "同じ敵にARで7連続命中すると、合計ダメの100%を追加");
        small(REFLEX, 0, 3, "submachine_fun", "サブマシンファン", "Submachine Fun", "sharpshooter", "SMGの持ち替えが速く、持ち替え時に自動リロード、持ち替え後3秒間連射+22%");
        small(REFLEX, 1, 3, "tailwind", "追い風", "Tailwind", "air_dash", "空中ダッシュ・二段ジャンプでスタミナ+25、空中ダッシュのスタミナ消費なし");
        small(REFLEX, 2, 3, "slaughterhouse", "スローターハウス", "Slaughterhouse", "finisher_bladerunner", "ブレード攻撃に出血付与、身体切断でスタミナ+25");
        // ===== 技術 Tech =====
        big(TECH, 0, 0, 1, "glutton_for_war", "戦闘フリーク", "Glutton for War", "", "無力化で回復アイテムとグレネードが5%即リチャージ");
        small(TECH, 0, 0, "first_aid", "応急手当て", "First Aid", "glutton_for_war", "回復アイテムを1チャージだけ使った状態ならリチャージ速度+15%");
        small(TECH, 0, 0, "transfusion", "輸血", "Transfusion", "glutton_for_war", "回復アイテム最終チャージの回復量+30%");
        big(TECH, 2, 0, 1, "gearhead", "ギアヘッド", "Gearhead", "", "乗り物の被ダメ-25%、乗車中の武器与ダメ+25%、乗車中スマートロック時間-0.7秒");
        big(TECH, 0, 1, 2, "health_freak", "健康マニア", "Health Freak", "glutton_for_war", "Lv1：回復アイテム・グレネードのリチャージ速度+8% / Lv2：回復アイテムの最大チャージ+1");
        small(TECH, 0, 1, "coming_in_hot", "急速充電", "Coming in Hot", "health_freak", "グレネード0個時のリチャージ速度+50%");
        small(TECH, 0, 1, "borrowed_time", "命拾い", "Borrowed Time", "health_freak", "HP25%以下・回復チャージ0で無力化すると回復アイテム1チャージ即回復");
        small(TECH, 0, 1, "field_medic", "衛生兵", "Field Medic", "health_freak", "戦闘中の回復アイテムの回復量+15%");
        small(TECH, 0, 1, "demolitions_surplus", "過剰破壊", "Demolitions Surplus", "health_freak", "グレネード最大チャージ+1、非戦闘時リチャージ+250%");
        // Parentless main perk at tier 1: needs Tech 9, with no root required.
        big(TECH, 1, 1, 2, "all_things_cyber", "ハイパーサイバー", "All Things Cyber", "", "Lv1：サイバーウェアのアーマー+10% / Lv2：サイバーウェア限度+10");
        small(TECH, 1, 1, "chrome_constitution", "クローム構造", "Chrome Constitution", "all_things_cyber", "外皮系・骨格系スロットが全部埋まっていれば被ダメ-5%");
        small(TECH, 1, 1, "renaissance_punk", "ルネサンスパンク", "Renaissance Punk", "all_things_cyber", "9以上の能力値1つにつきサイバーウェア限度+4");
        small(TECH, 1, 1, "lucky_day", "ラッキーデイ", "Lucky Day", "all_things_cyber", "敵のドロップが25%の確率で1個増える");
        small(TECH, 1, 1, "driver_update", "ドライバアップデート", "Driver Update", "all_things_cyber", "装着中のサイバーウェア1つにつきアーマー+1（最大+12）");
        // Chained small perk; it requires driver_update rather than the main perk directly.
        small(TECH, 1, 1, "chipware_connoisseur", "チップ鑑定家", "Chipware Connoisseur", "driver_update", "クイックハックの効果がクラス+1扱い（RAMコストはそのまま）");
        big(TECH, 0, 2, 3, "pyromania", "パイロマニア", "Pyromania", "health_freak", "Lv1：グレネード・ランチャーのリチャージ速度+8% / Lv2：爆発範囲+10% / Lv3：爆発を当てると移動速度・爆発ダメUP（累積）");
        small(TECH, 0, 2, "heat_shield", "ヒートシールド", "Heat Shield", "pyromania", "累積1回ごとに軽減発生率+10%");
        small(TECH, 0, 2, "burn_this_city", "街に火をつけろ", "Burn This City", "pyromania", "5累積で累積を消費しグレネードを1チャージ即回復");
        small(TECH, 0, 2, "flash_sale", "フラッシュセール", "Flash Sale", "pyromania", "スモーク・フラッシュ・リコングレネードの消費チャージが半分（実質2倍）");
        small(TECH, 0, 2, "friendlier_fire", "自爆自演", "Friendlier Fire", "pyromania", "自分の爆発への耐性+50%");
        big(TECH, 1, 2, 3, "license_to_chrome", "クローマー", "License to Chrome", "all_things_cyber", "Lv1：サイバーウェアのアーマー+10% / Lv2：アーマー+4 / Lv3：骨格スロット+1");
        small(TECH, 1, 2, "cyborg", "サイボーグ", "Cyborg", "license_to_chrome", "全スロットが埋まっていれば全サイバーウェアのクールダウン-15%");
        small(TECH, 1, 2, "ambidextrous", "両手利き", "Ambidextrous", "license_to_chrome", "左手スロットを解放（プロジェクタイルランチャーを装着可能に）");
        small(TECH, 1, 2, "built_different", "特別仕様", "Built Different", "license_to_chrome", "細胞アダプターを装着していなくても同じ効果（テック武器ダメ・リチャージ）を得る");
        small(TECH, 1, 2, "extended_warranty", "延長保証", "Extended Warranty", "license_to_chrome", "サンデヴィスタン・ケレズニコフの持続時間+15%");
        // Cross perk across branches 0 and 1 of the Tech tree.
        small(TECH, 1, 2, "doomlauncher", "ドゥームランチャー", "Doomlauncher", "friendlier_fire,ambidextrous", "プロジェクタイルランチャーの爆風を解放。最大チャージ+1、無力化で+5%即リチャージ");
        // Parentless at tier 2, so the only gate is Tech 15 plus points.
        big(TECH, 2, 2, 3, "bolt", "ボルト", "Bolt", "", "Lv1：チャージ速度+20% / Lv2：テック武器の与ダメ+15% / Lv3：テック武器の命中で感電（減速）");
        small(TECH, 2, 2, "lightning_storm", "雷嵐", "Lightning Storm", "bolt", "テック武器の命中ごとにチャージ速度+10%（最大3）");
        small(TECH, 2, 2, "internal_clock", "内蔵時計", "Internal Clock", "bolt", "フルチャージ後の自動発射までの猶予が延びる（1秒→2.5秒）");
        small(TECH, 2, 2, "shock_value", "衝撃値", "Shock Value", "bolt", "テック武器が敵アーマーを無視");
        small(TECH, 2, 2, "in_charge", "チャージ管理", "In Charge", "bolt", "フルチャージで自動発射されなくなる");
        // Tier 3 cross perk: needs Tech 20 plus pyromania and license_to_chrome, both at level 3.
        small(TECH, 0, 3, "ticking_time_bomb", "時限爆弾", "Ticking Time Bomb", "pyromania,license_to_chrome", "サンデヴィスタン・バーサーク起動時、3秒後にEMP");
        small(TECH, 1, 3, "edgerunner", "エッジランナー", "Edgerunner", "license_to_chrome", "サイバーウェア限度+50、上限400→450（超過1ごとに最大HP-0.5%）、無力化で4秒間フューリー（与ダメ・クリ率+10%）");
        small(TECH, 2, 3, "chain_lightning", "チューンライトニング", "Chain Lightning", "bolt", "テック武器が付近の敵最大3体に感電が連鎖（30%ダメ）");
        // ===== 意志 Cool =====
        big(COOL, 0, 0, 1, "road_warrior", "ロードウォリアー", "Road Warrior", "", "乗車中、車両が高速走行・空中の時の武器与ダメ+25%");
        big(COOL, 1, 0, 1, "feline_footwork", "猫足", "Feline Footwork", "", "かがみ中、移動速度+15%・軽減発生率+15%");
        small(COOL, 1, 0, "blind_spot", "盲点", "Blind Spot", "feline_footwork", "かがみ中、軽減発生率が高いほど察知されにくい");
        small(COOL, 1, 0, "small_target", "スモールターゲット", "Small Target", "feline_footwork", "かがんで静止中、軽減発生率+20%");
        small(COOL, 1, 0, "unexposed", "露出補正", "Unexposed", "feline_footwork", "エイム中にしゃがんでいるか遮蔽物の前なら軽減発生率+20%");
        big(COOL, 2, 0, 1, "killer_instinct", "殺しの本能", "Killer Instinct", "", "非戦闘時のブレード・殴打・投擲の与ダメ+25%");
        small(COOL, 2, 0, "quick_getaway", "逃げるが勝ち", "Quick Getaway", "killer_instinct", "未察知で無力化すると移動速度+10%（最大2）");
        small(COOL, 2, 0, "gag_order", "かん口令", "Gag Order", "killer_instinct", "発見直後に攻撃を当てると5秒間、他の敵の発見を阻止");
        // Parentless main perk at tier 1; Cool 9 is enough to start it.
        big(COOL, 0, 1, 2, "focus", "集中", "Focus", "", "Lv1：ヘッドショット・弱点の与ダメ+10% / Lv2：集中モード解放（Jキー：6秒間、拡散-50%・ヘッドショット+25%、スタミナ消費）");
        small(COOL, 0, 1, "no_sweat", "無尽蔵", "No Sweat", "focus", "集中中の無力化1体ごとに集中のスタミナ消費-50%");
        small(COOL, 0, 1, "rinse_and_reload", "リロード&リピート", "Rinse and Reload", "focus", "エイム射撃で無力化後、次のリロード+10%（最大2）");
        small(COOL, 0, 1, "pull", "プル!", "Pull!", "focus", "集中中、空中のグレネードを撃ちやすく、爆発ダメ×1.5・範囲UP");
        small(COOL, 0, 1, "head_to_head", "真っ向勝負", "Head to Head", "focus", "集中中に射撃で無力化すると持続時間リセット");
        // Second-level chain under focus through head_to_head.
        small(COOL, 0, 1, "deep_breath", "深呼吸", "Deep Breath", "head_to_head", "集中中、周囲の時間が25%スロー");
        big(COOL, 2, 1, 2, "scorpion_sting", "サソリの尾", "Scorpion Sting", "", "Lv1：投擲武器の回収（リチャージ）時間-15% / Lv2：投擲ヘッドショットで5秒間毒");
        small(COOL, 2, 1, "parasite", "パラサイト", "Parasite", "scorpion_sting", "投擲のヘッドショットでHP+15%");
        small(COOL, 2, 1, "neurotoxin", "神経毒", "Neurotoxin", "scorpion_sting", "毒と同時に暗闇・減速を6秒間付与");
        small(COOL, 2, 1, "accelerated_toxin_absorption", "強毒化", "Accelerated Toxin Absorption", "scorpion_sting", "毒状態の敵に強攻撃か投擲を当てると、残りの毒ダメージを即時に与えて解除");
        small(COOL, 2, 1, "corrosion", "腐食", "Corrosion", "scorpion_sting", "アンデッド・メカ・ドローン・ロボットにも毒が効く");
        big(COOL, 0, 2, 3, "deadeye", "デッドアイ", "Deadeye", "focus", "Lv1：ヘッドショット・弱点+10% / Lv2：射撃のスタミナ消費-25% / Lv3：デッドアイ（集中・エイム中のピストル等の拡散0、ヘッドショット+20%）");
        small(COOL, 0, 2, "california_reaper", "カリフォルニアの死神", "California Reaper", "deadeye", "20ブロック以上のヘッドショットで無力化するとスタミナ+30");
        small(COOL, 0, 2, "high_noon", "真昼の決闘", "High Noon", "deadeye", "ヘッドショットで無力化すると3秒間リロード+35%");
        small(COOL, 0, 2, "quick_draw", "早撃ち", "Quick Draw", "deadeye", "ピストル系への持ち替え時間-30%");
        small(COOL, 0, 2, "long_shot", "ロングショット", "Long Shot", "deadeye", "集中中はピストル・SMGの距離減衰なし");
        big(COOL, 1, 2, 3, "ninjutsu", "忍術", "Ninjutsu", "feline_footwork", "Lv1：かがみ移動速度+15% / Lv2：かがみ中の軽減発生率+15% / Lv3：かがみスプリント解放（しゃがみ＋ダッシュキー）");
        small(COOL, 1, 2, "shinobi_sprint", "忍者走り", "Shinobi Sprint", "ninjutsu", "戦闘中のかがみスプリントのスタミナ消費-75%");
        small(COOL, 1, 2, "creeping_death", "這い寄る死", "Creeping Death", "ninjutsu", "光学迷彩中か未察知で無力化すると6秒間HP再生・移動速度UP");
        small(COOL, 1, 2, "vanishing_act", "雲隠れ", "Vanishing Act", "ninjutsu", "かがみスプリント・スライディング開始時に光学迷彩が自動発動");
        small(COOL, 1, 2, "serpentine", "蛇行", "Serpentine", "ninjutsu", "かがみスプリント中の軽減発生率+30%");
        big(COOL, 2, 2, 3, "juggler", "ジャグラー", "Juggler", "scorpion_sting", "Lv1：投擲武器の回収時間-15% / Lv2：投擲のヘッドショット・弱点+20% / Lv3：投擲で無力化すると全投擲武器を即回収");
        small(COOL, 2, 2, "sleight_of_hand", "奇術師", "Sleight of Hand", "juggler", "ジャグラー発動ごとに8秒間クリティカルダメ+20%（最大5）");
        small(COOL, 2, 2, "finisher_act_of_mercy", "フィニッシャー：鎮魂", "Finisher: Act of Mercy", "juggler", "投擲武器（スティンガー）を持った近接でフィニッシャー（HP25%回復）");
        small(COOL, 2, 2, "pounce", "急襲", "Pounce", "juggler", "投擲が命中したHP25%以下の敵を遠くから処刑できる");
        small(COOL, 2, 2, "pay_it_forward", "ペイフォワード", "Pay It Forward", "juggler", "投げた武器の回収後、最初の投擲武器での近接攻撃+200%");
        small(COOL, 0, 3, "nerves_of_tungsten_steel", "タングステン神経", "Nerves of Tungsten-Steel", "deadeye", "デッドアイ中（集中・エイム時）のヘッドショットが確定クリティカル");
        small(COOL, 0, 3, "run_n_gun", "ラン&ガン", "Run 'n' Gun", "deadeye", "腰撃ちでスタミナ消費なし、集中中は移動速度+25%");
        small(COOL, 2, 3, "style_over_substance", "中身よりもスタイル", "Style Over Substance", "juggler", "移動中・空中・かがみ中の投擲が確定クリティカル");
        // ===== 知力 INT =====
        big(INT, 0, 0, 1, "eye_in_the_sky", "天空の目", "Eye in the Sky", "", "周囲32ブロックのメカ・ドローン・ネットランナーを自動ハイライト");
        small(INT, 0, 0, "forcekill_cypher", "強制終了コード", "ForceKill Cypher", "eye_in_the_sky", "ブリーチプロトコルのバッファ+1");
        small(INT, 0, 0, "warning_explosion_hazard", "爆発注意", "Warning: Explosion Hazard", "eye_in_the_sky", "クイックハックによる爆発ダメ+40%");
        big(INT, 1, 0, 1, "optimization", "最適化", "Optimization", "", "RAM回復速度+35%");
        small(INT, 1, 0, "proximate_propagation", "直接伝播", "Proximate Propagation", "optimization", "対象に近いほどRAMコスト減（最大-35%）");
        small(INT, 1, 0, "encryption", "暗号化", "Encryption", "optimization", "クイックハックの逆探知-30%");
        small(INT, 1, 0, "subordination", "服従", "Subordination", "optimization", "HP満タンの敵へのコントロール系の持続時間+100%");
        big(INT, 2, 0, 1, "carhacker", "カーハッカー", "Carhacker", "", "乗り物に乗った敵へのハック完了時、乗り物に40ダメージを与えて乗員を放り出す");
        big(INT, 0, 1, 2, "hack_queue", "ハックキュー", "Hack Queue", "eye_in_the_sky", "Lv1：最大RAM+1 / Lv2：クイックハックキュー解放（アップロード中に1つ予約可能）");
        small(INT, 0, 1, "feedback_loop", "フィードバックループ", "Feedback Loop", "hack_queue", "キュー中のクイックハック1つごとにRAM回復+25%");
        small(INT, 0, 1, "data_recycler", "データリサイクル", "Data Recycler", "hack_queue", "無力化時、その敵を狙ってキューに残ったハックのRAMを80%回復");
        small(INT, 0, 1, "counter_a_hack", "カウンターハック", "Counter-a-hack", "hack_queue", "逆探知が完了しそうになると、敵ネットランナーに自動で反撃ハック");
        small(INT, 0, 1, "copy_paste", "コピー＆ペースト", "Copy-Paste", "counter_a_hack", "反撃ハックの効果が敵の仲間にも拡散");
        big(INT, 1, 1, 2, "embedded_exploit", "脆弱性トラップ", "Embedded Exploit", "optimization", "Lv1：RAM回復+10% / Lv2：影響下の敵へのクイックハック与ダメ+60%");
        small(INT, 1, 1, "shadowrunner", "シャドウランナー", "Shadowrunner", "embedded_exploit", "未察知の敵を無力化すると逆探知リセット");
        small(INT, 1, 1, "icepick", "ICEピック", "ICEpick", "embedded_exploit", "影響下の敵への戦闘系クイックハックRAM-1");
        small(INT, 1, 1, "siphon", "サイフォン", "Siphon", "icepick", "モノワイヤー攻撃でRAM+0.5");
        small(INT, 1, 1, "system_overwhelm", "過剰負荷", "System Overwhelm", "embedded_exploit", "かかっているクイックハックの種類ごとに与ダメ+7%");
        small(INT, 1, 1, "speculation", "元本回収", "Speculation", "embedded_exploit", "戦闘系クイックハックで無力化するとRAM+2");
        // Parentless main perk at tier 1 in branch 2; requires Intelligence 9.
        big(INT, 2, 1, 2, "acquisition_specialist", "イージーターゲット", "Acquisition Specialist", "", "Lv1：スマートリンクのロック範囲+10% / Lv2：リロードでもロック維持");
        small(INT, 2, 1, "no_escape", "逃げ場なし", "No Escape", "acquisition_specialist", "ロックが切れそうな敵を撃つとロックがリセット");
        small(INT, 2, 1, "precision_subroutines", "精密サブルーチン", "Precision Subroutines", "acquisition_specialist", "最大RAM1ごとにスマート武器の命中精度+2%");
        // Cross perk requiring both speculation and precision_subroutines.
        small(INT, 1, 1, "recirculation", "再循環", "Recirculation", "speculation,precision_subroutines", "スマート武器で無力化するとRAM+2");
        big(INT, 0, 2, 3, "queue_acceleration", "キュー加速", "Queue Acceleration", "hack_queue", "Lv1：最大RAM+1 / Lv2：装置へのRAM-1 / Lv3：キュー+1");
        small(INT, 0, 2, "queue_prioritization", "キュー優先", "Queue Prioritization", "queue_acceleration", "2つ以上キュー中なら次のアップロード速度+50%");
        small(INT, 0, 2, "finisher_live_wire", "フィニッシャー：ライブワイヤー", "Finisher: Live Wire", "queue_acceleration", "モノワイヤーフィニッシャー（HP15%・RAM5回復）");
        small(INT, 0, 2, "queue_hack_root", "HACK_ROOT キュー", "Queue Hack_Root", "queue_acceleration", "キュー2つ目以降、カテゴリごとに最初の1つがRAM-1");
        big(INT, 1, 2, 3, "overclock", "オーバークロック", "Overclock", "embedded_exploit", "Lv1：RAM回復+10% / Lv2：クイックハック与ダメ+10% / Lv3：オーバークロック解放（Uキー：15秒間、RAM不足分をHPで支払える、CT60秒）");
        small(INT, 1, 2, "sublimation", "凝華", "Sublimation", "overclock", "オーバークロック中、RAM回復でHPも回復");
        small(INT, 1, 2, "power_surge", "パワーサージ", "Power Surge", "overclock", "オーバークロック発動時、最大RAMと同じ量のHPを回復");
        small(INT, 1, 2, "race_against_mind", "マインドレース", "Race Against Mind", "overclock", "オーバークロック中、HPが低いほどクイックハック与ダメUP（最大+50%）");
        // Cross perk whose parents are both small perks from different branches.
        small(INT, 1, 2, "blood_daemon", "ブラッドデーモン", "Blood Daemon", "queue_hack_root,sublimation", "オーバークロック中、無力化時にHP+2（キュー中のハック1つごとに+2）");
        big(INT, 2, 2, 3, "target_lock_transfer", "スムーズロック", "Target Lock Transfer", "acquisition_specialist", "Lv1：スマートリンクのロック範囲+10% / Lv2：頭へのロックが外れない / Lv3：持ち替えてもロック維持（10秒）");
        small(INT, 2, 2, "terminal_velocity", "終端速度", "Terminal Velocity", "target_lock_transfer", "スマート武器で無力化後10秒間、ロック範囲・速度UP");
        small(INT, 2, 2, "targeting_prism", "ターゲットプリズム", "Targeting Prism", "target_lock_transfer", "スマート武器の同時ロック数+1");
        small(INT, 0, 3, "queue_mastery", "キューマスター", "Queue Mastery", "queue_acceleration", "キュー+1、最後に予約したハックはRAM-50%、キューが埋まった敵への与ダメ+15%");
        small(INT, 1, 3, "spillover", "スピルオーバー", "Spillover", "overclock", "オーバークロック中、クイックハックが50%の確率で追加の敵に拡散");
        // Tier 3 cross perk; it needs overclock and target_lock_transfer at level 3 and
        // Intelligence 20.
        small(INT, 2, 3, "smart_synergy", "スマートシナジー", "Smart Synergy", "overclock,target_lock_transfer", "オーバークロック中、スマート武器が即ロック、与ダメ+25%");

        // ===== Relic =====
        big(RELIC, 0, 0, 1, "vulnerability_analytics", "Vulnerability Analytics", "Vulnerability Analytics", "", "戦闘中、10%の確率で敵に「脆弱性」が出現し確定クリティカル");
        // Relic child with one parent, so it costs 1 Relic point.
        small(RELIC, 0, 1, "machine_learning", "Machine Learning", "Machine Learning", "vulnerability_analytics", "脆弱性を突くたび出現頻度+10%・クリダメ+5%（最大5、10秒）");
        // The description is joined from several pieces into one string.
        big(RELIC, 1, 0, 1, "jailbreak", "Jailbreak",
                "Jailbreak", "",
                "腕のサイバーウェアに新能力 / "
                + "マンティスブレード：身体切断・フィニッシャーで次の飛びかかりをチャージ（射程2倍・範囲斬撃） / "
                + "ゴリラアーム：攻撃でチャージ、満タンの強攻撃で衝撃波 / "
                + "プロジェクタイルランチャー：5発同時発射 / "
                + "モノワイヤー：デッキのコントロール系クイックハックを1つ自動アップロード（CT4秒）");
        // Each jailbreak child costs 1 Relic point once jailbreak is owned.
        small(RELIC, 1, 1, "spatial_mapping", "Spatial Mapping",
                "Spatial Mapping", "jailbreak",
                "マンティスブレードの飛びかかりで敵を10秒間弱体化・脆弱化し、50%で身体切断");
        small(RELIC, 1, 1, "limiter_removal", "Limiter Removal",
                "Limiter Removal", "jailbreak",
                "ゴリラアームの衝撃波で範囲内の敵を全員ノックダウン");
        small(RELIC, 1, 1, "launch_capacity_override", "Launch Capacity Override",
                "Launch Capacity Override", "jailbreak",
                "プロジェクタイルランチャーの最大チャージ+1、拡散射撃が広がる");
        small(RELIC, 1, 1, "data_tunneling", "Data Tunneling",
                "Data Tunneling", "jailbreak",
                "モノワイヤーでアップロードしたハックが付近の敵2体にも拡散");
        // Third Relic root; like the others it costs 3 Relic points.
        big(RELIC, 2, 0, 1, "emergency_cloaking", "Emergency Cloaking",
                "Emergency Cloaking", "",
                "光学迷彩を起動すると周囲の敵がプレイヤーを見失う（これが無いと、すでに狙っている敵のターゲットは解けない。光学迷彩が必要）");
        // Sole child of emergency_cloaking; costs 1 Relic point.
        small(RELIC, 2, 1, "sensory_protocol", "Sensory Protocol",
                "Sensory Protocol", "emergency_cloaking",
                "かがみ中に敵に発見されると時間がスロー（CT120秒）");
        // Runs after every registration, so DEFAULTS captures the full built-in table in
        // registration order for defaults() and for reload with empty data.
        DEFAULTS.addAll(BY_ID.values());
    }
}
