/*
 * Holds one player's progression as an immutable record (level, XP, spendable points, five
 * attributes, perk entries and per-skill XP) and converts it to and from save data through CODEC.
 * Every change goes through a method that returns a new instance built by the copying constructor,
 * so a snapshot never changes after it is made. Perks are stored as "id:level" strings and are
 * parsed on each lookup. Level-ups and skill milestones add attribute and perk points, and respec
 * refunds them. The lookups in PerkTrees and SkillDefs decide which perks survive a respec and
 * where skill milestones fall.
 */
package jp.valrotix.sandevistan.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.config.SandeConfig;

/**
 * Per-player progression snapshot.
 */
public record ProgressData(
        int level, int xp, int attributePoints, int perkPoints, int relicPoints,
        List<Integer> attributes, List<String> perks, List<Integer> skillXp) {

    public static final int MAX_LEVEL = 50;
    public static final int ATTRIBUTE_COUNT = 5;
    public static final int ATTRIBUTE_START = 3;
    public static final int ATTRIBUTE_MAX = 20;
    public static final int SKILL_COUNT = 5;
    public static final String PERK_DOOMLAUNCHER = "doomlauncher";

    /**
     * Level is limited to 1..60 on decode. The lists are not length-checked here, which is why the
     * skill accessors tolerate short lists.
     */
    public static final Codec<ProgressData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 60).fieldOf("level").forGetter(ProgressData::level),
            Codec.INT.fieldOf("xp").forGetter(ProgressData::xp),
            Codec.INT.fieldOf("attribute_points").forGetter(ProgressData::attributePoints),
            Codec.INT.fieldOf("perk_points").forGetter(ProgressData::perkPoints),
            Codec.INT.fieldOf("relic_points").forGetter(ProgressData::relicPoints),
            Codec.INT.listOf().fieldOf("attributes").forGetter(ProgressData::attributes),
            Codec.STRING.listOf().fieldOf("perks").forGetter(ProgressData::perks),
            Codec.INT.listOf().fieldOf("skill_xp").forGetter(ProgressData::skillXp)
    ).apply(i, ProgressData::new));

    /**
     * Starting state: level 1, no points or perks, every attribute at ATTRIBUTE_START and every
     * skill at 0 XP.
     */
    public static final ProgressData DEFAULT = new ProgressData(
            1, 0, 0, 0, 0,
            List.of(ATTRIBUTE_START, ATTRIBUTE_START, ATTRIBUTE_START, ATTRIBUTE_START, ATTRIBUTE_START),
            List.of(),
            List.of(0, 0, 0, 0, 0));

    /**
     * Every list is copied into an unmodifiable List.copyOf, so later changes to a caller's
     * ArrayList cannot reach the record. A null element makes the copy throw.
     */
    public ProgressData(int level, int xp, int attributePoints, int perkPoints, int relicPoints,
                        List<Integer> attributes, List<String> perks, List<Integer> skillXp) {
        List<Integer> attributeCopy = List.copyOf(attributes);
        List<String> perkCopy = List.copyOf(perks);
        List<Integer> skillCopy = List.copyOf(skillXp);
        this.level = level;
        this.xp = xp;
        this.attributePoints = attributePoints;
        this.perkPoints = perkPoints;
        this.relicPoints = relicPoints;
        this.attributes = attributeCopy;
        this.perks = perkCopy;
        this.skillXp = skillCopy;
    }

    public static final double LEVEL_GROWTH = 1.15;

    /**
     * Geometric curve: base × 1.15^(level−1). With a configured base of 100, level 3 needs 100 ×
     * 1.3225 ≈ 132. The result is held between 1 and Integer.MAX_VALUE/2.
     */
    public static int xpForNextLevel(int level) {
        int base = SandeConfig.i(SandeConfig.LEVEL_XP_BASE);
        double needed = base * Math.pow(LEVEL_GROWTH, Math.max(0, level - 1));
        // Saturate instead of overflowing.
        return (int) Math.min(Integer.MAX_VALUE / 2, Math.max(1, Math.round(needed)));
    }

    public boolean isMax() {
        return level >= 60;
    }

    public int xpNeeded() {
        return isMax() ? 0 : xpForNextLevel(level);
    }

    /**
     * Adds XP, consuming overflow across as many level-ups as it covers (never past the cap).
     */
    public ProgressData addXp(long amount) {
        // Non-positive amounts and maxed players return the same instance unchanged.
        if (amount <= 0 || isMax()) {
            return this;
        }
        int newLevel = level;
        long newXp = (long) xp + amount;
        int gainedAttribute = attributePoints;
        int gainedPerk = perkPoints;
        // Each pass pays one level's cost from the pool and grants one attribute point and one
        // perk point. With a base of 100, level 1 plus 250 XP pays 100 and then 115, and stops at
        // level 3 with 35 XP left and two of each point.
        while (newLevel < 60 && newXp >= xpForNextLevel(newLevel)) {
            newXp -= xpForNextLevel(newLevel);
            newLevel++;
            gainedAttribute++;
            gainedPerk++;
        }
        // XP past the cap is discarded rather than banked.
        if (newLevel >= 60) {
            newXp = 0;
        }
        return new ProgressData(newLevel, (int) Math.min(newXp, Integer.MAX_VALUE),
                gainedAttribute, gainedPerk, relicPoints, attributes, perks, skillXp);
    }

    /**
     * Jumps to an absolute level, clamped to 1..60, with no leftover XP. One attribute point
     * and one perk point are granted per level gained; lowering the level refunds nothing.
     */
    public ProgressData withLevel(int newLevel) {
        // Example: at level 10, withLevel(70) clamps to 60 and grants 50 of each point.
        // withLevel(5) grants 0.
        int lvl = Math.max(1, Math.min(60, newLevel));
        int gained = Math.max(0, lvl - level);
        return new ProgressData(lvl, 0, attributePoints + gained, perkPoints + gained,
                relicPoints, attributes, perks, skillXp);
    }

    public int attribute(int index) {
        return attributes.get(index);
    }

    public ProgressData spendAttributePoint(int index) {
        // Out-of-range index, no points left, or an attribute already at ATTRIBUTE_MAX all return
        // the same instance without spending anything.
        if (index < 0 || index >= ATTRIBUTE_COUNT || attributePoints <= 0
                || attributes.get(index) >= ATTRIBUTE_MAX) {
            return this;
        }
        ArrayList<Integer> next = new ArrayList<>(attributes);
        next.set(index, next.get(index) + 1);
        return new ProgressData(level, xp, attributePoints - 1, perkPoints, relicPoints, next,
                perks, skillXp);
    }

    /** "id:level" -> level (bare "id" = level 1); 0 when not taken. Tolerates malformed ints. */
    public int perkLevel(String id) {
        // Only the first entry whose name matches counts. "x:abc" reads as level 1.
        for (String entry : perks) {
            int colon = entry.indexOf(':');
            String name = colon < 0 ? entry : entry.substring(0, colon);
            if (name.equals(id)) {
                if (colon < 0) {
                    return 1;
                }
                try {
                    return Integer.parseInt(entry.substring(colon + 1));
                } catch (NumberFormatException bogus) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public boolean hasPerk(String id) {
        return perkLevel(id) > 0;
    }

    /**
     * Sets a perk's level, charging the given perk and relic point costs. A level of 0
     * removes the perk entirely.
     */
    public ProgressData withPerkLevel(String id, int newLevel, int perkCost, int relicCost) {
        // Drops every entry with this id, including duplicates, then appends a single fresh entry.
        // Point totals are not checked against the costs, so callers must confirm the player can
        // afford them.
        ArrayList<String> next = new ArrayList<>();
        for (String entry : perks) {
            int colon = entry.indexOf(':');
            String name = colon < 0 ? entry : entry.substring(0, colon);
            if (!name.equals(id)) {
                next.add(entry);
            }
        }
        if (newLevel > 0) {
            next.add(id + ":" + newLevel);
        }
        return new ProgressData(level, xp, attributePoints, perkPoints - perkCost,
                relicPoints - relicCost, attributes, next, skillXp);
    }

    /** Grants a perk at its max level for free, without touching attribute/perk/relic points. */
    public ProgressData grantPerk(String id) {
        PerkTrees.Perk def = PerkTrees.get(id);
        // An id unknown to PerkTrees is granted at level 1.
        return withPerkLevel(id, def == null ? 1 : def.maxLevel(), 0, 0);
    }

    /** Revokes a perk entirely, without charging any cost. */
    public ProgressData revokePerk(String id) {
        return withPerkLevel(id, 0, 0, 0);
    }

    public int skillXpOf(int skill) {
        // Indices beyond a short decoded list read as 0 XP instead of throwing.
        return skill < 0 || skill >= skillXp.size() ? 0 : skillXp.get(skill);
    }

    public int skillRank(int skill) {
        return SkillDefs.rankFor(skillXpOf(skill));
    }

    public ProgressData addSkillXp(int skill, int amount) {
        if (skill < 0 || skill >= SKILL_COUNT || amount <= 0) {
            return this;
        }
        int current = skillXpOf(skill);
        // XP is capped at the total for MAX_RANK. If the player is already capped, next equals
        // current and the instance is returned unchanged.
        int max = SkillDefs.totalXpFor(SkillDefs.MAX_RANK);
        int next = Math.min(max, current + amount);
        if (next == current) {
            return this;
        }
        int rankBefore = SkillDefs.rankFor(current);
        int rankAfter = SkillDefs.rankFor(next);
        int gainedPerks = 0;
        // One perk point per milestone rank crossed by this gain. A single large gain can cross
        // several milestones.
        for (int milestone : SkillDefs.PERK_POINT_RANKS) {
            if (rankBefore < milestone && rankAfter >= milestone) {
                gainedPerks++;
            }
        }
        ArrayList<Integer> xpList = new ArrayList<>(skillXp);
        // Pads a short list with zeros so that set(skill, …) is in range.
        while (xpList.size() < SKILL_COUNT) {
            xpList.add(0);
        }
        xpList.set(skill, next);
        return new ProgressData(level, xp, attributePoints, perkPoints + gainedPerks, relicPoints,
                attributes, perks, xpList);
    }

    /** Sets a skill directly to a rank, granting the perk points earned when raising it. */
    public ProgressData withSkillRank(int skill, int targetRank) {
        if (skill < 0 || skill >= SKILL_COUNT) {
            return this;
        }
        // The target rank is clamped to 1..MAX_RANK before it is converted to total XP.
        int targetXp = SkillDefs.totalXpFor(Math.max(1, Math.min(SkillDefs.MAX_RANK, targetRank)));
        int current = skillXpOf(skill);
        // Lowering or keeping the rank writes the XP directly and refunds nothing. Raising it goes
        // through addSkillXp so milestone perk points are awarded.
        if (targetXp <= current) {
            ArrayList<Integer> xpList = new ArrayList<>(skillXp);
            while (xpList.size() < SKILL_COUNT) {
                xpList.add(0);
            }
            xpList.set(skill, targetXp);
            return new ProgressData(level, xp, attributePoints, perkPoints, relicPoints, attributes,
                    perks, xpList);
        }
        return addSkillXp(skill, targetXp - current);
    }

    /**
     * Full respec: refunds every attribute point above the starting value and every perk
     * level outside the relic tree, and resets attributes to the 3/3/3/3/3 start. Relic-tree
     * perks, relic points, level, XP and skill XP are kept.
     */
    public ProgressData respec() {
        int refund = 0;
        // Example: attributes 5/3/7/3/3 refund 2 + 4 = 6 points.
        for (int value : attributes) {
            refund += Math.max(0, value - ATTRIBUTE_START);
        }
        // Relic-tree perks are kept with their levels.
        int refunded = 0;
        ArrayList<String> kept = new ArrayList<>();
        for (String entry : perks) {
            int colon = entry.indexOf(':');
            String id = colon < 0 ? entry : entry.substring(0, colon);
            PerkTrees.Perk def = PerkTrees.get(id);
            // Perks whose id is unknown to PerkTrees are refunded as well. Each entry refunds the
            // level that perkLevel reads for its id.
            if (def != null && "relic".equals(def.tree())) {
                kept.add(entry);
            } else {
                refunded += perkLevel(id);
            }
        }
        return new ProgressData(level, xp, attributePoints + refund, perkPoints + refunded,
                relicPoints, DEFAULT.attributes(), kept, skillXp);
    }

    /** Adds (or removes, with a negative value) relic points; clamps at 0. */
    public ProgressData addRelicPoints(int amount) {
        return new ProgressData(level, xp, attributePoints, perkPoints,
                Math.max(0, relicPoints + amount), attributes, perks, skillXp);
    }

    /** Sets an attribute directly, clamped to the valid range. Points untouched. */
    public ProgressData withAttribute(int index, int value) {
        if (index < 0 || index >= ATTRIBUTE_COUNT) {
            return this;
        }
        ArrayList<Integer> next = new ArrayList<>(attributes);
        // Values are clamped to ATTRIBUTE_START..ATTRIBUTE_MAX, so 25 becomes 20 and 0 becomes 3.
        next.set(index, Math.max(ATTRIBUTE_START, Math.min(ATTRIBUTE_MAX, value)));
        return new ProgressData(level, xp, attributePoints, perkPoints, relicPoints, next, perks,
                skillXp);
    }
}
