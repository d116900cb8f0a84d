/*
 * Tracks a shared pool of medical-item charges for each player in the player's persistent data,
 * together with a use cooldown end tick and a next recharge tick, all counted in game ticks.
 * Public entry points that change state first run refreshCharges, so stored counts are clamped and
 * regenerated before they are read, and most of them end in sync, which sends the charge count,
 * maximum and remaining cooldown to the client. useInventoryMedical spends a charge and then one
 * MAXDOC or Bounce Back item. tick, called for each player, regenerates charges, keeps only one of
 * those two item kinds in the inventory and resends state at most every five ticks.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.MedicalStatePayload;
import jp.valrotix.sandevistan.progress.PerkGear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 医療アイテム（MAXDOC / Bounce Back）の共通チャージ・クールダウン管理。 */
public final class MedicalSystem {
    /**
     * These keys live in player persistent data; an absent long reads as 0, which the code treats
     * as no cooldown and no recharge scheduled.
     */
    private static final String CHARGES = "sandevistan.medical_charges";
    private static final String NEXT_RECHARGE = "sandevistan.medical_next_recharge";
    private static final String COOLDOWN_END = "sandevistan.medical_cooldown_end";
    private static final String CHOSEN_ITEM = "sandevistan.medical_chosen_item";
    private static final int MAX_CHARGES = 2;
    /**
     * At 20 ticks per second, both the cooldown and the base recharge are 60 seconds before
     * ability and perk adjustments.
     */
    private static final long COOLDOWN_TICKS = 20L * 60L;
    private static final long RECHARGE_TICKS = 20L * 60L;
    /**
     * Holds the game tick of the last packet sent for each player UUID, which tick uses to
     * throttle syncing.
     */
    private static final Map<UUID, Long> LAST_SYNC_TICK = new HashMap<>();

    private MedicalSystem() {}

    /**
     * Returns false while the cooldown runs or no charge is left, changing nothing but the
     * refreshed charges. On success it removes one charge, starts a new cooldown adjusted by the
     * two abilities and reports the remaining count to PerkGear.
     */
    public static boolean tryConsumeCharge(ServerPlayer player) {
        long gameTime = player.level().getGameTime();
        refreshCharges(player, gameTime);
        if (gameTime < player.getPersistentData().getLong(COOLDOWN_END)) {
            return false;
        }

        int charges = player.getPersistentData().contains(CHARGES)
                ? player.getPersistentData().getInt(CHARGES)
                : maxCharges(player);
        if (charges <= 0) {
            return false;
        }

        player.getPersistentData().putInt(CHARGES, charges - 1);
        player.getPersistentData().putLong(COOLDOWN_END,
                gameTime + CellAdapterAbility.adjustRechargeTicks(
                        player, QuantumTunerAbility.adjustedCooldownTicks(player, COOLDOWN_TICKS)
                ));
        // A new recharge timer starts only when the pool was full before this use, so no timer was
        // running, or when the stored timer is already due; otherwise the running timer keeps its
        // deadline. Its length uses the count left after this use, so 2 charges before use gives a
        // rate computed for 1.
        if (charges >= maxCharges(player) ||
                player.getPersistentData().getLong(NEXT_RECHARGE) <= gameTime) {
            player.getPersistentData().putLong(NEXT_RECHARGE,
                    gameTime + rechargeTicks(player, charges - 1));
        }
        PerkGear.onMedicalUsed(player, charges - 1);
        sync(player, gameTime);
        return true;
    }

    /**
     * Searches the main inventory list for MAXDOC first and falls back to Bounce Back only when no
     * MAXDOC stack exists. A charge is spent before healing; if that fails, the method returns
     * false at once without trying the other item. Only one item is consumed per call.
     */
    public static boolean useInventoryMedical(ServerPlayer player) {
        Item maxdoc = SandevistanMod.MAXDOC_MK5.get();
        Item bounceBack = SandevistanMod.BOUNCE_BACK_MK3.get();
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(maxdoc)) {
                if (!tryConsumeCharge(player)) {
                    return false;
                }
                // Heals 40% of max health, so 8 points at 20 max health; Bounce Back below heals
                // 25% and also activates its ability.
                player.heal(player.getMaxHealth() * 0.40f);
                stack.shrink(1);
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(bounceBack)) {
                if (!tryConsumeCharge(player)) {
                    return false;
                }
                player.heal(player.getMaxHealth() * 0.25f);
                BounceBackAbility.activate(player);
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    public static void tick(ServerPlayer player) {
        long gameTime = player.level().getGameTime();
        refreshCharges(player, gameTime);
        enforceExclusiveInventory(player);
        // Defaulting to five ticks ago makes a player's first tick sync at once. After that, a
        // packet goes out only when at least five ticks have passed since the last sync from any
        // path.
        long lastSync = LAST_SYNC_TICK.getOrDefault(player.getUUID(), gameTime - 5L);
        if (gameTime - lastSync >= 5L) {
            sync(player, gameTime);
        }
    }

    /**
     * Shortens each timer still in the future by the given fraction of its remaining time, so 400
     * ticks left with fraction 0.25 becomes 300. A fraction of 1 or more ends the timer at the
     * current tick. This method does not sync.
     */
    public static void reduceCooldownFraction(ServerPlayer player, double fraction) {
        long gameTime = player.level().getGameTime();
        long cooldownEnd = player.getPersistentData().getLong(COOLDOWN_END);
        if (cooldownEnd > gameTime) {
            player.getPersistentData().putLong(COOLDOWN_END,
                    gameTime + (long) ((cooldownEnd - gameTime) * Math.max(0.0D, 1.0D - fraction)));
        }
        long recharge = player.getPersistentData().getLong(NEXT_RECHARGE);
        if (recharge > gameTime) {
            player.getPersistentData().putLong(NEXT_RECHARGE,
                    gameTime + (long) ((recharge - gameTime) * Math.max(0.0D, 1.0D - fraction)));
        }
    }

    /**
     * Subtracts a fixed tick count from each running timer without moving it before the current
     * tick; amounts of zero or less do nothing.
     */
    public static void reduceCooldownTicks(ServerPlayer player, long ticks) {
        if (ticks <= 0L) {
            return;
        }
        long gameTime = player.level().getGameTime();
        long cooldownEnd = player.getPersistentData().getLong(COOLDOWN_END);
        if (cooldownEnd > gameTime) {
            player.getPersistentData().putLong(COOLDOWN_END, Math.max(gameTime, cooldownEnd - ticks));
        }
        long recharge = player.getPersistentData().getLong(NEXT_RECHARGE);
        if (recharge > gameTime) {
            player.getPersistentData().putLong(NEXT_RECHARGE, Math.max(gameTime, recharge - ticks));
        }
    }

    public static int maxCharges(ServerPlayer player) {
        return MAX_CHARGES + PerkGear.extraMedicalCharges(player);
    }

    /**
     * Reads the stored count without refreshing and falls back to the maximum when the key is
     * missing.
     */
    public static int charges(ServerPlayer player) {
        return player.getPersistentData().contains(CHARGES)
                ? player.getPersistentData().getInt(CHARGES)
                : maxCharges(player);
    }

    /**
     * Applies the same ability adjustments as the cooldown to the 1200-tick base, then divides by
     * a PerkGear rate that depends on the charge count; an adjusted base of 1200 with rate 2.0
     * gives 600 ticks. The result is never below 20 ticks.
     */
    static long rechargeTicks(ServerPlayer player, int charges) {
        long base = CellAdapterAbility.adjustRechargeTicks(
                player, QuantumTunerAbility.adjustedCooldownTicks(player, RECHARGE_TICKS));
        return Math.max(20L, (long) (base / PerkGear.medicalRechargeRate(player, charges)));
    }

    /**
     * Adds charges up to the maximum and always clears the use cooldown. When the pool ends full
     * the recharge timer is reset to 0; otherwise the existing timer continues.
     */
    public static void addCharges(ServerPlayer player, int amount) {
        long gameTime = player.level().getGameTime();
        refreshCharges(player, gameTime);
        int maxCharges = maxCharges(player);
        int after = Math.min(maxCharges, charges(player) + amount);
        player.getPersistentData().putInt(CHARGES, after);
        if (after >= maxCharges) {
            player.getPersistentData().putLong(NEXT_RECHARGE, 0L);
        }
        player.getPersistentData().putLong(COOLDOWN_END, 0L);
        sync(player, gameTime);
    }

    /**
     * Writes the maximum on first use. Otherwise it clamps the stored count to between 0 and the
     * maximum, schedules a recharge if the pool is below maximum and none is set, and grants at
     * most one charge per call once the deadline passes. For example, 1 of 2 charges with a due
     * timer becomes 2, and the timer is set to 0 because the pool is full.
     */
    private static void refreshCharges(ServerPlayer player, long gameTime) {
        int maxCharges = maxCharges(player);
        if (!player.getPersistentData().contains(CHARGES)) {
            player.getPersistentData().putInt(CHARGES, maxCharges);
            return;
        }

        int charges = Math.max(0, Math.min(maxCharges, player.getPersistentData().getInt(CHARGES)));
        long nextRecharge = player.getPersistentData().getLong(NEXT_RECHARGE);
        if (charges < maxCharges && nextRecharge <= 0L) {
            nextRecharge = gameTime + rechargeTicks(player, charges);
            player.getPersistentData().putLong(NEXT_RECHARGE, nextRecharge);
        }
        if (charges < maxCharges && nextRecharge > 0L && gameTime >= nextRecharge) {
            charges++;
            player.getPersistentData().putInt(CHARGES, charges);
            player.getPersistentData().putLong(NEXT_RECHARGE,
                    charges >= maxCharges ? 0L : gameTime + rechargeTicks(player, charges));
        } else {
            player.getPersistentData().putInt(CHARGES, charges);
        }
    }

    private static void sync(ServerPlayer player, long gameTime) {
        int charges = charges(player);
        long cooldownEnd = player.getPersistentData().getLong(COOLDOWN_END);
        // Converts the remaining cooldown to milliseconds at 50 ms per tick, clamped to 0..60000,
        // so 100 ticks left gives 5000.
        int cooldownMs = (int) Math.max(0, Math.min(60_000, (cooldownEnd - gameTime) * 50L));
        LAST_SYNC_TICK.put(player.getUUID(), gameTime);
        PacketDistributor.sendToPlayer(player, new MedicalStatePayload(
                Math.max(0, Math.min(maxCharges(player), charges)) | (maxCharges(player) << 8),
                cooldownMs
        ));
    }

    /**
     * Keeps at most one of the two medical item kinds in the main inventory. When only one kind is
     * held, it is recorded as the choice; when both are held, every stack of the other kind is
     * dropped from the player. Since the recorded choice is the kind held alone earlier, picking
     * up the second kind drops that kind, and an absent or unknown choice keeps Bounce Back.
     */
    private static void enforceExclusiveInventory(ServerPlayer player) {
        Item bounceBack = SandevistanMod.BOUNCE_BACK_MK3.get();
        Item maxdoc = SandevistanMod.MAXDOC_MK5.get();
        boolean hasBounceBack = false;
        boolean hasMaxdoc = false;
        for (ItemStack stack : player.getInventory().items) {
            hasBounceBack |= stack.is(bounceBack);
            hasMaxdoc |= stack.is(maxdoc);
        }
        if (!hasBounceBack && !hasMaxdoc) {
            player.getPersistentData().remove(CHOSEN_ITEM);
            return;
        }
        if (!hasBounceBack) {
            player.getPersistentData().putString(CHOSEN_ITEM, "maxdoc_mk5");
            return;
        }
        if (!hasMaxdoc) {
            player.getPersistentData().putString(CHOSEN_ITEM, "bounce_back_mk3");
            return;
        }

        String chosen = player.getPersistentData().getString(CHOSEN_ITEM);
        if (!"bounce_back_mk3".equals(chosen) && !"maxdoc_mk5".equals(chosen)) {
            chosen = "bounce_back_mk3";
        }
        Item removed = "bounce_back_mk3".equals(chosen) ? maxdoc : bounceBack;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(removed)) {
                // The copy is taken before the slot is emptied, because setCount(0) leaves the
                // original stack empty.
                ItemStack dropped = stack.copy();
                stack.setCount(0);
                player.drop(dropped, false);
            }
        }
        player.getPersistentData().putString(CHOSEN_ITEM, chosen);
    }
}
