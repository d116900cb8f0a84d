/*
 * Teleports players between the lobby and upper floors of megabuildings when an elevator button is
 * pressed. press runs on every server player tick. It finds which of megabuildings 1 to 5 holds
 * the player's shaft using cached origins, derives the floor from height in 6-block steps, and
 * calls go if that floor's button is powered. go decides the destination and ride teleports the
 * player with sounds. fit runs every 40 ticks and places missing buttons once in the megabuilding
 * that matches the player's key, when the player is near and the building is loaded.
 */
package jp.valrotix.sandevistan.extra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.city.MegaBuilding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Megabuilding elevator. A pressed elevator button in the lobby carries the
 * player up to their own flat; a pressed button on an upper floor brings them
 * down to the lobby. Buttons are polled server side every player tick.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Elevator {
    private Elevator() {}

    /** Megabuilding origins, cached per world seed and megabuilding index. */
    private static final Map<String, BlockPos> ORIGINS = new HashMap<>();
    /**
     * Origins are computed once per seed and index; a null result is not cached, so the lookup is
     * tried again on later calls.
     */
    static BlockPos origin(ServerLevel sl, int mega) {
        String key = sl.getSeed() + ":" + mega;
        if (!ORIGINS.containsKey(key)) {
            BlockPos o = CityGen.megaOrigin(sl, mega);
            if (o == null) return null;
            ORIGINS.put(key, o);
        }
        return ORIGINS.get(key);
    }

    @SubscribeEvent
    public static void press(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel sl)) return;
        if (sl.dimension() != Level.OVERWORLD || sp.isSpectator()) return;
        // sande_elev_t holds the game time until which this player is ignored; a missing value
        // reads as 0, so a new player passes.
        if (sp.getPersistentData().getLong("sande_elev_t") > sl.getGameTime()) return;
        // find which megabuilding's elevator shaft the player is in
        int mega = -1; BlockPos org = null;
        // Megabuildings are checked in order 1 to 5; an unknown origin ends the whole check, even
        // for later indices.
        for (int m = 1; m <= 5; m++) {
            BlockPos o = origin(sl, m);
            if (o == null) return;
            double dx = sp.getX() - o.getX(), dz = sp.getZ() - o.getZ(), dy = sp.getY() - o.getY();
            // The shaft box relative to the origin spans x offsets 9 to 15, z offsets 9 to 16 and
            // heights 0 to 120.
            if (dx < 9 || dx > 15 || dz < 9 || dz > 16 || dy < 0 || dy > 120) continue;
            mega = m; org = o; break;
        }
        if (mega < 0) return;
        // Example: a player 14 blocks above the origin gives floor(14 / 6) = 2.
        int floor = (int) Math.floor((sp.getY() - org.getY()) / 6.0);
        // the button trigger adjacent to THIS level
        BlockPos btn = org.offset(12, floor * 6 + 2, 11);
        BlockState bs = sl.getBlockState(btn);
        if (!bs.is(Blocks.POLISHED_BLACKSTONE_BUTTON) || !bs.getValue(ButtonBlock.POWERED)) return;
        // The 30-tick lock is set before teleporting, so a button that stays powered does not
        // trigger again on the next ticks.
        sp.getPersistentData().putLong("sande_elev_t", sl.getGameTime() + 30);
        go(sp, sl, mega, org, floor);
    }

    static void go(ServerPlayer sp, ServerLevel sl, int mega, BlockPos org, int floor) {
        // Any floor above the lobby sends the player to one fixed lobby spot.
        if (floor > 0) {
            ride(sp, sl, org.getX() + 11.5, org.getY() + 1, org.getZ() + 20.5, 0);
            sp.displayClientMessage(Component.translatable("message.sandevistan.elevator_down")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        // home = only megabuilding your key fits + your owned flat in it
        java.util.UUID owner = ApartmentKeyItem.megaFor(sp) == mega
                ? sp.getUUID() : null;
        // owner is null unless the player's key belongs to this megabuilding, and then the flat
        // lookup is skipped.
        BlockPos flat = owner == null ? null : CityGen.megaFlat(sl, mega, owner);
        if (flat != null) {
            // floor index of the flat, from the block below it
            int fy = flat.getY() - 1;
            // Integer division truncates. Example: origin y 64 and flat y 83 give fy 82 and (82 -
            // 64) / 6 = 3, so the player lands at y 64 + 18 + 1 = 83.
            int destFloor = (fy - org.getY()) / 6;
            ride(sp, sl, org.getX() + 12.5, org.getY() + destFloor * 6 + 1, org.getZ() + 14.5, 0);
            sp.displayClientMessage(Component.translatable("message.sandevistan.elevator_up", destFloor)
                    .withStyle(ChatFormatting.AQUA), true);
        } else {
            sp.displayClientMessage(Component.translatable("message.sandevistan.elevator_no_flat")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    static void ride(ServerPlayer sp, ServerLevel sl, double x, double y, double z, float yaw) {
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.BLOCKS, 0.8f, 1.6f);
        sp.teleportTo(sl, x, y, z, yaw, sp.getXRot());
        // Fall distance gathered before the teleport is cleared, so it is not applied on landing.
        sp.fallDistance = 0;
        sl.playSound(null, x, y, z, SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.BLOCKS, 0.8f, 1.2f);
    }

    /** Megabuildings whose missing elevator buttons have already been placed. */
    private static final Set<String> FITTED = new HashSet<>();

    @SubscribeEvent
    public static void fit(PlayerTickEvent.Post e) {
        // Runs only when tickCount mod 40 is 7, once every 2 seconds per player.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 40 != 7) return;
        if (!(sp.level() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        // Only the megabuilding that matches the player's key is fitted.
        int mega = ApartmentKeyItem.megaFor(sp);
        BlockPos org = origin(sl, mega);
        if (org == null) return;
        String key = sl.getSeed() + ":" + mega;
        // FITTED lives only in memory, so each megabuilding is fitted again once after every
        // restart.
        if (FITTED.contains(key)) return;
        if (Math.abs(sp.getX() - (org.getX() + 12)) > 40
                || Math.abs(sp.getZ() - (org.getZ() + 12)) > 40) return;
        // Both far corners of the 24 by 24 footprint must be loaded before the building's blocks
        // are read.
        if (!sl.isLoaded(org) || !sl.isLoaded(org.offset(23, 0, 23))) return;
        // Covers floors 0 to 19; the last button height is 19 * 6 + 2 = 116, just under 120.
        for (int f = 0; f * 6 + 2 < 120; f++) {
            BlockPos btn = org.offset(12, f * 6 + 2, 11);
            // A button is placed only where the slot is air and the block east of it is not.
            if (sl.getBlockState(btn).isAir()
                    && !sl.getBlockState(btn.east()).isAir()) {
                // Flag 2 sends the change to clients.
                sl.setBlock(btn, MegaBuilding.ELEV_BUTTON, 2);
            }
        }
        FITTED.add(key);
    }
}
