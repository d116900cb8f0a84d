package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** the city has no music: loaded jukeboxes near players in the city get their
 *  records removed, once per jukebox. */
@EventBusSubscriber(modid = "sandevistan")
public final class NoRecords {
    static final String DONE = "sande_no_record";
    private NoRecords() {}

    // every 100 ticks, scan the 7x7 loaded chunks around each player in the city
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Runs every 100 ticks at phase 37, and only for server players.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 100 != 37) return;
        ServerLevel level = p.serverLevel();
        if (!jp.valrotix.sandevistan.city.CityGen.inCity(level, p.getBlockX(), p.getBlockZ())) return;
        // Shifting by 4 turns block coordinates into chunk coordinates. The scan covers offsets -3
        // to 3.
        int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            // hasChunk skips unloaded chunks instead of loading them.
            if (!level.hasChunk(cx + x, cz + z)) continue;
            net.minecraft.world.level.chunk.LevelChunk c = level.getChunk(cx + x, cz + z);
            for (var be : c.getBlockEntities().values()) {
                if (!(be instanceof net.minecraft.world.level.block.entity.JukeboxBlockEntity jb)) continue;
                if (be.getPersistentData().getBoolean(DONE)) continue;
                // Flagged whether or not it holds a record, so a record inserted later stays.
                be.getPersistentData().putBoolean(DONE, true);
                if (!jb.getTheItem().isEmpty()) {
                    // The record is deleted, not dropped.
                    jb.setTheItem(net.minecraft.world.item.ItemStack.EMPTY);
                    be.setChanged();
                }
            }
        }
    }
}
