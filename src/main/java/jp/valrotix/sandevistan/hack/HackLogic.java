package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckDef;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.extra.CameraBlock;
import jp.valrotix.sandevistan.extra.RelicCapri;
import jp.valrotix.sandevistan.progress.HackPerks;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The quickhack engine (server side). A request pays RAM, starts the hack's cooldown and joins
 * the player's upload queue; the head of the queue uploads tick by tick and, when done, resolves
 * through {@link HackEffects#apply}. Also owns trace, the breach mini-game, rig chip slots, the
 * scan-mode slow set, hack-disabled mob AI and vulnerability.
 *
 * <p>Slot strings are {@code "id:cls"} ({@code ""} = empty), cooldowns go out as
 * {@code "id:ticksLeft"}, trace as 0-100. State lives in static maps keyed by player UUID and
 * is dropped on logout.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class HackLogic {
    private HackLogic() {}

    /** Ticks between progress pulses of a running upload. */
    static final int PULSE_TICKS = 5;
    /** Trace lost per tick (2 points a second). */
    static final float TRACE_DECAY = 0.1f;
    /** How long the ICE pick daemon keeps quickhacks 1 RAM cheaper (as mass_vulnerability's 300). */
    static final int ICE_PICK_TICKS = 300;
    /** Extra damage taken while vulnerable (+30%). */
    static final float VULNERABLE_BONUS = 0.30f;
    static final String VULNERABLE = "sandevistan.qh_vulnerable_until";

    /** One queued upload; the queue's head is the one uploading. */
    private static final class Upload {
        final HackDef def;
        final int cls;
        final LivingEntity entity;
        final BlockPos pos;
        final int total;
        final float cost;
        int left;
        boolean started;

        Upload(HackDef def, int cls, LivingEntity entity, BlockPos pos, int total, float cost) {
            this.def = def;
            this.cls = cls;
            this.entity = entity;
            this.pos = pos;
            this.total = total;
            this.left = total;
            this.cost = cost;
        }

        int targetId() {
            return entity == null ? -1 : entity.getId();
        }
    }

    /** A running breach: the board and where its daemon lands. */
    private record Breach(BreachGame.Board board, Vec3 area, long until) {}

    private static final Map<UUID, List<Upload>> QUEUE = new HashMap<>();
    /** Per player, hack id → cooldown ticks left. */
    private static final Map<UUID, Map<String, Integer>> COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Float> TRACE = new HashMap<>();
    private static final Map<UUID, Breach> BREACHES = new HashMap<>();
    /** Per player, game time until which the ICE pick discount holds. */
    private static final Map<UUID, Long> ICE_PICK = new HashMap<>();
    /** Players in Scan mode; {@link TimeSkip} slows them and their surroundings. */
    private static final Set<UUID> SCANNING = new HashSet<>();
    /** Last HackSync content per player, so a sync goes out only on change. */
    private static final Map<UUID, List<Object>> LAST_SYNC = new HashMap<>();
    /** Mobs whose AI a hack switched off → game time to switch it back on. */
    private static final Map<Mob, Long> NO_AI = new WeakHashMap<>();

    // ------------------------------------------------------------------ AI, vulnerability, daemons

    /** Switch a mob's AI off for {@code ticks}; an earlier, longer stop is kept. */
    public static void disableAi(ServerLevel level, Mob mob, int ticks) {
        NO_AI.merge(mob, level.getGameTime() + ticks, Math::max);
        mob.setNoAi(true);
    }

    /** Switch a mob's AI back on now. */
    public static void enableAi(Mob mob) {
        NO_AI.remove(mob);
        mob.setNoAi(false);
    }

    /** The ICE pick daemon: the player's quickhacks cost 1 RAM less for {@link #ICE_PICK_TICKS}. */
    public static void icePick(ServerPlayer player) {
        ICE_PICK.put(player.getUUID(), player.level().getGameTime() + ICE_PICK_TICKS);
    }

    /** Mark an entity vulnerable (takes {@link #VULNERABLE_BONUS} more damage) for {@code ticks}. */
    public static void vulnerable(LivingEntity entity, int ticks) {
        long until = entity.level().getGameTime() + ticks;
        entity.getPersistentData().putLong(VULNERABLE,
                Math.max(until, entity.getPersistentData().getLong(VULNERABLE)));
    }

    /** Players in Scan mode. */
    public static Set<UUID> slowPlayers() {
        return SCANNING;
    }

    public static void setScanning(ServerPlayer player, boolean on) {
        if (on) SCANNING.add(player.getUUID());
        else SCANNING.remove(player.getUUID());
    }

    // ------------------------------------------------------------------ uploads

    /** The slot list the player hacks from: the deck's chips, or the Capri relic's fixed list. */
    static List<String> slots(ServerPlayer player) {
        return RelicCapri.hacks(player, DeckState.get(player).hacks());
    }

    /** Splits {@code "id:cls"}; a missing class reads as 0. */
    private static String[] entry(String slot) {
        String[] p = slot.split(":");
        return new String[] {p[0], p.length > 1 ? p[1] : "0"};
    }

    /** Slot class plus the chipware bonus, which never lifts a chip into the Iconic column. */
    private static int classFor(ServerPlayer player, int slotClass) {
        int cls = HackDef.clampClass(slotClass);
        return cls >= QuickhackTables.ICONIC ? cls
                : Math.min(QuickhackTables.ICONIC - 1, cls + HackPerks.classBonus(player));
    }

    /** Queue length = the upload running plus the ones waiting behind it. */
    public static int queueSize(ServerPlayer player) {
        List<Upload> q = QUEUE.get(player.getUUID());
        return q == null ? 0 : q.size();
    }

    /** One upload, plus the queue slots the perks add. */
    static int capacity(ServerPlayer player) {
        return 1 + HackPerks.queueCapacity(player);
    }

    /** True when the queue is full and every entry in it targets {@code targetId}. */
    public static boolean queueFullOn(ServerPlayer player, int targetId) {
        List<Upload> q = QUEUE.get(player.getUUID());
        if (q == null || q.isEmpty()) return false;
        int on = 0;
        for (Upload u : q) if (u.targetId() == targetId) on++;
        return on >= capacity(player);
    }

    /** Drop every upload aimed at {@code targetId} and refund {@code fraction} of their RAM. */
    public static void refundQueuedFor(ServerPlayer player, int targetId, float fraction) {
        List<Upload> q = QUEUE.get(player.getUUID());
        if (q == null || targetId < 0) return;
        float refund = 0;
        boolean removed = false;
        for (Iterator<Upload> it = q.iterator(); it.hasNext(); ) {
            Upload u = it.next();
            if (u.targetId() == targetId) {
                refund += u.cost * fraction;
                removed = true;
                it.remove();
            }
        }
        if (!removed) return;
        if (refund > 0) CyberdeckLogic.setRam(player, DeckState.get(player).ram() + refund);
        kick(player, q);
    }

    /** C2S: upload the hack in slot {@code req.slot()} to the entity or block the player aims at. */
    public static void request(ServerPlayer player, HackNetwork.UploadRequest req) {
        DeckDef deck = CyberdeckLogic.deck(player);
        List<String> slots = slots(player);
        if (deck == null || req.slot() < 0 || req.slot() >= slots.size() || slots.get(req.slot()).isEmpty()) return;
        String[] e = entry(slots.get(req.slot()));
        HackDef def = HackRegistry.get(e[0]);
        if (def == null) return;
        int cls = classFor(player, Integer.parseInt(e[1]));
        ServerLevel level = player.serverLevel();

        LivingEntity entity = null;
        BlockPos pos = null;
        if (req.entityId() >= 0) {
            Entity target = level.getEntity(req.entityId());
            if (target == player || !HackEffects.hackableEntity(target) || !def.targetsEntity()) return;
            entity = (LivingEntity) target;
        } else {
            BlockState bs = level.getBlockState(req.pos());
            // A camera takes any quickhack and handles it itself: no RAM, upload or cooldown.
            if (CameraBlock.quickhack(player, level, req.pos(), bs)) return;
            if (!def.targetsBlock() || !HackEffects.blockFits(def.effect(), bs)) return;
            pos = req.pos().immutable();
        }
        Vec3 at = entity != null ? entity.position() : Vec3.atCenterOf(pos);
        if (HackFx.origin(player).distanceTo(at) > def.rangeFor(cls)) return;
        if (cooldown(player, def.id()) > 0) return;
        if (trace(player) >= 100f) {
            player.displayClientMessage(Component.translatable("message.sandevistan.hack.traced")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        List<Upload> q = QUEUE.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        prune(q);
        int queued = q.size();
        if (queued >= capacity(player)) return;

        // The relic's hacks are free (ScanClient shows them at 0 RAM).
        float cost = 0;
        if (!RelicCapri.equipped(player)) {
            float base = def.ramCost(cls);
            if ("ultimate".equals(def.category())) base -= deck.ultimateRamDiscount();
            if (ICE_PICK.getOrDefault(player.getUUID(), 0L) > level.getGameTime()) base -= 1;
            List<String> cats = new ArrayList<>();
            for (Upload u : q) cats.add(u.def.category());
            cost = HackPerks.adjustCost(player, def, base, entity, pos, queued, cats);
            if (!HackPerks.pay(player, cost)) return;
        }
        int total = Math.max(1, (int) Math.round(def.uploadTicks(cls) * deck.uploadMult()
                * HackPerks.uploadMult(player, queued)));
        COOLDOWNS.computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                .put(def.id(), Math.max(1, (int) Math.round(def.cooldownTicks() * deck.cooldownMult())));
        q.add(new Upload(def, cls, entity, pos, total, cost));
        kick(player, q);
        sync(player);
    }

    /** Drops uploads whose target entity is gone. */
    private static void prune(List<Upload> q) {
        q.removeIf(u -> u.entity != null && (!u.entity.isAlive() || u.entity.isRemoved()));
    }

    /** Starts the head of the queue if it hasn't started; clears the client's bar when empty. */
    private static void kick(ServerPlayer player, List<Upload> q) {
        if (q.isEmpty()) {
            PacketSend.uploadState(player, "", 0, 0);
            return;
        }
        Upload u = q.get(0);
        if (u.started) return;
        u.started = true;
        HackFx.start(player, u.def, u.entity, u.pos);
        PacketSend.uploadState(player, u.def.id(), u.total, u.left);
    }

    /** Runs the head upload one tick: cut if its target is lost, resolved when it runs out. */
    private static void tickUpload(ServerPlayer player) {
        List<Upload> q = QUEUE.get(player.getUUID());
        if (q == null || q.isEmpty()) return;
        Upload u = q.get(0);
        if (!u.started) kick(player, q);
        if (u.entity != null && (!u.entity.isAlive() || u.entity.isRemoved()
                || u.entity.level() != player.level())) {
            q.remove(0);
            player.displayClientMessage(Component.translatable("message.sandevistan.hack.interrupted"), true);
            kick(player, q);
            return;
        }
        u.left--;
        if (u.left > 0) {
            if (u.left % PULSE_TICKS == 0) {
                HackFx.pulse(player, u.def, u.entity, u.pos, 1f - u.left / (float) u.total);
            }
            return;
        }
        q.remove(0);
        complete(player, u);
        // The hack may have killed a target and emptied or changed the queue (refundQueuedFor).
        kick(player, QUEUE.getOrDefault(player.getUUID(), List.of()));
    }

    /** Upload done: effect, perk hooks, ultimate spread, trace, then a breach if the hack opens one. */
    private static void complete(ServerPlayer player, Upload u) {
        ServerLevel level = player.serverLevel();
        HackFx.complete(player, u.def, u.entity, u.pos);
        HackEffects.apply(player, level, u.def, u.cls, u.entity, u.pos);
        HackPerks.onComplete(player, u.def, u.cls, u.entity);
        DeckDef deck = CyberdeckLogic.deck(player);
        if (deck != null && deck.ultimateSpread() > 0 && u.entity != null && "ultimate".equals(u.def.category())) {
            int n = 0;
            for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
                    u.entity.getBoundingBox().inflate(RelicCapri.SPREAD), HackEffects::hostile)) {
                if (le == u.entity || !le.isAlive() || le.distanceTo(u.entity) > RelicCapri.SPREAD) continue;
                HackEffects.apply(player, level, u.def, u.cls, le, null);
                if (++n >= deck.ultimateSpread()) break;
            }
        }
        addTrace(player, (float) (u.def.trace() * HackPerks.traceMult(ProgressAttachments.get(player))));
        if (u.def.breach()) {
            Vec3 area = u.entity != null ? u.entity.position()
                    : u.pos != null ? Vec3.atCenterOf(u.pos) : player.position();
            startBreach(player, area);
        }
    }

    private static int cooldown(ServerPlayer player, String id) {
        Map<String, Integer> m = COOLDOWNS.get(player.getUUID());
        return m == null ? 0 : m.getOrDefault(id, 0);
    }

    // ------------------------------------------------------------------ trace

    private static float trace(ServerPlayer player) {
        return TRACE.getOrDefault(player.getUUID(), 0f);
    }

    /**
     * Trace rises with each finished hack. On reaching 100 a counter-hack is tried; if it lands
     * the trace is wiped, otherwise new uploads are refused until it decays below 100.
     */
    private static void addTrace(ServerPlayer player, float amount) {
        if (amount <= 0) return;
        float was = trace(player);
        float now = Math.min(100f, was + amount);
        TRACE.put(player.getUUID(), now);
        if (now >= 100f && was < 100f && HackPerks.counterHack(player)) clearTrace(player);
    }

    public static void clearTrace(ServerPlayer player) {
        TRACE.remove(player.getUUID());
        sync(player);
    }

    // ------------------------------------------------------------------ breach

    /** Opens the breach mini-game; the deck's buffer plus the perk bonus sets the buffer. */
    private static void startBreach(ServerPlayer player, Vec3 area) {
        DeckDef deck = CyberdeckLogic.deck(player);
        int buffer = (deck == null ? 0 : deck.buffer()) + HackPerks.breachBonus(player);
        BreachGame.Board board = BreachGame.generate(new Random(player.getRandom().nextLong()), buffer);
        BREACHES.put(player.getUUID(), new Breach(board, area,
                player.level().getGameTime() + BreachGame.TIME_TICKS));
        PacketSend.breachStart(player, board, BreachGame.TIME_TICKS);
    }

    /** C2S: the picked cells. A match resolves one random daemon at the breach's area. */
    public static void breachSubmit(ServerPlayer player, List<Integer> picks) {
        Breach b = BREACHES.remove(player.getUUID());
        if (b == null) return;
        BreachGame.Board board = b.board();
        boolean won = BreachGame.matches(picks, board.grid(), board.target(), board.buffer());
        if (won) {
            String daemon = HackEffects.DAEMONS.get(player.getRandom().nextInt(HackEffects.DAEMONS.size()));
            HackEffects.daemon(daemon, player, player.serverLevel(), b.area());
        }
        PacketSend.breachEnd(player, won);
    }

    /** C2S: the breach screen was closed unfinished. */
    public static void breachCancel(ServerPlayer player) {
        if (BREACHES.remove(player.getUUID()) != null) PacketSend.breachEnd(player, false);
    }

    // ------------------------------------------------------------------ chips and slots

    /** Use of a held chip: it goes into the first empty deck slot. */
    public static void insertChip(ServerPlayer player, ItemStack stack) {
        insert(player, stack, -1);
    }

    /** C2S: move the chip in main-inventory slot {@code invSlot} into deck slot {@code deckSlot} (-1 = first empty). */
    public static void chipInsert(ServerPlayer player, HackNetwork.ChipInsert req) {
        List<ItemStack> items = player.getInventory().items;
        if (req.invSlot() < 0 || req.invSlot() >= items.size()) return;
        insert(player, items.get(req.invSlot()), req.deckSlot());
    }

    /** Moves one chip from {@code stack} into a deck slot; false (nothing changed) if it can't. */
    static boolean insert(ServerPlayer player, ItemStack stack, int deckSlot) {
        String id = ChipItem.hackOf(stack);
        if (id == null) return false;
        if (!CyberdeckLogic.hasDeck(player)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.hack.no_deck"), true);
            return false;
        }
        int cls = ChipItem.classOf(stack);
        if (!QuickhackTables.available(id, cls)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.hack.chip_class"), true);
            return false;
        }
        DeckState s = DeckState.get(player);
        List<String> hacks = new ArrayList<>(s.hacks());
        int slot = deckSlot >= 0 ? deckSlot : hacks.indexOf("");
        if (slot < 0 || slot >= hacks.size() || !hacks.get(slot).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.sandevistan.hack.slots_full"), true);
            return false;
        }
        hacks.set(slot, id + ":" + cls);
        stack.shrink(1);
        DeckState.set(player, new DeckState(s.deckId(), s.ram(), hacks));
        player.displayClientMessage(Component.translatable("message.sandevistan.hack.chip_inserted",
                Component.translatable("quickhack.sandevistan." + id)).withStyle(ChatFormatting.AQUA), true);
        sync(player);
        return true;
    }

    /** C2S: a click on a rig slot; {@code remove} takes its chip back out. */
    public static void slotRequest(ServerPlayer player, HackNetwork.SlotRequest req) {
        if (req.remove()) removeChip(player, req.slot());
    }

    /** Takes the chip out of deck slot {@code slot} into the inventory; false if the slot is empty. */
    public static boolean removeChip(ServerPlayer player, int slot) {
        DeckState s = DeckState.get(player);
        if (slot < 0 || slot >= s.hacks().size() || s.hacks().get(slot).isEmpty()) return false;
        List<String> hacks = new ArrayList<>(s.hacks());
        String[] e = entry(hacks.set(slot, ""));
        DeckState.set(player, new DeckState(s.deckId(), s.ram(), hacks));
        giveChip(player, e[0], Integer.parseInt(e[1]));
        sync(player);
        return true;
    }

    /** Gives every chip slotted in {@code state} back to the player; the caller replaces the state. */
    public static void returnChips(ServerPlayer player, DeckState state) {
        for (String h : state.hacks()) {
            if (h == null || h.isEmpty()) continue;
            String[] e = entry(h);
            giveChip(player, e[0], Integer.parseInt(e[1]));
        }
    }

    /** A chip of {@code id} at class {@code cls} into the inventory, dropped at the player if full. */
    public static void giveChip(ServerPlayer player, String id, int cls) {
        ItemStack chip = ChipItem.create(id, cls);
        if (!player.getInventory().add(chip)) player.drop(chip, false);
    }

    // ------------------------------------------------------------------ sync and ticks

    /** Pushes slots, trace and cooldowns to the client. */
    static void sync(ServerPlayer player) {
        List<String> slots = slots(player);
        int trace = Math.round(trace(player));
        List<String> cds = new ArrayList<>();
        Map<String, Integer> m = COOLDOWNS.get(player.getUUID());
        if (m != null) m.forEach((id, left) -> cds.add(id + ":" + left));
        LAST_SYNC.put(player.getUUID(), List.of(slots, trace, m == null ? Set.of() : Set.copyOf(m.keySet())));
        PacketSend.hackSync(player, slots, trace, cds);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        tickUpload(player);

        Map<String, Integer> cds = COOLDOWNS.get(id);
        if (cds != null) {
            cds.replaceAll((k, v) -> v - 1);
            cds.values().removeIf(v -> v <= 0);
        }
        Float t = TRACE.get(id);
        if (t != null) {
            if (t - TRACE_DECAY <= 0) TRACE.remove(id);
            else TRACE.put(id, t - TRACE_DECAY);
        }
        Breach b = BREACHES.get(id);
        if (b != null && player.level().getGameTime() >= b.until()) {
            BREACHES.remove(id);
            PacketSend.breachEnd(player, false);
        }
        // Deck swaps, chip moves, trace steps and expired cooldowns all show up here.
        List<Object> now = List.of(slots(player), Math.round(trace(player)),
                cds == null ? Set.of() : Set.copyOf(cds.keySet()));
        if (!now.equals(LAST_SYNC.get(id))) sync(player);
    }

    /** Turns hacked mobs' AI back on when their time is up. */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        if (NO_AI.isEmpty()) return;
        for (Iterator<Map.Entry<Mob, Long>> it = NO_AI.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Mob, Long> e = it.next();
            Mob mob = e.getKey();
            if (mob.isRemoved()) {
                it.remove();
            } else if (mob.level().getGameTime() >= e.getValue()) {
                mob.setNoAi(false);
                it.remove();
            }
        }
    }

    /** Vulnerable entities take {@link #VULNERABLE_BONUS} more damage. */
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide
                || victim.getPersistentData().getLong(VULNERABLE) <= victim.level().getGameTime()) return;
        event.setAmount(event.getAmount() * (1f + VULNERABLE_BONUS));
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        QUEUE.remove(id);
        COOLDOWNS.remove(id);
        TRACE.remove(id);
        BREACHES.remove(id);
        ICE_PICK.remove(id);
        SCANNING.remove(id);
        LAST_SYNC.remove(id);
    }
}
