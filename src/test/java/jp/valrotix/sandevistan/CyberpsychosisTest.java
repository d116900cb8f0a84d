/*
 * Drives the cyberpsychosis meter through the shared Host. A player is loaded past their humanity
 * capacity with heavy implants. Pain Editor hits, world ticks and an immunoblocker then move the
 * meter, which is stored in persistent data under METER. Each test checks both the server value
 * from CyberpsychosisManager and the value CyberpsychosisClientState last received.
 * SurgeryTest.fresh resets the shared player after every test, so no test relies on another's
 * leftovers.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.client.CyberpsychosisClientState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class CyberpsychosisTest {
    /**
     * The persistent-data key that the tests write directly to set the meter to a chosen value
     * without a run of hits.
     */
    private static final String METER = "sandevistan.cyberpsychosis";

    /** Heavy implants, well past the capacity of the player's level. */
    private static ServerPlayer overloaded(Host host) {
        ServerPlayer p = SurgeryTest.fresh(host);
        // Every install must succeed, and together these five must exceed capacity, or Pain Editor
        // hits would add nothing to trace.
        for (Type type : List.of(Type.DAVID_SANDEVISTAN, Type.AXOLOTL, Type.QUANTUM_TUNER, Type.LARA_AVIS,
                Type.PAIN_EDITOR)) {
            assertTrue(CyberwareData.install(p, type, new ItemStack(type.item())));
        }
        assertTrue(CyberpsychosisManager.overload(p) > 0);
        return p;
    }

    /**
     * One use of the Pain Editor: a hit taken. Returns what it adds to the meter, by the overload
     * when it lands (the tick before may have paid the implants' XP: a level, more capacity).
     */
    private static float hit(Host host) {
        host.run("tick 1");
        ServerPlayer p = host.player;
        // Worked out after the tick, so it uses the capacity at the moment of the hit. For
        // example, an overload of 10 against a capacity of 20 gives 1 + 0.5 = 1.5, and any ratio
        // of 2 or more is capped at 3.
        float gain = Math.min(3.0F, 1.0F + (float) CyberpsychosisManager.overload(p) / CyberwareData.humanityCapacity(p));
        // Clears hurt immunity so the hit lands even right after the previous one; otherwise a
        // second hit would not count as a use.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().magic(), 1.0F);
        return gain;
    }

    @AfterEach
    void leaveAPlainPlayer() {
        SurgeryTest.fresh(Host.shared());
    }

    @Test
    void usingOverloadedCyberwareRaisesTheMeterAndTellsTheClient() {
        Host host = Host.shared();
        ServerPlayer p = overloaded(host);
        float gain = hit(host);
        assertEquals(gain, CyberpsychosisManager.progress(p), 1e-4);
        assertEquals(gain, CyberpsychosisClientState.progress(), 0.01);
        // Gains add up, so the client must follow the running total and not just the last hit.
        gain += hit(host);
        assertEquals(gain, CyberpsychosisClientState.progress(), 0.01);
    }

    @Test
    void atFullThePlayerTurnsIntoACyberpsychoAfterTheWarning() {
        Host host = Host.shared();
        ServerPlayer p = overloaded(host);
        // Any hit adds at least 1, so 99.5 plus one hit passes 100, and the meter is then held at
        // exactly 100.
        p.getPersistentData().putFloat(METER, 99.5F);
        hit(host);
        assertEquals(100.0F, CyberpsychosisManager.progress(p));
        assertEquals(100.0F, CyberpsychosisClientState.progress(), 0.01);
        assertTrue(p.inbox.contains("message.sandevistan.humanity_loss"));
        assertTrue(p.isAlive());

        // Waits out the warning; after 61 ticks the player is dead and a cyberpsycho tied to their
        // UUID is in the level.
        host.run("tick 61");
        assertFalse(p.isAlive());
        // Matches on the player-cyberpsycho flag and the source player's UUID; orElseThrow fails
        // the test if no such entity was made.
        CyberpsychoEntity psycho = StreamSupport.stream(host.level.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof CyberpsychoEntity c && c.isPlayerCyberpsycho()
                        && p.getUUID().equals(c.getSourcePlayerUuid().orElse(null)))
                .map(CyberpsychoEntity.class::cast).findFirst().orElseThrow();
        assertEquals("Player", psycho.getCustomName().getString());
        // The meter restarts at 0; the killing hit itself is one more Pain Editor use.
        assertTrue(CyberpsychosisManager.progress(p) <= 3.0F);
        assertEquals(CyberpsychosisManager.progress(p), CyberpsychosisClientState.progress(), 0.01);

        // Respawning yields a new ServerPlayer that keeps its implants and is no longer marked as
        // transforming.
        host.run("respawn");
        ServerPlayer respawned = host.player;
        assertNotSame(p, respawned);
        assertTrue(respawned.isAlive());
        assertTrue(CyberwareData.installed(respawned, Type.DAVID_SANDEVISTAN));
        assertFalse(CyberpsychosisManager.isTransforming(respawned));
        // The level is shared, so the cyberpsycho is removed to keep it out of later tests.
        psycho.discard();
    }

    @Test
    void daysSpentAtZeroDoNotComeOffProgressGainedLater() {
        Host host = Host.shared();
        ServerPlayer p = SurgeryTest.fresh(host);
        // Saved so the shared level's time can be put back at the end.
        long time = host.level.getDayTime();
        // Ticks at day 1 and then at day 6 while the meter is zero; decay counted from those days
        // must not later come off progress.
        host.level.setDayTime(24_000L);
        host.run("tick 200");
        host.level.setDayTime(6 * 24_000L);
        host.run("tick 200");
        // Set only after the days have passed, so the final ticks must leave exactly 30.
        p.getPersistentData().putFloat(METER, 30.0F);
        host.run("tick 200");
        host.level.setDayTime(time);
        assertEquals(30.0F, CyberpsychosisManager.progress(p));
    }

    @Test
    void anImmunoblockerLowersTheMeterAndRaisesCapacity() {
        Host host = Host.shared();
        ServerPlayer p = overloaded(host);
        // One immunoblocker takes 25 off, giving 60 - 25 = 35, and adds 50 to capacity.
        p.getPersistentData().putFloat(METER, 60.0F);
        int capacity = CyberwareData.humanityCapacity(p);
        host.run("hold immunoblocker");
        host.run("use");
        assertEquals(35.0F, CyberpsychosisManager.progress(p));
        assertEquals(35.0F, CyberpsychosisClientState.progress(), 0.01);
        assertEquals(capacity + 50, CyberwareData.humanityCapacity(p));
        // The item is used up.
        assertEquals(0, p.getInventory().countItem(SandevistanMod.IMMUNOBLOCKER.get()));
    }
}
