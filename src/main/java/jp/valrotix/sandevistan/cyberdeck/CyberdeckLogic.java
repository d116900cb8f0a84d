package jp.valrotix.sandevistan.cyberdeck;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.Biconductor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.ExDisk;
import jp.valrotix.sandevistan.MemoryBoost;
import jp.valrotix.sandevistan.SelfIce;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.hack.TimeSkip;
import jp.valrotix.sandevistan.progress.HackPerks;
import jp.valrotix.sandevistan.progress.ProgressAttachments;
import jp.valrotix.sandevistan.progress.ProgressEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Cyberdeck equip/unequip and RAM bookkeeping.
 *
 * <p><b>Server only.</b> Mutates the deck state (server-authoritative) and regenerates RAM each
 * tick. A connected client sees the result through the sync packets in {@link DeckNetwork}.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class CyberdeckLogic {

    /** Sync cadence (ticks) during normal play; also the tick-rate threshold below which every change syncs. */
    static final int SYNC_INTERVAL = 10;

    private CyberdeckLogic() {}

    // ------------------------------------------------------------------ queries

    public static DeckDef deck(Player player) {
        // Null when the stored deck id resolves to no registered deck; hasDeck and the mutators
        // treat that as "no deck".
        return DeckRegistry.get(DeckState.get(player).deckId());
    }

    public static boolean hasDeck(Player player) {
        return deck(player) != null;
    }

    /** Effective Max RAM = deck base + progression increments + installed cyberware bonuses (at least 1). */
    public static int maxRam(Player player) {
        DeckDef deck = deck(player);
        // Floored at 1 so the cap is never zero or negative. Example: progression 2 + deck 6 +
        // cyberware 0 gives 8; with no deck and no bonuses it is still 1.
        return Math.max(1, ProgressEffects.maxRam(ProgressAttachments.get(player))
                + (deck == null ? 0 : deck.ram()) + cyberwareRam(player));
    }

    /** Sum of the RAM each installed RAM-granting cyberware adds. */
    public static int cyberwareRam(Player player) {
        return SelfIce.ramBonus(player)
                + MemoryBoost.ramBonus(player)
                + ExDisk.ramBonus(player)
                + Biconductor.ramBonus(player);
    }

    /** True while an operating-system cyberware is installed; a deck can't be equipped then. */
    public static boolean operatingSystemTaken(Player player) {
        for (CyberwareData.Type type : CyberwareData.TYPES) {
            if ("operating_system".equals(type.bodyPart()) && CyberwareData.installed(player, type))
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ mutators (server)
    //
    // Each pushes through DeckNetwork.sync so the client gauge tracks. Server only.

    /**
     * Equip a deck: give back the old deck item + return its chips, consume one item, grant the new RAM.
     * Refused (no state change, no consume) while an operating-system cyberware is installed.
     */
    public static boolean equip(ServerPlayer player, DeckDef newDeck, ItemStack stack) {
        // Checked before anything is touched, so a refusal returns no old deck, returns no chips
        // and consumes no item.
        if (operatingSystemTaken(player)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.cyberdeck_slot_busy"), false);
            return false;
        }
        DeckDef old = deck(player);
        // The old deck's item and chips go back before the state is overwritten. The new state has
        // only blank slots, so chips still held in the old state would otherwise be lost.
        if (old != null) {
            giveBack(player, old);
            HackLogic.returnChips(player, DeckState.get(player));
        }
        // Creative players keep the item. The command path passes ItemStack.EMPTY, so it consumes
        // nothing.
        if (!player.getAbilities().instabuild && !stack.isEmpty())
            stack.shrink(1);
        // Same formula as maxRam, but with newDeck. The state still holds the old deck id here, so
        // maxRam(player) would count the old deck's RAM. The new deck starts full.
        int max = Math.max(1, ProgressEffects.maxRam(ProgressAttachments.get(player))
                + newDeck.ram() + cyberwareRam(player));
        // One empty string per chip slot, e.g. slots 4 gives four blank slots.
        DeckState.set(player, new DeckState(newDeck.id(), max, Collections.nCopies(newDeck.slots(), "")));
        DeckNetwork.sync(player);
        player.displayClientMessage(
                Component.translatable("message.sandevistan.cyberdeck_equipped",
                        Component.translatableWithFallback(
                                "item.sandevistan." + newDeck.id(), newDeck.nameJa())),
                false);
        return true;
    }

    /** Detach the deck: the deck item and its chips return to the inventory, state cleared. */
    public static boolean unequip(ServerPlayer player) {
        DeckDef def = deck(player);
        // With no deck, nothing is returned or synced.
        if (def == null) return false;
        giveBack(player, def);
        // Chips must be returned before the state is cleared to EMPTY, which drops them.
        HackLogic.returnChips(player, DeckState.get(player));
        DeckState.set(player, DeckState.EMPTY);
        DeckNetwork.sync(player);
        return true;
    }

    private static void giveBack(ServerPlayer player, DeckDef def) {
        Item item = DeckItems.itemFor(def.id());
        // A deck with no registered item (not in SHIPPED) gives nothing back.
        if (item == null) return;
        ItemStack back = new ItemStack(item);
        // Full inventory: the item is dropped at the player instead.
        if (!player.getInventory().add(back)) player.drop(back, false);
    }

    // ------------------------------------------------------------------ lifecycle (server)

    /** Spend RAM if affordable. Returns false (no state change) when there's no deck or it can't cover {@code cost}. */
    public static boolean spend(ServerPlayer player, float cost) {
        DeckState s = DeckState.get(player);
        // An empty deck id means no deck. RAM equal to the cost is enough and leaves exactly 0.
        if (s.deckId().isEmpty() || s.ram() < cost) return false;
        DeckState.set(player, new DeckState(s.deckId(), s.ram() - cost, s.hacks()));
        DeckNetwork.sync(player);
        return true;
    }

    /**
     * Overwrite the deck's stored RAM, clamped to {@code [0, maxRam]}. Backs the {@code /hack ram set}
     * command; the cap is the live {@link #maxRam}.
     */
    public static void setRam(ServerPlayer player, float ram) {
        DeckState s = DeckState.get(player);
        // Example: with maxRam 8, setting 20 stores 8 and setting -1 stores 0.
        DeckState.set(player, new DeckState(s.deckId(), Math.max(0, Math.min(ram, maxRam(player))), s.hacks()));
        DeckNetwork.sync(player);
    }

    /**
     * Per-tick RAM regen driven by real elapsed time, sped up by the perk tree and scaled by the
     * player's time-skip factor. Syncs every change while the tick rate is below
     * {@link #SYNC_INTERVAL}, otherwise every {@link #SYNC_INTERVAL} ticks.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DeckState s = DeckState.get(player);
        DeckDef deck = DeckRegistry.get(s.deckId());
        // No regen and no timestamp update while deckless, so the first tick after equipping can
        // see a long gap. The 2 s cap below bounds it.
        if (deck == null) return;

        float max = maxRam(player);
        // Real elapsed seconds, not ticks, capped at 2 s. Falls back to 0.05 s (one tick at 20 TPS)
        // on the first tick.
        long now = System.currentTimeMillis();
        // put returns the previous timestamp, or null on this player's first regen tick.
        Long prev = LAST_REGEN_MS.put(player.getUUID(), now);
        // Example: 50 ms elapsed at selfScale 1 gives 0.05 s; a 3 s gap gives 2.0 s.
        double dtSec = ((prev == null) ? 0.05 : Math.min((now - prev) / 1000.0, 2.0)) * TimeSkip.selfScale(player);
        // Example: ramRegen 1.0 and regenMult 1 over 0.05 s adds 0.05 RAM. If RAM sits above a
        // lowered cap, this pulls it down to max.
        float next = Math.min(max, s.ram()
                + (float) (deck.ramRegen() * HackPerks.regenMult(player) * dtSec));
        // Gets 0 when already full, and a negative amount when RAM exceeded a lowered cap.
        HackPerks.onRamRegen(player, next - s.ram());
        // At a low tick rate every change is synced; otherwise only every SYNC_INTERVAL ticks.
        boolean frozen = player.server != null && player.server.tickRateManager().tickrate() < SYNC_INTERVAL;
        // tickCount % 10 == 0 sends one packet per 10 ticks of steady regen.
        if (next != s.ram() && (frozen || player.tickCount % SYNC_INTERVAL == 0)) {
            DeckState.set(player, new DeckState(s.deckId(), next, s.hacks()));
            DeckNetwork.sync(player);
        } else if (next != s.ram()) {
            // Keep the authoritative value moving without the network hit.
            DeckState.set(player, new DeckState(s.deckId(), next, s.hacks()));
        }
    }

    /** Wall-clock time (ms) of each player's last regen tick. */
    private static final Map<UUID, Long> LAST_REGEN_MS =
            new HashMap<>();
}
