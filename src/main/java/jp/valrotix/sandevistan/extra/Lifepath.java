/*
 * Lets a new player pick one of three backgrounds on the phone, stores the chosen name in the
 * player's persistent data, and uses it to vary the start spot, arrival, gang targeting and NPC
 * small talk. prompt flags the phone screen, and pick or decline records the answer; after a
 * decline, reopen allows one more prompt. start computes a spot that arrive then applies. The
 * event handlers copy mod keys to the respawned player, stop gang targeting for street players,
 * and route right-clicks to the landlord or to line picking. Cooldowns are game-time deadlines
 * stored as longs in the same persistent tag.
 */
package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.ArmsDealerEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.RipperdocEntity;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.city.CivilianEntity;
import jp.valrotix.sandevistan.city.MegaLayout;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.phone.PhoneNet;
import jp.valrotix.sandevistan.progress.ProgressAttachments;
import jp.valrotix.sandevistan.wanted.WantedAttachments;
import jp.valrotix.sandevistan.wanted.WantedEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/** ライフパス（目覚める前の生き方）。新規プレイヤーにスマホ上で3択させ、
 *  出自ごとの開始地点・所持品・反応差分を配る。 */
@EventBusSubscriber(modid = "sandevistan")
public final class Lifepath {
    /**
     * Persistent-data key holding the chosen path name; getString on a missing key gives an empty
     * string, which every check here reads as "no path yet".
     */
    public static final String KEY = "sande_lifepath";
    /**
     * Array order is the index contract used by pick: 0 street, 1 nomad, 2 corpo.
     */
    public static final String[] PATHS = {"street", "nomad", "corpo"};
    /**
     * Car model number stored for nomads and passed to CarKeyItem.summon on arrival.
     */
    static final int MACKINAW = 11;
    /**
     * Set by decline; pick removes it again, so it only lives while the player has no path.
     */
    public static final String DECLINED = "sande_lp_declined";
    /**
     * Nothing in this class clears it, so reopen can succeed at most once per player.
     */
    public static final String REOPENED = "sande_lp_reopened";
    public static final String NOTIFY_OFF = "sande_notify_off";
    // 会話プールごとの台詞数
    static final int LP_LINES = 6;
    /**
     * Gang talk uses fewer path-specific lines than the LP_LINES count used for other kinds.
     */
    static final int LP_GANG = 3;
    static final int ANY = 12;
    /**
     * Night, rain and district keys are added twice each in pickLine, and wanted keys four times,
     * so these counts weight the draw.
     */
    static final int NIGHT = 6;
    static final int RAIN = 4;
    static final int WANTED = 4;
    static final int DISTRICT = 3;
    /**
     * Edge lines go in once for every kind except corp.
     */
    static final int EDGE = 10;

    private Lifepath() {}

    public static String of(Player p) { return p.getPersistentData().getString(KEY); }
    /**
     * A declined player counts as chosen even though of still returns an empty string.
     */
    public static boolean chosen(Player p) {
        return !of(p).isEmpty() || p.getPersistentData().getBoolean(DECLINED);
    }
    /**
     * Calls equals on the argument, so name must be non-null; the stored value is never null.
     */
    public static boolean is(Player p, String name) { return name.equals(of(p)); }

    /** スマホに出自選択画面を送る（200tickおきまで再送しない） */
    public static void prompt(ServerPlayer p) {
        long now = p.level().getGameTime();
        // The stored value is the next allowed tick; a missing key reads as 0, so the first call
        // passes. Asked at tick 1000, calls before 1200 return here.
        if (now < p.getPersistentData().getLong("sande_lp_asked")) return;
        p.getPersistentData().putLong("sande_lp_asked", now + 200L);
        // Adds the lifepath_pick flag to the story sync tag so the phone opens the selection
        // screen.
        CompoundTag sync = Story.state(p);
        sync.putBoolean("lifepath_pick", true);
        PacketDistributor.sendToPlayer(p, new PhoneNet.Sync(sync));
    }

    /** 出自を断る。1回だけ、reopenで同じ選択画面を再表示できる */
    public static void decline(ServerPlayer p) {
        // Once a path is set, declining does nothing.
        if (!of(p).isEmpty()) return;
        CompoundTag pd = p.getPersistentData();
        pd.putBoolean(DECLINED, true);
        // Set together with DECLINED and removed by pick when it clears a decline.
        pd.putBoolean("sande_nc_home", true);
        pd.remove("sande_lp_target");
        // A player who already used reopen gets the final-decline text instead of the normal one.
        p.sendSystemMessage(Component.translatable(pd.getBoolean(REOPENED)
                ? "lifepath.sandevistan.declined_final" : "lifepath.sandevistan.declined")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * True only when no path is set, the player declined, and reopen has not been used yet.
     */
    public static boolean canReopen(Player p) {
        CompoundTag pd = p.getPersistentData();
        return of(p).isEmpty() && pd.getBoolean(DECLINED) && !pd.getBoolean(REOPENED);
    }

    public static void reopen(ServerPlayer p) {
        if (!canReopen(p)) return;
        // Marked before prompting so a second reopen fails canReopen.
        p.getPersistentData().putBoolean(REOPENED, true);
        // Dropping the cooldown deadline lets the prompt below go out immediately instead of
        // waiting up to 200 ticks.
        p.getPersistentData().remove("sande_lp_asked");
        prompt(p);
    }

    /** 選択確定。index 0=street 1=nomad 2=corpo、負=decline */
    public static void pick(ServerPlayer p, int index) {
        // Any negative index counts as a decline, e.g. -1.
        if (index < 0) {
            decline(p);
            return;
        }
        // Out-of-range indexes and players who already have a path are ignored, so a path can
        // never be changed here.
        if (index >= PATHS.length || !of(p).isEmpty()) return;
        CompoundTag pd = p.getPersistentData();
        // A pick after a decline clears the decline markers, whether or not reopen was used.
        if (pd.getBoolean(DECLINED)) {
            pd.remove(DECLINED);
            pd.remove("sande_nc_home");
        }
        pd.putString(KEY, PATHS[index]);
        p.sendSystemMessage(Component.translatable("lifepath.sandevistan." + PATHS[index] + ".intro")
                .withStyle(ChatFormatting.GOLD));
        Tutorial.rewards(p);
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.0f);
    }

    /** 開始地点[x,y,z]。yが-1なら到着時に地表の高さを使う */
    public static int[] start(ServerPlayer p, int ox, int oz, int sx, int sy, int sz) {
        // Street and no path both fall through to the given spawn coordinates. With ox=0, oz=0,
        // nomad gives (2180, -1, 3614) and corpo gives (1194, sy, 1860).
        String path = of(p);
        if (path.equals("nomad")) return new int[]{ox + 2180, -1, oz + 3614};
        if (path.equals("corpo")) return new int[]{ox + 1194, sy, oz + 1892 - 32};
        return new int[]{sx, sy, sz};
    }

    /** アパートの鍵を1本配る（所持済みなら何もしない） */
    public static void giveKey(ServerPlayer p) {
        // Without a registered key item there is nothing to hand out.
        if (ExtraContent.APARTMENT_KEY == null) return;
        ItemStack key = new ItemStack(ExtraContent.APARTMENT_KEY);
        // Skips the gift when a matching key is already in the inventory.
        if (p.getInventory().contains(key)) return;
        // If the inventory cannot take it, the key is dropped at the player; the message below is
        // sent either way.
        if (!p.getInventory().add(key)) p.drop(key, false);
        p.sendSystemMessage(Component.translatable("lifepath.sandevistan.key")
                .withStyle(ChatFormatting.AQUA));
    }

    /** 開始地点へ移動させ、リスポーン地点と到着演出を設定する */
    public static void arrive(ServerPlayer p, int[] spot) {
        ServerLevel lvl = p.serverLevel();
        // A y of -1 means surface height at that column, the top block that blocks motion ignoring
        // leaves.
        int y = spot[1] >= 0 ? spot[1]
                : lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot[0], spot[2]);
        // corpoだけ向きを固定、それ以外は現在の向き
        float yaw = is(p, "corpo") ? 0f : p.getYRot();
        // Adding 0.5 centres the player on the block, and +0.05 keeps the feet just above the
        // floor.
        p.teleportTo(lvl, spot[0] + 0.5, y + 0.05, spot[2] + 0.5, yaw, p.getXRot());

        // リスポーン地点も到着地点にする
        p.setRespawnPosition(Level.OVERWORLD, new BlockPos(spot[0], y, spot[2]),
                p.getYRot(), true, false);

        p.displayClientMessage(Component.translatable("lifepath.sandevistan." + of(p) + ".arrive")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
        // The model is stored before summoning so the car key logic sees the Mackinaw as the
        // player's car.
        if (is(p, "nomad")) {
            // ノマドには車を支給して呼び出す
            p.getPersistentData().putInt("sandevistan.car_model", MACKINAW);
            CarKeyItem.summon(p, MACKINAW);
        }
    }

    /** 死亡/ディメンション移動時にMod用のNBTキーを新しいプレイヤーへ引き継ぐ */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Original and new player entities each have their own persistent tag; only keys with this
        // mod's two prefixes are carried over.
        CompoundTag from = event.getOriginal().getPersistentData();
        CompoundTag to = event.getEntity().getPersistentData();
        for (String key : from.getAllKeys()) {
            // Keys already on the new player are kept, not overwritten.
            if ((key.startsWith("sande_") || key.startsWith("sandevistan."))
                    && !to.contains(key)) {
                // copy() keeps the new player's tag from sharing objects with the discarded
                // entity's tag.
                to.put(key, from.get(key).copy());
            }
        }
    }

    /** 大家：入居者でなければ断られ、鍵を無くした入居者には合鍵を売る */
    static void landlord(ServerPlayer p, Entity landlord) {
        CompoundTag pd = p.getPersistentData();
        long now = p.level().getGameTime();
        // 40-tick cooldown on the same key talk uses, which talk sets to 60 ticks instead.
        if (now < pd.getLong("sande_lp_talk")) return;
        pd.putLong("sande_lp_talk", now + 40L);
        // Building number from the landlord's own data; a landlord without it reads as 0.
        int mega = landlord.getPersistentData().getInt("sande_mega");
        // Zero-padded for the messages, e.g. 7 becomes "07".
        String no = String.format("%02d", mega);
        if (ExtraContent.APARTMENT_KEY == null) return;
        // Only the tenant of this landlord's building is served; everyone else is refused.
        if (ApartmentKeyItem.megaFor(p) != mega) {
            p.sendSystemMessage(Component.translatable("landlord.sandevistan.not_tenant", no)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        // A tenant who still carries a key just gets a greeting.
        if (p.getInventory().contains(new ItemStack(ExtraContent.APARTMENT_KEY))) {
            p.sendSystemMessage(Component.translatable("landlord.sandevistan.hello", no)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        // A spare key costs 5000; if spend reports failure, the player gets the cost message and
        // no key.
        if (!Eddies.spend(p, 5000L)) {
            p.sendSystemMessage(Component.translatable("landlord.sandevistan.spare_cost", no)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        ItemStack key = new ItemStack(ExtraContent.APARTMENT_KEY);
        if (!p.getInventory().add(key)) p.drop(key, false);
        p.sendSystemMessage(Component.translatable("landlord.sandevistan.spare", no)
                .withStyle(ChatFormatting.AQUA));
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /** 状況別の追加プールとその台詞数 */
    static final Map<String, Integer> EXTRA = Map.ofEntries(Map.entry("hurt", 4), Map.entry("armed", 4),
            Map.entry("chrome", 4), Map.entry("famous", 4), Map.entry("rookie", 4), Map.entry("morning", 4),
            Map.entry("evening", 3), Map.entry("tower", 4), Map.entry("maxtac", 3), Map.entry("psycho", 3),
            Map.entry("rich", 3), Map.entry("broke", 3), Map.entry("shop.gun", 3), Map.entry("shop.doc", 3),
            Map.entry("gang.armed", 3), Map.entry("cop.chrome", 3));

    /** プレイヤーの状態・時刻・周囲から当てはまる追加プール名を集める */
    static List<String> extraPools(ServerPlayer p, String kind, Entity who) {
        // Each condition is gated by the talk kind, so e.g. morning and tower pools only apply to
        // civilians.
        List<String> out = new ArrayList<>();
        boolean civ = kind.equals("civ");
        boolean notCorp = !kind.equals("corp");
        // Hurt means below 40% health: with a max of 20, health under 8.
        if (notCorp && p.getHealth() < p.getMaxHealth() * 0.4f) out.add("hurt");
        boolean armed = ExtraEvents.weapon(p.getMainHandItem());
        if (civ && armed) out.add("armed");
        if (kind.equals("gang") && armed) out.add("gang.armed");
        // Counts installed cyberware types; a type whose check throws simply isn't counted.
        int chrome = 0;
        for (CyberwareData.Type t : CyberwareData.Type.values()) {
            try {
                if (CyberwareData.installed(p, t)) chrome++;
            } catch (Throwable ignored) {}
        }
        if (civ && chrome >= 6) out.add("chrome");
        if (kind.equals("cop") && chrome >= 6) out.add("cop.chrome");
        // Defaults to 1 if the progress lookup throws, which also qualifies as rookie (level 4 or
        // below).
        int level = 1;
        try {
            level = ProgressAttachments.get(p).level();
        } catch (Throwable ignored) {}
        if (notCorp && level >= 25) out.add("famous");
        if (notCorp && level <= 4) out.add("rookie");
        // Time of day in a 24000-tick cycle: day time 27000 gives 3000, which is morning (below
        // 4000).
        long time = p.level().getDayTime() % 24000L;
        if (civ && time < 4000L) out.add("morning");
        // Evening covers ticks 11000 to 12999.
        if (civ && time >= 11000L && time < 13000L) out.add("evening");
        if (civ && p.level() instanceof ServerLevel lvl && CityGen.inTower(lvl, p.getX(), p.getZ(), 90)) {
            out.add("tower");
        }
        // Checks for MaxTac operators in the player's box grown by 64 blocks in each direction.
        if (civ && !p.level().getEntitiesOfClass(MaxTacOperatorEntity.class,
                p.getBoundingBox().inflate(64.0)).isEmpty()) out.add("maxtac");
        // Only living cyberpsychos count.
        if (civ && !p.level().getEntitiesOfClass(CyberpsychoEntity.class,
                p.getBoundingBox().inflate(64.0), e -> e.isAlive()).isEmpty()) out.add("psycho");
        // Defaults to 0 if the balance lookup throws, so the broke pool applies.
        long money = 0L;
        try {
            money = Eddies.balance(p);
        } catch (Throwable ignored) {}
        if ((civ || kind.equals("shop")) && money >= 500000L) out.add("rich");
        if ((civ || kind.equals("shop")) && money < 500L) out.add("broke");
        // Shop subtypes follow the Java class of the entity being talked to.
        if (kind.equals("shop") && who instanceof ArmsDealerEntity) out.add("shop.gun");
        if (kind.equals("shop") && who instanceof RipperdocEntity) out.add("shop.doc");
        return out;
    }

    /** 出自・相手の種類・状況から台詞キーを1つ選ぶ（直前と同じものは避ける） */
    static String pickLine(ServerPlayer p, String path, String kind, Entity who) {
        // Keys may appear more than once; each copy is one ticket in the uniform draw below.
        List<String> pool = new ArrayList<>();
        String base = "lifepath.sandevistan.line.";
        if (!path.isEmpty()) {
            // Path-specific lines are only added once a path is chosen.
            int n = kind.equals("gang") ? LP_GANG : LP_LINES;
            for (int k = 0; k < n; k++) pool.add(base + path + "." + kind + "." + k);
        }
        // A street civilian in daytime with no extras gets 6 path + 12 any + 10 edge = 28 entries.
        for (int k = 0; k < ANY; k++) pool.add(base + "any." + kind + "." + k);
        if (!kind.equals("corp")) {
            for (int k = 0; k < EDGE; k++) pool.add(base + "edge." + k);
        }
        if (kind.equals("civ") || kind.equals("gang")) {
            // Night is ticks 13001 to 22999; both bounds are exclusive.
            long time = p.level().getDayTime() % 24000L;
            // 状況プールは2倍の重みで入れる
            if (time > 13000L && time < 23000L) {
                for (int k = 0; k < NIGHT; k++) {
                    pool.add(base + "night." + k);
                    pool.add(base + "night." + k);
                }
            }
            if (p.level().isRaining()) {
                for (int k = 0; k < RAIN; k++) {
                    pool.add(base + "rain." + k);
                    pool.add(base + "rain." + k);
                }
            }
            // -1 when the district key is missing; indexes outside D_NAME are skipped.
            int d = p.getPersistentData().contains("sande_nc_d") ? p.getPersistentData().getInt("sande_nc_d") : -1;
            if (d >= 0 && d < MegaLayout.D_NAME.length) {
                for (int k = 0; k < DISTRICT; k++) {
                    pool.add(base + "d." + MegaLayout.D_NAME[d] + "." + k);
                    pool.add(base + "d." + MegaLayout.D_NAME[d] + "." + k);
                }
            }
        }
        // Pool names missing from EXTRA give 0 lines, so they add nothing.
        for (String extra : extraPools(p, kind, who)) {
            int n = EXTRA.getOrDefault(extra, 0);
            for (int k = 0; k < n; k++) {
                pool.add(base + extra + "." + k);
                pool.add(base + extra + "." + k);
            }
        }
        // With any wanted stars, cops add each of the 4 wanted keys four times, 16 entries in all;
        // a failing lookup skips them.
        if (kind.equals("cop")) {
            try {
                if (WantedAttachments.get(p).stars() > 0) {
                    for (int k = 0; k < WANTED; k++) {
                        for (int r = 0; r < 4; r++) pool.add(base + "wanted." + k);
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Empty on the first talk, so nothing is removed then.
        String last = p.getPersistentData().getString("sande_lp_last");
        // remove(Object) drops only the first copy, so a doubled key keeps one ticket; a one-entry
        // pool is left alone so get never sees an empty list.
        if (pool.size() > 1) pool.remove(last);
        String line = pool.get(p.getRandom().nextInt(pool.size()));
        // Saved so the next call can avoid repeating this line.
        p.getPersistentData().putString("sande_lp_last", line);
        return line;
    }

    /** 露店の品目 {アイテム, 個数, 価格} */
    public static final Object[][] FOOD = {{Items.BREAD, 4, 100}, {Items.COOKED_CHICKEN, 4, 150},
            {Items.COOKED_BEEF, 4, 200}, {Items.COOKED_PORKCHOP, 4, 200}, {Items.COOKED_SALMON, 4, 180},
            {Items.BAKED_POTATO, 6, 100}, {Items.APPLE, 6, 80}, {Items.PUMPKIN_PIE, 2, 150},
            {Items.MUSHROOM_STEW, 1, 60}, {Items.HONEY_BOTTLE, 2, 200}, {Items.GOLDEN_CARROT, 4, 300},
            {Items.COOKIE, 8, 80}};

    /** 露店：初回は品目を提示、スニークで次の品目へ、提示済みなら右クリックで購入 */
    static void vendor(ServerPlayer p, Entity stall) {
        CompoundTag pd = p.getPersistentData();
        long now = p.level().getGameTime();
        // 6-tick per-player cooldown so one click is not handled twice.
        if (now < pd.getLong("sande_vendor_t")) return;
        pd.putLong("sande_vendor_t", now + 6L);
        // The stall entity stores the shown item index and per-player seen flags.
        CompoundTag sd = stall.getPersistentData();
        // floorMod keeps the index in range even for a negative or oversized stored value: 13 with
        // 12 items gives 1.
        int idx = Math.floorMod(sd.getInt("sande_vendor_i"), FOOD.length);
        // The seen flag is keyed by the first 8 characters of the player's UUID string.
        boolean seen = sd.getBoolean("sande_vendor_seen_" + p.getStringUUID().substring(0, 8));
        // A plain click after the offer has been shown buys the current item.
        if (!p.isShiftKeyDown() && seen) {
            int price = (Integer) FOOD[idx][2];
            if (!Eddies.spend(p, price)) {
                p.displayClientMessage(Component.translatable("vendor.sandevistan.broke")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            ItemStack food = new ItemStack((Item) FOOD[idx][0], (Integer) FOOD[idx][1]);
            // The name is read before add, which can shrink the stack.
            Component name = food.getHoverName();
            if (!p.getInventory().add(food)) p.drop(food, false);
            p.displayClientMessage(Component.translatable("vendor.sandevistan.bought",
                    name, FOOD[idx][1], Eddies.format(price)).withStyle(ChatFormatting.GREEN), true);
            p.serverLevel().playSound(null, p.blockPosition(),
                    SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.8f, 1.0f);
            return;
        }
        // Sneaking advances and wraps, 11 back to 0; a first plain click only shows the current
        // item.
        if (p.isShiftKeyDown()) idx = (idx + 1) % FOOD.length;
        sd.putInt("sande_vendor_i", idx);
        // Marking seen makes the next plain click a purchase.
        sd.putBoolean("sande_vendor_seen_" + p.getStringUUID().substring(0, 8), true);
        ItemStack food = new ItemStack((Item) FOOD[idx][0], (Integer) FOOD[idx][1]);
        p.displayClientMessage(Component.translatable("vendor.sandevistan.offer",
                food.getHoverName(), FOOD[idx][1], Eddies.format((Integer) FOOD[idx][2]))
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** streetの出自はギャングに狙われない（手を出した相手・依頼/ストーリー対象は除く） */
    @SubscribeEvent
    public static void gangs(LivingChangeTargetEvent event) {
        LivingEntity ganger = event.getEntity();
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer p)) return;
        // Only players with the street path and targets tagged as gang members are handled.
        if (!is(p, "street") || !ganger.getTags().contains("sande_gang")) return;
        // Quest and story targets keep attacking as normal.
        if (ganger.getPersistentData().contains("sandevistan.quest_target")
                || ganger.getTags().contains("sande_story")) return;
        // Targeting is cancelled unless the player last hurt this ganger or Stealth.provoked says
        // so; a non-Mob can only be provoked by being hurt.
        if (ganger.getLastHurtByMob() != p && (!(ganger instanceof Mob mob) || !Stealth.provoked(mob, p))) {
            event.setCanceled(true);
        }
    }

    /** 右クリック会話：相手の種類と出自に応じた一言。大家は専用処理 */
    @SubscribeEvent
    public static void talk(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand events are handled, so one click is not processed twice.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getHand() != InteractionHand.MAIN_HAND) return;
        String path = of(p);
        Entity target = event.getTarget();
        // Vendor stalls are left to other handling.
        if (target.getTags().contains("sande_vendor")) return;
        // Without a path, only landlords, civilians, police and gang members are talked to.
        if (!target.getTags().contains("sande_landlord") && path.isEmpty() && !(target instanceof CivilianEntity)
                && !(target instanceof NcpdEntity) && !target.getTags().contains("sande_gang")) return;
        // Landlord clicks are cancelled after handling.
        if (target.getTags().contains("sande_landlord")) {
            landlord(p, target);
            event.setCanceled(true);
            return;
        }
        String kind;
        if (target.getTags().contains("sande_gang")) {
            // A gang member already targeting the player does not chat.
            if (target instanceof Mob mob && mob.getTarget() == p) return;
            kind = "gang";
        } else if (target instanceof NcpdEntity) {
            kind = "cop";
        } else if (target instanceof CivilianEntity) {
            kind = "civ";
        } else {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            if (id == null) return;
            String name = id.getPath();
            // The "merchant" substring already covers netrunner_merchant.
            if (name.equals("ripperdoc") || name.equals("arms_dealer") || name.contains("netrunner_merchant")
                    || name.contains("merchant")) {
                kind = "shop";
            } else {
                // Anything else talks only if its type is in the arasakatower namespace and its
                // name has no "mech".
                if (!id.getNamespace().equals("arasakatower") || name.contains("mech")) return;
                kind = "corp";
            }
        }
        CompoundTag pd = p.getPersistentData();
        long now = p.level().getGameTime();
        // 60-tick cooldown, shared with the landlord's key.
        if (now < pd.getLong("sande_lp_talk")) return;
        pd.putLong("sande_lp_talk", now + 60L);
        p.sendSystemMessage(Component.translatable(pickLine(p, path, kind, target))
                .withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY));
        // streetの出自は1日1回だけ警官に見逃してもらえる
        if (kind.equals("cop") && path.equals("street")) {
            try {
                // Day number from day time: 50000 gives day 2.
                long day = p.level().getDayTime() / 24000L;
                // Clears wanted stars only when the player has some and was not let off on this
                // same day.
                if (WantedAttachments.get(p).stars() > 0
                        && (!pd.contains("sande_lp_letoff") || day != pd.getLong("sande_lp_letoff"))) {
                    pd.putLong("sande_lp_letoff", day);
                    WantedEvents.clear(p);
                    p.sendSystemMessage(Component.translatable("lifepath.sandevistan.street.letoff")
                            .withStyle(ChatFormatting.AQUA));
                }
            } catch (Throwable ignored) {}
        }
    }
}
