package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.city.CivilianEntity;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.CameraBlock;
import jp.valrotix.sandevistan.extra.ExtraContent;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.extra.Stealth;
import jp.valrotix.sandevistan.extra.Story;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.progress.ProgressAttachments;
import jp.valrotix.sandevistan.psycho.NamedPsychos;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gigs: jobs offered by citizens, the NCPD and fixers. Fight gigs spawn targets near a
 * site; task gigs are errands - deliveries, retrievals and recon.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Gigs {
    private Gigs() {}

    /**
     * type id, lang key, source ("citizen", "ncpd" or "fixer"), spawn pool
     * ({@code gang:name / tower:id / district / scav / psycho / named / task:kind}),
     * size range, reward per target.
     */
    public record Kind(int type, String key, String src, String[] pool, int min, int max, int perHead) {}

    /**
     * Type ids are unique and stored in saved jobs and offers. Pools are cycled by target index,
     * so arasaka_hit with 4 targets spawns soldier, soldier, heavy, soldier.
     */
    public static final List<Kind> KINDS = List.of(
        // citizen jobs
        new Kind(10, "maelstrom_raid",     "citizen", new String[]{"gang:maelstrom"},                   4, 7, 4000),
        new Kind(11, "tyger_extortion",    "citizen", new String[]{"gang:tyger_claw"},                  3, 6, 4000),
        new Kind(12, "valentinos_feud",    "citizen", new String[]{"gang:valentinos"},                  3, 6, 4000),
        new Kind(13, "animals_brawl",      "citizen", new String[]{"gang:animals"},                     2, 4, 6000),
        new Kind(14, "sixth_patrol",       "citizen", new String[]{"gang:sixth_street"},                4, 6, 4000),
        new Kind(15, "voodoo_cell",        "citizen", new String[]{"gang:voodoo_boys"},                 3, 5, 4500),
        new Kind(16, "militech_rogue",     "citizen", new String[]{"gang:militech"},                      3, 5, 5000),
        new Kind(17, "arasaka_hit",        "citizen", new String[]{"tower:arasaka_soldier", "tower:arasaka_soldier", "tower:arasaka_heavy"},   3, 4, 6000),
        new Kind(18, "psycho_pair",        "citizen", new String[]{"psycho"},                           2, 2, 9000),
        new Kind(19, "chop_shop",          "citizen", new String[]{"scav"},                   6, 10, 2000),
        new Kind(20, "kidnappers",         "citizen", new String[]{"scav", "gang:tyger_claw"},          4, 5, 3500),
        new Kind(21, "debt_collectors",    "citizen", new String[]{"gang:valentinos", "scav"},          3, 5, 3500),
        new Kind(22, "smugglers",          "citizen", new String[]{"gang:sixth_street", "gang:maelstrom"}, 4, 6, 4000),
        new Kind(23, "corpo_spies",        "citizen", new String[]{"gang:militech", "gang:voodoo_boys"},4, 4, 5000),
        new Kind(24, "netrunner_den",      "citizen", new String[]{"gang:voodoo_boys"},                 4, 6, 4500),
        new Kind(25, "street_fight",       "citizen", new String[]{"gang:animals"},                     1, 1, 15000),
        new Kind(26, "gun_runners",        "citizen", new String[]{"gang:maelstrom", "gang:sixth_street"}, 4, 4, 4500),
        new Kind(27, "car_thieves",        "citizen", new String[]{"scav"},                   3, 5, 2500),
        new Kind(28, "defector_hunters",   "citizen", new String[]{"tower:arasaka_soldier"},                   3, 5, 5500),
        new Kind(29, "loan_sharks",        "citizen", new String[]{"gang:tyger_claw", "gang:valentinos"},4, 6, 4000),
        // NCPD calls - "district" spawns the gang that holds the site's district
        new Kind(30, "ncpd_reported_crime",     "ncpd",    new String[]{"district"},                                        2, 3, 3500),
        new Kind(31, "ncpd_assault",            "ncpd",    new String[]{"district"},                                        3, 4, 3500),
        new Kind(32, "ncpd_organized_crime",    "ncpd",    new String[]{"district"},                         5, 7, 4500),
        new Kind(33, "ncpd_psycho_sighting",    "ncpd",    new String[]{"named"},                                                  1, 1, 30000),
        new Kind(34, "ncpd_hideout",            "ncpd",    new String[]{"district"},                   4, 6, 4000),
        new Kind(35, "ncpd_armed_robbery",      "ncpd",    new String[]{"scav"},                                                  3, 5, 3000),
        new Kind(36, "ncpd_drug_lab",           "ncpd",    new String[]{"district", "scav"},                     4, 6, 4000),
        new Kind(37, "ncpd_cyberpsycho",        "ncpd",    new String[]{"psycho"},                                         1, 1, 12000),
        // fixer jobs
        new Kind(40, "fx_sabotage",         "fixer",   new String[]{"gang:militech"},                 4, 5, 7000),
        new Kind(41, "fx_extraction",       "fixer",   new String[]{"tower:arasaka_soldier", "tower:arasaka_sniper"}, 3, 4, 9000),
        new Kind(42, "fx_gang_war",         "fixer",   new String[]{"gang:maelstrom", "gang:tyger_claw"},          6, 6, 6000),
        new Kind(43, "fx_hit",              "fixer",   new String[]{"named"},                                                  1, 1, 45000),
        new Kind(44, "fx_convoy",           "fixer",   new String[]{"gang:sixth_street"},                        5, 7, 6500),
        new Kind(45, "fx_wipe_maelstrom",   "fixer",   new String[]{"gang:maelstrom"},                6, 8, 6500),
        new Kind(46, "fx_corpo_ambush",     "fixer",   new String[]{"gang:militech", "tower:arasaka_soldier"},         4, 6, 8000),
        new Kind(47, "fx_netrunner_hunt",   "fixer",   new String[]{"gang:voodoo_boys"},              4, 6, 7000),
        new Kind(48, "fx_arena",            "fixer",   new String[]{"gang:animals"},                      3, 4, 9000),
        new Kind(49, "fx_heist_cover",      "fixer",   new String[]{"gang:valentinos"},               4, 6, 7000),
        new Kind(50, "fx_blade_squad",      "fixer",   new String[]{"tower:arasaka_blade"},                                2, 3, 15000),
        new Kind(51, "fx_double_psycho",    "fixer",   new String[]{"psycho", "named"},                                          2, 2, 25000),
        // "lesser" jobs - legwork, not ambushes. Easy brackets draw from these.
        new Kind(60, "courier_parcel",      "citizen", new String[]{"task:deliver"},                    1, 1, 3000),
        new Kind(61, "lost_bag",            "citizen", new String[]{"task:retrieve"},                   1, 1, 3500),
        new Kind(62, "watch_house",         "citizen", new String[]{"task:recon"},                   1, 1, 3000),
        new Kind(63, "med_delivery",        "citizen", new String[]{"task:deliver"},                       1, 1, 4000),
        new Kind(64, "family_photo",        "citizen", new String[]{"task:retrieve"},                       1, 1, 3000),
        new Kind(65, "ncpd_evidence",       "ncpd",    new String[]{"task:retrieve"},                          1, 1, 4500),
        new Kind(66, "ncpd_stakeout",       "ncpd",    new String[]{"task:recon"},                          1, 1, 4000),
        new Kind(67, "ncpd_witness_drop",   "ncpd",    new String[]{"task:deliver"},                         1, 1, 4000),
        new Kind(68, "fx_dead_drop",        "fixer",   new String[]{"task:deliver"},                               1, 1, 7000),
        new Kind(69, "fx_data_shard",       "fixer",   new String[]{"task:retrieve"},                              1, 1, 8000),
        new Kind(70, "fx_scout",            "fixer",   new String[]{"task:recon"},                          1, 1, 6000),
        new Kind(71, "fx_courier",          "fixer",   new String[]{"task:deliver"},                           1, 1, 7500),
        // rare shots: never drawn at random, only posted from a fixer's own job list
        new Kind(72, "rg_psycho",           "fixer",   new String[]{"psycho"},                                                 1, 1, 14000),
        new Kind(73, "rg_named",            "fixer",   new String[]{"named"},                                                  1, 1, 50000)
    );

    /** Fixers who post offers. */
    public static final String[] FIXERS = {"minami", "regina", "wakako", "padre", "dino", "mr_hands", "rogue", "dakota"};
    /** Per-fixer IDs of jobs they post. */
    static final int[][] FIXER_JOBS = {
        {40, 44, 46, 68, 69, 70, 71, 42}, // minami
        {72, 73, 43, 51, 18},         // regina
        {11, 29, 41, 50, 20},         // wakako
        {12, 21, 49, 63, 61},         // padre
        {10, 45, 26, 60, 64},         // dino
        {15, 24, 47, 13, 48},         // mr_hands
        {17, 23, 28, 41, 70},         // rogue
        {19, 27, 22, 60, 62}          // dakota
    };
    /** District index each fixer's jobs are placed in. */
    static final int[] FIXER_HOME = {5, 0, 1, 3, 0, 4, 2, 6};

    public static final String OFFERS = "sande_gig_offers";
    /**
     * Caps pending offers. Running jobs are capped separately at 50.
     */
    public static final int MAX_OFFERS = 50;

    /**
     * RECIP and WATCH serve as both an entity tag and a persistent-data key holding the job id.
     */
    static final String GIG_ITEM = "sande_gig_item";
    static final String RECIP = "sande_gig_recipient";
    static final String WATCH = "sande_gig_watch";

    public static Kind kind(int type) {
        // Returns null for an unknown type, so callers must check.
        for (Kind k : KINDS) if (k.type == type) return k;
        return null;
    }

    /** a lesser job is one whose pool is a single task token - no shooting, just legwork. */
    static boolean task(Kind k) { return k.pool[0].startsWith("task:"); }

    /** chance that the next job offered is a lesser errand, on a level-scaled ladder.
     *  high levels stay out of the gutter but a rare lesser shot (0.2%) stays on the table. */
    public static float easyChance(int level) {
        // Levels 1–5 give 60%, 6–10 give 40%, 11–15 give 15%, 16–20 give 3%, and above that 0.2%.
        return level <= 5 ? 0.60f : level <= 10 ? 0.40f : level <= 15 ? 0.15f : level <= 20 ? 0.03f : 0.002f;
    }

    /** the player's current quest level. graceful default if progress is unreachable. */
    static int level(ServerPlayer p) {
        // Any failure falls back to level 1, the most errand-heavy rung.
        try { return ProgressAttachments.get(p).level(); } catch (Throwable t) { return 1; }
    }

    /** picks a random job of the given source for this player, weighted by the easy ladder. */
    static Kind random(ServerPlayer p, String src) {
        ServerLevel level = p.serverLevel();
        int lv = 1; try { lv = ProgressAttachments.get(p).level(); } catch (Throwable ignored) {}
        boolean easy = level.random.nextFloat() < easyChance(lv);
        // rare shots (psycho / named) never come off a random draw - only fixers post them
        List<Kind> cands = KINDS.stream()
            .filter(k -> k.src.equals(src) && task(k) == easy && k.type != 72 && k.type != 73).toList();
        return cands.get(level.random.nextInt(cands.size()));
    }

    static String gangAt(ServerLevel level, BlockPos pos) {
        String g = CityGen.gangAt(level, pos.getX(), pos.getZ());
        if (g != null) return g;
        // With no district gang at the spot, one of six gangs is drawn at random.
        String[] arch = {"maelstrom", "tyger_claw", "valentinos", "animals", "sixth_street", "voodoo_boys"};
        return arch[level.random.nextInt(arch.length)];
    }

    // -- spawning ------------------------------------------------------------

    /** Spawns one target from a pool token at a street spot near the site. Gang and district
     *  tokens go to the gang spawner; {@code tower:} tokens are looked up in the
     *  arasakatower namespace. */
    public static Mob spawn(ServerLevel level, String sid, BlockPos at, String dist) {
        // Offsets of up to ±4 blocks on X and Z.
        double x = at.getX() + (level.random.nextDouble() - 0.5) * 8;
        double z = at.getZ() + (level.random.nextDouble() - 0.5) * 8;
        BlockPos spot = CityGen.streetSpot(level, new BlockPos(
            (int) Math.floor(x), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)), (int) Math.floor(z)));
        double sx = spot.getX() + 0.5, sz = spot.getZ() + 0.5;
        int sy = spot.getY();
        // gangs come off their own district's spawn table; an explicit prefix is taken as-is
        if (sid.equals("district")) sid = "gang:" + dist;
        // Gang targets return straight from the gang spawner and skip the steps below.
        if (sid.startsWith("gang:")) return ExtraEvents.spawnGang(level, Long.MIN_VALUE, sx, sy, sz, sid.substring(5));
        Entity e = switch (sid) {
            // Both tokens spawn a cyberpsycho. Only "named" gets a named profile below.
            case "psycho", "named" -> SandevistanMod.CYBERPSYCHO.get().create(level);
            case "scav"       -> GunRegistry.SCAVENGER.create(level);
            // A tower id that is not registered yields null.
            default ->            BuiltInRegistries.ENTITY_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath("arasakatower", sid.substring("tower:".length())))
                .map(t -> t.create(level)).orElse(null);
        };
        // A missing type or a non-mob entity gives null, and the caller counts nothing.
        if (!(e instanceof Mob m)) return null;
        m.moveTo(sx, sy, sz, level.random.nextFloat() * 360, 0);
        EventHooks.finalizeMobSpawn(m, level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        if (sid.equals("named") && m instanceof CyberpsychoEntity cp)
            NamedPsychos.apply(cp, NamedPsychos.random(level.random));
        // The target stays loaded across despawn checks while the job is open.
        m.setPersistenceRequired();
        level.addFreshEntity(m);
        return m;
    }

    // -- jobs -------------------------------------------------------------------

    /**
     * Starts a job at the site. The giver is the given villager, or none if null.
     */
    public static boolean start(ServerPlayer p, AbstractVillager v, Kind k, BlockPos site) {
        ServerLevel level = p.serverLevel();
        // A null site or 50 running jobs refuses the start.
        if (site == null || VillageQuests.quests(p).size() >= 50) return false;
        long id = level.random.nextLong();
        // Inclusive range: for min 4 and max 7, nextInt(4) adds 0 to 3.
        int n = k.min + level.random.nextInt(k.max - k.min + 1);
        int spawned = 0; // targets of this job, including the ones still pending
        String dist = gangAt(level, site);
        String task = task(k) ? k.pool[0].substring("task:".length()) : "";
        // The site counts as loaded only when its chunk is present and it is within 72 blocks (72²
        // = 5184).
        boolean loaded = level.hasChunk(site.getX() >> 4, site.getZ() >> 4)
            && p.distanceToSqr(site.getX(), site.getY(), site.getZ()) < 72 * 72;
        int pend = 0;
        if (!task.isEmpty()) {
            // A task still counts as one target, so Total and Left start at 1 and the reward is
            // one head plus the bonus.
            n = 0; spawned = 1; // a task is a single objective with no targets to spawn
            if (task.equals("deliver")) {
                ItemStack item = goods(level, id);
                // A full inventory drops the parcel at the player's feet.
                if (!p.getInventory().add(item)) p.drop(item, false);
            } else if (task.equals("retrieve") && loaded) {
                // the barrel is only placed while the site is loaded; otherwise tasks() places it later
                site = barrel(level, site, id);
            }
        } else if (!loaded) { pend = n; spawned = n; n = 0; } // targets spawn in tasks() once the site loads
        for (int i = 0; i < n; i++) {
            Mob m = spawn(level, k.pool[i % k.pool.length], site, dist);
            if (m != null) { VillageQuests.tagTarget(m, id, p); spawned++; }
        }
        if (spawned == 0) return false;
        // Reward is perHead per counted target plus a bonus of 0 to perHead. For example, a
        // maelstrom_raid with 5 targets pays 20000 plus 0 to 4000.
        int gold = k.perHead * spawned + level.random.nextInt(k.perHead + 1);
        CompoundTag t = new CompoundTag();
        t.putLong("Id", id);
        t.putInt("Type", k.type);
        t.putInt("Total", spawned);
        t.putInt("Left", spawned);
        t.putInt("Reward", gold);
        // A job with no villager still gets a random Giver UUID so the tag is always filled.
        // HasGiver records whether it is real.
        t.putUUID("Giver", v != null ? v.getUUID() : UUID.randomUUID());
        t.putBoolean("HasGiver", v != null);
        t.putLong("Start", level.getGameTime());
        t.putLong("Site", site.asLong());
        t.putString("Src", k.src);
        if (!task.isEmpty()) t.putString("Task", task);
        if (pend > 0) t.putInt("Pend", pend);
        if (task.equals("retrieve") && !loaded) t.putBoolean("PendBarrel", true);
        // Deliver is on a clock: two minutes plus the walk at three blocks a second, at most fifteen minutes
        if (task.equals("deliver")) {
            // Horizontal distance only, because the player's own Y is used for both ends. At three
            // blocks a second the walk costs distance × 20 / 3 ticks. For example, 300 blocks
            // gives 2000 + 2400 = 4400 ticks, shown as 3:40. The cap of 18000 ticks is fifteen
            // minutes.
            long timeLimit = Math.min(18000, 2400 + (long) (Math.sqrt(p.distanceToSqr(site.getX() + 0.5, p.getY(), site.getZ() + 0.5)) * 20 / 3.0));
            t.putLong("Deadline", level.getGameTime() + timeLimit);
            p.sendSystemMessage(Component.translatable("gig.sandevistan.deliver_limit", clock(timeLimit)).withStyle(ChatFormatting.YELLOW));
        }
        VillageQuests.save(p, t);
        if (v != null) {
            // The villager's own offer expiry is dropped once the job is taken.
            v.getPersistentData().remove("sandevistan.quest_offer_until");
            v.setCustomName(Component.translatable("quest.sandevistan.tag.waiting").withStyle(ChatFormatting.GRAY));
            v.setCustomNameVisible(true);
            // remember which player this villager is waiting on
            v.getPersistentData().putUUID("sandevistan.quest_giver_for", p.getUUID());
        }
        // announce the job, coloured by its source
        String reward = Eddies.format(gold);
        MutableComponent src = Component.translatable("gig.sandevistan.src." + k.src)
            .withStyle(k.src.equals("ncpd") ? ChatFormatting.BLUE : k.src.equals("fixer") ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD, ChatFormatting.BOLD);
        p.sendSystemMessage(Component.empty()
            .append(src).append(" ")
            .append(Component.translatable("gig.sandevistan." + k.key + ".desc", spawned, reward)
                .withStyle(ChatFormatting.GOLD)));
        p.sendSystemMessage(Component.translatable("gig.sandevistan.where",
            (int) Math.hypot(site.getX() - p.getX(), site.getZ() - p.getZ())).withStyle(ChatFormatting.YELLOW));
        level.playSound(null, p.blockPosition(),
            k.src.equals("ncpd") ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_CHIME.value(),
            SoundSource.PLAYERS, 0.8f, 1.3f);
        return true;
    }

    public static boolean citizen(ServerPlayer p, AbstractVillager v, BlockPos site) {
        return start(p, v, random(p, "citizen"), site);
    }

    // -- item gigs: every gig item carries its job id in custom data, so cleanup can find it

    static ItemStack gigItem(long id, String key, Item item) {
        ItemStack s = new ItemStack(item);
        CompoundTag t = new CompoundTag();
        t.putLong(GIG_ITEM, id);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        s.set(DataComponents.ITEM_NAME, Component.translatable(key));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    static String clock(long ticks) {
        // Negative ticks clamp to 0:00. For example, 4400 ticks is 220 s, shown as "3:40".
        long s = Math.max(0, ticks / 20);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    static boolean hasItem(ServerPlayer p, long id) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            CustomData cd = inv.getItem(i).get(DataComponents.CUSTOM_DATA);
            // contains() is checked because getLong gives 0 for a missing key, and a job id of 0
            // would otherwise match untagged items.
            if (cd != null && cd.copyTag().contains(GIG_ITEM) && cd.copyTag().getLong(GIG_ITEM) == id) return true;
        }
        return false;
    }

    /** Removes one slot holding this job's item. Falls back to a package without a job id,
     *  or with this job's id. */
    static boolean takeItem(ServerPlayer p, long id) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            CustomData cd = inv.getItem(i).get(DataComponents.CUSTOM_DATA);
            if (cd == null || cd.copyTag().getLong(GIG_ITEM) != id || !cd.copyTag().contains(GIG_ITEM)) continue;
            // The whole stack in the slot is cleared, not a single item.
            inv.setItem(i, ItemStack.EMPTY);
            inv.setChanged();
            // Pushes the emptied slot to the client.
            p.inventoryMenu.broadcastChanges();
            return true;
        }
        // Second pass: any item still named as a package counts, unless it carries another job's
        // id. A package that has lost its tag can still be handed over.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            var name = s.get(DataComponents.ITEM_NAME);
            if (name == null || !(name.getContents() instanceof TranslatableContents tc)
                    || !tc.getKey().equals("gig.sandevistan.item.package")) continue;
            CustomData cd = s.get(DataComponents.CUSTOM_DATA);
            if (cd != null && cd.copyTag().contains(GIG_ITEM) && cd.copyTag().getLong(GIG_ITEM) != id) continue;
            inv.setItem(i, ItemStack.EMPTY);
            inv.setChanged();
            p.inventoryMenu.broadcastChanges();
            return true;
        }
        return false;
    }

    /** A glinting package for the job: a random everyday item, or now and then a gun. */
    static ItemStack goods(ServerLevel level, long id) {
        // The index bound of 22 must equal the array length.
        Item picked = new Item[]{Items.SUGAR, Items.PAPER, Items.BOOK, Items.POTION,
            Items.GLASS_BOTTLE, Items.BREAD, Items.COOKIE, Items.EMERALD, Items.DIAMOND,
            Items.CLOCK, Items.COMPASS, Items.GOLD_INGOT, Items.REDSTONE, Items.MAP,
            Items.BUNDLE, Items.ENDER_PEARL, Items.NAME_TAG, Items.CAKE, Items.HONEY_BOTTLE,
            Items.AMETHYST_SHARD, Items.SPYGLASS, Items.MUSIC_DISC_13}[level.random.nextInt(22)];
        // one parcel in five is a buyable, non-iconic gun. Null-safe: a missing gun keeps the item.
        if (level.random.nextInt(5) == 0) {
            var pool = new ArrayList<String>();
            for (var e : GunCatalog.GUNS.values())
                if (!e.iconic() && e.price() > 0) pool.add(e.id());
            if (!pool.isEmpty()) {
                Item gun = PerkContent.gun(pool.get(level.random.nextInt(pool.size())));
                if (gun != null) picked = gun;
            }
        }
        ItemStack s = new ItemStack(picked);
        CompoundTag t = new CompoundTag();
        t.putLong(GIG_ITEM, id);
        t.putInt("sandevistan.tier", 0); // common tier
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        // takeItem finds stripped packages by this exact translation key, so the key must stay in
        // step with it.
        s.set(DataComponents.ITEM_NAME, Component.translatable("gig.sandevistan.item.package",
            Component.translatable(picked.getDescriptionId())));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /** Takes a task gig's leftovers out of the world: its items in the player's inventory,
     *  its retrieve barrel and its dropped items near the player. */
    public static void cleanup(ServerPlayer p, CompoundTag q) {
        if (!q.contains("Task")) return; // only task gigs leave things to clean up
        long id = q.getLong("Id");
        // out of the pockets, bounded so a cleanup can never hang the tick
        for (int safety = 0; hasItem(p, id) && takeItem(p, id) && safety++ < 64;) { }
        // the retrieve barrel goes if it is empty or still holds this job's item
        if ("retrieve".equals(q.getString("Task")) && q.contains("Site")) {
            BlockPos site = BlockPos.of(q.getLong("Site"));
            // Site is a bare position, so every level that has it loaded is checked.
            for (ServerLevel lv : p.server.getAllLevels()) {
                if (!lv.isLoaded(site) || !(lv.getBlockEntity(site) instanceof BarrelBlockEntity bb)) continue;
                // A barrel that holds other things and not this job's item is left standing.
                if (!isGigBarrel(bb, id)) continue;
                // The barrel is emptied first, so replacing it with air spills nothing.
                bb.clearContent();
                lv.setBlock(site, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // The 64-block box is built from the player's position but is applied in every level.
        for (ServerLevel lv : p.server.getAllLevels())
            for (var e : lv.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(64),
                    it -> gigId(it.getItem()) == id))
                e.discard();
    }

    /** The job an item belongs to, or -1 if it is not one of ours. */
    public static long gigId(ItemStack s) {
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        return cd == null || !cd.copyTag().contains(GIG_ITEM) ? -1 : cd.copyTag().getLong(GIG_ITEM);
    }

    /**
     * Whether a barrel is the retrieve crate of a job.
     *
     * @param bb the block entity to check
     * @param job the job whose crate we are looking for
     * @return true if the barrel is empty or the job's item is in it
     */
    static boolean isGigBarrel(BarrelBlockEntity bb, long job) {
        // An empty barrel counts as the job's crate, so one that has been looted is still removed.
        if (bb.isEmpty()) return true;
        for (int i = 0; i < bb.getContainerSize(); i++)
            if (gigId(bb.getItem(i)) == job) return true;
        return false;
    }

    /**
     * Spawn a gig barrel containing the package. Returns the position the barrel was placed
     *
     * @param near the site the barrel is placed near
     * @return position the gig barrel was placed
     */
    static BlockPos barrel(ServerLevel level, BlockPos near, long job) {
        BlockPos bp = CityGen.streetSpot(level, new BlockPos(
            near.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.getX(), near.getZ()), near.getZ()));
        // If the street spot is not replaceable, the barrel goes one block higher without a second
        // check.
        if (!level.getBlockState(bp).canBeReplaced()) bp = bp.above();
        level.setBlock(bp, Blocks.BARREL.defaultBlockState(), 3);
        // Slot 13 is the middle of the barrel's 27 slots (row 2, column 5).
        if (level.getBlockEntity(bp) instanceof BarrelBlockEntity bb) bb.setItem(13, goods(level, job));
        return bp;
    }

    // people for task gigs: the recipient of a delivery, or the target watched in recon

    static Mob person(ServerLevel level, BlockPos site, long job, String tag) {
        // Several jobs can share the tag, so the stored job id picks this job's person within 48
        // blocks of the site.
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(site).inflate(48),
                x -> x.isAlive() && x.getTags().contains(tag)))
            if (m.getPersistentData().getLong(tag) == job) return m;
        return null;
    }

    /** A civilian for this job, at a street spot near the site, tagged with the job id. */
    static Mob newPerson(ServerLevel level, BlockPos site, long job, String tag, boolean recip) {
        // With no civilian type this returns null and the caller tries again on a later second.
        CivilianEntity c = PerkContent.CIVILIAN == null ? null : PerkContent.CIVILIAN.create(level);
        if (c == null) return null;
        BlockPos spot = CityGen.streetSpot(level, new BlockPos(
            site.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.getX(), site.getZ()), site.getZ()));
        c.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, level.random.nextFloat() * 360, 0);
        c.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
        c.setPersistenceRequired(); // stays while the job runs
        // Invulnerable only while the job runs. Completion, spotting and recon success clear it.
        c.setInvulnerable(true);
        c.addTag(tag);
        c.getPersistentData().putLong(tag, job);
        if (recip) {
            // Recipients stand still and are named. Watch targets keep their AI.
            c.setNoAi(true); // it stands still, which is also how you pick it out of the street
            c.setCustomName(Component.translatable("gig.sandevistan.recipient").withStyle(ChatFormatting.GOLD));
            c.setCustomNameVisible(true);
        }
        level.addFreshEntity(c);
        return c;
    }

    // red dot shown over each live camera
    private static final DustParticleOptions CAM_DOT =
        new DustParticleOptions(new Vector3f(1f, 0.1f, 0.1f), 0.8f);

    static boolean camOn(ServerLevel level, BlockPos p) {
        // Because an unloaded camera counts as on, it still blocks recon progress.
        if (!level.isLoaded(p)) return true; // an unloaded camera counts as on
        var st = level.getBlockState(p);
        // A camera block that is broken or replaced counts as off.
        return st.getBlock() instanceof CameraBlock && st.getValue(CameraBlock.ACTIVE);
    }

    /** How many of the hung cameras are still up. */
    public static int camsOn(ServerLevel level, long[] cams) {
        int n = 0;
        for (long c : cams) if (camOn(level, BlockPos.of(c))) n++;
        return n;
    }

    /** True if a live camera within 12 blocks has the player inside its 50 degree cone
     *  with a clear line of sight. */
    static boolean camSees(ServerLevel level, long[] cams, ServerPlayer p) {
        for (long c : cams) {
            BlockPos cp = BlockPos.of(c);
            if (!camOn(level, cp)) continue;
            Vec3 eye = Vec3.atCenterOf(cp);
            Vec3 toPlayer = p.getEyePosition().subtract(eye);
            // 144 = 12², the 12-block reach.
            if (toPlayer.lengthSqr() > 144.0) continue;
            Direction f = level.getBlockState(cp).getValue(CameraBlock.FACING);
            // the lens points forward and slightly down
            Vec3 lens = new Vec3(f.getStepX(), -0.35, f.getStepZ()).normalize();
            // cos 50° ≈ 0.643. Anything wider than 50 degrees off the lens axis is unseen.
            if (toPlayer.normalize().dot(lens) < Math.cos(Math.toRadians(50))) continue;
            // The ray starts 0.45 blocks out along the lens to clear the camera's own block. A
            // MISS means nothing solid is in between.
            if (level.clip(new ClipContext(eye.add(lens.scale(0.45)), p.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                    .getType() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    public static void clearCams(ServerLevel level, long[] cams) {
        // a camera with nothing beside it stood on a pole of iron bars; the pole goes too
        for (long c : cams) {
            BlockPos p = BlockPos.of(c);
            if (level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof CameraBlock)
                level.removeBlock(p, false);
            boolean left = false;
            // Any loaded non-air side block means it hung on a wall. Unloaded sides count as
            // empty.
            for (Direction d : Direction.Plane.HORIZONTAL)
                left |= level.isLoaded(p.relative(d)) && !level.getBlockState(p.relative(d)).isAir();
            if (!left) {
                BlockPos q = p.below();
                // At most two iron bars straight below are taken, matching the pole height.
                for (int i = 0; i < 2 && level.isLoaded(q) && level.getBlockState(q).is(Blocks.IRON_BARS); i++, q = q.below())
                    level.removeBlock(q, false);
            }
        }
    }

    /** Hangs two or three cameras around the spot: on walls first, then on iron bar poles. */
    public static long[] placeCams(ServerLevel level, BlockPos center) {
        List<BlockPos> placed = new ArrayList<>();
        // Two or three cameras are wanted.
        int want = 2 + level.random.nextInt(2);
        Direction[] sides = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        // wall mounts: an air block with a sturdy wall behind it and open air in front
        for (int tries = 0; tries < 400 && placed.size() < want; tries++) {
            // Offsets run from -12 to 12. The next line skips anything within 4 blocks (4² = 16)
            // of the centre.
            int dx = level.random.nextInt(25) - 12;
            int dz = level.random.nextInt(25) - 12;
            if (dx * dx + dz * dz < 16) continue;
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX() + dx, center.getZ() + dz);
            // Columns more than 8 blocks above or below the centre are skipped.
            if (Math.abs(h - center.getY()) > 8) continue;
            for (int up = 2; up <= 4 && placed.size() < want; up++) {
                // Mounts sit 1 to 3 blocks above the higher of the column top and the centre.
                BlockPos at = new BlockPos(center.getX() + dx, Math.max(h, center.getY()) + up - 1, center.getZ() + dz);
                // far() is true when a camera is already within 5 blocks. Heights in one column
                // differ by at most 2, so a column holds one camera.
                if (!level.getBlockState(at).isAir() || far(placed, at)) continue;
                for (Direction d : sides) {
                    BlockPos wall = at.relative(d);
                    // The wall must be sturdy on the face toward the mount, and the opposite side
                    // must be open. The camera faces away from the wall.
                    if (level.getBlockState(wall).isFaceSturdy(level, wall, d.getOpposite())
                            && level.getBlockState(at.relative(d.getOpposite())).isAir()) {
                        level.setBlock(at, ExtraContent.CAMERA.defaultBlockState()
                            .setValue(CameraBlock.FACING, d.getOpposite()), 3);
                        placed.add(at);
                        break;
                    }
                }
            }
        }
        // poles: two iron bars on solid ground with the camera on top
        for (int tries = 0; tries < 200 && placed.size() < want; tries++) {
            // Poles use offsets from -8 to 8 with the same 4-block clearance.
            int dx = level.random.nextInt(17) - 8;
            int dz = level.random.nextInt(17) - 8;
            if (dx * dx + dz * dz < 16) continue;
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX() + dx, center.getZ() + dz);
            BlockPos foot = new BlockPos(center.getX() + dx, h, center.getZ() + dz);
            // foot is the first block above the heightmap, so the pole stands on the sturdy top
            // face below it and needs three air blocks.
            if (level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)
                    && !far(placed, foot.above(2)) && level.getBlockState(foot).isAir()
                    && level.getBlockState(foot.above()).isAir() && level.getBlockState(foot.above(2)).isAir()) {
                level.setBlock(foot, Blocks.IRON_BARS.defaultBlockState(), 3);
                level.setBlock(foot.above(), Blocks.IRON_BARS.defaultBlockState(), 3);
                Direction face = Direction.getNearest(center.getX() - foot.getX(), 0.0F, center.getZ() - foot.getZ());
                if (face.getAxis().isVertical()) face = Direction.NORTH;
                level.setBlock(foot.above(2), ExtraContent.CAMERA.defaultBlockState()
                    .setValue(CameraBlock.FACING, face.getOpposite()), 3);
                placed.add(foot.above(2));
            }
        }
        // The result can hold fewer than wanted, even none, when no spot fits.
        long[] out = new long[placed.size()];
        for (int i = 0; i < out.length; i++) out[i] = placed.get(i).asLong();
        return out;
    }

    /** True if a camera is already placed within 5 blocks of the spot. */
    private static boolean far(List<BlockPos> placed, BlockPos pos) {
        // 25 = 5².
        for (BlockPos other : placed) if (other.distSqr(pos) < 25.0) return true;
        return false;
    }

    /** Runs every active gig once a second: spawns pending targets, places pending barrels
     *  and drives the deliver, retrieve and recon tasks. */
    static void tasks(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        for (CompoundTag q : VillageQuests.quests(p)) {
            String task = q.getString("Task");
            // Jobs with no targets left are done and skipped.
            if (q.getInt("Left") <= 0) continue;
            BlockPos site = BlockPos.of(q.getLong("Site"));
            // Horizontal distance: the player's Y stands in for the site's.
            double sdist = Math.sqrt(p.distanceToSqr(site.getX() + 0.5, p.getY(), site.getZ() + 0.5));
            long id = q.getLong("Id");
            // near needs the site within 64 blocks and its chunk loaded.
            boolean near = sdist < 64 && level.hasChunk(site.getX() >> 4, site.getZ() >> 4);
            // targets held back while the site was unloaded come out now
            if (near && q.getInt("Pend") > 0) {
                Kind pendingKind = kind(q.getInt("Type"));
                String dist = gangAt(level, site);
                int pend = q.getInt("Pend");
                // Failed spawns are taken off Total and Left. An unknown type spawns nothing, but
                // Pend is still cleared below, so nothing is retried.
                int got = 0;
                for (int i = 0; pendingKind != null && i < pend; i++) {
                    Mob m = spawn(level, pendingKind.pool[i % pendingKind.pool.length], site, dist);
                    if (m != null) { VillageQuests.tagTarget(m, id, p); got++; }
                }
                q.remove("Pend");
                if (got < pend) {
                    q.putInt("Total", Math.max(0, q.getInt("Total") - (pend - got)));
                    q.putInt("Left", q.getInt("Left") - (pend - got));
                }
                if (q.getInt("Left") <= 0) { VillageQuests.abandonOne(p, q); continue; }
                VillageQuests.save(p, q);
            }
            if (task.isEmpty()) continue;
            // A retrieve barrel is placed on approach, and Site moves to it.
            if (near && q.getBoolean("PendBarrel")) {
                q.remove("PendBarrel");
                q.putLong("Site", barrel(level, site, id).asLong());
                VillageQuests.save(p, q);
            }
            // A beacon shows over the site within 48 blocks, except for recon, where the site is
            // the one being watched.
            if (sdist < 48 && !task.equals("recon"))
                level.sendParticles(p, ParticleTypes.END_ROD, true,
                    site.getX() + 0.5, site.getY() + 1.6, site.getZ() + 0.5, 6, 0.15, 0.6, 0.15, 0.01);
            switch (task) {
                case "deliver" -> { // time is running out
                    long deadline = q.getLong("Deadline");
                    // Jobs without a Deadline read 0 and have no clock.
                    if (deadline > 0) {
                        long rem = deadline - level.getGameTime();
                        if (rem <= 0) {
                            // too late: take the parcel back and send the recipient away
                            takeItem(p, id);
                            Mob r = person(level, site, id, RECIP);
                            if (r != null) r.discard();
                            p.sendSystemMessage(Component.translatable("gig.sandevistan.deliver_late")
                                .withStyle(ChatFormatting.RED));
                            VillageQuests.abandonOne(p, q);
                            continue;
                        }
                        // The action bar turns red under 600 ticks (30 seconds).
                        p.displayClientMessage(Component.translatable("gig.sandevistan.deliver_left", clock(rem))
                            .withStyle(rem < 600 ? ChatFormatting.RED : ChatFormatting.YELLOW), true);
                    }
                    if (!near) continue;
                    Mob r = person(level, site, id, RECIP);
                    // The Recip flag lets the first spawn happen anywhere near. Later ones, after
                    // the person is gone or out of the 48-block search, only happen within 20
                    // blocks.
                    if (r == null && (!q.getBoolean("Recip") || sdist < 20)) { // once, and again only up close
                        r = newPerson(level, site, id, RECIP, true);
                        q.putBoolean("Recip", true);
                        VillageQuests.save(p, q);
                    }
                    if (r != null) {
                        level.sendParticles(p, ParticleTypes.END_ROD, true,
                            r.getX(), r.getY() + 2.3, r.getZ(), 4, 0.1, 0.2, 0.1, 0.01);
                        // The parcel must be in hand: takeItem has to succeed within 3.5 blocks.
                        if (p.distanceToSqr(r) < 3.5 * 3.5 && takeItem(p, id)) {
                            p.sendSystemMessage(Component.translatable("gig.sandevistan.delivered." + level.random.nextInt(4))
                                .withStyle(ChatFormatting.GOLD));
                            // Untagging stops person() from finding it again. The civilian is
                            // released as an ordinary one.
                            r.removeTag(RECIP);
                            r.setNoAi(false);
                            r.setCustomName(null);
                            r.setInvulnerable(false);
                            VillageQuests.taskDone(p, q);
                        }
                    }
                }
                case "retrieve" -> { // bring it to whoever sent you
                    // Only a giver loaded in this level is found. The random UUID of a giverless
                    // job never matches.
                    AbstractVillager giver = q.hasUUID("Giver")
                        && level.getEntity(q.getUUID("Giver")) instanceof AbstractVillager av ? av : null;
                    // A job with a real giver waits until that giver is loaded. A giverless
                    // retrieve ends as soon as the item is picked up.
                    boolean known = q.getBoolean("HasGiver") || giver != null;
                    if (!hasItem(p, id)) continue;
                    if (!known) { VillageQuests.taskDone(p, q); continue; }
                    // Carry makes the pickup message and the giver's new name happen once.
                    if (!q.getBoolean("Carry")) {
                        q.putBoolean("Carry", true);
                        VillageQuests.save(p, q);
                        p.sendSystemMessage(Component.translatable("gig.sandevistan.retrieve_got")
                            .withStyle(ChatFormatting.YELLOW));
                        if (giver != null) {
                            giver.setCustomName(Component.translatable("gig.sandevistan.tag.bring")
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                            giver.setCustomNameVisible(true);
                        }
                    }
                    if (giver != null && p.distanceToSqr(giver) < 3.5 * 3.5 && takeItem(p, id)) {
                        p.sendSystemMessage(Component.translatable("gig.sandevistan.delivered." + level.random.nextInt(4))
                            .withStyle(ChatFormatting.GOLD));
                        VillageQuests.taskDone(p, q);
                    } else if (giver != null && p.distanceToSqr(giver) < 48 * 48)
                        level.sendParticles(p, ParticleTypes.END_ROD, true,
                            giver.getX(), giver.getY() + 2.3, giver.getZ(), 4, 0.1, 0.2, 0.1, 0.01);
                }
                case "recon" -> { // eavesdrop until they've said enough, then walk away
                    if (!near) continue;
                    Mob wh = person(level, site, id, WATCH);
                    // spawned once, and again only when the player is close
                    if (wh == null && (!q.getBoolean("Recip") || sdist < 20)) {
                        wh = newPerson(level, site, id, WATCH, false);
                        q.putBoolean("Recip", true);
                        VillageQuests.save(p, q);
                    }
                    // being seen by the target ends the job
                    if (wh != null && !p.isCreative() && Stealth.sees(wh, p)) {
                        p.sendSystemMessage(Component.translatable("gig.sandevistan.recon_spotted")
                            .withStyle(ChatFormatting.RED));
                        wh.removeTag(WATCH);
                        wh.setInvulnerable(false);
                        clearCams(level, q.getLongArray("Cams"));
                        VillageQuests.abandonOne(p, q);
                        continue;
                    }

                    long[] cams = q.getLongArray("Cams");
                    boolean fresh = false;
                    // cameras go up once, on the first approach
                    if (!q.getBoolean("CamsSet") && sdist < 40) {
                        // fresh skips the camera check on the second the cameras go up, so placing
                        // them cannot catch the player at once.
                        fresh = true;
                        cams = placeCams(level, wh != null ? wh.blockPosition() : site);
                        q.putLongArray("Cams", cams);
                        q.putBoolean("CamsSet", true);
                        VillageQuests.save(p, q);
                        p.sendSystemMessage(Component.translatable("gig.sandevistan.recon_cams", cams.length)
                            .withStyle(ChatFormatting.YELLOW));
                    }
                    int live = camsOn(level, cams); // a missing chunk counts as ON
                    if (live > 0 && !fresh && !p.isCreative() && camSees(level, cams, p)) {
                        p.sendSystemMessage(Component.translatable("gig.sandevistan.recon_camera")
                            .withStyle(ChatFormatting.RED));
                        if (wh != null) {
                            wh.removeTag(WATCH);
                            wh.setInvulnerable(false);
                        }
                        clearCams(level, cams);
                        VillageQuests.abandonOne(p, q);
                        continue;
                    }
                    if (live > 0 && sdist < 48) for (long c : cams) {
                        BlockPos cp = BlockPos.of(c);
                        if (camOn(level, cp)) level.sendParticles(p, CAM_DOT, true,
                            cp.getX() + 0.5, cp.getY() + 0.9, cp.getZ() + 0.5, 3, 0.05, 0.05, 0.05, 0.0);
                    }
                    // no progress while any camera is still up
                    if (sdist < 18 && sdist > 4 && live > 0) {
                        p.displayClientMessage(Component.translatable("gig.sandevistan.recon_cams_left", live)
                            .withStyle(ChatFormatting.RED), true);
                        continue;
                    }
                    if (sdist < 18 && sdist > 4) {
                        // 20 a second against a goal of 200 is ten seconds in the band. The shown
                        // percent is docs / 2, capped at 100.
                        int docs = q.getInt("Recon") + 20;
                        q.putInt("Recon", docs);
                        VillageQuests.save(p, q);
                        p.displayClientMessage(Component.translatable("gig.sandevistan.recon",
                            Math.min(100, docs / 2)).withStyle(ChatFormatting.AQUA), true);
                        if (docs >= 200) {
                            if (wh != null) {
                                wh.removeTag(WATCH);
                                wh.setInvulnerable(false);
                            }
                            clearCams(level, cams);
                            VillageQuests.taskDone(p, q);
                        }
                    }
                }
            }
        }
    }

    // -- offers arrive by mail on a timer, and the player accepts or declines them --------

    static void offer(ServerPlayer p, int fixer) {
        ListTag o = p.getPersistentData().getList(OFFERS, Tag.TAG_COMPOUND);
        if (o.size() >= MAX_OFFERS) return;
        ServerLevel level = p.serverLevel();
        // The per-sender cooldown key is written by declineOffer.
        if (level.getGameTime() < p.getPersistentData().getLong("sande_fx_cd_" + FIXERS[fixer])) return;
        int[] pool = FIXER_JOBS[fixer];
        // a job off this fixer's own list
        Kind k = kind(pool[level.random.nextInt(pool.length)]);
        // every fixer but regina may swap in a random errand half the time
        if (fixer != 1) {
            Kind alt = random(p, "fixer");
            if (task(alt) && level.random.nextBoolean()) k = alt;
        }
        // the ladder wins: past the easy levels an errand is re-rolled into one of the fixer's fights
        for (int i = 0; i < 8 && k != null && task(k)
                && level.random.nextFloat() >= easyChance(level(p)); i++) {
            Kind alt = kind(pool[level.random.nextInt(pool.length)]);
            if (alt != null && !task(alt)) k = alt;
        }
        if (k == null) return;
        CompoundTag t = new CompoundTag();
        t.putInt("Type", k.type);
        t.putString("Fixer", FIXERS[fixer]);
        // The advertised reward is perHead times the integer midpoint. For example, fx_convoy
        // gives 6500 × 6 = 39000. start() rolls the real one.
        t.putInt("Reward", k.perHead * Math.max(1, (k.min + k.max) / 2));
        // The Id later seeds the district spot, so one offer always maps to the same place.
        t.putLong("Id", level.random.nextLong());
        o.add(t);
        p.getPersistentData().put(OFFERS, o);
        Story.mailFrom(p, FIXERS[fixer],
            "gig.sandevistan.offer.mail", "phone.sandevistan.gig.type." + k.type);
    }

    /** Posts an offer of the given kind from the given sender, unless the sender is on cooldown. */
    static void offerFrom(ServerPlayer p, String who, Kind k) {
        ListTag o = p.getPersistentData().getList(OFFERS, Tag.TAG_COMPOUND);
        if (k == null || o.size() >= MAX_OFFERS) return;
        ServerLevel level = p.serverLevel();
        if (level.getGameTime() < p.getPersistentData().getLong("sande_fx_cd_" + who)) return;
        CompoundTag t = new CompoundTag();
        t.putInt("Type", k.type);
        t.putString("Fixer", who);
        t.putInt("Reward", k.perHead * Math.max(1, (k.min + k.max) / 2));
        t.putLong("Id", level.random.nextLong());
        o.add(t);
        p.getPersistentData().put(OFFERS, o);
        Story.mailFrom(p, who,
            "gig.sandevistan.offer.mail", "phone.sandevistan.gig.type." + k.type);
    }

    public static void acceptOffer(ServerPlayer p, int i) {
        ListTag o = p.getPersistentData().getList(OFFERS, Tag.TAG_COMPOUND);
        if (i < 0 || i >= o.size()) return;
        // Same cap of 50 running jobs as start(), checked here so the player gets a message.
        if (VillageQuests.quests(p).size() >= 50) {
            p.displayClientMessage(Component.translatable("quest.sandevistan.busy")
                .withStyle(ChatFormatting.YELLOW), false);
            return;
        }
        CompoundTag t = o.getCompound(i);
        Kind k = kind(t.getInt("Type"));
        // a fixer's job goes to the fixer's home district; NCPD jobs and failures fall back to a site near the player
        BlockPos site = null;
        // FIXERS, FIXER_JOBS and FIXER_HOME are indexed in step. NCPD and any unknown sender give
        // -1.
        int fi = Arrays.asList(FIXERS).indexOf(t.getString("Fixer"));
        if (fi >= 0 && !"ncpd".equals(k == null ? "" : k.src)) try {
            site = CityGen.districtSpot(p.serverLevel(), FIXER_HOME[fi], new Random(t.getLong("Id")));
        } catch (Throwable ignored) {}
        if (site == null) site = VillageQuests.findSite(p.serverLevel(), p.blockPosition());
        // The offer is removed only when start() succeeds. A failed start leaves it to try again.
        if (k != null && start(p, null, k, site)) {
            o.remove(i);
            p.getPersistentData().put(OFFERS, o);
        }
    }

    public static void declineOffer(ServerPlayer p, int i) {
        ListTag o = p.getPersistentData().getList(OFFERS, Tag.TAG_COMPOUND);
        if (i < 0 || i >= o.size()) return;
        String fixer = o.getCompound(i).getString("Fixer");
        o.remove(i);
        p.getPersistentData().put(OFFERS, o);
        // the declined sender stays quiet for two in-game days
        if (!fixer.isEmpty())
            p.getPersistentData().putLong("sande_fx_cd_" + fixer, p.serverLevel().getGameTime() + 48000);
    }

    /** Abandons a running job by its index. */
    public static void abandonGig(ServerPlayer p, int i) {
        List<CompoundTag> qs = VillageQuests.quests(p);
        if (i < 0 || i >= qs.size()) return;
        VillageQuests.abandonOne(p, qs.get(i));
    }

    /**
     * Used to keep at most two NCPD jobs running.
     */
    static int active(ServerPlayer p, String src) {
        int n = 0;
        for (CompoundTag q : VillageQuests.quests(p)) if (src.equals(q.getString("Src"))) n++;
        return n;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Tasks run every 20 ticks at offset 3. Offers run every 200 ticks at offset 77 (17 mod
        // 20), so the two never share a tick.
        if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 3 && !p.isSpectator())
            tasks(p);
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 200 != 77
                || p.level().dimension() != Level.OVERWORLD || p.isSpectator()) return;
        ServerLevel level = p.serverLevel();
        CompoundTag d = p.getPersistentData();
        long now = level.getGameTime();
        // notifications turned off
        if (d.getBoolean("sande_notify_off")) return;
        // NCPD calls only come in inside Night City, with at most two running
        if (CityGen.inNightCity(level, p.getBlockX(), p.getBlockZ())) {
            // The first NCPD call comes 2400 ticks (two minutes) after first entering the city.
            if (!d.contains("sande_ncpd_next")) d.putLong("sande_ncpd_next", now + 2400L);
            if (now >= d.getLong("sande_ncpd_next") && active(p, "ncpd") < 2) {
                // The timer moves on even when offerFrom posts nothing because of the cap or a
                // cooldown. The gap is 4800 to 7199 ticks.
                d.putLong("sande_ncpd_next", now + 4800L + level.random.nextInt(2400));
                offerFrom(p, "ncpd", random(p, "ncpd"));
            }
        }
        // fixers write once the story phone is unlocked
        if (d.getBoolean("sandevistan.story_phone")) {
            if (!d.contains("sande_fixer_next")) d.putLong("sande_fixer_next", now + 2400L);
            // Returning here is fine only because this is the last step of the handler.
            if (now < d.getLong("sande_fixer_next")) return;
            // The next fixer mail comes 2400 to 4799 ticks later.
            d.putLong("sande_fixer_next", now + 2400L + level.random.nextInt(2400));
            offer(p, // a quarter of the offers come from regina
                  level.random.nextInt(4) == 0 ? 1 : level.random.nextInt(FIXERS.length));
        }
    }
}
