/*
 * Checks how quickhack chips enter and leave the four deck slots. The paths covered are using a
 * chip from the hand, the status screen's ChipInsert and SlotRequest packets, and HackLogic.insert
 * refusing a chip with no deck, with a class below the hack's minimum, or on an occupied slot.
 * Slots read as "hack:class" strings, with "" for an empty slot. Changes are checked both on the
 * server's DeckState and on the client's ScanClient copy.
 */
package jp.valrotix.sandevistan.hack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.client.ScanClient;
import jp.valrotix.sandevistan.cyberdeck.DeckState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ChipTest {
    /** A deck left on would refuse other tests' operating-system implants. */
    @AfterEach
    void takeTheDeckOff() {
        DeckState.set(Host.shared().player, DeckState.EMPTY);
    }

    @Test
    void aUsedChipTakesTheFirstFreeSlotAndTheStatusScreenMovesChips() {
        Host host = Host.shared();
        ServerPlayer p = HackCommandTest.fresh(host);
        host.run("/hack deck equip militech_paraline");

        p.setItemInHand(InteractionHand.MAIN_HAND, ChipItem.create("ping", 1));
        // Using the held chip puts it in the first free slot, here slot 0, and consumes the stack
        // from the hand.
        host.run("use");
        assertEquals(List.of("ping:1", "", "", ""), DeckState.get(p).hacks());
        assertTrue(p.getMainHandItem().isEmpty());
        // The client's scan HUD got the new slots through HackSync.
        assertEquals(List.of("ping:1", "", "", ""), ScanClient.slots());

        // The status screen: a chip in inventory slot 9 into deck slot 2, then slot 0 out again.
        p.getInventory().setItem(9, ChipItem.create("short_circuit", 3));
        // ChipInsert names the inventory slot first and the deck slot second.
        PacketDistributor.sendToServer(new HackNetwork.ChipInsert(9, 2));
        assertEquals(List.of("ping:1", "", "short_circuit:3", ""), DeckState.get(p).hacks());
        assertTrue(p.getInventory().getItem(9).isEmpty());

        // SlotRequest with true takes slot 0's chip out, and the count below shows it returned to
        // the inventory.
        PacketDistributor.sendToServer(new HackNetwork.SlotRequest(0, true));
        assertEquals(List.of("", "", "short_circuit:3", ""), DeckState.get(p).hacks());
        assertEquals(1, HackCommandTest.count(p, "ping", 1));
        assertEquals(List.of("", "", "short_circuit:3", ""), ScanClient.slots());
    }

    @Test
    void aChipIsRefusedWithoutADeckBelowItsClassOrOnATakenSlot() {
        Host host = Host.shared();
        ServerPlayer p = HackCommandTest.fresh(host);
        ItemStack chip = ChipItem.create("ping", 0);
        // A refused insert returns false and leaves the stack's count at 1; here the refusal is
        // because there is no deck yet.
        assertTrue(!HackLogic.insert(p, chip, -1) && chip.getCount() == 1);

        host.run("/hack deck equip militech_paraline");
        // Memory wipe starts at class 2.
        ItemStack low = ChipItem.create("memory_wipe", 1);
        assertTrue(!HackLogic.insert(p, low, -1) && low.getCount() == 1);

        // Slot 1 is requested explicitly, whereas -1 leaves the choice to the code.
        assertTrue(HackLogic.insert(p, chip, 1));
        ItemStack other = ChipItem.create("lure", 0);
        // Slot 1 now holds ping, so lure is refused, its stack is kept, and the slots stay
        // unchanged.
        assertTrue(!HackLogic.insert(p, other, 1) && other.getCount() == 1);
        assertEquals(List.of("", "ping:0", "", ""), DeckState.get(p).hacks());
    }
}
