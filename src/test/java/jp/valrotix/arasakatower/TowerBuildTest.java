/*
 * Covers how towers come to stand: the creative tab lists the tower kit, and a kit builds a tower
 * over ticks before adding its guards and Yorinobu. The build, buildat, status and reset commands
 * are also tested. The helpers count blocks and find guards inside a tower's bounds, and each new
 * tower is read from the end of the level's tower list.
 */
package jp.valrotix.arasakatower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class TowerBuildTest {
    @AfterEach
    void leave() {
        TowerFixture.leave();
    }

    /**
     * Counts the blocks in the tower's bounding box through the host's count command. The corners
     * are cast to int, and the number is parsed out of its "blocks N" reply.
     */
    private static int blocks(Host host, TowerData.Tower tower) {
        AABB box = tower.placement.bounds();
        String out = host.run(String.format("count %d %d %d %d %d %d", (int) box.minX, (int) box.minY, (int) box.minZ,
                (int) box.maxX, (int) box.maxY, (int) box.maxZ));
        return Integer.parseInt(out.trim().replace("blocks ", ""));
    }

    private static List<ArasakaSoldierEntity> guards(Host host, TowerData.Tower tower) {
        // Only soldiers bound to this tower's id count, so guards of other towers nearby are left
        // out.
        return host.level.getEntitiesOfClass(ArasakaSoldierEntity.class, tower.placement.bounds(), s -> s.towerId() == tower.id);
    }

    private static TowerData.Tower last(Host host) {
        List<TowerData.Tower> towers = TowerData.get(host.level).towers();
        // The newest tower is taken as the last entry, so this must run straight after the build
        // that made it.
        return towers.get(towers.size() - 1);
    }

    @Test
    void theModsCreativeTabListsTheKit() {
        // Only the shared host is needed here, to have the registries loaded; no player reset.
        Host.shared();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("arasakatower", "main"));
        assertTrue(tab.getDisplayItems().stream().anyMatch(s -> s.is(ArasakaTowerMod.TOWER_KIT.get())));
    }

    @Test
    void aKitBuildsTheTowerOverTicksThenItsGuardsAndYorinobuAndIsUsedUpOnlyOutsideCreative() {
        Host host = TowerFixture.player();
        host.run("tp -4000.5 64 -4020.5");
        host.run("hold arasakatower:tower_kit 2");
        // Clicking the block at y 63 puts the tower's origin on the block above, at y 64. Of the
        // two kits held, one is used.
        String said = host.run("useon -4000 63 -4000");
        assertEquals(1, host.player.getMainHandItem().getCount());
        TowerData.Tower tower = last(host);
        assertEquals(new BlockPos(-4000, 64, -4000), tower.placement.origin());
        assertTrue(said.contains("build_started") && TowerBuilder.isBuilding(tower));

        host.tick(1);
        // After one tick some blocks already stand, but the tower is not built yet.
        int early = blocks(host, tower);
        assertTrue(early > 0 && !tower.built);
        // Eighteen more ticks, 19 in all, finish it and report built.
        String done = host.run("tick 18");
        assertTrue(tower.built && done.contains("message.arasakatower.built"));
        assertTrue(blocks(host, tower) > early);
        // Every blueprint guard spawns, and the tower's total matches that count.
        assertEquals(TowerBuilder.blueprint().guards.size(), guards(host, tower).size());
        assertEquals(tower.total, guards(host, tower).size());
        List<YorinobuEntity> yorinobu = host.level.getEntitiesOfClass(YorinobuEntity.class, tower.placement.bounds());
        assertEquals(1, yorinobu.size());
        assertEquals(TowerFixture.at(tower, TowerBuilder.blueprint().yorinobuPos), yorinobu.get(0).blockPosition());

        // In creative the kit is not used up, yet the tower still gets built.
        host.player.setGameModeFlags(true, false);
        host.run("useon -4000 63 -3000");
        assertEquals(1, host.player.getMainHandItem().getCount());
        host.tick(19);
        assertTrue(last(host).built);
    }

    @Test
    void theCommandsBuildReportAndRebuildATower() {
        Host host = TowerFixture.player();
        host.run("tp -4500.5 64 -4500.5");
        // With the player at -4500.5, the command floors the position, giving origin (-4501, 64,
        // -4501).
        host.run("/arasakatower build");
        TowerData.Tower here = last(host);
        assertEquals(new BlockPos(-4501, 64, -4501), here.placement.origin());
        // buildat reports result 1, and facing east maps to a counter-clockwise 90 rotation.
        assertTrue(host.run("/arasakatower buildat -5000 64 -4500 east").contains("result 1"));
        TowerData.Tower east = last(host);
        assertEquals(Rotation.COUNTERCLOCKWISE_90, east.placement.rotation());
        // 38 ticks are twice the 19 one build takes, and both towers stand by then.
        host.tick(38);
        assertTrue(here.built && east.built);

        assertTrue(host.run("/arasakatower status").contains("no_tower"));
        host.run("tp " + TowerFixture.xyz(TowerFixture.at(east, TowerBuilder.blueprint().lobbyReturn)));
        // Inside the east tower, status shows its id, 0 kills and its total.
        assertTrue(host.run("/arasakatower status").contains("message.arasakatower.status[" + east.id + ", 0, " + east.total));

        List<ArasakaSoldierEntity> first = guards(host, east);
        // One deadly player hit counts one kill.
        first.get(0).hurt(host.player.damageSources().playerAttack(host.player), 1.0E6F);
        assertEquals(1, east.killed);
        // Reset zeroes the kills, marks the tower unbuilt and restarts the build. Every old guard
        // is removed.
        assertTrue(host.run("/arasakatower reset").contains("message.arasakatower.reset"));
        assertTrue(east.killed == 0 && !east.built && TowerBuilder.isBuilding(east));
        assertTrue(first.stream().allMatch(ArasakaSoldierEntity::isRemoved));
        host.tick(19);
        assertTrue(east.built);
        assertEquals(east.total, guards(host, east).size());
        // The rebuilt guards are new entities, none of the ones from before.
        assertFalse(guards(host, east).contains(first.get(1)));
    }
}
