/*
 * Keeps a player's starter tutorial in their persistent data under the STEP, DONE, WX and WZ keys
 * and pushes every change to the phone through PhoneNet.sync. begin stores FIT, hands out a
 * starter weapon, prints the intro lines and records a Ripperdoc waypoint, which state later
 * exports while the step is FIT. The tick handler also does a one-time cleanup of the deck's
 * hacks, then closes any open tutorial with the same state change as finish. rewards has its own
 * flag, so the lifepath bonus is paid once whichever path ends the tutorial.
 */
package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.RipperdocEntity;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.phone.PhoneNet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The starter tutorial state kept in the player's persistent data, plus the
 * one-time lifepath rewards.  Players still in the tutorial are finished
 * automatically on their next tick.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Tutorial {

    private Tutorial() {}

    /**
     * A set DONE flag wins over any stored STEP; a missing STEP key reads as 0, so a player who
     * never began also gets 0.
     */
    public static int step(Player p) {
        if (p.getPersistentData().getBoolean(DONE)) return 0;
        return p.getPersistentData().getInt(STEP);
    }

    public static boolean active(Player p) { return step(p) > 0; }

    /**
     * Falls back to "street" when no lifepath is set; the result picks both the translation keys
     * and the reward branch.
     */
    static String path(Player p) {
        String lifepath = Lifepath.of(p);
        return lifepath.isEmpty() ? "street" : lifepath;
    }

    public static void begin(ServerPlayer sp) {
        CompoundTag d = sp.getPersistentData();
        // Running begin again after it has started or finished does nothing, so the starter weapon
        // cannot be handed out twice.
        if (d.getBoolean(DONE) || d.getInt(STEP) > 0) return;
        d.putInt(STEP, FIT);
        // Starter weapon for the fitting step.
        give(sp, new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "militech_paraline"))));
        say(sp, "intro");
        say(sp, "fit");
        findDoc(sp);
        sync(sp);
    }

    static void give(ServerPlayer sp, ItemStack s) {
        // Inventory.add returns false when the stack did not fit, and whatever is left is then
        // dropped at the player.
        if (!sp.getInventory().add(s)) sp.drop(s, false);
    }

    /**
     * Point the quest at the nearest living Ripperdoc within 160 blocks,
     * falling back to the nearest ripperdoc shop of the city layout.
     */
    static void findDoc(ServerPlayer sp) {
        CompoundTag d = sp.getPersistentData();
        ServerLevel level = sp.serverLevel();
        int[] best = null;
        // Squared distances are compared, so no square root is needed; best stays null until a
        // living Ripperdoc is found.
        double bd = Double.MAX_VALUE;
        for (RipperdocEntity r : level.getEntitiesOfClass(RipperdocEntity.class,
                sp.getBoundingBox().inflate(160), LivingEntity::isAlive)) {
            double dd = r.distanceToSqr(sp);
            if (dd < bd) { bd = dd; best = new int[]{r.getBlockX(), r.getBlockZ()}; }
        }
        if (best == null) best = jp.valrotix.sandevistan.city.CityGen
                .nearestShop(level, sp.getBlockX(), sp.getBlockZ(), "ripperdoc");
        // The waypoint is written and synced only when it is new or has moved; if both lookups
        // return null, the old waypoint is kept.
        if (best != null && !(d.contains(WX) && d.getInt(WX) == best[0] && d.getInt(WZ) == best[1])) {
            d.putInt(WX, best[0]); d.putInt(WZ, best[1]); sync(sp);
        }
    }

    static void say(ServerPlayer sp, String key) {
        // Builds "Name: text" from the keys tut.sandevistan.<path>.name and
        // tut.sandevistan.<path>.<key>; for a corpo player and "fit" that is
        // tut.sandevistan.corpo.fit.
        sp.sendSystemMessage(Component.translatable("tut.sandevistan." + path(sp) + ".name")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal(": ").withStyle(ChatFormatting.GOLD))
                .append(Component.translatable("tut.sandevistan." + path(sp) + "." + key)
                        .withStyle(ChatFormatting.WHITE)));
    }

    static void sync(ServerPlayer sp) { PhoneNet.sync(sp); }

    /** The phone wants to know which stage, and during the fitting step the Ripperdoc waypoint. */
    public static void state(ServerPlayer sp, CompoundTag out) {
        out.putInt("tut", step(sp));
        // The waypoint is only sent during the fitting step, and only once findDoc has stored one.
        if (step(sp) == FIT && sp.getPersistentData().contains(WX)) {
            out.putInt("tut_wx", sp.getPersistentData().getInt(WX));
            out.putInt("tut_wz", sp.getPersistentData().getInt(WZ));
        }
    }

    static void advance(ServerPlayer sp, int to) {
        sp.getPersistentData().putInt(STEP, to);
        sp.serverLevel().playSound(null, sp.blockPosition(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.4f);
        // Any step other than SLOT plays the "scan" line.
        say(sp, to == SLOT ? "slot" : "scan");
        sync(sp);
    }

    static void finish(ServerPlayer sp) {
        CompoundTag d = sp.getPersistentData();
        d.putBoolean(DONE, true);
        // With STEP removed, step() would read 0 even without DONE; clearing WX also stops state
        // from exporting the waypoint.
        d.remove(STEP); d.remove(WX); d.remove(WZ);
        say(sp, "done");
        rewards(sp);
        Story.givePhone(sp);
        sp.sendSystemMessage(Component.translatable("tut.sandevistan.complete")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        sp.serverLevel().playSound(null, sp.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1f);
        sync(sp);
    }

    /** One-time lifepath bonus: the key, plus eddies for Corpo or a garage unlock for Nomad. */
    public static void rewards(ServerPlayer sp) {
        CompoundTag d = sp.getPersistentData();
        if (d.getBoolean("sande_lp_rewarded")) return;
        // The flag is set before anything is given, so a second call from either finish or tick
        // returns at the check above.
        d.putBoolean("sande_lp_rewarded", true);
        Lifepath.giveKey(sp);
        switch (path(sp)) {
            case "corpo" -> {
                Eddies.add(sp, CORPO_MONEY);
                sp.sendSystemMessage(Component.translatable("lifepath.sandevistan.corpo.bonus")
                        .withStyle(ChatFormatting.YELLOW));
            }
            case "nomad" -> {
                long cars = d.getLong("sandevistan.cars_owned");
                // The OR keeps any cars already owned and sets only the MACKINAW bit of the
                // ownership mask.
                d.putLong("sandevistan.cars_owned", cars | (1L << Lifepath.MACKINAW));
            }
            default -> {}
        }
    }

    static boolean slotted(ServerPlayer sp) {
        // A deck counts as slotted when at least one hack entry is neither null nor empty.
        return DeckState.get(sp).hacks().stream().anyMatch(h -> h != null && !h.isEmpty());
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Runs on every tenth tick, when tickCount modulo 10 is 3, rather than on every tick.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 10 != 3) return;
        CompoundTag d = sp.getPersistentData();
        // One-time removal of any slotted short_circuit:0 hack from the deck.
        if (!d.getBoolean("sande_sc_cleaned") && (d.getBoolean(DONE) || d.contains(STEP))) {
            d.putBoolean("sande_sc_cleaned", true);
            DeckState state = DeckState.get(sp);
            // Matching entries are replaced with "" instead of being removed, so the other hacks
            // keep their slot positions; DeckState is written back only when something changed.
            List<String> hacks = new ArrayList<>(state.hacks());
            boolean changed = false;
            for (int i = 0; i < hacks.size(); i++) {
                if ("short_circuit:0".equals(hacks.get(i))) { hacks.set(i, ""); changed = true; }
            }
            if (changed) DeckState.set(sp, new DeckState(state.deckId(), state.ram(), hacks));
        }
        // Players who are not in the tutorial stop here.
        if (step(sp) <= 0) return;
        // Anyone still in the tutorial is finished quietly.
        // Same state change as finish(), but without its messages and sounds.
        d.putBoolean(DONE, true);
        d.remove(STEP); d.remove(WX); d.remove(WZ);
        rewards(sp);
        Story.givePhone(sp);
        sync(sp);
    }

    public static void uploaded(ServerPlayer sp, LivingEntity target) {}

    public static boolean holdsPhone(Player p) { return false; }

    public static boolean blocksStory(ServerPlayer sp) { return false; }

    public static final String STEP = "sande_tut", DONE = "sande_tut_done", WX = "sande_tut_wx", WZ = "sande_tut_wz";
    /**
     * Steps are numbered from 1, so the 0 returned by step() always means not in the tutorial.
     */
    public static final int FIT = 1, SLOT = 2, SCAN = 3, LAST = 3;
    public static final long CORPO_MONEY = 50_000;
}
