/*
 * Checks city generation: /cybercity slum and /cybercity each add a City to CityGen.Data at the
 * player's spot, which later ticks build chunk by chunk and then populate with NPCs. Two further
 * checks run the slum and mega-city layouts directly, with no world. The helpers find the city
 * containing a point, list the non-player entities in its box, count them by registry path and
 * count blocks through the host's count command. The mega-city check removes its city afterwards,
 * so later ticks stop building it.
 */
package jp.valrotix.sandevistan.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Host;

/** /cybercity and /cybercity slum: a city laid out where the player stands, built over ticks and peopled. */
class CityTest {
    static CityGen.City cityAt(Host host, int x, int z) {
        // Returns the first city containing (x, z), or null if none does.
        for (CityGen.City c : CityGen.Data.get(host.level).cities) if (c.contains(x, z)) return c;
        return null;
    }

    static List<Entity> people(Host host, CityGen.City c) {
        // The box spans the city's size in x and z, from 8 below its y to 200 above.
        return host.level.getEntities((Entity) null, new AABB(c.x, c.y - 8, c.z, c.x + c.size(), c.y + 200, c.z + c.size()),
                e -> !(e instanceof ServerPlayer));
    }

    static long count(List<Entity> list, String path) {
        return list.stream().filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(path)).count();
    }

    static int blocks(Host host, int x1, int y1, int z1, int x2, int y2, int z2) {
        String out = host.run("count " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2);
        return Integer.parseInt(out.replaceAll("(?s).*blocks (\\d+).*", "$1"));
    }

    @Test
    void aSlumIsBuiltChunkByChunkAndThenPeopled() {
        Host host = Host.shared();
        host.player.teleportTo(20000.5, 0.0, 20000.5);
        assertTrue(host.run("/cybercity slum").contains("result 1"));
        CityGen.City c = cityAt(host, 20000, 20000);
        assertNotNull(c);
        // kind is 1 for a slum here and 2 for the cybercity below.
        assertEquals(1, c.kind);
        // Nothing stands when the command returns; building waits for ticks.
        assertEquals(0, blocks(host, c.x, c.y - 4, c.z, c.x + 111, c.y + 30, c.z + 111));

        host.run("tick 200");
        // After 200 ticks every chunk of the slum is in built, and its 112-block square holds over
        // 10000 blocks.
        assertEquals(c.chunks(), c.built.size());
        assertTrue(blocks(host, c.x, c.y - 4, c.z, c.x + 111, c.y + 30, c.z + 111) > 10000);
        assertTrue(c.populated);
        List<Entity> people = people(host, c);
        assertTrue(count(people, "civilian") >= 30);
        assertEquals(1, count(people, "ripperdoc"));
        assertEquals(1, count(people, "arms_dealer"));
        assertEquals(2, count(people, "ncpd"));
        people.forEach(Entity::discard);
    }

    @Test
    void theCybercityIsBuiltAroundThePlayerAndPeopledChunkByChunk() {
        Host host = Host.shared();
        host.player.teleportTo(-20000.5, 0.0, 20000.5);
        assertTrue(host.run("/cybercity").contains("result 1"));
        CityGen.City c = cityAt(host, -20000, 20000);
        assertNotNull(c);
        assertEquals(2, c.kind);
        host.run("tick 100");
        assertTrue(c.built.size() >= 10, "built chunks: " + c.built.size());
        assertTrue(blocks(host, -20100, c.y - 4, 19900, -19900, c.y + 60, 20100) > 5000);
        // Each tick builds what its time budget allows, so how far it got depends on the machine.
        List<Entity> people = people(host, c);
        // Ticks on in steps of 100, up to 10 more times, until a ripperdoc or arms dealer appears.
        for (int i = 0; i < 10 && count(people, "ripperdoc") + count(people, "arms_dealer") == 0; i++) {
            host.run("tick 100");
            people = people(host, c);
        }
        assertTrue(count(people, "civilian") > 0);
        assertTrue(count(people, "ripperdoc") + count(people, "arms_dealer") > 0, "shopkeepers");
        // Leaves the shared world as it was: the rest of this tile would go on building through every later test.
        people.forEach(Entity::discard);
        CityGen.Data.get(host.level).cities.remove(c);
    }

    @Test
    void everySlumPlotIsOneHouseBesideTheRoadNotAcrossIt() {
        // For each v where a plot starts (off(v) is 0) and fits in SIZE, the plot must end with
        // offset 7 at v + 7, and every column from v to v + 7 must have v's floors, so the plot
        // holds one house; e.g. v = 0 needs off(7) == 7.
        for (int v = 0; v + 7 < SlumLayout.SIZE; v++) {
            if (SlumLayout.off(v) != 0) continue;
            assertEquals(7, SlumLayout.off(v + 7), "plot from " + v);
            for (int x = v; x <= v + 7; x++) {
                // floors is compared with seed 1 and the other arguments at 0.
                assertEquals(SlumLayout.floors(1L, 0, 0, v, 0), SlumLayout.floors(1L, 0, 0, x, 0), "floors of the plot from " + v);
            }
        }
    }

    @Test
    void theMegaCitysAvenuesStartAtTheirFirstSampleNotAtTheTileCorner() {
        // For seeds 1 to 3, no segment of the net may start at (-1, -1).
        for (long seed = 1; seed <= 3; seed++) {
            for (MegaLayout.Seg s : new MegaLayout.Net(seed).segs) {
                assertFalse(s.ax() == -1 && s.az() == -1, "seed " + seed + ": " + s);
            }
        }
    }
}
