/*
 * Tracks Immunoblocker doses as a list of expiry game-ticks in each player's persistent data, and
 * turns the count of unexpired doses into a capacity bonus of 50 per dose. On the server, consume
 * appends a dose, tick prunes expired ones, and both push the bonus to the player's client in an
 * ImmunoblockerStatePayload. The client stores that value through setClientBonus, and
 * capacityBonus returns it there instead of reading the dose list. A per-player cache of the last
 * sent bonus keeps tick from resending an unchanged value.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.ImmunoblockerStatePayload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Immunoblocker dose bookkeeping and capacity-bonus sync. */
public final class ImmunoblockerSystem {

    private static final String ACTIVE_UNTILS = "sandevistan.immunoblocker_until";

    private static final int HUMANITY_PER_DOSE = 50;
    private static final int MAX_HUMANITY = 450;

    public static final int DURATION_TICKS = 12_000;
    public static final int HALLUCINATION_TICKS = 200;

    private static final Map<UUID, Integer> LAST_SYNCED_BONUS = new HashMap<>();
    private static int clientBonus;

    private ImmunoblockerSystem() {}

    /**
     * Adds one timed dose unless capacity is already at the maximum. Every
     * dose expires independently.
     */
    public static boolean consume(ServerPlayer player) {
        int baseCapacity = baseCapacity(player);
        // Prune expired doses here so the check below uses the current count.
        int activeDoses = activeDoses(player, true);
        // The limit counts the experience-based base plus the doses. Level 30 gives 300, and two
        // doses make 400, so a third is allowed. Level 40 with one dose already reaches 450, so
        // another is refused.
        if (baseCapacity + activeDoses * HUMANITY_PER_DOSE >= MAX_HUMANITY) {
            player.displayClientMessage(Component.translatable(
                    "message.sandevistan.immunoblocker_capacity_max"), true);
            // Syncs even on refusal, so the client shows the current bonus.
            sync(player);
            return false;
        }

        ListTag doses = player.getPersistentData()
                .getList(ACTIVE_UNTILS, Tag.TAG_LONG);
        // Each dose stores its own expiry tick, 12,000 ticks after it was taken.
        doses.add(LongTag.valueOf(player.level().getGameTime() + DURATION_TICKS));
        player.getPersistentData().put(ACTIVE_UNTILS, doses);
        sync(player);
        return true;
    }

    /**
     * @return current Immunoblocker contribution to the capacity.
     */
    public static int capacityBonus(Player player) {
        if (player.level().isClientSide) return clientBonus;
        return activeDoses(player, false) * HUMANITY_PER_DOSE;
    }

    /**
     * Server tick: prunes expired doses and pushes any bonus change to the
     * player.
     */
    public static void tick(ServerPlayer player) {
        syncIfChanged(player, activeDoses(player, true) * HUMANITY_PER_DOSE);
    }

    /** Pushes the recomputed bonus to the player and caches it. */
    public static void sync(ServerPlayer player) {
        int bonus = capacityBonus(player);
        // Caching the sent value here stops the next tick from sending it again.
        LAST_SYNCED_BONUS.put(player.getUUID(), bonus);
        PacketDistributor.sendToPlayer(
                player, new ImmunoblockerStatePayload(bonus));
    }

    public static void clear(ServerPlayer player) {
        // Dropping the cache makes the next tick send the bonus again.
        LAST_SYNCED_BONUS.remove(player.getUUID());
    }

    public static void setClientBonus(int bonus) {
        // Clamps whatever the packet carries to the range 0 to 450.
        clientBonus = Math.max(0, Math.min(MAX_HUMANITY, bonus));
    }

    private static int activeDoses(Player player, boolean prune) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(ACTIVE_UNTILS, Tag.TAG_LIST)) return 0;
        ListTag doses = data.getList(ACTIVE_UNTILS, Tag.TAG_LONG);
        long gameTime = player.level().getGameTime();
        int active = 0;
        boolean hasExpired = false;
        for (Tag dose : doses) {
            long until = ((LongTag) dose).getAsLong();
            if (until > gameTime) active++;
            else hasExpired = true;
        }
        if (prune && hasExpired) {
            // Removing the key when nothing is active lets later calls return at the contains
            // check.
            if (active == 0) {
                data.remove(ACTIVE_UNTILS);
            } else {
                ListTag retained = new ListTag();
                for (Tag dose : doses) {
                    long until = ((LongTag) dose).getAsLong();
                    if (until > gameTime) retained.add(LongTag.valueOf(until));
                }
                data.put(ACTIVE_UNTILS, retained);
            }
        }
        return active;
    }

    private static void syncIfChanged(ServerPlayer player, int bonus) {
        UUID playerId = player.getUUID();
        Integer previous = LAST_SYNCED_BONUS.get(playerId);
        // Having no cached entry counts as a change, so the first tick for a player always sends.
        if (previous == null || previous != bonus) {
            LAST_SYNCED_BONUS.put(playerId, bonus);
            PacketDistributor.sendToPlayer(
                    player, new ImmunoblockerStatePayload(bonus));
        }
    }

    private static int baseCapacity(Player player) {
        // Level 50 or higher already gives 450, so consume refuses every dose.
        return Math.min(MAX_HUMANITY, Math.max(0, player.experienceLevel * 10));
    }
}
