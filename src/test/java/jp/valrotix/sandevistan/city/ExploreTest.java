package jp.valrotix.sandevistan.city;

import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.client.AvTrafficClient;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Exploring: new regions roll for a city, and the client hears when the player is in one. */
class ExploreTest {
    @Test
    void aPlayerInANewRegionGetsACityAsTheRollSays() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        CityGen.Data data = CityGen.Data.get(host.level);
        int cities = data.cities.size();
        int x = 100_000;
        for (int i = 0; i < 80 && data.cities.size() == cities; i++) {
            x += 4096;                            // a region far from every city so far
            p.teleportTo(x + 0.5, 0.0, 100_000.5);
            p.tickCount = 199;                    // the roll comes once every 400 ticks
            host.run("tick 1");
        }
        assertTrue(data.cities.size() > cities, "some region rolled a city or a slum");
        CityGen.City c = data.cities.get(data.cities.size() - 1);
        // Chunks near a player build first (Night City's own take the rest of the budget), so the
        // player walks over to it.
        p.teleportTo(c.x + c.size() / 2.0, 0.0, c.z + c.size() / 2.0);
        for (int i = 0; i < 100 && c.built.isEmpty(); i++) host.run("tick 20");
        assertTrue(c.built.size() > 0, "it is being built");
        CityGen.Data.get(host.level).cities.subList(cities, data.cities.size()).clear();   // not for later tests to build on
    }

    @Test
    void theClientIsToldWhenThePlayerEntersAndLeavesACity() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        host.run("tick 100");
        int[] city = CityGen.nearest(host.level, p.getBlockX(), p.getBlockZ());
        p.teleportTo(city[0] + 0.5, 0.0, city[1] + 0.5);
        host.run("tick 40");                      // the psycho fx payload carries it
        assertTrue(AvTrafficClient.inCity);
        p.teleportTo(-900_000.5, 0.0, 0.5);
        host.run("tick 40");
        assertTrue(!AvTrafficClient.inCity);
    }
}
