/*
 * Looks up the nearest village within 176 blocks of a player, caching the answer per player and
 * looking again at most once every 100 game ticks. It also checks whether every chunk around a
 * rectangular area, plus a 16-block margin, is loaded.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;

public final class VillageFinder {
    /**
     * CACHE holds the last village found per player; a player with no village found has no entry.
     */
    private static final Map<UUID, BlockPos> CACHE = new HashMap<>();
    private static final Map<UUID, Long> CHECKED = new HashMap<>();

    private VillageFinder() {
    }

    public static BlockPos nearby(final ServerPlayer player) {
        final ServerLevel level = player.serverLevel();
        final long now = level.getGameTime();
        final Long checked = CHECKED.get(player.getUUID());
        // A cached answer is reused for 100 ticks; a stored time later than now forces a fresh
        // lookup.
        if (checked != null && now - checked < 100L && now >= checked) return CACHE.get(player.getUUID());
        // The time is stored before the lookup, so a lookup that throws is also throttled.
        CHECKED.put(player.getUUID(), now);

        BlockPos nearest = null;
        try {
            // The result is kept only if it is closer than 176 blocks, compared as squared
            // distance.
            final BlockPos found = level.findNearestMapStructure(StructureTags.VILLAGE, player.blockPosition(), 10, false);
            if (found != null && found.distSqr(player.blockPosition()) < 176.0 * 176.0) nearest = found;
        } catch (final RuntimeException ignored) {
            // a failed lookup counts as no village nearby
        }

        if (nearest == null) CACHE.remove(player.getUUID());
        else CACHE.put(player.getUUID(), nearest);
        return nearest;
    }

    /**
     * 指定したサイズ（周囲16ブロックの余白を含む）以内の全チャンクがロード済みかを確認する。
     */
    public static boolean loaded(final ServerLevel level, final BlockPos center, final int sizeX, final int sizeZ) {
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds negatives down:
        // a center at x 100 with sizeX 32 covers chunk x 5 to 9.
        for (int x = (center.getX() - 16) >> 4; x <= (center.getX() + sizeX + 16) >> 4; x++) {
            for (int z = (center.getZ() - 16) >> 4; z <= (center.getZ() + sizeZ + 16) >> 4; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }
}
