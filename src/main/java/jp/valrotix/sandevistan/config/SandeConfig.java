/*
 * Builds two Forge config specs once, in the static initializer: a server spec with wanted,
 * progression (which holds a nested attributes section) and throwingKnife sections, and a client
 * spec with one HUD toggle. Each defined value is kept in a public static final handle, so other
 * code reads settings through these fields. When the mod is constructed, the subscribed handler
 * registers both specs with the mod container under fixed file names. The i, d and b helpers read
 * a handle and return its declared default if reading throws, so callers can ask for a value at
 * any time.
 */
package jp.valrotix.sandevistan.config;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.ModList;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.fml.event.lifecycle.FMLConstructModEvent;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The annotation has the mod event bus call the static construct method; the private constructor
 * keeps the class from being instantiated, so all state is static.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class SandeConfig {

    /**
     * Holds every value except showLevelHud, which goes into CLIENT_SPEC through a separate
     * builder.
     */
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final ForgeConfigSpec CLIENT_SPEC;

    // Wanted (手配度)
    public static final IntValue[] STAR_POINTS = new IntValue[5];
    public static final IntValue VILLAGER_KILL_POINTS;
    public static final IntValue NCPD_ATTACK_POINTS;
    public static final IntValue NCPD_KILL_POINTS;
    public static final IntValue ESCAPE_BLINK_SECONDS;
    public static final IntValue ESCAPE_CLEAR_SECONDS;
    public static final BooleanValue RESET_ON_LOGOUT;
    public static final BooleanValue NO_DISPATCH_UNDERGROUND;
    public static final BooleanValue NO_DISPATCH_NETHER;
    public static final BooleanValue NO_DISPATCH_END;
    public static final DoubleValue POLICE_SIGHT_RANGE;
    public static final IntValue SPAWN_DISTANCE_MIN;
    public static final IntValue SPAWN_DISTANCE_MAX;
    public static final IntValue STAR1_WAVE_MIN;
    public static final IntValue STAR1_WAVE_MAX;
    public static final IntValue STAR1_OFFICER_CAP;
    /**
     * Indexed by star level, so CARS[3] is ★3; the loop below fills only indices 2 to 5, and
     * entries 0 and 1 are never assigned, so read these arrays only with a star level from 2 to 5.
     */
    public static final IntValue[] CARS = new IntValue[6];
    public static final IntValue[] VANS = new IntValue[6];
    public static final IntValue CAR_OFFICERS;
    public static final IntValue VAN_OFFICERS;
    public static final IntValue OFFICER_CAP_PER_PLAYER;
    public static final IntValue OFFICER_CAP_WORLD;
    public static final IntValue REINFORCE_SECONDS;
    public static final IntValue MAXTAC_DELAY_SECONDS;
    public static final BooleanValue NCPD_DROPS;

    // Progression (ストリートレベル・能力値・パーク・スキル)
    public static final DoubleValue XP_MULTIPLIER;
    public static final IntValue LEVEL_XP_BASE;
    public static final IntValue LEVEL_XP_PER_LEVEL;
    public static final DoubleValue KILL_XP_PER_HEALTH;
    public static final IntValue CRAFT_XP;
    public static final IntValue MINE_ORE_XP;
    public static final IntValue CYBERWARE_USE_XP;
    public static final IntValue BOSS_XP;
    public static final DoubleValue SKILL_XP_MULTIPLIER;
    public static final IntValue RELIC_PER_TERMINAL;
    public static final IntValue RELIC_PER_BOSS;

    // Attribute tuning (1ポイントあたりの効果)
    public static final DoubleValue BODY_HEALTH;
    public static final DoubleValue BODY_STAMINA;
    public static final DoubleValue REFLEX_CRIT_CHANCE;
    public static final DoubleValue REFLEX_SPEED;
    public static final DoubleValue TECH_ARMOR;
    public static final IntValue TECH_CAPACITY;
    public static final DoubleValue COOL_CRIT_DAMAGE;
    public static final DoubleValue COOL_STEALTH;
    public static final DoubleValue INT_RAM;

    public static final DoubleValue MITIGATION_STRENGTH;

    // Stinger (スローイングナイフ)
    public static final DoubleValue KNIFE_DAMAGE;
    public static final DoubleValue KNIFE_HEADSHOT_BONUS;
    public static final IntValue KNIFE_RETURN_TICKS;
    public static final IntValue KNIFE_DESPAWN_SECONDS;

    // Client
    public static final BooleanValue SHOW_LEVEL_HUD;

    static {
        // Each push opens a nested section and must be matched by a pop before build, because a
        // value's path is the stack of open sections plus its key, for example wanted.star1Points.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("NCPD wanted system (手配度)").push("wanted");
        {
            // Defaults for the ★1 to ★5 heat thresholds. Each entry is range-checked on its own (1
            // to 10000), so nothing here keeps the five thresholds in ascending order after a
            // config edit.
            int[] starDef = {1, 3, 6, 10, 15};
            for (int i = 0; i < 5; i++) {
                // The key comes from the loop index: i = 0 gives star1Points and i = 4 gives
                // star5Points.
                STAR_POINTS[i] = b.comment("Heat points needed for ★" + (i + 1))
                        .defineInRange("star" + (i + 1) + "Points", starDef[i], 1, 10000);
            }
            VILLAGER_KILL_POINTS = b.comment("Heat points for killing a villager")
                    .defineInRange("villagerKillPoints", 1, 0, 100);
            NCPD_ATTACK_POINTS = b.comment("Heat points for the first hit on an officer")
                    .defineInRange("ncpdAttackPoints", 1, 0, 100);
            NCPD_KILL_POINTS = b.comment("Heat points for killing an officer")
                    .defineInRange("ncpdKillPoints", 2, 0, 100);

            ESCAPE_BLINK_SECONDS = b.comment("Seconds out of police sight before the stars start blinking")
                    .defineInRange("escapeBlinkSeconds", 12, 1, 3600);
            // Counted after the blink delay, so with both defaults a player must stay out of sight
            // 12 + 12 = 24 seconds in all before the level clears.
            ESCAPE_CLEAR_SECONDS = b.comment("Further seconds out of sight (while blinking) before the wanted level is cleared")
                    .defineInRange("escapeClearSeconds", 12, 1, 3600);
            RESET_ON_LOGOUT = b.comment("Clear the wanted level when the player logs out")
                    .define("resetOnLogout", true);

            NO_DISPATCH_UNDERGROUND = b.comment("No police are sent while the player is underground (no sky, well below the surface)")
                    .define("noDispatchUnderground", true);
            NO_DISPATCH_NETHER = b.comment("No police are sent in the Nether")
                    .define("noDispatchNether", true);
            NO_DISPATCH_END = b.comment("No police are sent in the End")
                    .define("noDispatchEnd", true);

            POLICE_SIGHT_RANGE = b.comment("Blocks within which police can see the player")
                    .defineInRange("policeSightRange", 32.0, 8.0, 256.0);
            SPAWN_DISTANCE_MIN = b.comment("Closest spawn distance for police (blocks)")
                    .defineInRange("spawnDistanceMin", 40, 8, 200);
            // Min and max share the range 8 to 200 but are checked separately, so a config can
            // hold a min larger than the max.
            SPAWN_DISTANCE_MAX = b.comment("Farthest spawn distance for police (blocks)")
                    .defineInRange("spawnDistanceMax", 60, 8, 200);

            STAR1_WAVE_MIN = b.comment("★1: fewest officers in the first wave")
                    .defineInRange("star1WaveMin", 2, 1, 20);
            STAR1_WAVE_MAX = b.comment("★1: most officers in the first wave")
                    .defineInRange("star1WaveMax", 3, 1, 20);
            STAR1_OFFICER_CAP = b.comment("★1: most walking officers alive at once")
                    .defineInRange("star1OfficerCap", 3, 1, 50);

            // Per-star defaults indexed like CARS and VANS. With carOfficers 2 and vanOfficers 4,
            // ★4 gives 3 cars and 1 van, 3 × 2 + 1 × 4 = 10 officers, while ★5 gives no cars and 4
            // vans, 16 officers.
            int[] carDef = {0, 0, 2, 3, 0, 0};
            int[] vanDef = {0, 0, 0, 1, 3, 4};
            // Starts at 2 because ★1 uses the star1 wave and cap values instead of vehicles; it
            // defines the keys star2Cars through star5Vans.
            for (int i = 2; i <= 5; i++) {
                CARS[i] = b.comment("★" + i + ": police cars at once")
                        .defineInRange("star" + i + "Cars", carDef[i], 0, 20);
                VANS[i] = b.comment("★" + i + ": armoured vans at once")
                        .defineInRange("star" + i + "Vans", vanDef[i], 0, 20);
            }
            CAR_OFFICERS = b.comment("Officers per police car")
                    .defineInRange("carOfficers", 2, 1, 4);
            VAN_OFFICERS = b.comment("Officers per armoured van")
                    .defineInRange("vanOfficers", 4, 1, 4);

            OFFICER_CAP_PER_PLAYER = b.comment("Most officers working for one player at once")
                    .defineInRange("officerCapPerPlayer", 16, 1, 200);
            OFFICER_CAP_WORLD = b.comment("Most NCPD officers in one dimension at once (keeps the server light)")
                    .defineInRange("officerCapWorld", 40, 1, 500);

            REINFORCE_SECONDS = b.comment("Seconds between reinforcement waves")
                    .defineInRange("reinforceSeconds", 30, 1, 3600);
            MAXTAC_DELAY_SECONDS = b.comment("Seconds after the last MAX-TAC unit is down (or from ★5 at first) before the next MAX-TAC is sent")
                    .defineInRange("maxtacDelaySeconds", 30, 1, 3600);
            NCPD_DROPS = b.comment("Officers drop some ammo and emeralds (eddies) when killed by a player")
                    .define("ncpdDrops", true);
        }
        b.pop();

        b.comment("Progression (ストリートレベル・能力値・パーク・スキル)").push("progression");
        {
            XP_MULTIPLIER = b.comment("Multiplier for all street level experience")
                    .defineInRange("xpMultiplier", 1.0, 0.0, 100.0);
            // With the defaults, a player at level 5 needs 100 + 40 × 5 = 300 experience to reach
            // level 6; levelXpPerLevel on the next line has no comment of its own and supplies the
            // 40.
            LEVEL_XP_BASE = b.comment("Experience to the next level = base + perLevel * level")
                    .defineInRange("levelXpBase", 100, 1, 1_000_000);
            LEVEL_XP_PER_LEVEL = b.defineInRange("levelXpPerLevel", 40, 0, 1_000_000);
            // A mob with 20 max health gives 20 × 0.5 = 10 experience at the default.
            KILL_XP_PER_HEALTH = b.comment("Experience per point of the killed mob's max health")
                    .defineInRange("killXpPerHealth", 0.5, 0.0, 100.0);
            CRAFT_XP = b.comment("Experience per crafted item stack")
                    .defineInRange("craftXp", 1, 0, 1000);
            MINE_ORE_XP = b.comment("Experience per mined ore block")
                    .defineInRange("mineOreXp", 2, 0, 1000);
            CYBERWARE_USE_XP = b.comment("Experience for installing a cyberware")
                    .defineInRange("cyberwareUseXp", 10, 0, 1000);
            BOSS_XP = b.comment("Bonus experience for killing a boss (Adam Smasher, Yorinobu, the Arasaka mech)")
                    .defineInRange("bossXp", 300, 0, 100_000);

            SKILL_XP_MULTIPLIER = b.comment("Multiplier for all skill experience")
                    .defineInRange("skillXpMultiplier", 1.0, 0.0, 100.0);
            RELIC_PER_TERMINAL = b.comment("Relic points from one Militech data terminal")
                    .defineInRange("relicPerTerminal", 1, 0, 100);
            RELIC_PER_BOSS = b.comment("Relic points from killing a boss")
                    .defineInRange("relicPerBoss", 3, 0, 100);

            // Nested inside progression, so these keys become progression.attributes.bodyHealth
            // and so on; the pop after the block returns to progression, which is why
            // mitigationStrength is not part of attributes.
            b.comment("Bonus per attribute point above the starting 3").push("attributes");
            {
                BODY_HEALTH = b.comment("肉体: max health per point").defineInRange("bodyHealth", 1.0, 0.0, 100.0);
                BODY_STAMINA = b.comment("肉体: max stamina per point").defineInRange("bodyStamina", 3.0, 0.0, 100.0);
                // Per point above the starting 3, so an attribute of 8 adds 5 × 0.01 = 0.05, a 5%
                // chance.
                REFLEX_CRIT_CHANCE = b.comment("反応: critical chance per point (0.01 = 1%)")
                        .defineInRange("reflexCritChance", 0.01, 0.0, 1.0);
                REFLEX_SPEED = b.comment("反応: movement speed per point (0.005 = +0.5%)")
                        .defineInRange("reflexSpeed", 0.005, 0.0, 1.0);
                TECH_ARMOR = b.comment("技術: armour per point").defineInRange("techArmor", 0.5, 0.0, 100.0);
                TECH_CAPACITY = b.comment("技術: cyberware capacity per point")
                        .defineInRange("techCapacity", 2, 0, 100);
                COOL_CRIT_DAMAGE = b.comment("意志: critical damage per point (0.02 = +2%)")
                        .defineInRange("coolCritDamage", 0.02, 0.0, 10.0);
                COOL_STEALTH = b.comment("意志: how much harder to spot per point (0.02 = 2%)")
                        .defineInRange("coolStealth", 0.02, 0.0, 1.0);
                INT_RAM = b.comment("知力: max RAM per point").defineInRange("intRam", 1.0, 0.0, 100.0);
            }
            b.pop();

            MITIGATION_STRENGTH = b.comment("Damage removed when mitigation (軽減) happens (0.5 = 50%)")
                    .defineInRange("mitigationStrength", 0.5, 0.0, 1.0);
        }
        b.pop();

        // Unlike the other sections, this push has no comment, so these keys get only their own
        // per-value comments under throwingKnife.
        b.push("throwingKnife");
        {
            KNIFE_DAMAGE = b.comment("Stinger (throwing knife): base damage of a hit")
                    .defineInRange("damage", 50.0, 0.0, 10000.0);
            // At the defaults a headshot deals 50 × (1 + 2.0) = 150 damage.
            KNIFE_HEADSHOT_BONUS = b.comment("Stinger: extra damage on a headshot (2.0 = +200%, i.e. 3x)")
                    .defineInRange("headshotBonus", 2.0, 0.0, 100.0);
            // At Minecraft's standard 20 ticks per second, the default of 20 ticks is one second.
            KNIFE_RETURN_TICKS = b.comment("Stinger, mode B (loyalty): ticks before a thrown knife flies back")
                    .defineInRange("returnTicks", 20, 1, 1200);
            KNIFE_DESPAWN_SECONDS = b.comment("Stinger, mode A: seconds before a knife left lying around disappears")
                    .defineInRange("despawnSeconds", 300, 1, 36000);
        }
        b.pop();

        // Must come after every define above; values defined on this builder after build would not
        // be part of SERVER_SPEC.
        SERVER_SPEC = b.build();

        // A fresh builder, so the client spec holds only showLevelHud and is saved in its own
        // file.
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        SHOW_LEVEL_HUD = c.comment("Show the street level and experience gains on the HUD")
                .define("showLevelHud", true);
        CLIENT_SPEC = c.build();
    }

    private SandeConfig() {
    }

    @SubscribeEvent
    public static void construct(FMLConstructModEvent event) {
        // The work is queued, not run inside the event handler. If no container with the id
        // sandevistan is found, neither spec is registered and the helpers below keep returning
        // defaults.
        event.enqueueWork(() -> ModList.get().getModContainerById("sandevistan").ifPresent(mc -> {
            mc.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC, "sandevistan-server.toml");
            mc.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "sandevistan-client.toml");
        }));
    }

    // Read a config value, falling back to its default when it can't be read
    // (for example before the config has been loaded).
    public static int i(IntValue v) {
        // Catches any RuntimeException, not only the not-yet-loaded case, and returns the default
        // given at definition, for example 12 for escapeBlinkSeconds.
        try { return v.get(); } catch (RuntimeException ignored) { return v.getDefault(); }
    }

    /**
     * Same fallback for doubles: a failed read of policeSightRange yields 32.0.
     */
    public static double d(DoubleValue v) {
        try { return v.get(); } catch (RuntimeException ignored) { return v.getDefault(); }
    }

    /**
     * Same fallback for booleans: a failed read of resetOnLogout yields true.
     */
    public static boolean b(BooleanValue v) {
        try { return v.get(); } catch (RuntimeException ignored) { return v.getDefault(); }
    }
}
