/*
 * Drives the /hack command tree through the host and checks the resulting DeckState and inventory.
 * It also provides two helpers that the other hack tests use: fresh resets the shared player, and
 * count totals chips of one hack and class. The first test walks through equip, RAM setting and
 * clamping, give, insert, chip remove and deck clear. The second checks that bad input answers
 * "result 0", and that an installed operating-system implant blocks equipping a deck.
 */
package jp.valrotix.sandevistan.hack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckItems;
import jp.valrotix.sandevistan.cyberdeck.DeckState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class HackCommandTest {
    /** A deck left on would refuse other tests' operating-system implants. */
    @AfterEach
    void takeTheDeckOff() {
        DeckState.set(Host.shared().player, DeckState.EMPTY);
    }

    /** No deck, no chips, no operating-system implant, an empty inventory. */
    static ServerPlayer fresh(Host host) {
        // fresh resets and returns the one shared host player, so anything left over from an
        // earlier test is cleared here.
        ServerPlayer p = host.player;
        DeckState.set(p, DeckState.EMPTY);
        for (CyberwareData.Type type : CyberwareData.TYPES) {
            // Only operating-system implants are removed, since the second test shows these take
            // the slot a deck needs.
            if ("operating_system".equals(type.bodyPart())) CyberwareData.remove(p, type);
        }
        p.getInventory().clearContent();
        return p;
    }

    static int count(ServerPlayer p, String hack, int cls) {
        int n = 0;
        // Only the main inventory list is scanned, and stack counts are summed, so split stacks
        // all count.
        for (ItemStack s : p.getInventory().items) {
            if (hack.equals(ChipItem.hackOf(s)) && ChipItem.classOf(s) == cls) n += s.getCount();
        }
        return n;
    }

    @Test
    void hackCommandsChangeTheDeckState() {
        Host host = Host.shared();
        ServerPlayer p = fresh(host);

        assertTrue(host.run("/hack deck equip militech_paraline").contains("result 1"));
        DeckState s = DeckState.get(p);
        assertEquals("militech_paraline", s.deckId());
        assertEquals(List.of("", "", "", ""), s.hacks());
        // A freshly equipped deck starts with full RAM.
        assertEquals(CyberdeckLogic.maxRam(p), s.ram());

        host.run("/hack ram set 2.5");
        assertEquals(2.5f, DeckState.get(p).ram());
        // A value above the maximum is clamped to maxRam, not refused.
        host.run("/hack ram set 999");
        assertEquals(CyberdeckLogic.maxRam(p), DeckState.get(p).ram());

        host.run("/hack give ping 2");
        assertEquals(1, count(p, "ping", 2));
        // fresh emptied the inventory, so the given chip is in slot 0.
        HackLogic.insertChip(p, p.getInventory().items.get(0));
        assertEquals("ping:2", DeckState.get(p).hacks().get(0));

        // Removing a chip returns it to the inventory; the count stays at 1.
        assertTrue(host.run("/hack chip remove 0").contains("result 1"));
        assertEquals("", DeckState.get(p).hacks().get(0));
        assertEquals(1, count(p, "ping", 2));

        // The chip goes back in so that deck clear must return it as well.
        HackLogic.insertChip(p, p.getInventory().items.get(0));
        assertTrue(host.run("/hack deck clear").contains("result 1"));
        assertEquals(DeckState.EMPTY, DeckState.get(p));
        // The deck item and its chip come back.
        assertTrue(p.getInventory().contains(new ItemStack(DeckItems.itemFor("militech_paraline"))));
        assertEquals(1, count(p, "ping", 2));
    }

    @Test
    void hackCommandsRefuseWhatTheCodeRefuses() {
        Host host = Host.shared();
        ServerPlayer p = fresh(host);

        String out = host.run("/hack give no_such_hack 1");
        assertTrue(out.contains("unknown quickhack: no_such_hack") && out.contains("result 0"));
        assertEquals(0, count(p, "no_such_hack", 1));
        assertTrue(host.run("/hack deck equip no_such_deck").contains("result 0"));
        assertTrue(host.run("/hack deck clear").contains("result 0"));
        host.run("/hack deck equip militech_paraline");
        // Slot 3 is empty on a new deck, so removing from it fails.
        assertTrue(host.run("/hack chip remove 3").contains("result 0"));
        host.run("/hack deck clear");
        // This drops the returned deck item so the implant check starts from an empty inventory.
        p.getInventory().clearContent();

        // An operating-system implant holds the slot a deck would take.
        CyberwareData.Type os = CyberwareData.Type.SANDEVISTAN;
        assertTrue(CyberwareData.install(p, os, new ItemStack(os.item())));
        try {
            assertTrue(host.run("/hack deck equip militech_paraline").contains("result 0"));
            assertEquals("", DeckState.get(p).deckId());
        } finally {
            CyberwareData.remove(p, os);
        }
    }
}
