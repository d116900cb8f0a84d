/*
 * Checks the wanted system on the shared host. /ncpd commands and a villager kill set the stars,
 * and the spawner answers with officers, cars, vans and then a MaxTac ship. The stars fade when
 * the player is left alone. The server's WantedAttachments data is compared with WantedClient's
 * private static fields, which are read by reflection, to show that the client's copy follows.
 * Spawn distances, the floor and invulnerability are undone in finally blocks because the host,
 * player and level are shared.
 */
package jp.valrotix.sandevistan.wanted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.UUID;

import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.MaxTacShipEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.client.WantedClient;
import jp.valrotix.sandevistan.config.SandeConfig;
import jp.valrotix.sandevistan.extra.MaxTacHunt;
import jp.valrotix.sandevistan.progress.PlayerReady;
import jp.valrotix.sandevistan.psycho.NamedPsychos;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Wanted: /ncpd, stars from a villager kill, police for the stars, MaxTac at five stars, escape, the client's copy. */
class WantedTest {

    /**
     * get(null) works only for a static field; the value comes back boxed, so the asserts compare
     * it as an object.
     */
    static Object client(String name) throws ReflectiveOperationException {
        Field f = WantedClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * The player's bounding box grown by 128 blocks each way; every count of ships, officers, cars
     * and vans searches it.
     */
    static AABB near(ServerPlayer p) {
        return p.getBoundingBox().inflate(128.0D);
    }

    /**
     * Counts only live ships whose offender is this player.
     */
    static int ships(ServerPlayer p) {
        return p.serverLevel().getEntitiesOfClass(MaxTacShipEntity.class, near(p),
                s -> s.isAlive() && p.getUUID().equals(s.offender())).size();
    }

    /** A flat floor under the player, as far out as police spawn (the game's terrain). */
    static void floor(Host host, BlockState state) {
        // One block past the farthest spawn distance so every spawn point has ground: a maximum of
        // 16 gives r = 17, a 35 by 35 square at y = -1.
        int r = WantedRules.spawnDistanceMax() + 1;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                host.level.setBlock(new BlockPos(x, -1, z), state, Block.UPDATE_ALL);
            }
        }
    }

    @Test
    void commandsAndAVillagerKillSetTheStarsAndTheClientSeesThem() throws ReflectiveOperationException {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/ncpd clear");
        host.run("/ncpd wanted set 3");
        assertEquals(3, WantedAttachments.get(p).stars());
        assertEquals(3, client("stars"));
        host.run("/ncpd clear");
        assertEquals(WantedData.CLEAR, WantedAttachments.get(p));
        assertEquals(0, client("stars"));

        // /ncpd maxtac jumps to five stars with the MaxTac flag and one ship; clearing removes the
        // ship.
        host.run("/ncpd maxtac");
        assertEquals(5, WantedAttachments.get(p).stars());
        assertTrue(WantedAttachments.get(p).maxtac());
        assertEquals(true, client("maxtac"));
        assertEquals(1, ships(p));
        host.run("/ncpd clear");
        assertEquals(0, ships(p));

        // One player kill of a villager on a clear record must give exactly the stars that
        // starsFor gives for one villager kill's points, at least one.
        String out = host.run("spawn minecraft:villager 2 0 2");
        LivingEntity villager = (LivingEntity) host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1")));
        villager.hurt(p.damageSources().playerAttack(p), 1.0E7F);
        villager.discard();
        assertEquals(WantedRules.starsFor(WantedRules.villagerKillPoints()), WantedAttachments.get(p).stars());
        assertTrue(WantedAttachments.get(p).stars() >= 1);
        assertEquals(WantedAttachments.get(p).stars(), client("stars"));
        host.run("/ncpd clear");
    }

    @Test
    void policeComeForTheStarsAndMaxTacAtFive() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        ServerLevel level = p.serverLevel();
        UUID id = p.getUUID();
        host.run("/ncpd clear");
        // Saved so the finally block can restore them for the other tests.
        int min = SandeConfig.SPAWN_DISTANCE_MIN.get(), max = SandeConfig.SPAWN_DISTANCE_MAX.get();
        // Police don't walk in the stand-in, so they arrive within sight range, as they would after driving in.
        SandeConfig.SPAWN_DISTANCE_MIN.set(12);
        SandeConfig.SPAWN_DISTANCE_MAX.set(16);
        floor(host, Blocks.COBBLESTONE.defaultBlockState());
        p.setInvulnerable(true);                          // the officers shoot back
        try {
            host.run("/ncpd wanted set 1");
            // Ten ticks let the spawner act on the new star level before counting.
            host.tick(10);
            int officers = WantedSpawner.officersOf(level, id, near(p));
            assertTrue(officers >= WantedRules.star1WaveMin() && officers <= WantedRules.star1WaveMax(), "officers " + officers);

            host.run("/ncpd wanted set 3");
            host.tick(10);
            // Three stars bring at most one car (none if cars(3) is 0) and one van with officers
            // riding as passengers.
            assertEquals(Math.min(1, WantedRules.cars(3)), WantedSpawner.carsOf(level, id, near(p)));
            assertEquals(1, WantedSpawner.vansOf(level, id, near(p)));
            assertTrue(level.getEntitiesOfClass(NcpdEntity.class, near(p), o -> id.equals(o.offender()) && o.isPassenger()).size() > 0);

            host.run("/ncpd wanted set 5");
            // Twenty ticks before the MaxTac delay ends there is no ship; 30 more ticks pass the
            // delay by 10, and then one ship hunts while the stars stay at five.
            host.tick(WantedRules.maxtacDelayTicks() - 20);
            assertEquals(0, ships(p));
            host.tick(30);
            assertTrue(WantedAttachments.get(p).maxtac());
            assertEquals(1, ships(p));
            assertEquals(5, WantedAttachments.get(p).stars());
        } finally {
            // Clears the record, restores the distances, removes the floor and heals the player to
            // full, even when an assert failed.
            host.run("/ncpd clear");
            SandeConfig.SPAWN_DISTANCE_MIN.set(min);
            SandeConfig.SPAWN_DISTANCE_MAX.set(max);
            floor(host, Blocks.AIR.defaultBlockState());
            p.setInvulnerable(false);
            p.setHealth(p.getMaxHealth());
        }
        // Reached only if the asserts passed: after clearing, no officer of this player is left in
        // range.
        assertEquals(0, WantedSpawner.officersOf(level, id, near(p)));
    }

    @Test
    void maxTacHuntsWildPsychosInTheCityButNotNamedOnes() {
        Host host = PlayerReady.host();
        host.run("tp 20000.5 0 20000.5");                // a city of its own, away from the others' tests
        try {
            // Generates a city; nearest gives its x and z, or null, and that point must lie inside
            // it.
            host.run("/cybercity");
            int[] city = CityGen.nearest(host.level, 20000, 20000);
            assertTrue(city != null && CityGen.inCity(host.level, city[0], city[1]));
            CyberpsychoEntity wild = (CyberpsychoEntity) SandevistanMod.CYBERPSYCHO.get().create(host.level);
            CyberpsychoEntity named = (CyberpsychoEntity) SandevistanMod.CYBERPSYCHO.get().create(host.level);
            wild.moveTo(city[0] + 0.5, 64, city[1] + 0.5, 0F, 0F);
            named.moveTo(city[0] + 0.5, 64, city[1] + 0.5, 0F, 0F);
            // Only the second psycho gets a named identity, and that is what sets the two apart
            // for MaxTacHunt.wild.
            NamedPsychos.apply(named, NamedPsychos.random(host.level.getRandom()));
            assertTrue(MaxTacHunt.wild(wild));
            assertFalse(MaxTacHunt.wild(named));
        } finally {
            // Returns the player to the origin even on failure, where the other tests expect him.
            host.run("tp 0.5 0 0.5");
        }
    }

    @Test
    void outOfSightTheStarsBlinkAndThenClear() throws ReflectiveOperationException {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/ncpd clear");
        p.setInvulnerable(true);                          // a death would clear the stars too
        try {
            host.run("/ncpd wanted set 1");
            // Ten ticks past the blink threshold the star is kept and the client blinks;
            // escapeClearTicks later the record is no longer wanted and the client shows 0 stars.
            host.tick(WantedRules.escapeBlinkTicks() + 10);
            assertEquals(1, WantedAttachments.get(p).stars());
            assertEquals(true, client("blinking"));
            host.tick(WantedRules.escapeClearTicks());
            assertFalse(WantedAttachments.get(p).wanted());
            assertEquals(0, client("stars"));
        } finally {
            p.setInvulnerable(false);
        }
    }
}
