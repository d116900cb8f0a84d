/*
 * Checks StateReset's per-world handling of static tables. Every 'S' and 'C' entry of the state
 * file must resolve through StateReset.field to a static Map or Collection, and every 'R' entry
 * must name a static field that is not final. The other two tests leave and join worlds through
 * the shared Host. They check that a server table's entry and the saved level come back only in
 * their own world, and that a client table keyed by entity id is empty once the client has left
 * and rejoined.
 */
package jp.valrotix.sandevistan.extra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;


import jp.valrotix.sandevistan.progress.ProgressAttachments;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Per-world state: the static tables named in /sandevistan_state.txt are put away per world and brought back. */
class StateResetTest {
    @Test
    void everyLineOfTheStateFileNamesAStaticTable() throws Exception {
        // Requires 'S' entries so the loop below cannot pass without checking anything.
        assertFalse(StateReset.entries('S').isEmpty());
        for (char side : new char[] {'S', 'C'}) {
            // Each entry holds a class name at index 1 and a field name at index 2.
            for (String[] e : StateReset.entries(side)) {
                Field f = StateReset.field(e[1], e[2]);
                assertNotNull(f, String.join(" ", e));
                // A null receiver reads the field as static.
                Object table = f.get(null);
                assertTrue(table instanceof Map || table instanceof Collection, String.join(" ", e));
            }
        }
        for (String[] e : StateReset.entries('R')) {
            // 'R' entries are looked up directly and must be static and not final, so they can be
            // assigned anew rather than cleared.
            Field f = Class.forName(e[1]).getDeclaredField(e[2]);
            assertTrue(Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()), String.join(" ", e));
        }
    }

    @Test
    void leavingAWorldPutsItsTablesAwayAndOnlyThatWorldGetsThemBack() {
        Host host = Host.shared();
        // contains on arrays compares by identity, so only this exact array counts as present.
        long[] alarm = {900_000, 900_000, Long.MAX_VALUE};
        ExtraEvents.ALARMS.add(alarm);
        // The player's current level is kept so the finally block can restore it.
        int level = ProgressAttachments.get(host.player).level();
        host.run("/cyber level set 7");
        try {
            host.run("leave");
            assertFalse(ExtraEvents.ALARMS.contains(alarm), "cleared on leaving");
            host.run("join another");
            assertFalse(ExtraEvents.ALARMS.contains(alarm), "another world does not get it");
            // A player in a different world shows level 1, not the 7 set above.
            assertTrue(host.run("hud").contains("LV 1"), "a new world's player starts at level 1");
            host.run("leave");
            host.run("join world");
            assertTrue(ExtraEvents.ALARMS.contains(alarm), "back in its own world");
            assertTrue(host.run("hud").contains("LV 7"), "the saved progress reaches the client on joining");
        } finally {
            ExtraEvents.ALARMS.remove(alarm);
            host.run("/cyber level set " + level);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theClientsTablesOfEntitiesAreClearedWhenItLeavesAWorld() throws Exception {
        Host host = Host.shared();
        host.run("tick 1");                       // the client is in the world
        Map<Integer, Integer> masks = (Map<Integer, Integer>) StateReset.field(
                "jp.valrotix.sandevistan.client.CyberMaskClient", "MASKS").get(null);
        // Puts the client player's id in the table so there is something for leaving to clear.
        masks.put(host.clientPlayer.getId(), 1);
        host.run("leave");
        assertTrue(masks.isEmpty());
        host.run("join world");
        host.run("tick 1");
        assertTrue(masks.isEmpty(), "ids of another world's entities never come back");
    }
}
