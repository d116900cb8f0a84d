package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.city.CivilianEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Keeps civilians out of the tower: new spawns inside it are cancelled, and
 * any already standing in it are moved to the nearest spot outside.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class TowerCalm {

    private TowerCalm() {}

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)
                || !(e.getEntity() instanceof CivilianEntity)) return;
        // Only fresh spawns are cancelled. Civilians loaded from disk are left to the tick
        // handler.
        if (e.loadedFromDisk()) return; // leave pre-existing ones be
        if (CityGen.inTower(level, e.getEntity().getX(), e.getEntity().getZ(), 0)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof CivilianEntity ped)) return;
        // Runs once a second per civilian, on the tick where the count modulo 20 is 7.
        if (ped.tickCount % 20 != 7) return;
        if (!(ped.level() instanceof ServerLevel level)) return;
        if (!CityGen.inTower(level, ped.getX(), ped.getZ(), 0)) return;
        // Searches outward in steps of 2 up to 40 blocks, trying +x, -x, +z and -z in that order.
        // The first spot outside the tower wins.
        for (int ring = 2; ring <= 40; ring += 2) {
            for (int[] d : new int[][]{{ring, 0}, {-ring, 0}, {0, ring}, {0, -ring}}) {
                double nx = ped.getX() + d[0], nz = ped.getZ() + d[1];
                // The landing spot is tested with 1 rather than the 0 used above.
                if (CityGen.inTower(level, nx, nz, 1)) continue;
                int ny = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(nx), (int) Math.floor(nz));
                // Stops the current path so the old route does not lead it back inside.
                ped.getNavigation().stop();
                ped.teleportTo(nx, ny, nz);
                return;
            }
        }
        // no spot outside the tower nearby — remove it as a last resort
        ped.discard();
    }
}
