package jp.valrotix.sandevistan.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.client.AvTrafficClient;
import jp.valrotix.sandevistan.phone.PhoneNet;
import jp.valrotix.sandevistan.wanted.WantedAttachments;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Exploring: new regions roll for a city; Night City's terminals carry the player between them. */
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
    void aTappedTerminalLetsThePhoneTravelToAnotherTerminal() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        host.run("tick 100");                     // Night City is placed by now
        CityGen.City nc = null;
        for (CityGen.City c : CityGen.Data.get(host.level).cities) {
            if (nc == null && c.kind == 2 && MegaLayout.nc(c.seed) && MegaLayout.travelPoints(c.seed).length > 1) nc = c;
        }
        assertNotNull(nc);
        WantedAttachments.set(p, jp.valrotix.sandevistan.wanted.WantedData.CLEAR);
        int[][] terminals = MegaLayout.travelPoints(nc.seed);
        int packed = MegaLayout.tile(nc.seed) << 8 | 1;
        p.teleportTo(nc.x + terminals[0][0] + 2.5, nc.y, nc.z + terminals[0][1] + 0.5);

        p.getPersistentData().remove("sande_term_until");
        PacketDistributor.sendToServer(new PhoneNet.Action(PhoneNet.TRAVEL, packed));
        assertEquals(nc.x + terminals[0][0] + 2.5, p.getX(), "no travel without a tapped terminal");

        PacketDistributor.sendToServer(new PhoneNet.Action(PhoneNet.TAP, 0));
        assertTrue(p.getPersistentData().getLong("sande_term_until") > host.level.getGameTime());
        PacketDistributor.sendToServer(new PhoneNet.Action(PhoneNet.TRAVEL, packed));
        for (int i = 0; i < 60 && p.distanceToSqr(nc.x + terminals[1][0], nc.y, nc.z + terminals[1][1]) > 9; i++) {
            host.run("tick 20");                  // the landing waits until its area is built
        }
        assertTrue(p.distanceToSqr(nc.x + terminals[1][0], nc.y, nc.z + terminals[1][1]) <= 9, "the player landed by terminal 1");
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
