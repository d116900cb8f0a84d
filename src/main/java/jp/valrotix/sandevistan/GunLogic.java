/*
 * Runs the server side of held guns: firing, reloading, aiming and the hit effects, driven by
 * client GunPayload messages that handle() dispatches. Per-player state lives in static maps keyed
 * by UUID: the next allowed shot time, the reload start and end ticks, the aim flag and the spread
 * bloom. The round count itself is stored in the held stack's custom data under each spec's own
 * ammo tag. fire() checks the reload and rate gates, spends rounds, then either traces hitscan
 * rays (single rounds, or a pellet fan through blast) or, while NewSandevistanRuntime is active,
 * launches projectile rounds whose hits resolve later in slowRoundHit/slowPelletHit. playerTick
 * completes reloads when their end tick arrives, decays bloom and keeps the aim movement slow in
 * step, while dismember and startTracking keep clients' severed-limb masks in sync.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.BulletHoles;
import jp.valrotix.sandevistan.extra.CarHits;
import jp.valrotix.sandevistan.extra.WeaponDrops;
import jp.valrotix.sandevistan.network.GunPayload;
import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.progress.PerkGear;
import jp.valrotix.sandevistan.progress.SmartLink;
import jp.valrotix.sandevistan.progress.WeaponCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Server-side gun logic: server-authoritative hitscan, spread, recoil, reload, dismember.
 *  Every shot consumes the bullet from the real mag item; reload pulls actual bullet
 *  items from the inventory (and takes TIME). */
@EventBusSubscriber(modid = "sandevistan")
public final class GunLogic {

    /**
     * Only static members; no instances are created.
     */
    private GunLogic() {}

    /**
     * Per-hit roll, made only for specs whose dismember flag is set and only if the target
     * survived the hit; 0.12 is roughly one hit in eight.
     */
    public static final float DISMEMBER_CHANCE = 0.12f;
    /** How far (in ticks) a shot may run ahead of the fire-rate clock. */
    public static final double SHOT_SLACK = 2.5;

    /**
     * Id of the transient movement-speed modifier for aiming; playerTick removes and re-adds it
     * under this id, so at most one aim slow is on a player at once.
     */
    private static final ResourceLocation AIM_SLOW_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "gun_aim_slow");

    /**
     * Earliest game time, in fractional ticks, for the player's next shot; a double so intervals
     * such as 5.8309 build up without rounding. setNextShot can only raise it.
     */
    private static final Map<UUID, Double> NEXT_SHOT = new HashMap<>();
    /**
     * A key here means a reload is running; the value is the game tick at which playerTick calls
     * finishReload.
     */
    private static final Map<UUID, Long> RELOAD_END = new HashMap<>();
    /**
     * Tick the reload began, used to time the mid-reload sound; every put, remove and shift of
     * RELOAD_END in this class does the same here.
     */
    private static final Map<UUID, Long> RELOAD_START = new HashMap<>();
    /**
     * Set by payload action 2; removed whenever the player is found holding no gun, in handle and
     * in playerTick.
     */
    private static final Map<UUID, Boolean> AIMING = new HashMap<>();
    /** Accuracy bloom - fraction added per shot, decays every tick. */
    private static final Map<UUID, Float> BLOOM = new HashMap<>();

    /**
     * Each constant ties an item path in the "sandevistan" namespace (id) to its stats, in the
     * column order of the header comment. damage is per round (per pellet for shotguns), interval
     * is game ticks between shots (UNITY's 5.8309 is about 20 / 5.8309 = 3.4 shots a second),
     * reloadTicks is the base reload length and spreads are in degrees. When GunCatalog has an
     * entry for the id, that entry decides pellets, burst, lock, pitch, smart, electric and
     * category; otherwise the fallback branches hard-code them.
     */
    public enum Spec {
        //                         ammo        mag reload   bullet                 dmg   head  rate hip   ads  slow  sound                  fwd ric   disM
        UNITY            ("unity",       "UnityAmmo",            12, 30, "handgun_ammo", 95.5f, 1.5f, 5.8309, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        /**
         * Handgun rows share spread 2.2 hip / 0.45 aimed and an 8% aim slow; they differ in
         * magazine, damage and interval.
         */
        NUE              ("nue",         "NueAmmo",              10, 30, "handgun_ammo", 125.1f,1.5f, 9.0090, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        LIBERTY          ("liberty",     "LibertyAmmo",          12, 30, "handgun_ammo", 87.0f, 1.5f, 5.3333, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        LEXINGTON_DYING_NIGHT("lexington_dying_night", "LexingtonDyingNightAmmo", 21, 18, "handgun_ammo", 49.0f, 2.25f, 3.5971, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        TAMAYURA         ("tamayura",    "TamayuraAmmo",          8, 30, "handgun_ammo", 68.5f, 1.5f, 7.9681, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        MALORIAN_3516    ("malorian_3516","Malorian3516Ammo",     10, 30, "handgun_ammo", 135.2f,1.5f, 9.0090, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        LIBERTY_PRIDE    ("liberty_pride","LibertyPrideAmmo",     12, 30, "handgun_ammo", 65.5f, 2.25f, 5.3333, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        /**
         * One of the few rows with the ricochet flag set, which gives each hitscan round a 25%
         * chance to bounce once off a block.
         */
        LIBERTY_KONGOU   ("liberty_kongou","LibertyKongouAmmo",    9, 30, "handgun_ammo", 66.5f, 1.5f, 5.4645, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, true, false),
        NUE_LA_CHINGONA_DORADA("nue_la_chingona_dorada","NueLaChingonaDoradaAmmo",10,18,"handgun_ammo",114.0f, 1.5f, 8.5470, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        /**
         * startReload refuses this spec, so its 36 rounds are not topped up through a normal
         * reload; refillFraction and instantReload do not run that check.
         */
        SLAUGHT_O_MATIC  ("slaught_o_matic","SlaughtOMaticAmmo", 36, 30, "handgun_ammo", 26.5f, 1.5f, 7.9681, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        LIBERTY_PLAN_B   ("liberty_plan_b","LibertyPlanBAmmo",    12, 30, "handgun_ammo", 87.0f, 1.5f, 5.3333, 2.2, 0.45, -0.08, GunshotSounds.PISTOL, 0.30, false, false),
        OMAHA            ("omaha",       "OmahaAmmo",             9, 30, "handgun_ammo", 29.0f, 1.5f, 1.7036, 2.2, 0.45, -0.08, GunshotSounds.PISTOL_TECH, 0.30, false, false),
        OMAHA_LIZZIE     ("omaha_lizzie","OmahaLizzieAmmo",       10, 30, "handgun_ammo", 29.0f, 1.5f, 1.7036, 2.2, 0.45, -0.08, GunshotSounds.PISTOL_TECH, 0.30, false, false),
        KENSHIN          ("kenshin",     "KenshinAmmo",          12, 30, "handgun_ammo", 94.5f, 1.5f, 5.6022, 2.2, 0.45, -0.08, GunshotSounds.PISTOL_TECH, 0.30, false, false),
        KENSHIN_CHAOS    ("kenshin_chaos","KenshinChaosAmmo",    12, 30, "handgun_ammo", 38.0f, 1.5f, 5.1948, 2.2, 0.45, -0.08, GunshotSounds.PISTOL_TECH, 0.30, false, false),
        KENSHIN_APPARITION("kenshin_apparition","KenshinApparitionAmmo",12,30,"handgun_ammo",92.0f, 1.5f, 5.6022, 2.2, 0.45, -0.08, GunshotSounds.PISTOL_TECH, 0.30, false, false),
        CHAO             ("chao",        "ChaoAmmo",              30, 30, "handgun_ammo", 80.0f, 1.5f, 9.5238, 2.2, 0.45, -0.08, GunshotSounds.SMART, 0.30, false, false),
        SKIPPY           ("skippy",      "SkippyAmmo",            30, 30, "handgun_ammo", 43.0f, 1.5f, 4.3956, 2.2, 0.45, -0.08, GunshotSounds.SMART, 0.30, false, false),
        YUKIMURA_GENJIROH("yukimura_genjiroh","YukimuraGenjirohAmmo",32,30,"handgun_ammo",39.0f, 1.5f, 4.3103, 2.2, 0.45, -0.08, GunshotSounds.SMART, 0.30, false, false),
        /**
         * Revolver rows: tight 0.12 aimed spread, a 6% aim slow and dismember enabled.
         */
        NOVA             ("nova",        "NovaAmmo",              6, 42, "handgun_ammo", 134.1f,2.0f, 10.0000,1.6, 0.12, -0.06, GunshotSounds.REVOLVER, 0.45, false, true),
        OVERTURE_ARCHANGEL("overture_archangel","OvertureArchangelAmmo",6,42,"handgun_ammo",169.4f, 2.0f, 14.9254,1.6, 0.12, -0.06, GunshotSounds.REVOLVER, 0.45, false, true),
        OVERTURE_CRASH   ("overture_crash","OvertureCrashAmmo",   6, 42, "handgun_ammo", 169.4f,2.0f, 14.9254,1.6, 0.12, -0.06, GunshotSounds.REVOLVER, 0.45, false, true),
        NOVA_DOOM_DOOM   ("nova_doom_doom","NovaDoomDoomAmmo",   6, 42, "handgun_ammo", 134.1f,2.0f, 3.3333, 1.6, 0.12, -0.06, GunshotSounds.REVOLVER, 0.45, false, true),
        QUASAR           ("quasar",      "QuasarAmmo",            20, 42, "handgun_ammo", 97.5f, 2.0f, 5.6657, 1.6, 0.12, -0.06, GunshotSounds.REVOLVER_TECH, 0.45, false, true),
        /**
         * Magazine of one: every trigger pull empties it, so fire() starts a reload straight away,
         * and the next shot is at least 66.67 ticks later.
         */
        BURYA_COMRADES_HAMMER("burya_comrades_hammer","BuryaComradesHammerAmmo",1,110,"handgun_ammo",1190.5f, 2.0f, 66.6667,1.6, 0.12, -0.06, GunshotSounds.BOOM, 0.45, false, true),
        BURYA            ("burya",       "BuryaAmmo",             4, 42, "handgun_ammo", 257.4f,2.0f, 25.6410,1.6, 0.12, -0.06, GunshotSounds.REVOLVER_TECH, 0.45, false, true),
        /**
         * SMG rows: the widest aimed spread of the non-shotguns (1.0 degree) and a 10% aim slow.
         */
        PULSAR           ("pulsar",      "PulsarAmmo",           40, 40, "handgun_ammo", 36.5f, 1.25f,2.2497, 2.8, 1.00, -0.10, GunshotSounds.SMG, 0.36, false, false),
        PULSAR_BUZZSAW   ("pulsar_buzzsaw","PulsarBuzzsawAmmo",  40, 40, "handgun_ammo", 36.5f, 1.25f,2.2497, 2.8, 1.00, -0.10, GunshotSounds.SMG, 0.36, false, false),
        SARATOGA         ("saratoga",    "SaratogaAmmo",         30, 40, "handgun_ammo", 47.0f, 1.25f,2.8986, 2.8, 1.00, -0.10, GunshotSounds.SMG, 0.36, false, false),
        SARATOGA_PROBLEM_SOLVER("saratoga_problem_solver","SaratogaProblemSolverAmmo",30,40,"handgun_ammo",47.0f, 1.25f,2.6316, 2.8, 1.00, -0.10, GunshotSounds.SMG, 0.36, false, false),
        SHIGURE          ("shigure",     "ShigureAmmo",          30, 40, "handgun_ammo", 14.5f, 1.25f,2.8612, 2.8, 1.00, -0.10, GunshotSounds.SMG, 0.36, false, false),
        DIAN             ("dian",        "DianAmmo",             30, 40, "handgun_ammo", 24.5f, 1.25f,2.6525, 2.8, 1.00, -0.10, GunshotSounds.SMART, 0.36, false, false),
        DIAN_YINGLONG    ("dian_yinglong","DianYinglongAmmo",    30, 40, "handgun_ammo", 24.5f, 1.25f,2.6525, 2.8, 1.00, -0.10, GunshotSounds.SMART, 0.36, false, false),
        SHINGEN_MK5      ("shingen_mk5", "ShingenMk5Ammo",       30, 40, "handgun_ammo", 39.0f, 1.25f,4.3956, 2.8, 1.00, -0.10, GunshotSounds.SMART, 0.36, false, false),
        /**
         * Assault rifle rows use rifle_ammo, so they reload from a different inventory item than
         * the handgun_ammo guns.
         */
        COPPERHEAD_PSALM ("copperhead_psalm","CopperheadPsalmAmmo",30,46,"rifle_ammo",   51.0f, 1.75f,3.1348, 3.2, 0.80, -0.24, GunshotSounds.AR, 0.42, false, false),
        MASAMUNE         ("masamune",    "MasamuneAmmo",         30, 46, "rifle_ammo",  102.5f,1.75f,6.8027, 3.2, 0.80, -0.24, GunshotSounds.AR, 0.42, false, false),
        COPPERHEAD       ("copperhead",  "CopperheadAmmo",       30, 46, "rifle_ammo",  51.0f, 1.75f,3.1348, 3.2, 0.80, -0.24, GunshotSounds.AR, 0.42, false, false),
        AJAX_MOLON_LABE  ("ajax_molon_labe","AjaxMolonLabeAmmo", 30, 46, "rifle_ammo",  67.0f, 1.75f,3.5587, 3.2, 0.80, -0.24, GunshotSounds.AR, 0.42, false, true),
        NOWAKI           ("nowaki",      "NowakiAmmo",           30, 46, "rifle_ammo",  111.3f,1.75f,6.5359, 3.2, 0.80, -0.24, GunshotSounds.AR, 0.42, false, false),
        SIDEWINDER       ("sidewinder",  "SidewinderAmmo",       30, 46, "rifle_ammo",  26.0f, 1.75f,3.3333, 3.2, 0.80, -0.24, GunshotSounds.SMART, 0.42, false, false),
        SIDEWINDER_DIVIDED("sidewinder_divided","SidewinderDividedAmmo",30,46,"rifle_ammo",26.0f, 1.75f,3.3333, 3.2, 0.80, -0.24, GunshotSounds.SMART, 0.42, false, false),
        SOR22            ("sor22",       "Sor22Ammo",             9, 48, "rifle_ammo",  140.6f,1.75f,10.8696,2.6, 0.30, -0.28, GunshotSounds.PRECISION, 0.50, false, false),
        ACHILLES_WIDOW_MAKER("achilles_widow_maker","AchillesWidowMakerAmmo",12,48,"rifle_ammo",50.0f, 1.75f,1.6116, 2.6, 0.30, -0.28, GunshotSounds.PRECISION_TECH, 0.50, false, false),
        ACHILLES         ("achilles",    "AchillesAmmo",         12, 48, "rifle_ammo",  50.0f, 1.75f,1.9342, 2.6, 0.30, -0.28, GunshotSounds.PRECISION_TECH, 0.50, false, false),
        /**
         * Sniper rows: 0.03 degree aimed spread, 4.0 degrees from the hip, and a 50% aim slow.
         */
        GRAD_OVERWATCH   ("grad_overwatch","GradOverwatchAmmo",   4, 38, "rifle_ammo",  589.2f,2.00f,71.4286,4.0, 0.03, -0.50, GunshotSounds.SILENCED, 0.70, false, true),
        GRAD             ("grad",        "GradAmmo",              4, 64, "rifle_ammo",  589.2f,2.00f,71.4286,4.0, 0.03, -0.50, GunshotSounds.SNIPER, 0.70, false, true),
        GRAD_O_FIVE      ("grad_o_five", "GradOFiveAmmo",         3, 64, "rifle_ammo",  473.4f,2.00f,76.9231,4.0, 0.03, -0.50, GunshotSounds.SNIPER, 0.70, false, true),
        NEKOMATA_BREAKTHROUGH("nekomata_breakthrough","NekomataBreakthroughAmmo",4,64,"rifle_ammo",227.4f,2.00f,21.5054,4.0, 0.03, -0.50, GunshotSounds.SNIPER_TECH, 0.70, true, true),
        ASHURA           ("ashura",      "AshuraAmmo",            1, 64, "rifle_ammo",  378.4f,2.00f,76.9231,4.0, 0.03, -0.50, GunshotSounds.SMART, 0.70, false, true),
        /**
         * Shotgun rows: damage is per pellet, summed per target in blast(), and the spread columns
         * are the cone half-angle in degrees.
         */
        CARNAGE          ("carnage",     "CarnageAmmo",           5, 56, "shotgun_ammo",27.0f, 1.25f,30.7692,6.0, 4.00, -0.08, GunshotSounds.SHOTGUN, 0.55, false, true),
        TACTICIAN        ("tactician",   "TacticianAmmo",         8, 56, "shotgun_ammo",31.5f, 1.25f,16.5289,6.0, 4.00, -0.08, GunshotSounds.SHOTGUN, 0.55, false, true),
        CRUSHER          ("crusher",     "CrusherAmmo",          12, 56, "shotgun_ammo",43.0f, 1.25f,13.3333,6.0, 4.00, -0.08, GunshotSounds.SHOTGUN, 0.55, false, true),
        TACTICIAN_HEADSMAN("tactician_headsman","TacticianHeadsmanAmmo",4,34,"shotgun_ammo",31.5f, 1.25f,26.3158,6.0, 4.00, -0.08, GunshotSounds.SHOTGUN, 0.55, false, true),
        CARNAGE_MOX      ("carnage_mox","CarnageMoxAmmo",         5, 34, "shotgun_ammo",27.0f, 1.25f,30.7692,3.6, 2.40, -0.08, GunshotSounds.SHOTGUN, 0.55, false, true),
        CARNAGE_GUTS     ("carnage_guts","CarnageGutsAmmo",        7, 56, "shotgun_ammo",27.0f, 1.25f,23.5294,8.0, 5.50, -0.08, GunshotSounds.SHOTGUN, 0.55, false, true),
        ZHUO             ("zhuo",        "ZhuoAmmo",              4, 56, "shotgun_ammo",39.0f, 1.25f,22.9885,6.0, 4.00, -0.08, GunshotSounds.SMART, 0.55, false, true),
        ZHUO_BA_XING_CHONG("zhuo_ba_xing_chong","ZhuoBaXingChongAmmo",4,56,"shotgun_ammo",39.0f, 1.25f,22.9885,6.0, 4.00, -0.08, GunshotSounds.SMART, 0.55, false, true),
        IGLA             ("igla",        "IglaAmmo",              2, 42, "shotgun_ammo",47.0f, 1.25f,24.0964,7.0, 5.00, -0.08, GunshotSounds.DB, 0.55, false, true),
        IGLA_SOVEREIGN   ("igla_sovereign","IglaSovereignAmmo",   2, 25, "shotgun_ammo",58.0f, 1.25f,24.0964,4.2, 3.00, -0.08, GunshotSounds.DB, 0.55, false, true),
        SATARA           ("satara",      "SataraAmmo",            2, 42, "shotgun_ammo",37.5f, 1.25f,25.9740,7.0, 5.00, -0.08, GunshotSounds.SHOTGUN_TECH, 0.55, false, true),
        PALICA           ("palica",      "PalicaAmmo",            2, 42, "shotgun_ammo",35.5f, 1.25f,29.8507,7.0, 5.00, -0.08, GunshotSounds.SMART, 0.55, false, true),
        /**
         * These rows are the constants the fallback branches name. Their sounds come from
         * GunSounds rather than GunshotSounds.
         */
        LEXINGTON        ("lexington",   "LexingtonAmmo",        21, 10, "handgun_ammo", 65f, 1.5f,  3.5971223021582737, 2.2, 0.45, -0.08, GunSounds.LEXINGTON_FIRE, 0.30, true, false),
        /**
         * Fallback rows: with no catalog entry, their pellets, burst, lock, pitch and category
         * come from the branches that name them.
         */
        AIAS             ("aias",        "AiasAmmo",             30, 24, "rifle_ammo",   60f, 1.75f, 3.5587188612099645, 3.2, 0.80, -0.24, GunSounds.AIAS_FIRE, 0.42, false, true),
        OVERTURE         ("overture",    "OvertureAmmo",          6, 22, "handgun_ammo", 128f, 2f,   14.925373134328357,1.6, 0.12, -0.06, GunSounds.OVERTURE_FIRE, 0.45, false, false),
        /**
         * The item path here is "db2_testera", so spec() matches that registry path. The fallback
         * gives it 24 pellets, and blast/slowPelletHit use a flat 19..23 per pellet in place of
         * the damage column.
         */
        TESTERA          ("db2_testera", "TesteraAmmo",           2, 32, "shotgun_ammo",  21f, 1.25f, 6f,    7.0, 5.00, -0.08, GunSounds.OVERTURE_FIRE, 0.55, false, false),
        YUKIMURA         ("yukimura",    "YukimuraAmmo",         32, 36, "handgun_ammo", 43f, 1.5f,  4.310344827586207, 2.4, 0.70, -0.08, GunSounds.LEXINGTON_FIRE, 0.30, false, false),
        SHINGEN          ("shingen",     "ShingenAmmo",          30, 34, "handgun_ammo", 43f, 1.25f, 4.395604395604396, 2.8, 1.00, -0.10, GunSounds.AIAS_FIRE, 0.36, false, false),
        /**
         * The only spec mapped to WeaponCategory.LMG, and only while it has no catalog entry.
         */
        DEFENDER         ("defender",    "DefenderAmmo",        100, 41, "rifle_ammo",   39f, 1.85f, 2.577319587628866, 4.0, 1.60, -0.40, GunSounds.AIAS_FIRE, 0.55, false, false);

        /**
         * Registry path of the gun item; spec() matches it exactly, and it also names the per-gun
         * no-ammo message key.
         */
        public final String id;
        /**
         * Upper bound for the stored round count; getAmmo and setAmmo clamp to 0..magazine.
         */
        public final int magazine;
        /**
         * Base reload length; startReload scales it by the perk multiplier, while playerTick times
         * the mid-reload sound from this unscaled value.
         */
        public final int reloadTicks;
        /**
         * Ticks added to NEXT_SHOT per shot, before the perk, apparition and boost factors.
         */
        public final double interval;
        /**
         * Routes rounds through Smart Link targeting in fire() when the shooter has the link
         * installed.
         */
        public final boolean smart;
        /**
         * Electric guns deal lightning damage and shock the target on each damaging hit.
         */
        public final boolean electric;

        /**
         * Key in the stack's custom data holding the round count; each spec has its own key.
         */
        final String ammoTag;
        /**
         * Item path of the inventory ammo that reload counts and consumes; specs with the same
         * string draw from the same pool.
         */
        final String ammoItem;
        final float damage;
        final float headshot; // multiplier for headshot
        /**
         * Degrees of random offset per axis from the hip; fire() converts it to radians and scales
         * it by bloom and perks.
         */
        final double hipSpread;
        final double adsSpread;
        /**
         * Amount of an ADD_MULTIPLIED_TOTAL movement-speed modifier while aiming; -0.08 means 8%
         * slower.
         */
        final double adsSlow;
        final net.minecraft.sounds.SoundEvent sound;
        /**
         * Extra distance along the look vector added to the muzzle point that tracers and flash
         * particles start from.
         */
        final double muzzleForward;
        final boolean ricochet;
        final boolean dismember;
        /**
         * Catalog row for this id, or null; every accessor checks for null before reading it.
         */
        public final GunCatalog.Entry entry;

        /**
         * Runs once per constant when the enum class initializes, so GunCatalog.get is called for
         * every id at that moment.
         */
        Spec(String id, String ammoTag, int magazine, int reloadTicks, String ammoItem,
             float damage, float headshot, double interval, double hipSpread, double adsSpread,
             double adsSlow, net.minecraft.sounds.SoundEvent sound, double muzzleForward, boolean ricochet, boolean dismember) {
            this.id = id;
            this.ammoTag = ammoTag;
            this.magazine = magazine;
            this.reloadTicks = reloadTicks;
            this.ammoItem = ammoItem;
            this.damage = damage;
            this.headshot = headshot;
            this.interval = interval;
            this.hipSpread = hipSpread;
            this.adsSpread = adsSpread;
            this.adsSlow = adsSlow;
            this.sound = sound;
            this.muzzleForward = muzzleForward;
            this.ricochet = ricochet;
            this.dismember = dismember;
            this.entry = GunCatalog.get(id);
            // smart is true for the two fallback ids named here or for a catalog class of "smart";
            // electric uses the catalog "electric" flag instead.
            this.smart = "yukimura".equals(id) || "shingen".equals(id)
                    || (entry != null && "smart".equals(entry.cls()));
            this.electric = "yukimura".equals(id) || (entry != null && entry.has("electric"));
        }

        public String ammoTagName() { return ammoTag; }
        /** Pellets per shot - shotguns use the catalog, legacy: Testera 24. */
        public int pellets() { return entry != null ? entry.pellets() : (this == TESTERA ? 24 : 1); }
        /**
         * Rounds per trigger pull; fire() caps it at rounds left, so YUKIMURA with 2 loaded fires
         * 2, not 4.
         */
        public int burst() { return entry != null ? entry.burst() : (this == YUKIMURA ? 4 : this == SHINGEN ? 3 : 1); }
        /**
         * Smart Link lock limit; 0 for fallback specs other than the two named.
         */
        public int lockMax() { return entry != null ? entry.lock() : (this == YUKIMURA ? 6 : this == SHINGEN ? 3 : 0); }
        /** Sound-event pitch. */
        public float pitch() { return entry != null ? entry.pitch() : (this == YUKIMURA ? 1.35f : this == SHINGEN ? 1.25f : this == DEFENDER ? 0.80f : 1f); }

        /**
         * Only AIAS varies: 3.5587 × 1.2 ≈ 4.27 ticks while aiming, × 0.85 ≈ 3.02 from the hip;
         * every other spec returns interval unchanged.
         */
        public double intervalFor(boolean aiming) {
            return this == AIAS ? interval * (aiming ? 1.2 : 0.85) : interval;
        }

        /**
         * Looks up the item registered under the same path as this spec's id.
         */
        public net.minecraft.world.item.Item item() {
            return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", id));
        }
    }

    /** Trigger charge 0..1, set only for the duration of the shot logic. */
    static float CHARGE = 0f;

    /**
     * Players never seen in an aim message count as not aiming.
     */
    public static boolean isAiming(ServerPlayer player) {
        return AIMING.getOrDefault(player.getUUID(), false);
    }

    /**
     * Catalog category strings map to WeaponCategory; any unknown string, and any fallback spec
     * not listed, becomes ASSAULT_RIFLE.
     */
    public static WeaponCategory category(Spec spec) {
        if (spec.entry != null) {
            return switch (spec.entry.cat()) {
                case "pistol" -> WeaponCategory.PISTOL;
                case "revolver" -> WeaponCategory.REVOLVER;
                case "smg" -> WeaponCategory.SMG;
                case "precision" -> WeaponCategory.PRECISION;
                case "sniper" -> WeaponCategory.SNIPER;
                case "shotgun", "dbshotgun" -> WeaponCategory.SHOTGUN;
                default -> WeaponCategory.ASSAULT_RIFLE;
            };
        }
        return switch (spec) {
            case LEXINGTON, YUKIMURA -> WeaponCategory.PISTOL;
            case OVERTURE -> WeaponCategory.REVOLVER;
            case TESTERA -> WeaponCategory.SHOTGUN;
            case SHINGEN -> WeaponCategory.SMG;
            case DEFENDER -> WeaponCategory.LMG;
            default -> WeaponCategory.ASSAULT_RIFLE;
        };
    }

    /**
     * A reload is running exactly while RELOAD_END holds the player's key.
     */
    public static boolean reloading(ServerPlayer player) {
        return RELOAD_END.containsKey(player.getUUID());
    }

    /** Pushes a running reload back by the given number of ticks. */
    public static void delayReload(ServerPlayer player, long ticks) {
        // computeIfPresent leaves players without a running reload untouched; shifting both maps
        // keeps the mid-reload sound at the same point within the reload.
        RELOAD_END.computeIfPresent(player.getUUID(), (k, t) -> t + ticks);
        RELOAD_START.computeIfPresent(player.getUUID(), (k, t) -> t + ticks);
    }

    /**
     * Only postpones: with 100.0 stored, a request for 98.0 keeps 100.0 and one for 104.0 stores
     * 104.0.
     */
    public static void setNextShot(ServerPlayer player, double time) {
        NEXT_SHOT.put(player.getUUID(), Math.max(NEXT_SHOT.getOrDefault(player.getUUID(), 0.0), time));
    }

    /**
     * Finishes a reload in the same call: requires a held gun, a magazine that is not full and
     * inventory ammo unless the player is in creative. The map entries written here are removed
     * again by finishReload, which also ends any reload that was running.
     */
    public static void instantReload(ServerPlayer player) {
        Spec spec = spec(player.getMainHandItem());
        if (spec == null || getAmmo(player.getMainHandItem(), spec) >= spec.magazine) return;
        if (!player.getAbilities().instabuild && countAmmo(player, spec) <= 0) return;
        long now = player.level().getGameTime();
        RELOAD_END.put(player.getUUID(), now);
        RELOAD_START.put(player.getUUID(), now);
        finishReload(player, spec);
    }

    /** Adds a fraction of a full magazine (at least one round) to the held gun. */
    public static void refillFraction(ServerPlayer player, double fraction) {
        ItemStack stack = player.getMainHandItem();
        Spec spec = spec(stack);
        if (spec == null) return;
        // Adds rounds without touching inventory ammo. Magazine 30 with fraction 0.1 adds 3;
        // magazine 6 with 0.05 rounds 0.3 to 0 and the max lifts it to 1. setAmmo's clamp keeps
        // the total at or below the magazine.
        setAmmo(stack, spec, getAmmo(stack, spec) + Math.max(1, (int) Math.round(spec.magazine * fraction)));
    }

    public static void dismemberTarget(ServerPlayer player, LivingEntity target) {
        // Uses a point 60% up the body, the same height blast() sprays blood at.
        dismember(player, target, target.position().add(0, target.getBbHeight() * 0.6, 0));
    }

    /**
     * Returns null for an empty stack, an item outside the "sandevistan" namespace or a path
     * matching no constant; scans values() linearly on every call.
     */
    public static Spec spec(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!key.getNamespace().equals("sandevistan")) return null;
        for (Spec s : Spec.values()) if (s.id.equals(key.getPath())) return s;
        return null;
    }

    public static int getAmmo(ItemStack stack, Spec spec) {
        // A stack with no tag for this gun counts as fully loaded, so a new gun starts with a full
        // magazine; stored values outside 0..magazine are clamped on read.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(spec.ammoTag) ? Mth.clamp(tag.getInt(spec.ammoTag), 0, spec.magazine) : spec.magazine;
    }

    static void setAmmo(ItemStack stack, Spec spec, int value) {
        // Writes the clamped count, so callers may pass totals below zero or above the magazine.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(spec.ammoTag, Mth.clamp(value, 0, spec.magazine)));
    }

    /**
     * Action codes: 0 fires, 1 starts a reload, 2 sets the aim flag; any other code is ignored.
     * With no gun held, every action clears aiming and does nothing else.
     */
    public static void handle(ServerPlayer player, GunPayload msg) {
        Spec spec = spec(player.getMainHandItem());
        if (spec == null) {
            AIMING.remove(player.getUUID());
            return;
        }
        switch (msg.action()) {
            case 0 -> {
                // value is a charge percentage: 150 clamps to 100 and gives 1.0, 50 gives 0.5.
                // Resetting CHARGE after fire() leaves 0 for every other code path.
                CHARGE = Mth.clamp(msg.value(), 0, 100) / 100f;
                fire(player, spec);
                CHARGE = 0f;
            }
            case 1 -> startReload(player, spec);
            // Any nonzero value means aiming, zero means not.
            case 2 -> AIMING.put(player.getUUID(), msg.value() != 0);
            default -> {}
        }
    }

    private static net.minecraft.world.item.Item ammoItem(Spec spec) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(ResourceLocation.fromNamespaceAndPath("sandevistan", spec.ammoItem));
    }

    /**
     * Sums counts over the main inventory item list only.
     */
    private static int countAmmo(Player player, Spec spec) {
        net.minecraft.world.item.Item ammo = ammoItem(spec);
        int total = 0;
        for (ItemStack stack : player.getInventory().items)
            if (stack.is(ammo)) total += stack.getCount();
        return total;
    }

    /**
     * Checks run in order: disposable gun, reload already running, magazine full, no ammo left;
     * only past all four are the reload maps written.
     */
    static void startReload(ServerPlayer player, Spec spec) {
        ItemStack stack = player.getMainHandItem();
        if (spec == Spec.SLAUGHT_O_MATIC) { // the clip is disposable
            player.displayClientMessage(Component.translatable("message.sandevistan.gun.disposable")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A repeat request while reloading is ignored, so the running end tick is not pushed back.
        if (RELOAD_END.containsKey(player.getUUID())) return;
        if (getAmmo(stack, spec) >= spec.magazine) return; // mag full
        // No ammo anywhere to reload with -> dry-fire click, no reload starts.
        if (!player.getAbilities().instabuild && countAmmo(player, spec) <= 0) {
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.sandevistan.gun.no_ammo." + spec.id)
                    .withStyle(ChatFormatting.RED), true);
            player.playNotifySound(GunSounds.DRY, SoundSource.PLAYERS, 0.8f, 1.0f);
            return;
        }
        long startGt = player.level().getGameTime();
        SmartLink.onReload(player);
        RELOAD_START.put(player.getUUID(), startGt);
        // Base ticks times the perk multiplier, rounded, with a floor of 4: 30 × 0.5 gives 15, 30
        // × 0.1 gives 3, raised to 4.
        long ticks = Math.max(4, java.lang.Math.round(spec.reloadTicks * PerkEffects.reloadMultiplier(player, category(spec))));
        RELOAD_END.put(player.getUUID(), startGt + ticks);
        // Opening sound: cylinder for OVERTURE, bolt for TESTERA, magazine-out for the rest;
        // LEXINGTON plays at pitch 1.25.
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                spec == Spec.OVERTURE ? GunSounds.CYLINDER : spec == Spec.TESTERA ? GunSounds.BOLT : GunSounds.MAG_OUT,
                SoundSource.PLAYERS, 0.9f, spec == Spec.LEXINGTON ? 1.25f : 1.0f);
    }

    /**
     * Clears the reload state first, then loads as many rounds as it can take. Inventory stacks
     * are drained in order until the gap is filled; magazine 30 with 12 loaded and 10 rounds owned
     * ends at 22. Creative players fill the gap without spending items.
     */
    private static void finishReload(ServerPlayer player, Spec spec) {
        RELOAD_END.remove(player.getUUID());
        RELOAD_START.remove(player.getUUID());
        ItemStack stack = player.getMainHandItem();
        int needed = spec.magazine - getAmmo(stack, spec);
        int took = 0;
        if (!player.getAbilities().instabuild) {
            net.minecraft.world.item.Item ammo = ammoItem(spec);
            for (ItemStack s : player.getInventory().items) {
                if (took >= needed) break;
                if (s.is(ammo)) {
                    int use = Math.min(needed - took, s.getCount());
                    s.shrink(use);
                    took += use;
                }
            }
        } else took = needed;
        // A gun carrying the catalog "chaos" flag rerolls its element here (0..3, kept in the
        // player's persistent data) and hitFx reads it on each hit.
        setAmmo(stack, spec, getAmmo(stack, spec) + took);
        if (spec.entry != null && spec.entry.has("chaos"))
            player.getPersistentData().putInt("sande_chaos", player.getRandom().nextInt(4));
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                spec == Spec.OVERTURE ? GunSounds.CYLINDER : GunSounds.BOLT,
                SoundSource.PLAYERS, 0.9f, spec == Spec.LEXINGTON ? 1.3f : spec == Spec.OVERTURE ? 1.35f : 1.0f);
    }

    /**
     * Handles one trigger pull: rate gate, eddies cost, ammo spend, spread, then tracing or
     * projectile launch, then muzzle effects, the result payload, kick and auto-reload.
     */
    private static void fire(ServerPlayer player, Spec spec) {
        ItemStack stack = player.getMainHandItem();
        UUID id = player.getUUID();
        // Kept as a double so it compares directly with the fractional NEXT_SHOT values.
        double time = player.level().getGameTime();
        // No shots while a reload is running.
        if (RELOAD_END.containsKey(id)) return;

        // loose fire-rate gate: only rejects shots running well ahead of the clock
        double gate = NEXT_SHOT.getOrDefault(id, 0.0);
        // Lets a shot arrive up to 2.5 ticks early: with a gate of 105.0, a shot at tick 102 (3
        // ahead) is rejected and one at 103 (2 ahead) passes. The next gate is built from
        // max(time, gate), so early shots do not speed up the overall rate.
        if (gate - time > SHOT_SLACK) return;

        boolean aiming = AIMING.getOrDefault(id, false);
        // Perk checks may veto the shot before any cost or gate change.
        if (!PerkEffects.canFire(player, spec, aiming)) return;
        GunCatalog.Entry ge = spec.entry;
        // Guns with the "eddies" flag spend 50 per trigger pull, but only when rounds are loaded
        // and the player is not in creative; a failed spend stops the shot before the gate moves.
        if (ge != null && ge.has("eddies") && !player.getAbilities().instabuild && getAmmo(stack, spec) > 0) {
            if (!Eddies.spend(player, 50)) {
                player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.gun.plan_b")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
        }
        // Apparition (low-hp cycle speed), Sandevistan boost speedup
        double cycleMul = (ge != null && ge.has("apparition") && player.getHealth() < player.getMaxHealth() * 0.35f) ? 0.7 : 1.0;
        // A boost factor of 2 halves the interval.
        cycleMul /= SandeBoost.get(player, SandeBoost.FIRE);
        // The gate advances before the ammo check, so a dry click also uses up a shot slot.
        NEXT_SHOT.put(id, Math.max(time, gate) + spec.intervalFor(aiming) * PerkEffects.shotGateFactor(player, spec) * cycleMul);

        int ammo = getAmmo(stack, spec);
        // An empty gun clicks and tries a reload, and no round leaves the barrel.
        if (ammo <= 0) {
            // dry gun - click + auto-reload
            player.playNotifySound(GunSounds.DRY, SoundSource.PLAYERS, 0.8f, 1.0f);
            startReload(player, spec);
            return;
        }
        // Rounds come off the magazine all at once for the whole burst.
        int burst = Math.min(ammo, spec.burst());
        setAmmo(stack, spec, ammo - burst);
        float bloom = BLOOM.getOrDefault(id, 0f);
        // Aim or hip spread grown by bloom, plus 2 degrees when sprinting unless a perk waives it:
        // hip 2.8 with bloom 0.5 is 4.2, sprinting makes it 6.2, before the perk multiplier.
        double spread = (aiming ? spec.adsSpread : spec.hipSpread) * (1.0 + bloom)
                + (player.isSprinting() && !PerkEffects.ignoreSprintSpread(player) ? 2.0 : 0.0);
        spread *= PerkEffects.spreadMultiplier(player, category(spec), aiming);
        // Bloom rises 0.12 per aimed pull or 0.25 from the hip, capped at 1.5; playerTick shrinks
        // it by 15% each tick.
        BLOOM.put(id, Math.min(1.5f, bloom + (aiming ? 0.12f : 0.25f)));
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Spread is held in degrees and applied as a radian offset on each axis.
        double maxOffset = Math.toRadians(spread);
        ServerLevel level = (ServerLevel) player.level();
        // Muzzle point: forward and lower when aiming, forward/right/lower from the hip.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        Vec3 muzzle;
        if (aiming) {
            muzzle = eye.add(look.scale(0.90 + spec.muzzleForward)).add(0, -0.12, 0);
        } else {
            muzzle = eye.add(look.scale(0.75 + spec.muzzleForward)).add(right.scale(0.28)).add(0, -0.24, 0);
        }

        // Bit 8 is set on grenade hits but is masked off before the payload is sent. topDamage holds
        // the largest rounded damage dealt by this trigger pull.
        int outcome = 0, topDamage = 0; // outcome bits: 1 hit 2 head 4 dismember 8 explosive
        // Pellet guns handle the whole pull in one pass, ignoring burst: grenade check at 24
        // blocks, a pellet fan, then a car ray carrying 60% of the pellets' combined damage.
        // Aiming IGLA_SOVEREIGN fires a second fan, merging hit bits by OR and top damage by max.
        if (spec.pellets() > 1) {
            // one real trace per pellet (see blast())
            if (PerkGear.shootGrenades(player, eye, look, 24.0)) outcome |= 8;
            int[] br = blast(level, player, spec, eye, look, spread);
            if (spec == Spec.IGLA_SOVEREIGN && aiming) { // Sovereign: second barrel when aiming
                int[] br2 = blast(level, player, spec, eye, look, spread);
                br[0] |= br2[0]; br[1] = Math.max(br[1], br2[1]);
            }
            if (CarHits.ray(level, player, eye, look, 24.0, spec.damage * spec.pellets() * 0.6f)) outcome |= 1;
            outcome |= br[0]; topDamage = br[1];
        } else {
        // Each round of the burst rolls its own direction and its own ricochet chance.
        for (int i = 0; i < burst; i++) {
            Vec3 origin = eye;
            // Offsets are drawn independently in yaw and pitch within ±maxOffset, so the scatter
            // fills a square rather than a disc.
            Vec3 dir = NekomataLogic.turn(look, (player.getRandom().nextDouble() * 2 - 1) * maxOffset,
                    (player.getRandom().nextDouble() * 2 - 1) * maxOffset);
            // Smart Link: smart guns aim at the next marked target with the link's miss spread
            // instead of the manual spread.
            LivingEntity smartT = spec.smart && smartLinked(player) ? SmartLink.nextTarget(player) : null;
            boolean exactSmart = false;
            if (smartT != null) {
                Vec3 to = SmartLink.aimPoint(player, smartT).subtract(eye).normalize();
                double sp = SmartLink.missSpread(player);
                dir = NekomataLogic.turn(to, (player.getRandom().nextDouble() * 2 - 1) * sp,
                        (player.getRandom().nextDouble() * 2 - 1) * sp);
                // A link miss spread under 0.004 counts as exact, which later forces the swing
                // onto the target and treats the hit as a headshot.
                exactSmart = sp < 0.004;
            }
            // Hitscan rounds reach 120 blocks at full damage; a bounce changes both values.
            double reach = 120;
            float falloff = 1.0f;
            Vec3 tracerFrom = muzzle;
            if (PerkGear.shootGrenades(player, origin, dir, 60.0)) outcome |= 8;
            // Ricochet-capable means the spec's flag or a catalog class of "power".
            boolean canRicochet = spec.ricochet || (ge != null && "power".equals(ge.cls()));
            // the Ballistic Coprocessor always ricochets; ricochet-capable guns do 25% of the time
            boolean ricochets = CyberwareData.installed(player, CyberwareData.Type.BALLISTIC_COPROCESSOR)
                    || (canRicochet && player.getRandom().nextFloat() < 0.25f);
            // pierce-flagged and charged tech rounds punch through enemies
            double pierce = (ge != null && (ge.has("pierce") || ("tech".equals(ge.cls()) && CHARGE >= 0.5f))) ? 2.5 : 0.0;
            // At most one bounce, so the loop below runs at most twice.
            int bounces = ricochets ? 1 : 0;
            // Sandevistan: rounds fly as visible in-world projectiles
            if (NewSandevistanRuntime.active(player) && !EnemyBullet.HITTING) {
                LivingEntity lockedT = smartT;
                boolean lockedExact = exactSmart;
                Vec3 shotFrom = origin;
                Vec3 shotDir = dir;
                tracer(level, muzzle, muzzle.add(dir.scale(1.5)), spec);
                float shotCharge = CHARGE;
                EnemyBullet.firePlayer(level, player, muzzle, dir,
                        (victim, point) -> {
                            float prevCharge = CHARGE;
                            CHARGE = shotCharge;
                            try {
                                slowRoundHit(player, spec, victim, point, shotFrom, shotDir,
                                        lockedT == victim && lockedExact);
                            } finally { CHARGE = prevCharge; }
                        },
                        bh -> { impact((ServerLevel) player.level(), bh);
                                // Block arrivals get the impact effects, and explosive guns also
                                // detonate at the block.
                                if (ge != null && (ge.has("explosive") || ge.has("boom"))) boom(player, spec, bh.getLocation()); });
                continue;
            }
            // The first pass traces from the eye; a bounce pass restarts at the wall with the
            // reflected direction.
            for (int bounce = 0; bounce <= bounces; bounce++) {
                NekomataLogic.Result r = NekomataLogic.trace(level, player, origin, dir, reach, pierce);
                // Only the first entity in the trace result takes the round.
                NekomataLogic.Hit hit = r.hits().isEmpty() ? null : r.hits().get(0);
                Vec3 end = hit != null ? hit.point() : r.end();
                LivingEntity target = hit != null ? hit.entity() : null;
                Vec3 hitPos = end;
                // Smart Link: a tracked round can swing onto the marked target
                // (always on an exact lock, otherwise half the time).
                if (smartT != null && target != smartT && smartT.isAlive()
                        && (exactSmart || player.getRandom().nextFloat() < 0.5f)) {
                    // The swing ignores what the trace hit and lands the round at the marked
                    // target's box center.
                    target = smartT;
                    hitPos = smartT.getBoundingBox().getCenter();
                    end = hitPos;
                }
                // The first pass draws from the muzzle, a bounce pass from the bounce point.
                tracer(level, tracerFrom, end, spec);
                if (target != null) {
                    // Headshot if the point is in the top quarter of the body, or if the link
                    // holds a head lock on this target.
                    boolean head = isHeadshot(target, hitPos)
                            || (smartT == target && SmartLink.headLocked(player, target));
                    // Base times falloff, the headshot multiplier, gun-specific shaping and perk
                    // range scaling: UNITY's 95.5 on a head is 143.25 before those factors, and a
                    // bounced round multiplies by 1.37.
                    float dmg = spec.damage * falloff * (head ? spec.headshot : 1f) * extraMult(player, spec)
                            * PerkEffects.gunDamageMult(player, spec, target, origin.distanceTo(hitPos));
                    if (head) jp.valrotix.sandevistan.progress.ProgressXp.markHeadshot(player, target);
                    // Clearing hurt immunity lets each round of a burst deal damage on consecutive
                    // hits.
                    target.invulnerableTime = 0;
                    // Electric guns hurt through the lightning damage source, the others as a
                    // player attack.
                    if (EnemyGunHit.gunHurt(target, spec.electric
                            ? player.damageSources().lightningBolt() : player.damageSources().playerAttack(player), dmg)) {
                        // Hit bits and top damage are set only when gunHurt reports damage was
                        // dealt.
                        outcome |= 1;
                        if (head) outcome |= 2;
                        topDamage = Math.max(topDamage, Math.round(dmg));
                        if (spec.electric) PerkGear.electricShock(player, target, 0.35f);
                        hitFx(player, spec, target, hitPos);
                        SmartLink.onHit(player, target);
                    }
                    // Blood sprays on any entity contact, even if the damage was not applied.
                    bloodSpray(level, hitPos, dir, head ? 14 : 7);
                    // Checked after the damage, so a target this hit killed is not dismembered.
                    if (spec.dismember && target.isAlive() && player.getRandom().nextFloat() < DISMEMBER_CHANCE) {
                        dismember(player, target, hitPos);
                        PerkEffects.onDismember(player);
                        outcome |= 4;
                    }
                    break; // single hit per shot keeps damage honest
                } else {
                    // no entity: an enemy car within reach may take the round
                    if (CarHits.ray(level, player, origin, dir, reach, spec.damage * falloff)) {
                        // A car hit counts as a hit and ends this round.
                        outcome |= 1;
                        break;
                    }
                    // ricochet off blocks instead of dying (shortened bounce range)
                    BlockHitResult bh = level.clip(new ClipContext(origin, origin.add(dir.scale(reach)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    // A block in range gets the impact marks whether or not the round bounces.
                    if (bh.getType() == HitResult.Type.BLOCK) {
                        impact(level, bh);
                        if (ge != null && (ge.has("explosive") || ge.has("boom"))) boom(player, spec, bh.getLocation());
                        // Reflects about the face normal, d - 2(d·n)n: (0,-1,0) against a floor
                        // with n (0,1,0) becomes (0,1,0).
                        if (bounce < bounces) {
                            Vec3 n = Vec3.atLowerCornerOf(bh.getDirection().getNormal());
                            dir = dir.subtract(n.scale(2 * dir.dot(n))).normalize();
                            // The small offset starts the next trace just off the surface instead
                            // of inside the block it hit.
                            origin = bh.getLocation().add(n.scale(0.05)); // nudge off the surface
                            tracerFrom = origin;                         // bounce tracer starts at the wall
                            reach = 30;                                  // bounces don't reach far
                            falloff = 1.37f;                             // but hit harder
                            level.playSound(null, origin.x, origin.y, origin.z, GunSounds.RICOCHET,
                                    SoundSource.PLAYERS, 0.7f, 0.9f + player.getRandom().nextFloat() * 0.3f);
                            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.x, origin.y, origin.z,
                                    6, 0.05, 0.05, 0.05, 0.25);
                        }
                    } else break;
                }
            }
        }
        }
        // Flash, flame or spark, and smoke play once per trigger pull, not once per burst round.
        level.sendParticles(ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        // Muzzle flash: a small brief burst at the barrel, plus smoke.
        level.sendParticles(spec.electric ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SMALL_FLAME,
                muzzle.x, muzzle.y, muzzle.z, 3, 0.02, 0.02, 0.02, 0.02);
        level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 2, 0.03, 0.03, 0.03, 0.01);
        // Side-ejected casing, kicked out to the right.
        {
            // Casing start sits behind the muzzle and a little right and up, then is thrown to the
            // right and upward.
            Vec3 casePos = muzzle.subtract(look.scale(0.45)).add(right.scale(0.05)).add(0, 0.06, 0);
            // Every gun except OVERTURE ejects a gold-nugget item particle; OVERTURE puffs extra
            // smoke in its place.
            if (spec != Spec.OVERTURE)
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.GOLD_NUGGET)),
                        casePos.x, casePos.y, casePos.z, 0,
                        right.x * 1.2, 0.9, right.z * 1.2, 0.18);
            else // Overture: cylinder smoke, no brass
                level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 2, 0.05, 0.05, 0.05, 0.02);
        }
        // Every shot plays a fresh sound with +/-5% pitch jitter.
        float volume = 1.4f;
        // 0.95..1.05 random factor on top of the spec pitch: DEFENDER's 0.80 lands between 0.76
        // and 0.84.
        float pitch = (0.95f + player.getRandom().nextFloat() * 0.1f) * spec.pitch();
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), spec.sound, SoundSource.PLAYERS, volume, pitch);
        // Only bits 1, 2 and 4 reach the client; the grenade bit stays on the server.
        PacketDistributor.sendToPlayer(player, new jp.valrotix.sandevistan.network.NekomataShotPayload(outcome & 7, topDamage));
        PerkEffects.onGunFired(player, spec, aiming, (outcome & 1) != 0);
        // kick: the shot pushes the shooter back
        if (ge != null && ge.has("kick")) {
            // Guns with the "kick" flag push the shooter back along the reversed horizontal look
            // by 0.55, with a 0.08 lift; hurtMarked makes the server send the new velocity.
            Vec3 hk = look.multiply(1, 0, 1).normalize().scale(-0.55);
            player.push(hk.x, 0.08, hk.z);
            player.hurtMarked = true;
        }
        // Only one message per pull, and dismemberment wins over headshot.
        if ((outcome & 4) != 0)
            player.displayClientMessage(Component.translatable("message.sandevistan.gun.dismember")
                    .withStyle(ChatFormatting.DARK_RED), true);
        else if ((outcome & 2) != 0)
            player.displayClientMessage(Component.translatable("message.sandevistan.nekomata.headshot", topDamage)
                    .withStyle(ChatFormatting.GOLD), true);
        // auto-reload when dry
        if (ammo - burst <= 0) startReload(player, spec);
    }

    /** Projectile round arrival - damage resolved when it actually lands. */
    static void slowRoundHit(ServerPlayer p, Spec spec, LivingEntity tgt, Vec3 point, Vec3 eye,
                             Vec3 dir, boolean exact) {
        // Resolves a projectile round when it lands; either side may have died in flight, which
        // cancels the hit. Unlike hitscan there is no falloff or ricochet, and an exact link lock
        // always counts as a headshot.
        if (!p.isAlive() || !tgt.isAlive()) return;
        ServerLevel lvl = (ServerLevel) p.level();
        boolean head = isHeadshot(tgt, point) || exact;
        float dmg = spec.damage * (head ? spec.headshot : 1f) * extraMult(p, spec)
                * PerkEffects.gunDamageMult(p, spec, tgt, eye.distanceTo(point));
        if (head) jp.valrotix.sandevistan.progress.ProgressXp.markHeadshot(p, tgt);
        tgt.invulnerableTime = 0;
        if (EnemyGunHit.gunHurt(tgt, spec.electric
                ? p.damageSources().lightningBolt() : p.damageSources().playerAttack(p), dmg)) {
            if (spec.electric) PerkGear.electricShock(p, tgt, 0.35f);
            hitFx(p, spec, tgt, point);
            SmartLink.onHit(p, tgt);
            // Sends this round's own result: code 3 for a headshot, 1 otherwise, with the rounded
            // damage.
            PacketDistributor.sendToPlayer(p, new jp.valrotix.sandevistan.network.NekomataShotPayload(head ? 3 : 1, Math.round(dmg)));
        }
        bloodSpray(lvl, point, dir, head ? 14 : 7);
        // Same dismember roll as hitscan, but without the on-screen message.
        if (spec.dismember && tgt.isAlive() && p.getRandom().nextFloat() < DISMEMBER_CHANCE) {
            dismember(p, tgt, point);
            PerkEffects.onDismember(p);
        }
    }

    /** One projectile pellet's arrival - damage and knockback on the spot, same falloff as blast(). */
    static void slowPelletHit(ServerPlayer p, Spec spec, LivingEntity tgt, Vec3 pt, Vec3 eye, Vec3 dir) {
        // Projectile counterpart of one pellet in blast(): same damage and falloff, but each
        // pellet hurts on its own rather than being summed, and pushes the target a little.
        if (!p.isAlive() || !tgt.isAlive()) return;
        // Full damage out to 8 blocks, falling linearly after: 23 blocks gives 0.5, and from 30.5
        // blocks on it stays at the 0.25 floor.
        float f = (float) Mth.clamp(1.0 - (eye.distanceTo(pt) - 8.0) / 30.0, 0.25, 1.0);
        // Random ±10% around spec damage per pellet; TESTERA instead rolls a flat 19..23.
        float dmg = (spec == Spec.TESTERA ? 19f + p.getRandom().nextFloat() * 4f
                : spec.damage * (0.9f + p.getRandom().nextFloat() * 0.2f)) * f * PerkEffects.shotgunFalloffComp(spec, f);
        boolean head = isHeadshot(tgt, pt);
        if (head) { dmg *= spec.headshot; jp.valrotix.sandevistan.progress.ProgressXp.markHeadshot(p, tgt); }
        tgt.invulnerableTime = 0;
        if (EnemyGunHit.gunHurt(tgt, p.damageSources().playerAttack(p), dmg)) {
            hitFx(p, spec, tgt, pt);
            // Knockback is horizontal along the shot, 0.05 per pellet plus a 0.02 lift, skipped
            // when the shot points straight up or down.
            Vec3 k = new Vec3(dir.x, 0, dir.z);
            if (k.lengthSqr() > 1e-6) tgt.setDeltaMovement(tgt.getDeltaMovement()
                    .add(k.normalize().scale(0.05)).add(0, 0.02, 0));
            tgt.hurtMarked = true;
            PacketDistributor.sendToPlayer(p, new jp.valrotix.sandevistan.network.NekomataShotPayload(head ? 3 : 1, Math.round(dmg)));
        }
        // Smaller blood bursts than a full round (3, or 6 on a head), since many pellets land per
        // pull.
        bloodSpray((ServerLevel) p.level(), pt, dir, head ? 6 : 3);
    }

    /** Cone pellet fan (shotguns): damage falls off with distance.
     *  TESTERA keeps its flat 19..23. */
    private static int[] blast(ServerLevel level, ServerPlayer player, Spec spec, Vec3 eye, Vec3 look, double spread) {
        // Values per target: summed damage, head flag, pellet count. Summing lets one gunHurt call
        // carry every pellet, so hurt immunity cannot swallow the later ones; LinkedHashMap
        // applies damage in first-hit order.
        Map<LivingEntity, float[]> hits = new LinkedHashMap<>(); // dmg sum, head flag (1/0), pellet count
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // Looking straight up or down leaves no horizontal right vector, so a fixed x axis stands
        // in to keep the cone basis valid.
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0); else right = right.normalize();
        // Right crossed with look gives the third axis of the cone basis.
        Vec3 up = right.cross(look).normalize();
        double maxOffset = Math.toRadians(spread);
        // Pellet muzzle sits ahead of the eye and slightly lower, the same for hip and aim.
        Vec3 muzzle = eye.add(look.scale(0.9 + spec.muzzleForward)).add(0, -0.15, 0);
        // Under the Sandevistan each pellet flies as its own in-world projectile and resolves its own hit (slowPelletHit).
        if (NewSandevistanRuntime.active(player) && !EnemyBullet.HITTING) {
            for (int i = 0; i < spec.pellets(); i++) {
                double tan = Math.tan(maxOffset);
                // Taking the square root of a uniform value spreads pellets evenly over the cone's
                // circular cross-section instead of bunching them at the center.
                double rr = Math.sqrt(player.getRandom().nextDouble()) * tan;
                double aa = player.getRandom().nextDouble() * 2 * Math.PI;
                Vec3 dir = look.add(right.scale(Math.cos(aa) * rr)).add(up.scale(Math.sin(aa) * rr)).normalize();
                // dir is declared inside the loop, so each callback keeps its own pellet
                // direction.
                EnemyBullet.firePlayer(level, player, muzzle, dir,
                        (e, pt) -> slowPelletHit(player, spec, e, pt, eye, dir),
                        bh -> impact((ServerLevel) player.level(), bh));
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 4, 0.08, 0.08, 0.08, 0.03);
            return new int[]{0, 0};
        }
        int marks = 0; // block impact sparks - capped so a blast never sprays 24 of them
        for (int i = 0; i < spec.pellets(); i++) {
            double tan = Math.tan(maxOffset);
            double r = Math.sqrt(player.getRandom().nextDouble()) * tan;
            double a = player.getRandom().nextDouble() * 2 * Math.PI;
            Vec3 c = look.add(right.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r)).normalize();
            // Pellets trace 48 blocks with no pierce, from the eye rather than the muzzle.
            NekomataLogic.Result pr = NekomataLogic.trace(level, player, eye, c, 48, 0);
            NekomataLogic.Hit ph = pr.hits().isEmpty() ? null : pr.hits().get(0);
            Vec3 pEnd = ph != null ? ph.point() : pr.end();
            // Draws pellets 0, 3, 6 and so on: 12 pellets give 4 tracers.
            if (i % 3 == 0) tracer(level, muzzle, pEnd, spec); // visible pellet tracers, few
            if (ph != null) {
                // Same distance falloff as slowPelletHit.
                float f = (float) Mth.clamp(1.0 - (eye.distanceTo(ph.point()) - 8.0) / 30.0, 0.25, 1.0);
                float dmg = (spec == Spec.TESTERA ? 19f + player.getRandom().nextFloat() * 4f
                        : spec.damage * (0.9f + player.getRandom().nextFloat() * 0.2f)) * f * PerkEffects.shotgunFalloffComp(spec, f);
                boolean head = isHeadshot(ph.entity(), ph.point());
                if (head) dmg *= spec.headshot;
                // A target hit by several pellets has one entry; any head pellet marks the whole
                // hit as a headshot.
                float[] acc = hits.computeIfAbsent(ph.entity(), k -> new float[3]);
                acc[0] += dmg;
                acc[2] += 1;
                if (head) acc[1] = 1;
            } else if (marks < 6) { // blocks don't body-hit: cheap impact mark, bounded
                BlockHitResult pb = level.clip(new ClipContext(eye, eye.add(c.scale(48)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (pb.getType() == HitResult.Type.BLOCK) { impact(level, pb); marks++; }
            }
        }
        int flags = 0, topDamage = 0;
        for (Map.Entry<LivingEntity, float[]> e : hits.entrySet()) {
            LivingEntity t = e.getKey();
            float[] v = e.getValue();
            boolean head = v[1] > 0;
            if (head) jp.valrotix.sandevistan.progress.ProgressXp.markHeadshot(player, t);
            t.invulnerableTime = 0;
            // One damage call per target with the summed pellet damage.
            if (EnemyGunHit.gunHurt(t, player.damageSources().playerAttack(player), v[0])) {
                flags |= 1;
                if (head) flags |= 2;
                topDamage = Math.max(topDamage, Math.round(v[0]));
                hitFx(player, spec, t, t.getBoundingBox().getCenter());
                // knockback grows with the number of pellets that landed
                Vec3 k = new Vec3(look.x, 0, look.z);
                // Knockback grows 0.03 per landed pellet up to 1.2: 10 pellets give 0.3, 40 or
                // more give 1.2; the 0.15 lift is added regardless.
                Vec3 push = k.lengthSqr() < 1e-6 ? Vec3.ZERO
                        : k.normalize().scale(Math.min(1.2, 0.03 * v[2]));
                t.setDeltaMovement(t.getDeltaMovement().add(push.x, 0.15, push.z));
                t.hurtMarked = true;
            }
            // Blood count is 4 plus pellets landed, capped at 20.
            bloodSpray(level, t.position().add(0, t.getBbHeight() * 0.6, 0), look,
                    (int) Math.min(20, 4 + v[2]));
        }
        // A quiet, high-pitched explosion sound plays once per fan.
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.5f, 1.6f + player.getRandom().nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 4, 0.08, 0.08, 0.08, 0.03);
        // Element 0 holds the hit bits (1 hit, 2 head), element 1 the highest summed damage on one
        // target.
        return new int[]{flags, topDamage};
    }

    /** Smart Link check - any failure reading cyberware data counts as no link. */
    public static boolean smartLinked(Player player) {
        // Any Throwable while reading cyberware data yields false.
        try {
            return CyberwareData.installed(player, CyberwareData.Type.SMART_LINK);
        } catch (Throwable t) { return false; }
    }

    /** Per-gun damage shaping from catalog flags: tech charge, apparition low-health bonus,
     *  skippy level scaling. */
    static float extraMult(ServerPlayer p, Spec spec) {
        // Factors multiply: a non-auto tech gun at charge 0.8 gives 1.8; apparition under 35%
        // health adds ×1.3; skippy scales 0.6 + level/50 with level capped at 50, so level 20
        // gives 1.0 and level 50 or more gives 1.6. A failed level lookup falls back to level 1,
        // or 0.62.
        GunCatalog.Entry ge = spec.entry;
        if (ge == null) return 1f;
        float m = 1f;
        if ("tech".equals(ge.cls()) && !ge.auto()) m *= 1f + CHARGE;
        if (ge.has("apparition") && p.getHealth() < p.getMaxHealth() * 0.35f) m *= 1.3f;
        if (ge.has("skippy")) {
            int lvl = 1;
            try { lvl = jp.valrotix.sandevistan.progress.ProgressAttachments.get(p).level(); } catch (Throwable ignored) {}
            m *= 0.6f + Math.min(50, lvl) / 50f; // 0.6x -> 1.6x at lvl 50
        }
        return m;
    }

    /** Elemental/status hits from catalog flags (ignite, poison, bleed, stagger, EMP, explosions). */
    static void hitFx(ServerPlayer p, Spec spec, LivingEntity t, Vec3 at) {
        // Does nothing for specs without a catalog entry or for a target already dead, so killing
        // hits apply none of these effects.
        GunCatalog.Entry ge = spec.entry;
        if (ge == null || !t.isAlive()) return;
        RandomSource r = p.getRandom();
        // Chaos guns: each reload rolls the element stored in the shared tag (0 fire / 1 poison / 2 electric / 3 bleed)
        String kc = ge.has("chaos") ? new String[]{"fire","poison","electric","bleed"}[p.getPersistentData().getInt("sande_chaos") & 3] : "";
        // Each effect rolls its own chance, so one hit can ignite, poison and bleed at once.
        if ((ge.has("fire") || kc.equals("fire")) && r.nextFloat() < 0.60f) t.igniteForSeconds(4);
        if ((ge.has("poison") || kc.equals("poison")) && r.nextFloat() < 0.50f) t.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
        if ((ge.has("bleed") || kc.equals("bleed")) && r.nextFloat() < 0.50f) t.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 100, 0));
        if (kc.equals("electric") && r.nextFloat() < 0.40f) PerkGear.electricShock(p, t, 0.35f);
        if (ge.has("stun") && r.nextFloat() < (ge.has("fire") ? 0.30f : 0.12f))
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 6));
        // An EMP pulse shocks every living entity within 4 blocks of the target box except the
        // shooter, the target included.
        if (ge.has("emp") && r.nextFloat() < 0.08f) {
            for (LivingEntity o : p.level().getEntitiesOfClass(LivingEntity.class,
                    t.getBoundingBox().inflate(4), o -> o != p && o.isAlive()))
                PerkGear.electricShock(p, o, 0.5f);
        }
        // Explosive guns detonate at the hit point; fire() also calls boom for block impacts, so
        // these rounds explode on both.
        if (ge.has("explosive") || ge.has("boom")) boom(p, spec, at);
    }

    /**
     * A "boom" gun makes a radius-4 explosion that breaks blocks like TNT; other callers get 2 for
     * sniper-category guns, else 1.2, with no block damage.
     */
    static void boom(ServerPlayer p, Spec spec, Vec3 at) {
        boolean big = spec.entry != null && spec.entry.has("boom");
        p.level().explode(p, at.x, at.y, at.z,
                big ? 4f : (spec.entry != null && "sniper".equals(spec.entry.cat()) ? 2f : 1.2f),
                big ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
    }

    /**
     * Top quarter of the bounding box: an entity 1.8 tall standing at y 64 takes headshots from y
     * 65.35 up.
     */
    static boolean isHeadshot(LivingEntity t, Vec3 hit) { return hit.y >= t.getY() + t.getBbHeight() * 0.75; }

    /**
     * Guns handled by NekoFx draw their own beam scaled by CHARGE; the others leave a dust trail,
     * gold-tinted for AIAS, pale and larger for OVERTURE.
     */
    private static void tracer(ServerLevel level, Vec3 from, Vec3 to, Spec spec) {
        if (jp.valrotix.sandevistan.extra.NekoFx.is(spec)) { // these guns draw their own charged beam
            jp.valrotix.sandevistan.extra.NekoFx.beam(level, from, to, CHARGE);
            return;
        }
        DustParticleOptions dust = new DustParticleOptions(
                spec == Spec.AIAS ? new Vector3f(1.0f, 0.72f, 0.25f)
                        : spec == Spec.OVERTURE ? new Vector3f(1.0f, 0.95f, 0.7f) : new Vector3f(1.0f, 0.85f, 0.45f),
                spec == Spec.OVERTURE ? 0.9f : 0.55f);
        double dist = from.distanceTo(to);
        Vec3 step = to.subtract(from).normalize();
        // One particle per block starting 0.8 out: a 5-block shot places them at 0.8, 1.8, 2.8,
        // 3.8 and 4.8.
        for (double d = 0.8; d < dist; d += 1.0) {
            Vec3 p = from.add(step.scale(d));
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Block chips, sparks and smoke, each pushed off the surface by the face normal, then the
     * impact sound and a bullet hole decal.
     */
    private static void impact(ServerLevel level, BlockHitResult hit) {
        Vec3 pos = hit.getLocation();
        BlockState state = level.getBlockState(hit.getBlockPos());
        // block chunks + sparks + smoke, then a bullet hole
        Vec3 push = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        // Air gives no block-chip particles, but the sparks, smoke, sound and hole still happen.
        if (!state.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), pos.x, pos.y, pos.z, 8, 0.05, 0.05, 0.05, 0.12);
        level.sendParticles(ParticleTypes.CRIT, pos.x + push.x * 0.05, pos.y + push.y * 0.05, pos.z + push.z * 0.05, 4, 0.02, 0.02, 0.02, 0.2);
        level.sendParticles(ParticleTypes.SMOKE, pos.x + push.x * 0.1, pos.y + push.y * 0.1, pos.z + push.z * 0.1, 2, 0.02, 0.02, 0.02, 0.01);
        level.playSound(null, pos.x, pos.y, pos.z, GunSounds.IMPACT, SoundSource.PLAYERS, 0.6f, 0.9f + level.random.nextFloat() * 0.3f);
        BulletHoles.hit(level, hit);
    }

    /**
     * Blood drop particles at the point, plus a dark red dust burst offset 0.3 along the shot
     * direction.
     */
    static void bloodSpray(ServerLevel level, Vec3 at, Vec3 dir, int count) {
        // falling blood droplets, plus a crimson dust burst pushed along the shot direction
        level.sendParticles(GunRegistry.BLOOD_DROP, at.x, at.y, at.z, count, 0.12, 0.12, 0.12, 0.08);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.0f, 0.02f), 1.0f),
                at.x + dir.x * 0.3, at.y + dir.y * 0.3, at.z + dir.z * 0.3, count, 0.15, 0.15, 0.15, 0);
    }

    /**
     * Entities that can never be dismembered: registered bosses, the ender dragon, the story
     * characters below and anything tagged "sandevistan.boss".
     */
    public static boolean noSever(LivingEntity e) {
        // Any one of these tests suffices: the boss registry, the dragon, listed entity classes or
        // the persistent "sandevistan.boss" flag.
        return WeaponDrops.boss(e) || e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
                || jp.valrotix.sandevistan.psycho.Songbird.is(e)
                || e instanceof jp.valrotix.sandevistan.norris.JamesNorrisEntity
                || e instanceof jp.valrotix.arasakatower.YorinobuEntity
                || e instanceof jp.valrotix.arasakatower.MechEntity
                || e instanceof MaxTacEntity
                || e.getPersistentData().getBoolean("sandevistan.boss");
    }

    /**
     * Severed limbs live as a 4-bit mask in the target's persistent data. Bosses never gain bits
     * and send no packet, yet still bleed and get the gore effects. Once all four bits are set the
     * mask stops changing, but it is sent again along with the bleeding.
     */
    private static void dismember(ServerPlayer player, LivingEntity tgt, Vec3 at) {
        CompoundTag d = tgt.getPersistentData();
        int mask = d.getInt("SandevistanSevered");
        boolean indestructible = noSever(tgt);
        // Indestructible bosses never sever anything; others lose one random remaining limb.
        int free = indestructible ? 0 : ((~mask) & 0xF);
        // Mask 0b0101 leaves free 0b1010; the loop rerolls until it draws one of those two bits,
        // and it ends because free is nonzero.
        if (free != 0) {
            int bit;
            do { bit = 1 << player.getRandom().nextInt(4); } while ((free & bit) == 0);
            mask |= bit;
            d.putInt("SandevistanSevered", mask);
        }
        // Model overlay sync: the 4-bit severed mask goes to everyone tracking the entity.
        if (!indestructible)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(tgt, new jp.valrotix.sandevistan.network.DismemberPayload(tgt.getId(), mask));
        // Bleeding for 160 ticks at amplifier 1, which also triggers the drip trail in bleedTick.
        tgt.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 160, 1));
        ServerLevel level = (ServerLevel) player.level();
        level.sendParticles(GunRegistry.BLOOD_DROP, at.x, at.y, at.z, 40, 0.25, 0.25, 0.25, 0.18);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.2f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /**
     * Runs after each player tick on the server: moves reloads forward, decays bloom and keeps the
     * aim slow in step with the aim flag.
     */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        UUID id = p.getUUID();
        Spec held = spec(p.getMainHandItem());

        Long end = RELOAD_END.get(id);
        if (end != null) {
            // Swapping to a non-gun cancels the reload without loading anything.
            if (held == null) { RELOAD_END.remove(id); RELOAD_START.remove(id); }
            else {
                long gtime = p.level().getGameTime();
                double f = 0.6;
                // Mid-reload sound at 60% of the base reload: a start at tick 1000 with 30 reload
                // ticks plays it at 1018. The equality test means it plays on that exact tick
                // only.
                long midAt = RELOAD_START.getOrDefault(id, gtime) + (long) (held.reloadTicks * f);
                if (gtime == midAt)
                    p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), GunSounds.MAG_IN,
                            SoundSource.PLAYERS, 0.9f, held == Spec.LEXINGTON ? 1.25f : 1.0f);
                // Loads into whichever gun is held at the end, read again from the main hand this
                // tick.
                if (gtime >= end) finishReload(p, held);
            }
        }
        // bloom decays, fast (so rapid fire still settles)
        BLOOM.computeIfPresent(id, (k, b) -> b <= 0.03f ? null : b * 0.85f);
        // Dropping the gun clears aiming, which removes the slow below.
        if (held == null) AIMING.remove(id);

        // No movement-speed attribute means no slow to manage.
        AttributeInstance move = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (move == null) return;
        double slow = 0;
        if (held != null && AIMING.getOrDefault(id, false)
                && !PerkEffects.noAimSlow(p, category(held))) slow = held.adsSlow;
        AttributeModifier mod = move.getModifier(AIM_SLOW_ID);
        // The modifier is re-added only when missing or when its amount changed, for example after
        // swapping guns while aiming.
        if (slow == 0) {
            if (mod != null) move.removeModifier(AIM_SLOW_ID);
        } else if (mod == null || mod.amount() != slow) {
            move.removeModifier(AIM_SLOW_ID);
            move.addTransientModifier(new AttributeModifier(AIM_SLOW_ID, slow, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Send previously severed limbs to anyone (re)starting to track the entity,
     * so late watchers see the same model. */
    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        // Runs when a player starts tracking an entity, so players who arrive later receive its
        // severed-limb mask.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(event.getTarget() instanceof LivingEntity t)) return;
        int mask = t.getPersistentData().getInt("SandevistanSevered");
        // A boss carrying a mask has it erased and nothing is sent.
        if (mask != 0 && noSever(t)) {
            t.getPersistentData().remove("SandevistanSevered"); // bosses must never carry it
            mask = 0;
        }
        if (mask != 0)
            PacketDistributor.sendToPlayer(p, new jp.valrotix.sandevistan.network.DismemberPayload(t.getId(), mask));
    }

    /** Bleeding trail: entities with the bleeding effect drip blood every few ticks. */
    @SubscribeEvent
    public static void bleedTick(EntityTickEvent.Post event) {
        // Server side only, every fifth tick, for entities that have the bleeding effect.
        if (!(event.getEntity() instanceof LivingEntity t) || t.level().isClientSide) return;
        if ((t.tickCount % 5) != 0 || !t.hasEffect(SandevistanMod.BLEEDING)) return;
        // a fine streak of dripping droplets along the body
        if (t.level() instanceof ServerLevel lvl)
            lvl.sendParticles(GunRegistry.BLOOD_DROP, t.getX(), t.getY() + t.getBbHeight() * 0.6, t.getZ(),
                    2, t.getBbWidth() * 0.3, t.getBbHeight() * 0.2, t.getBbWidth() * 0.3, 0);
    }
}
