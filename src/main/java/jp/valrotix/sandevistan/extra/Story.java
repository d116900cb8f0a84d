/*
 * Runs a chain of fixer jobs per player, with all progress kept in the player's persistent NBT
 * under the string keys below. Phone use starts a job: use picks a site and sets ON. The
 * once-per-second tick then shows a tracker, calls spawn when the player is close, tops up
 * targets, and calls complete once LEFT reaches zero; death lowers LEFT for each tagged mob that
 * dies. STAGE indexes MISSIONS, so jobs run strictly in list order, and STAGE equal to count()
 * means every job is finished. Other tick handlers hand out the phone, unlock jobs on entering a
 * city, make owned targets glow, track village gigs and hold back the axolotl until allDone.
 */
package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.arasakatower.TowerLogic;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.KiroshiAbility;
import jp.valrotix.sandevistan.VillageQuests;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.norris.JamesNorrisEvent;
import jp.valrotix.sandevistan.psycho.NamedPsychos;
import jp.valrotix.sandevistan.psycho.Sasquatch;
import jp.valrotix.sandevistan.psycho.Songbird;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** робота від фікера по чату, по одній роботі. */
@EventBusSubscriber(modid = "sandevistan")
public final class Story {
    /**
     * Passed as the city argument to ExtraEvents.spawnGang by every gang spawn in make, so story
     * gangs are not tied to a real city.
     */
    public static final long NO_CITY = Long.MIN_VALUE;

    /**
     * Player persistent-data keys. STAGE is the index of the next job in MISSIONS; ON means a job
     * is running; X/Y/Z is its site; SPAWNED means the enemies are out; LEFT is how many kills
     * remain; PHONE records that the phone was given; CITY records that the player has reached a
     * city.
     */
    static final String STAGE = "sandevistan.story2", ON = "sandevistan.story_on",
            X = "sandevistan.story_x", Y = "sandevistan.story_y", Z = "sandevistan.story_z",
            SPAWNED = "sandevistan.story_spawned", LEFT = "sandevistan.story_left",
            PHONE = "sandevistan.story_phone", CITY = "sandevistan.story_city";
    /**
     * Entity tag and persistent-data UUID key that mark a mob as a story target owned by one
     * player. targets, kiroshiGlow and death check the same strings as literals, so renaming one
     * of them breaks the match.
     */
    static final String TAG = "sande_story", FOR = "sande_story_for";

    /** One fixer job: its key ("psycho:N" for a named psycho), the units to spawn, and the eddie reward. */
    record Mission(String key, String[] units, long reward) {
        /**
         * Job keys written as "psycho:" followed by an index take the shared psycho line keys and
         * names in lineKey, lineArg, titleKey, title and line.
         */
        boolean psycho() { return key.startsWith("psycho:"); }
        /**
         * Skips the seven characters of "psycho:" and parses the rest as an index into
         * NamedPsychos.Psycho.values(). A non-number throws NumberFormatException and an index out
         * of range throws ArrayIndexOutOfBoundsException.
         */
        NamedPsychos.Psycho named() { return NamedPsychos.Psycho.values()[Integer.parseInt(key.substring(7))]; }
    }

    /**
     * List order is story order: STAGE 0 is the first entry. Inserting, removing or reordering
     * entries moves every saved STAGE onto a different job, and migrate's numbers assume this
     * length.
     */
    static final List<Mission> MISSIONS = new ArrayList<>();
    public static final String MAIL = "sandevistan.mail";
    public static final String AXOLOTL_OK = "sandevistan.axolotl_ok";

    static {
        // Each unit id is resolved by make: a plain id is a sandevistan entity, "gang:" and
        // "tower:" ids are prefixed, and a few ids get special handling. The third field is the
        // eddies paid by complete.
        MISSIONS.add(new Mission("scav2",     rep("scavenger", 2), 8000));
        MISSIONS.add(new Mission("scav10",    rep("scavenger", 10), 20000));
        MISSIONS.add(new Mission("data",      new String[]{"scavenger_netrunner", "scavenger", "scavenger", "scavenger", "scavenger"}, 25000));
        MISSIONS.add(new Mission("deal",      rep("tyger_claw", 8), 40000));
        MISSIONS.add(new Mission("maelstrom_den", rep("gang:maelstrom", 8), 50000));
        MISSIONS.add(new Mission("valentinos", rep("gang:valentinos", 8), 55000));
        MISSIONS.add(new Mission("voodoo",    new String[]{"scavenger_netrunner", "gang:voodoo_boys", "gang:voodoo_boys", "scavenger_netrunner", "gang:voodoo_boys", "gang:voodoo_boys", "gang:voodoo_boys"}, 60000));
        MISSIONS.add(new Mission("sixth",     rep("gang:sixth_street", 9), 60000));
        MISSIONS.add(new Mission("militech",  rep("gang:militech", 8), 70000));
        // These tower: ids are looked up in the arasakatower entity registry. If that mod has no
        // such type, make returns null and spawnSome skips the unit.
        MISSIONS.add(new Mission("arasaka_squad", new String[]{"tower:arasaka_heavy", "tower:arasaka_soldier", "tower:arasaka_soldier", "tower:arasaka_soldier", "tower:arasaka_heavy", "tower:arasaka_soldier", "tower:arasaka_soldier", "tower:arasaka_soldier"}, 90000));
        MISSIONS.add(new Mission("blades",    rep("tower:arasaka_blade", 3), 100000));
        MISSIONS.add(new Mission("kazu",      new String[]{"kazu", "optical_camo_cyberpsycho", "optical_camo_cyberpsycho"}, 80000));
        MISSIONS.add(new Mission("matilda",   new String[]{"matilda", "animals", "animals", "animals", "animals"}, 120000));
        MISSIONS.add(new Mission("norris",    new String[]{"norris"}, 150000));
        // The "tower" job does not spawn a unit list. spawn builds the tower instead and sets LEFT
        // to 1, and the death of an AdamSmasherEntity near the site finishes it.
        MISSIONS.add(new Mission("tower",     new String[]{"tower"}, 300000));
        MISSIONS.add(new Mission("songbird",  new String[]{"songbird"}, 500000));
    }

    /** Remaps the story stage of older saves, once per player. */
    static void migrate(ServerPlayer player) {
        // Runs only once per player: the v3 flag is set before any change, so a later login never
        // remaps a stage twice.
        var d = player.getPersistentData();
        if (d.getBoolean("sande_story_v3")) return;
        d.putBoolean("sande_story_v3", true);
        if (!d.contains(STAGE)) return;
        int s = d.getInt(STAGE);
        if (s < 4) return; // ранні стадії не зачіпаємо
        // 4-20 стискаємо в нову шкалу (і скидаємо активну роботу), далі — зсув на 10
        int mapped;
        if (s <= 20) {
            // Old stages 4..20 are squeezed into 4..10 with integer division. For example s = 12
            // gives 4 + 8*7/17 = 4 + 3 = 7, and s = 20 gives 4 + 112/17 = 10. Any running job is
            // cleared because its old site no longer matches the new stage.
            mapped = 4 + (s - 4) * 7 / 17;
            d.putBoolean(ON, false);
            d.putBoolean(SPAWNED, false);
        } else {
            // Stages above 20 shift down by 10, so 21 becomes 11. The min below caps results at
            // count(), which is 16 with the list above, so 30 becomes 16 and reads as all done.
            mapped = s - 10;
        }
        d.putInt(STAGE, Math.min(mapped, MISSIONS.size()));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Client-side player entities fail the ServerPlayer check, so only the server copy is
        // migrated.
        if (e.getEntity() instanceof ServerPlayer p) migrate(p);
    }

    /**
     * Builds an array of n copies of one unit id. With n = 0 it returns an empty array, which
     * would give a job with no enemies.
     */
    static String[] rep(String id, int n) { String[] a = new String[n]; java.util.Arrays.fill(a, id); return a; }

    private Story() {}

    /**
     * Number of jobs. A stage equal to this value means the story is finished, and it is used as
     * the "of N" total in the job header.
     */
    public static int count() { return MISSIONS.size(); }

    /** Chat line with the fixer's name as prefix. */
    static Component fixer(String lang, Object... args) {
        // Only the part after the bold fixer prefix is reset to white and not bold, so the prefix
        // keeps its own purple styling.
        return Component.translatable("story.sandevistan.fixer")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                .append(Component.translatable(lang, args).withStyle(
                        s -> s.withColor(ChatFormatting.WHITE).withBold(false)));
    }

    /** Persistent inbox: every fixer message is saved to the phone (last 60 kept). */
    public static void tell(ServerPlayer player, String lang, String arg) {
        // An empty arg sends the line with no argument. Otherwise arg is treated as a translation
        // key and passed as the single argument, which is how psycho names reach the shared lines.
        player.sendSystemMessage(arg.isEmpty() ? fixer(lang) : fixer(lang, Component.translatable(arg)));
        // Stored entries keep the keys and the day time instead of rendered text, so the phone can
        // translate them on the client later.
        var list = player.getPersistentData().getList(MAIL, Tag.TAG_COMPOUND);
        CompoundTag r = new CompoundTag();
        r.putString("k", lang);
        r.putString("a", arg);
        r.putLong("t", player.level().getDayTime());
        list.add(r);
        while (list.size() > 60) list.remove(0);
        player.getPersistentData().put(MAIL, list);
        // Raises the unread flag for the phone. state clears it again whenever the menu snapshot
        // is built.
        player.getPersistentData().putBoolean("sandevistan.mail_new", true);
    }

    /** Third-party contact writes directly (not the fixer) — chat line under their own name. */
    public static void mailFrom(ServerPlayer player, String who, String lang, String arg) {
        // The sender id forms the header key fixer.sandevistan.<who>. Unlike tell, arg is always
        // wrapped as a translation key, even when it is empty.
        MutableComponent head = Component.translatable("fixer.sandevistan." + who)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
        player.sendSystemMessage(Component.empty().append(head).append(
                Component.translatable(lang, Component.translatable(arg)).withStyle(ChatFormatting.WHITE)));
        var list = player.getPersistentData().getList(MAIL, Tag.TAG_COMPOUND);
        CompoundTag r = new CompoundTag();
        r.putString("k", lang);
        r.putString("a", arg);
        // The extra "f" field marks a non-fixer sender. Entries written by tell have no "f".
        r.putString("f", who);                  // sender id
        r.putLong("t", player.level().getDayTime());
        list.add(r);
        while (list.size() > 60) list.remove(0);
        player.getPersistentData().put(MAIL, list);
        player.getPersistentData().putBoolean("sandevistan.mail_new", true);
    }

    /** Translation key of a mission line; psycho jobs share one set of keys. */
    static String lineKey(int s, String part) {
        Mission m = MISSIONS.get(s);
        // Caller must pass s < count(); MISSIONS.get throws on a finished story. state checks this
        // before calling, and use and tick return before reaching it.
        return m.psycho() ? "story.sandevistan.m.psycho." + part : "story.sandevistan.m." + m.key() + "." + part;
    }
    /** Line argument: the psycho's name key, "" for other jobs. */
    static String lineArg(int s) {
        Mission m = MISSIONS.get(s);
        return m.psycho() ? "psycho.sandevistan." + m.named().id : "";
    }
    static String titleKey(int s) {
        Mission m = MISSIONS.get(s);
        return m.psycho() ? "psycho.sandevistan." + m.named().id + ".job"
                : "story.sandevistan.m." + m.key() + ".title";
    }
    /**
     * Sends a job line and files it in the inbox in one call. Jobs other than psycho jobs pass "",
     * so the line goes out with no argument.
     */
    static void tellLine(ServerPlayer player, int s, String part) { tell(player, lineKey(s, part), lineArg(s)); }

    /** Snapshot of story state for the menu screen. Server-built, client-read. */
    public static CompoundTag state(ServerPlayer player) {
        var d = player.getPersistentData();
        CompoundTag t = new CompoundTag();
        // getInt gives 0 for a missing key, so a new player reads as stage 0, not started, and not
        // spawned.
        int s = d.getInt(STAGE);
        t.putInt("stage", s);
        t.putInt("count", count());
        Tutorial.state(player, t);
        t.putBoolean("on", d.getBoolean(ON));
        t.putBoolean("spawned", d.getBoolean(SPAWNED));
        t.putInt("left", d.getInt(LEFT));
        t.putInt("x", d.getInt(X)); t.putInt("y", d.getInt(Y)); t.putInt("z", d.getInt(Z));
        // Defaults to the distance from the job site. When enemies are out and tick has saved a
        // chased target position, the block below replaces x/z and dist with that position.
        t.putInt("dist", dist(player));
        if (d.getBoolean(SPAWNED) && d.contains("sandevistan.story_tx")) {
            int tx = d.getInt("sandevistan.story_tx"), tz = d.getInt("sandevistan.story_tz");
            t.putInt("x", tx); t.putInt("z", tz);
            // Horizontal distance to the block centre, truncated. For example, tx = 100 and a
            // player at x = 90.5, z equal to tz + 0.5 gives 10.
            t.putInt("dist", (int) Math.hypot(tx + 0.5 - player.getX(), tz + 0.5 - player.getZ()));
        }
        t.putBoolean("city", d.getBoolean(CITY));
        t.putBoolean("tower", tower(s));
        // Job text fields are left out once the story is finished, so the client must treat
        // missing title/a/b as "all done".
        if (s < count()) {
            t.putString("title", titleKey(s));
            t.putString("a", lineKey(s, "a"));
            t.putString("b", lineKey(s, "b"));
            t.putString("arg", lineArg(s));
            t.putLong("reward", MISSIONS.get(s).reward());
        }
        // найближче місто (лише наземний світ).
        if (player.level() instanceof ServerLevel sl && sl.dimension() == net.minecraft.world.level.Level.OVERWORLD) {
            // City lookup errors are swallowed so one failing generator call cannot stop the whole
            // menu snapshot from being built.
            try {
                int[] zn = CityGen.nearest(sl, player.getBlockX(), player.getBlockZ());
                if (zn != null) {
                    t.putInt("cx", zn[0]); t.putInt("cz", zn[1]);
                    t.putInt("cdist", (int) Math.hypot(zn[0] - player.getX(), zn[1] - player.getZ()));
                }
            } catch (Throwable ignored) { }
        }
        t.putLong("eddies", Eddies.balance(player));
        t.putLong("owned", d.getLong("sandevistan.cars_owned"));
        // -1 signals that no car model is selected, because getInt would otherwise report model 0.
        t.putInt("sel", d.contains("sandevistan.car_model") ? d.getInt("sandevistan.car_model") : -1);
        // A copy is shipped so the returned tag does not share the live inbox list with player
        // data.
        t.put("mail", d.getList(MAIL, Tag.TAG_COMPOUND).copy());   // телефон: пошта фіксера
        // Активні ґіги VillageQuests. Дистанція до найближчої цілі (якщо вона
        // в радіусі), інакше до місця ґіга.
        net.minecraft.nbt.ListTag gigs = new net.minecraft.nbt.ListTag();
        try {
            // For each active gig, points at the nearest living mob within 256 blocks whose
            // quest_target Id matches the gig, and falls back to the gig's Site when there is
            // none. The gig tag gets dist, sx and sz added before it is listed.
            for (CompoundTag g : VillageQuests.gigs(player)) {
                BlockPos site = BlockPos.of(g.getLong("Site"));
                int sx = site.getX(), sz = site.getZ();
                if (player.level() instanceof ServerLevel sl) {
                    long gid = g.getLong("Id");
                    LivingEntity best = null;
                    for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(256.0),
                            le -> le.isAlive() && le.getPersistentData().contains("sandevistan.quest_target")
                                    && le.getPersistentData().getCompound("sandevistan.quest_target").getLong("Id") == gid)) {
                        if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
                    }
                    if (best != null) { sx = best.getBlockX(); sz = best.getBlockZ(); }
                }
                g.putInt("dist", (int) Math.hypot(sx - player.getX(), sz - player.getZ()));
                g.putInt("sx", sx); g.putInt("sz", sz);
                gigs.add(g);
            }
        } catch (Throwable ignored) { }
        t.put("gigs", gigs);
        t.put("offers", d.getList("sande_gig_offers", Tag.TAG_COMPOUND).copy());
        t.putBoolean("notify", !d.getBoolean("sande_notify_off"));
        t.putBoolean("lp_can", Lifepath.canReopen(player));
        // Travel is allowed only while game time is still below the stored end tick. A missing key
        // reads as 0, so travel is off.
        t.putBoolean("travel_ok", player.level().getGameTime() < d.getLong("sande_term_until"));
        // Мапа навколо гравця + його квартира в мегабудівлі.
        if (player.level() instanceof ServerLevel sl && sl.dimension() == net.minecraft.world.level.Level.OVERWORLD) {
            try {
                CompoundTag mi = CityGen.mapInfo(sl, player.getBlockX(), player.getBlockZ());
                // The flat position is sent only when megaFlat finds one. The map is still sent
                // without apartment fields when it returns null.
                int aptNum = ApartmentKeyItem.megaFor(player);
                BlockPos apt = CityGen.megaFlat(sl, aptNum, player.getUUID());
                if (apt != null) {
                    mi.putInt("aptx", apt.getX()); mi.putInt("aptz", apt.getZ()); mi.putInt("aptn", aptNum);
                }
                t.put("map", mi);
            } catch (Throwable ignored) { }
        }
        // сторінка відкрита — сигнал про нове знімається.
        d.putBoolean("sandevistan.mail_new", false);
        return t;
    }

    static Component title(int s) {
        Mission m = MISSIONS.get(s);
        // Psycho jobs take their title component from the Psycho entry; other jobs use the .title
        // key, matching titleKey.
        return m.psycho() ? m.named().jobName() : Component.translatable("story.sandevistan.m." + m.key() + ".title");
    }

    /** One fixer chat line of the mission. */
    static Component line(int s, String part) {
        Mission m = MISSIONS.get(s);
        // Psycho lines pass the psycho's display name as the argument; other jobs send the line
        // with no argument.
        return m.psycho() ? fixer("story.sandevistan.m.psycho." + part, m.named().displayName())
                : fixer("story.sandevistan.m." + m.key() + "." + part);
    }

    /** Дати фікер-телефон і зафіксувати, що він у гравця. */
    public static void givePhone(ServerPlayer player) {
        // Does nothing when the phone item is not registered or the player already carries one, so
        // repeated calls give no duplicates.
        if (ExtraContent.FIXER_PHONE == null || player.getInventory().contains(new ItemStack(ExtraContent.FIXER_PHONE))) return;
        player.getPersistentData().putBoolean(PHONE, true);
        ItemStack phone = new ItemStack(ExtraContent.FIXER_PHONE);
        // Falls back to dropping the stack at the player when the inventory is full, so the phone
        // is never simply lost.
        if (!player.getInventory().add(phone)) player.drop(phone, false);
        tell(player, "story.sandevistan.contact", "");
    }

    /** Re-gives a lost phone, at most once per 100 ticks. */
    public static void lostPhone(ServerPlayer player) {
        if (ExtraContent.FIXER_PHONE == null || !(player.level() instanceof ServerLevel lvl)) return;
        if (player.getInventory().contains(new ItemStack(ExtraContent.FIXER_PHONE))) return;
        var d = player.getPersistentData();
        // Only players who were already given the phone get it back. This keeps lostPhone from
        // giving the first phone early.
        if (!d.getBoolean(PHONE)) return;
        long now = lvl.getGameTime();
        if (now < d.getLong("sandevistan.phone_cd")) return;
        // Sets the cooldown before handing out the phone. Calls within the next 100 ticks return
        // early even if the phone was thrown away again at once.
        d.putLong("sandevistan.phone_cd", now + 100);
        d.putBoolean(PHONE, true);
        ItemStack phone = new ItemStack(ExtraContent.FIXER_PHONE);
        if (!player.getInventory().add(phone)) player.drop(phone, false);
        tell(player, "story.sandevistan.phone_again", "");
        lvl.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1f, 1.2f);
    }

    /** Phone use: start the next job, or show / abandon (sneak) the running one. */
    public static void use(ServerPlayer player, boolean sneak) {
        if (!(player.level() instanceof ServerLevel level)) return;
        var d = player.getPersistentData();
        int s = d.getInt(STAGE);
        // While a job runs, sneaking abandons it. Otherwise the title, the "b" line and the
        // coordinates with distance are repeated, and no new site is picked.
        if (d.getBoolean(ON)) {               // already running: track / abandon
            if (sneak) { abandon(level, player); return; }
        player.sendSystemMessage(title(s).copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tellLine(player, s, "b");
        player.sendSystemMessage(Component.translatable("story.sandevistan.go", d.getInt(X), d.getInt(Y), d.getInt(Z), dist(player)).withStyle(ChatFormatting.AQUA));
            return;
        }
        // Checks run in order: tutorial, city reached, story finished, then dimension. A finished
        // story therefore shows "all done" even outside the overworld.
        if (Tutorial.blocksStory(player)) return; // tutorial still running
        if (!d.getBoolean(CITY)) {            // not arrived in a city yet
            tell(player, "story.sandevistan.need_city", "");
            cityHint(player, true);
            return;
        }
        if (s >= count()) { tell(player, "story.sandevistan.all_done", ""); return; }

        // роботи видаються лише в наземному світі.
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) {
            player.sendSystemMessage(Component.translatable("story.sandevistan.no_signal").withStyle(ChatFormatting.RED));
            return;
        }
        int tx = 0, ty = 0, tz = 0;
        boolean found = false;
        // Up to 12 tries at a random point 120 to 200 blocks away (120 + nextInt(81)). If none
        // passes, the coordinates of the last try are used as they are.
        for (int tries = 0; tries < 12 && !found; tries++) {
            double a = player.getRandom().nextDouble() * Math.PI * 2;
            double dd = 120 + player.getRandom().nextInt(81);
            tx = (int) Math.floor(player.getX() + Math.cos(a) * dd);
            tz = (int) Math.floor(player.getZ() + Math.sin(a) * dd);
            // Loads the target chunk first, so the heightmap query below reads real terrain and
            // not an ungenerated chunk.
            level.getChunk(tx >> 4, tz >> 4);
            ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
            // Accepts a spot with no fluid in the block below the surface and a surface at least
            // two blocks above the world floor, which rules out water and void columns.
            found = level.getBlockState(new BlockPos(tx, ty - 1, tz)).getFluidState().isEmpty() && ty > level.getMinBuildHeight() + 1;
            if (found) {                                                 // snap to a street spot
                BlockPos st = CityGen.streetSpot(level, new BlockPos(tx, ty, tz));
                tx = st.getX(); ty = st.getY(); tz = st.getZ();
            }
        }
        // Matilda's contract lives at the Animals base, not a random spot.
        if (MISSIONS.get(s).key().equals("matilda")) {
            // Overrides the random site only when an Animals base is found; otherwise the random
            // street spot is kept.
            int[] base = CityGen.animalsBase(level, player.getBlockX(), player.getBlockZ());
            if (base != null) { tx = base[0]; ty = base[1]; tz = base[2]; }
        }
        d.putBoolean(ON, true);
        // Drops the chase position from the previous job, so state falls back to the new site
        // until tick records a new target.
        d.remove("sandevistan.story_tx");       // clear the old target pin
        d.putBoolean(SPAWNED, false);
        // LEFT starts at 0 but does not finish the job here, because tick calls complete only
        // after SPAWNED is true.
        d.putInt(LEFT, 0);
        d.putInt(X, tx); d.putInt(Y, ty); d.putInt(Z, tz);

        player.sendSystemMessage(Component.literal(""));
        // Shown as a 1-based number: stage 0 appears as job 1 of count().
        player.sendSystemMessage(Component.translatable("story.sandevistan.job", s + 1, count())
                .append(" ").append(title(s)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tellLine(player, s, "a");
        tellLine(player, s, "b");
        player.sendSystemMessage(Component.translatable("story.sandevistan.go", tx, ty, tz, dist(player)).withStyle(ChatFormatting.AQUA));
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1f, 1.2f);
    }

    /** Фікер каже, де найближче місто: координати, відстань і стрілка. */
    static void cityHint(ServerPlayer player, boolean chat) {
        if (!(player.level() instanceof ServerLevel level)) return;
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        int[] c = null;
        // Generator errors count as "no city found".
        try { c = CityGen.nearest(level, player.getBlockX(), player.getBlockZ()); } catch (Throwable ignored) { }
        if (c == null) {
            if (chat) player.sendSystemMessage(Component.translatable("story.sandevistan.city_none").withStyle(ChatFormatting.GRAY));
            return;
        }
        int dd = (int) Math.hypot(c[0] - player.getX(), c[1] - player.getZ());
        net.minecraft.network.chat.MutableComponent line = Component.translatable("story.sandevistan.city_at",
                c[0], c[1], dd, arrow(player, c[0], c[1])).withStyle(ChatFormatting.AQUA);
        // chat = true writes to chat; false puts the line in the action bar, which the tick
        // handler repeats every second while the phone is held.
        if (chat) player.sendSystemMessage(line);
        else player.displayClientMessage(line, true);
    }

    /** Тримаєш фікер-телефон у руці (а не десь у сумці) — гейт auto-cityhint. */
    static boolean holdingPhone(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof FixerPhoneItem
                || player.getOffhandItem().getItem() instanceof FixerPhoneItem;
    }

    static int dist(ServerPlayer player) {
        var d = player.getPersistentData();
        // Horizontal distance from the player to the centre of the stored site block, truncated to
        // an int; Y is ignored.
        double dx = d.getInt(X) + 0.5 - player.getX(), dz = d.getInt(Z) + 0.5 - player.getZ();
        return (int) Math.sqrt(dx * dx + dz * dz);
    }

    static String arrow(ServerPlayer player) {
        var d = player.getPersistentData();
        return arrow(player, d.getInt(X), d.getInt(Z));
    }
    /** Стрілка до будь-якої цілі в координатах блока. */
    public static String arrow(ServerPlayer player, int x, int z) {
        double dx = x + 0.5 - player.getX(), dz = z + 0.5 - player.getZ();
        // Converts the offset to a yaw angle: 0 is +Z (south) and 90 is -X (west), the same as the
        // player's getYRot.
        double want = Math.toDegrees(Math.atan2(-dx, dz));      // mc yaw, 0 = +Z (south), 90 = -X (west)
        double rel = want - player.getYRot();
        // Rounds the relative angle to the nearest 45 degrees and wraps it into 0..7 for the glyph
        // table. For example, with a target due east (angle -90) and the player facing south (yaw
        // 0), rel = -90, which gives -2 and then index 6.
        int idx = Math.floorMod((int) Math.round(rel / 45), 8);
        return new String[]{"\u2191", "\u2197", "\u2192", "\u2198", "\u2193", "\u2199", "\u2190", "\u2196"}[idx];
    }

    /** Скинути активну роботу — прибрати всіх її мобів. */
    static void abandon(ServerLevel level, ServerPlayer player) {
        var d = player.getPersistentData();
        // Removes the live targets outright instead of killing them, so no death events run and
        // nothing drops. Mobs outside the 160-block search box stay in the world.
        for (var m : targets(level, player)) m.discard();
        d.putBoolean(ON, false);
        d.putBoolean(SPAWNED, false);
        player.sendSystemMessage(Component.translatable("story.sandevistan.abandon").withStyle(ChatFormatting.GRAY));
    }

    /** Живі цілі роботи цього гравця (маркер sande_story_for). */
    static List<Mob> targets(ServerLevel level, ServerPlayer player) {
        var d = player.getPersistentData();
        BlockPos c = new BlockPos(d.getInt(X), d.getInt(Y), d.getInt(Z));
        java.util.UUID who = player.getUUID();
        // Finds only mobs within 160 blocks of the site that are alive, tagged and owned by this
        // player's UUID, so one player's targets are never counted for another player.
        return level.getEntitiesOfClass(Mob.class, new AABB(c).inflate(160),
                m -> m.isAlive() && m.getTags().contains("sande_story")
                        && m.getPersistentData().hasUUID("sande_story_for")
                        && who.equals(m.getPersistentData().getUUID("sande_story_for")));
    }

    /**
     * Guards the index, so a finished stage returns false instead of throwing.
     */
    static boolean tower(int s) { return s < count() && MISSIONS.get(s).key().equals("tower"); }

    // ---- VillageQuests gig tracker in the action bar (only while no story job runs).

    @SubscribeEvent
    public static void gigTracker(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        // Runs once a second, offset by entity id so players are spread across ticks. The 13 is
        // distinct from the 11 and 3 used by the other handlers, so they never share a tick for
        // the same player.
        if ((level.getGameTime() + p.getId()) % 20L != 13L) return;
        // Hidden while a story job runs, because tick owns the action bar then.
        if (p.getPersistentData().getBoolean(ON)) return;
        List<CompoundTag> gigs;
        try { gigs = VillageQuests.gigs(p); } catch (Throwable t) { return; }
        if (gigs.isEmpty()) return;
        java.util.UUID who = p.getUUID();
        LivingEntity near = null;
        for (LivingEntity en : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(256),
                le -> le.isAlive() && le.getPersistentData().contains("sandevistan.quest_target")
                        && le.getPersistentData().getCompound("sandevistan.quest_target").hasUUID("Owner")
                        && who.equals(le.getPersistentData().getCompound("sandevistan.quest_target").getUUID("Owner")))) {
            if (near == null || en.distanceToSqr(p) < near.distanceToSqr(p)) near = en;
        }
        int tx, tz;
        // Prefers the nearest owned quest mob within 256 blocks. Otherwise it takes the nearest
        // gig Site, which always exists here because the empty list returned earlier.
        if (near != null) { tx = near.getBlockX(); tz = near.getBlockZ(); }
        else {
            BlockPos nearest = null;
            for (CompoundTag g : gigs) {
                BlockPos s = BlockPos.of(g.getLong("Site"));
                if (nearest == null || s.distSqr(p.blockPosition()) < nearest.distSqr(p.blockPosition())) nearest = s;
            }
            tx = nearest.getX(); tz = nearest.getZ();
        }
        int dd = (int) Math.hypot(tx + 0.5 - p.getX(), tz + 0.5 - p.getZ());
        // Shows the gig count, the rounded horizontal distance and a direction arrow in the action
        // bar.
        p.displayClientMessage(Component.translatable("story.sandevistan.gig_track", gigs.size(), dd, arrow(p, tx, tz))
                .withStyle(ChatFormatting.GREEN), true);
    }

    /** Kiroshi active: this player's story, bounty and gig targets within 96 blocks glow. */
    @SubscribeEvent
    public static void kiroshiGlow(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if ((level.getGameTime() + p.getId()) % 20L != 11L) return;
        boolean vis;
        // Any error from the Kiroshi check counts as inactive, so no glow is applied.
        try { vis = KiroshiAbility.isActive(p); } catch (Throwable t) { vis = false; }
        if (!vis) return;
        java.util.UUID who = p.getUUID();
        for (LivingEntity en : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(96),
                en -> en.isAlive() && en != p)) {
            CompoundTag d = en.getPersistentData();
            // An entity counts when this player owns it as a story target, a bounty target or a
            // village quest target, each checked through its own UUID field.
            boolean mine = (en.getTags().contains("sande_story") && d.hasUUID("sande_story_for")
                                && who.equals(d.getUUID("sande_story_for")))
                        || (en.getTags().contains("sande_bounty") && d.hasUUID("sande_bounty_for")
                                && who.equals(d.getUUID("sande_bounty_for")))
                        || (d.contains("sandevistan.quest_target") && d.getCompound("sandevistan.quest_target")
                                .hasUUID("Owner") && who.equals(d.getCompound("sandevistan.quest_target")
                                .getUUID("Owner")));
            // Lasts 30 ticks and is reapplied every 20, so the glow stays on while Kiroshi is
            // active and fades about half a second after it stops.
            if (mine) en.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false));
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        // раз на секунду, зсув по id гравця.
        if ((level.getGameTime() + player.getId()) % 20 != 3) return;
        var d = player.getPersistentData();

        // Телефон фікера видається один раз, після першої хвилини гри.
        if (!d.getBoolean(PHONE) && ExtraContent.FIXER_PHONE != null && player.tickCount > 1200
                && !Tutorial.holdsPhone(player)) {
            d.putBoolean(PHONE, true);
            if (!player.getInventory().add(new ItemStack(ExtraContent.FIXER_PHONE)))
                player.drop(new ItemStack(ExtraContent.FIXER_PHONE), false);
            tell(player, "story.sandevistan.contact", "");
            cityHint(player, true);          // одразу в курсі: як дістатись до найближчого міста
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1f, 1.2f);
        }

        // Телефон є, а ти ще не в місті: якщо міста немає ближче 1500 блоків,
        // раз на 30 с просимо CityGen його гарантувати.
        if (d.getBoolean(PHONE) && !d.getBoolean(CITY) && level.dimension() == net.minecraft.world.level.Level.OVERWORLD
                && !d.getBoolean("sande_notify_off")) {
            int[] near = null;
            try { near = CityGen.nearest(level, player.getBlockX(), player.getBlockZ()); }
            catch (Throwable ignored) { }
            // When no city lies within 1500 blocks, asks CityGen.guarantee once every 30 seconds
            // of game time. gameTime/20 counts seconds, and this handler runs once per second. The
            // hint is shown only when guarantee returns true.
            if (near == null || Math.hypot(near[0] - player.getX(), near[1] - player.getZ()) > 1500.0) {
                if ((level.getGameTime() / 20L) % 30L == 0)
                    try { if (CityGen.guarantee(player)) cityHint(player, true); }
                    catch (Throwable ignored) { }
            }
            // з телефоном у руці — координати в екшн-барі.
            if (holdingPhone(player)) cityHint(player, false);
        }
        // Перший вхід у місто відкриває роботи.
        if (d.getBoolean(PHONE) && !d.getBoolean(CITY) && level.dimension() == net.minecraft.world.level.Level.OVERWORLD && (level.getGameTime() / 20L) % 2 == 0) {
            boolean in = false;
            try { in = CityGen.inCity(level, player.getBlockX(), player.getBlockZ()); } catch (Throwable ignored) { }
            if (in) {
                d.putBoolean(CITY, true);
                tell(player, "story.sandevistan.arrived", "");
                level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 1f, 1.2f);
            }
        }
        if (!d.getBoolean(ON) || level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        int s = d.getInt(STAGE);
        // A stage past the end with ON set is cleared here, so tick never indexes past the end of
        // MISSIONS.
        if (s >= count()) { d.putBoolean(ON, false); return; }

        int goal = dist(player);
        if (!d.getBoolean(SPAWNED)) {        // walking phase: show the target
            player.displayClientMessage(Component.translatable("story.sandevistan.track", title(s), goal, arrow(player)).withStyle(ChatFormatting.AQUA), true);
            // Enemies spawn once the player is within 48 blocks of the site, or 90 for the tower
            // job. spawn sets SPAWNED, so this branch is skipped from then on.
            if (goal < (tower(s) ? 90 : 48)) spawn(level, player, s);
            return;
        }

        int left = d.getInt(LEFT);
        // LEFT is lowered by death and zeroed by the Smasher rule. Completion is only detected
        // here, up to one second after the last kill.
        if (left <= 0) { complete(level, player, s); return; }
        int ax = d.getInt(X), az = d.getInt(Z);
        if (!tower(s)) {
            List<Mob> alive = targets(level, player);
            // top up missing targets while you're close by
            if (goal < 64 && alive.size() < left && ((level.getGameTime() / 20L) % 15 == 0))
                spawnSome(level, player, s, left - alive.size(), true);
            Mob near = null;
            for (Mob m : alive) if (near == null || m.distanceToSqr(player) < near.distanceToSqr(player)) near = m;
            if (near != null) {
                // переслідуємо ціль — покажи справжню відстань і стрілку до неї
                ax = near.getBlockX(); az = near.getBlockZ();
                // Saves the chased mob's position for state, so the menu points at the nearest
                // live target instead of the original site.
                d.putInt("sandevistan.story_tx", ax); d.putInt("sandevistan.story_tz", az);
                goal = (int) Math.hypot(ax + 0.5 - player.getX(), az + 0.5 - player.getZ());
            }
        }
        Component trackLine = tower(s)
                ? Component.translatable("story.sandevistan.tower_goal")
                : Component.translatable("story.sandevistan.left", left);
        player.displayClientMessage(trackLine.copy().append("  ")
                .append(Component.translatable("story.sandevistan.track", title(s), goal, arrow(player, ax, az)))
                .withStyle(ChatFormatting.RED), true);
    }

    /** Заспавнити ворог(ів) і зафіксувати ціль. */
    static void spawn(ServerLevel level, ServerPlayer player, int s) {
        var d = player.getPersistentData();
        // Set before spawning, so an exception in the tower build cannot make tick call spawn
        // again every second.
        d.putBoolean(SPAWNED, true);
        if (tower(s)) {
            BlockPos at = new BlockPos(d.getInt(X), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    d.getInt(X), d.getInt(Z)), d.getInt(Z));
            try { TowerLogic.buildTower(level, at, player.getDirection(), player); }
            catch (Throwable t) { player.sendSystemMessage(Component.literal("Arasaka Tower: " + t).withStyle(ChatFormatting.RED)); }
            // The tower counts as one remaining objective, which only the Smasher rule in death
            // clears.
            d.putInt(LEFT, 1);
            tell(player, "story.sandevistan.tower_up", "");
            level.playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.6f, 0.8f);
            return;
        }
        // LEFT is set to the full unit count, not to the number that actually spawned. Units that
        // failed to spawn are refilled later by the tick top-up.
        int n = MISSIONS.get(s).units().length;
        spawnSome(level, player, s, n, false);
        d.putInt(LEFT, n);
        player.sendSystemMessage(Component.translatable("story.sandevistan.found", n).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        level.playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.6f, 1f);
    }

    /** Spawn up to {@code n} units of mission {@code s} around the site. */
    static void spawnSome(ServerLevel level, ServerPlayer player, int s, int n, boolean farFirst) {
        var d = player.getPersistentData();
        int cx = d.getInt(X), cz = d.getInt(Z);
        // Copied into a new list so that reversing it for top-ups leaves the mission's own array
        // unchanged.
        List<String> waves = new ArrayList<>(java.util.Arrays.asList(MISSIONS.get(s).units()));
        if (farFirst) java.util.Collections.reverse(waves);   // top-ups take units from the end of the list
        for (String id : waves) {
            // n counts successful spawns only. A failed make does not use it up, so a pass can end
            // with fewer than n mobs if several ids fail.
            if (n <= 0) return;
            // random ring 2-8 blocks around the site
            double a = level.random.nextDouble() * Math.PI * 2;
            // Random ring 2 to 8 blocks out (2 + nextInt(7)), then snapped to a street spot by
            // CityGen.
            double dd = 2 + level.random.nextInt(7);
            int ox = (int) Math.floor(cx + Math.cos(a) * dd), oz = (int) Math.floor(cz + Math.sin(a) * dd);
            int oy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox, oz);
            Mob m = make(level, player, id, CityGen.streetSpot(level, new BlockPos(ox, oy, oz)));
            if (m == null) continue;
            n--;
            m.addTag("sande_story");
            m.getPersistentData().putUUID("sande_story_for", player.getUUID());
            // Persistence keeps the target from despawning while the player is away, and setTarget
            // points it at the owner straight away.
            m.setPersistenceRequired();
            m.setTarget(player);
        }
    }

    /** Зібрати одного юніта за назвою зі списку: банда / юніт башти / свій юніт. */
    static Mob make(ServerLevel level, ServerPlayer player, String id, BlockPos at) {
        try {
            // Ids are checked in this order: fixed gang ids, gang: and tower: prefixes, special
            // characters, then sandevistan registry entities. Any Throwable yields null, which
            // spawnSome treats as a skipped unit.
            if (id.equals("tyger_claw")) return ExtraEvents.spawnGang(level, Story.NO_CITY, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            if (id.equals("animals")) return ExtraEvents.spawnGang(level, Story.NO_CITY, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, "animals");
            if (id.startsWith("gang:")) return ExtraEvents.spawnGang(level, Story.NO_CITY, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, id.substring(5));
            if (id.startsWith("tower:")) {     // юніт з моду-башти (arasakatower)
                net.minecraft.world.entity.EntityType<?> t = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .getOptional(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("arasakatower", id.substring(6))).orElse(null);
                if (t == null) return null;
                var e = t.create(level);
                if (!(e instanceof Mob mob)) return null;
                mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360f, 0);
                // Runs the platform's spawn finalisation as an EVENT spawn before the mob is added
                // to the world.
                EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
                level.addFreshEntity(mob);
                return mob;
            }
            // Sasquatch and Songbird build the entity and this code adds it;
            // JamesNorrisEvent.start returns its own result directly.
            if (id.equals("matilda")) { Mob mt = Sasquatch.create(level, at); if (mt != null) { mt.addTag("sande_gang"); level.addFreshEntity(mt); } return mt; }   // Матильда — Sasquatch
            if (id.equals("songbird")) { CyberpsychoEntity sb = Songbird.create(level, at); if (sb != null) level.addFreshEntity(sb); return sb; }
            if (id.equals("norris")) return JamesNorrisEvent.start(level, player, at);
            String real = id;
            boolean scavNetrunner = id.equals("scavenger_netrunner");
            boolean kazu = id.equals("kazu");
            // The netrunner and Kazu variants reuse the base scavenger and cyberpsycho entity
            // types and are told apart by the flag and name set below.
            if (scavNetrunner) real = "scavenger";
            if (kazu) real = "cyberpsycho";
            NamedPsychos.Psycho named = null; // імена/скіни псих — NamedPsychos
            if (id.startsWith("named:")) {
                // "named:" ids parse their suffix as a Psycho index, become a cyberpsycho, and are
                // styled by NamedPsychos.apply after finalisation.
                named = NamedPsychos.Psycho.values()[Integer.parseInt(id.substring(6))];
                real = "cyberpsycho";
            }
            var type = BuiltInRegistries.ENTITY_TYPE.getOptional(ExtraContent.id(real)).orElse(null);
            if (type == null) return null;
            var e = type.create(level);
            if (!(e instanceof Mob mob)) return null;
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360f, 0);
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
            if (mob instanceof CyberpsychoEntity cp && named != null)
                NamedPsychos.apply(cp, named);
            if (scavNetrunner) {
                mob.getPersistentData().putBoolean("sandevistan.scav_nr", true);
                mob.setCustomName(Component.translatable("entity.sandevistan.scavenger_netrunner").withStyle(ChatFormatting.DARK_GREEN));
            }
            if (kazu) {
                mob.setCustomName(Component.translatable("story.sandevistan.kazu").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                mob.setCustomNameVisible(true);
            }
            level.addFreshEntity(mob);
            // Kazujiro: знімаємо всі ХП-модифікатори і фіксуємо базу 600.
            if (kazu) {
                var mh = mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (mh != null) {
                    // Iterates over a copy because removing modifiers while looping over the live
                    // collection would change it mid-loop.
                    for (var mdf : java.util.List.copyOf(mh.getModifiers())) mh.removeModifier(mdf.id());
                    mh.setBaseValue(600);
                    mob.setHealth(mob.getMaxHealth());
                }
            }
            return mob;
        } catch (Throwable t) { return null; }
    }

    static void complete(ServerLevel level, ServerPlayer player, int s) {
        var d = player.getPersistentData();
        d.putBoolean(ON, false);
        d.putBoolean(SPAWNED, false);
        // Advances STAGE before the reward and messages, so the next use starts the following job.
        // For example, finishing stage 15 of 16 sets STAGE to 16 and triggers allDone.
        d.putInt(STAGE, s + 1);
        long reward = MISSIONS.get(s).reward();
        Eddies.add(player, reward);
        player.sendSystemMessage(Component.translatable("story.sandevistan.complete", title(s)).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        tellLine(player, s, "done");
        player.sendSystemMessage(Component.translatable("story.sandevistan.reward", reward).withStyle(ChatFormatting.GOLD));
        if (tower(s) && ExtraContent.KATANA_YELLOW != null) {        // completing the tower gives the yellow katana
            ItemStack blade = new ItemStack(ExtraContent.KATANA_YELLOW);
            // The tower's yellow katana is set to tier 4 before it is handed over.
            ExtraEvents.setTier(blade, 4);
            if (!player.getInventory().add(blade)) player.drop(blade, false);
            player.sendSystemMessage(Component.translatable("story.sandevistan.final_reward").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        if (s + 1 < count()) player.sendSystemMessage(Component.translatable("story.sandevistan.next").withStyle(ChatFormatting.GRAY));
        if (s + 1 >= count()) allDone(player);
        level.playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.9f, 1f);
    }

    /** When every job is done: advancement + the axolotl (NOT before). */
    static void allDone(ServerPlayer player) {
        // Set before the axolotl is given, so axolotlGuard never strips the reward that was just
        // handed out.
        player.getPersistentData().putBoolean("sandevistan.axolotl_ok", true);
        try {
            var goal = player.server.getAdvancements()
                    .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sandevistan", "all_jobs"));
            if (goal != null) {
                // Awards every criterion still open, which completes the all_jobs advancement
                // whatever its criteria are. A missing advancement or any error is ignored.
                for (String c : player.getAdvancements().getOrStartProgress(goal).getRemainingCriteria())
                    player.getAdvancements().award(goal, c);
            }
        } catch (Throwable ignored) { }
        net.minecraft.world.item.Item ax = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sandevistan", "axolotl"));
        ItemStack given = new ItemStack(ax);
        if (!player.getInventory().add(given)) player.drop(given, false);
        player.sendSystemMessage(Component.translatable("story.sandevistan.axolotl")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    /** Strips the axolotl from survival inventories until every job is done. */
    @SubscribeEvent
    public static void axolotlGuard(PlayerTickEvent.Post e) {
        // Runs every 40 ticks. Creative players and players who have finished all jobs keep the
        // item.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isCreative() || p.tickCount % 40 != 17) return;
        if (p.getPersistentData().getBoolean(AXOLOTL_OK)) return;
        net.minecraft.world.item.Item ax = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sandevistan", "axolotl"));
        boolean stripped = false;
        // Scans every inventory slot and empties each one holding the axolotl.
        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
            if (p.getInventory().getItem(slot).is(ax)) {
                p.getInventory().setItem(slot, ItemStack.EMPTY);
                stripped = true;
            }
        }
        if (stripped) p.displayClientMessage(Component.translatable("story.sandevistan.axolotl_locked")
                .withStyle(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e){
        LivingEntity ent = e.getEntity();
        if (!(ent.level() instanceof ServerLevel level)) return;
        // When an Adam Smasher dies, any online player whose tower job is spawned and whose site
        // lies within 160 blocks horizontally has LEFT zeroed. The death's own Y is used, so
        // height does not count.
        if (e.getEntity() instanceof AdamSmasherEntity) {
            for (var sp : level.getServer().getPlayerList().getPlayers()) {
                var d = sp.getPersistentData();
                if (d.getBoolean(ON) && d.getBoolean(SPAWNED) && tower(d.getInt(STAGE))
                        && e.getEntity().distanceToSqr(d.getInt(X), e.getEntity().getY(), d.getInt(Z)) < 160.0 * 160.0) {
                    d.putInt(LEFT, 0);     // Smasher dead near the tower site -> job done
                }
            }
        }
        if (e.getEntity().getTags().contains("sande_story") && e.getEntity().getPersistentData().hasUUID("sande_story_for")) {
            // Removing the tag means a repeated death event for the same entity finds no tag and
            // lowers LEFT no further. Owners who are offline get no decrement.
            e.getEntity().removeTag("sande_story");
            if (level.getServer().getPlayerList().getPlayer(e.getEntity().getPersistentData().getUUID("sande_story_for")) instanceof ServerPlayer sp) {
                var d = sp.getPersistentData();
                // Clamped at zero, so extra kills, for example from top-up spawns, never drive
                // LEFT negative.
                if (d.getBoolean(ON) && d.getBoolean(SPAWNED)) d.putInt(LEFT, Math.max(0, d.getInt(LEFT) - 1));
            }
        }
    }
}
