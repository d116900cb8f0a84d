/*
 * Holds one quickhack definition decoded by CODEC, where every field except the required ones
 * falls back to a default. The per-class accessors first ask QuickhackTables for a tier at the
 * clamped class and use it when one exists. Otherwise they scale the record's own field by class.
 * Classes are clamped to 0..5, and the scaling formulas stop growing after class 4.
 */
package jp.valrotix.sandevistan.hack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/** 1 つのクイックハック定義（JSON から読み込む）。
 *
 *  QuickhackTables に該当クラスの表があればその値を優先し、
 *  なければ JSON の値をクラスに応じて補正して使う。 */
public record HackDef(
	String id,
	String nameJa,
	String nameEn,
	String category,
	String effect,
	List<Integer> ram,
	int cooldownTicks,
	int uploadTicks,
	int durationTicks,
	double damage,
	double range,
	int minClass,
	int trace,
	boolean breach,
	/** 対象種別（"entity" / "block"） */
	List<String> targets
) {

	/**
	 * id, names, category, effect and ram are required. A missing targets field means the hack
	 * targets entities only.
	 */
	public static final Codec<HackDef> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.STRING.fieldOf("id").forGetter(HackDef::id),
		Codec.STRING.fieldOf("name_ja").forGetter(HackDef::nameJa),
		Codec.STRING.fieldOf("name_en").forGetter(HackDef::nameEn),
		Codec.STRING.fieldOf("category").forGetter(HackDef::category),
		Codec.STRING.fieldOf("effect").forGetter(HackDef::effect),
		Codec.INT.listOf().fieldOf("ram").forGetter(HackDef::ram),
		Codec.INT.optionalFieldOf("cooldown_ticks", 200).forGetter(HackDef::cooldownTicks),
		Codec.INT.optionalFieldOf("upload_ticks", 40).forGetter(HackDef::uploadTicks),
		Codec.INT.optionalFieldOf("duration_ticks", 0).forGetter(HackDef::durationTicks),
		Codec.DOUBLE.optionalFieldOf("damage", 0.0).forGetter(HackDef::damage),
		Codec.DOUBLE.optionalFieldOf("range", 24.0).forGetter(HackDef::range),
		Codec.INT.optionalFieldOf("min_class", 0).forGetter(HackDef::minClass),
		Codec.INT.optionalFieldOf("trace", 0).forGetter(HackDef::trace),
		Codec.BOOL.optionalFieldOf("breach", false).forGetter(HackDef::breach),
		Codec.STRING.listOf().optionalFieldOf("targets", List.of("entity")).forGetter(HackDef::targets)
	).apply(instance, HackDef::new));

	/**
	 * Valid classes run from 0 to 5; clampClass maps anything outside that range to the nearest
	 * end.
	 */
	public static final int CLASSES = 6;
	// 表がないクラス向けの JSON 値への倍率
	public static final double DAMAGE_POWER = 3.0;
	public static final double DURATION_POWER = 1.75;

	public static int clampClass(int hackClass) {
		return Math.max(0, Math.min(CLASSES - 1, hackClass));
	}

	/** QuickhackTables の表。定義がなければ null */
	private QuickhackTables.Tier tier(int hackClass) {
		return QuickhackTables.tier(id, clampClass(hackClass));
	}

	/** クラス別の RAM コスト */
	public int ramCost(int hackClass) {
		QuickhackTables.Tier tier = tier(hackClass);
		// Without a tier, the ram list is indexed by class, capped at its last element; with [2,
		// 4] and class 3, index 1 gives 4.
		return tier != null ? tier.ram() : ram.get(Math.min(clampClass(hackClass), ram.size() - 1));
	}

	/** 表の upload（秒）→ tick。表がなければ 1 クラスごとに 5 tick 短縮（最低 10 tick） */
	public int uploadTicks(int hackClass) {
		QuickhackTables.Tier tier = tier(hackClass);
		// A tier upload of 0.15 s rounds to 3 ticks and is raised to 4. Without a tier, 40 ticks
		// at class 5 uses min(4, 5) = 4, giving 40 - 20 = 20.
		return tier != null
			? Math.max(4, (int) Math.round(tier.upload() * 20.0))
			: Math.max(10, uploadTicks - 5 * Math.min(4, clampClass(hackClass)));
	}

	/** 表の duration（秒）→ tick。表がなければ JSON 値をクラスごとに +30% 伸ばす */
	public int durationTicks(int hackClass) {
		QuickhackTables.Tier tier = tier(hackClass);
		// Without a tier, 100 ticks at class 2 gives 100 * 1.75 * 1.6 = 280.
		return tier != null
			? (int) Math.round(tier.duration() * 20.0)
			: (int) Math.round(durationTicks * DURATION_POWER * (1.0 + 0.3 * Math.min(4, clampClass(hackClass))));
	}

	/** 表の damage。表がなければ JSON 値をクラスごとに +40% 伸ばす */
	public double damage(int hackClass) {
		QuickhackTables.Tier tier = tier(hackClass);
		if (tier != null) {
			return tier.damage();
		}
		// Without a tier, damage 5 at class 4 gives 5 * 3.0 * 2.6 = 39.
		return damage * DAMAGE_POWER * (1.0 + 0.4 * Math.min(4, clampClass(hackClass)));
	}

	/** 表の距離値。未定義（0 以下）なら JSON の range を返す */
	public double rangeFor(int hackClass) {
		QuickhackTables.Tier tier = tier(hackClass);
		// A tier range of 0 or below falls back to the JSON range.
		return tier != null && tier.range() > 0 ? tier.range() : range;
	}

	public boolean targetsEntity() {
		// The target strings are matched exactly, so "Entity" does not count.
		return targets.contains("entity");
	}

	public boolean targetsBlock() {
		return targets.contains("block");
	}
}
