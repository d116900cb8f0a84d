/*
 * Runs each /cyber subcommand on the ready player and checks the stored progress through
 * ProgressAttachments. The final states are also compared with ProgressClient's copy on the
 * client. For example, level set 10 then add 2 gives level 12, with 11 attribute points and 11
 * perk points. Relic, attribute, skill and xp values are read back exactly as set.
 */
package jp.valrotix.sandevistan.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.client.ProgressClient;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/** /cyber: each subcommand changes the player's progress as it says, and the client gets the change. */
class CyberCommandsTest {

    @Test
    void cyberSubcommandsChangeProgressAndSyncIt() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/cyber reset");
        assertEquals(ProgressData.DEFAULT, ProgressAttachments.get(p));

        host.run("/cyber level set 10");
        host.run("/cyber level add 2");
        ProgressData d = ProgressAttachments.get(p);
        assertEquals(12, d.level());
        // At level 12, both the attribute pool and the perk pool hold 11.
        assertEquals(11, d.attributePoints());
        assertEquals(11, d.perkPoints());

        host.run("/cyber perk grant painkiller");
        assertTrue(ProgressAttachments.get(p).hasPerk("painkiller"));
        host.run("/cyber perk revoke painkiller");
        assertFalse(ProgressAttachments.get(p).hasPerk("painkiller"));

        host.run("/cyber relic add 4");
        host.run("/cyber attribute set 0 8");
        host.run("/cyber skill set shinobi 5");
        host.run("/cyber xp 50");
        d = ProgressAttachments.get(p);
        assertEquals(4, d.relicPoints());
        assertEquals(8, d.attribute(0));
        // The skill named shinobi is read back at rank index 1.
        assertEquals(5, d.skillRank(1));
        assertEquals(50, d.xp());

        // An unknown skill is refused and changes nothing.
        assertTrue(host.run("/cyber skill set nobody 9").contains("result 0"));
        // Comparing whole records shows the refused command changed no field, and the next line
        // shows the client holds the same data.
        assertEquals(d, ProgressAttachments.get(p));
        assertEquals(d, ProgressClient.current());

        host.run("/cyber reset");
        assertEquals(ProgressData.DEFAULT, ProgressAttachments.get(p));
        assertEquals(ProgressData.DEFAULT, ProgressClient.current());
    }
}
