/*
 * Tests the breach mini-game end to end through the shared test host. startBreach gives a reset
 * player a deck, RAM and the breach chip, uploads it at a spawned mob and ticks the upload through
 * until the client shows a BreachScreen. The tests read the screen's private grid, target and
 * buffer by reflection. They find a winning pick sequence by a depth-first search over
 * BreachGame's own rules, then submit it, submit a losing sequence, or cancel. Each case checks
 * that the screen closes and what the last action-bar message says.
 */
package jp.valrotix.sandevistan.hack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.client.BreachScreen;
import jp.valrotix.sandevistan.cyberdeck.DeckState;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class BreachTest {
    /** A deck left on would refuse other tests' operating-system implants. */
    @AfterEach
    void takeTheDeckOff() {
        DeckState.set(Host.shared().player, DeckState.EMPTY);
    }

    /** The breach quickhack: the one whose upload opens the breach mini-game. */
    static final String BREACH = "breach";

    /** Uploads the breach hack on a fresh mob and runs it out; the client then shows the board. */
    static BreachScreen startBreach(Host host) {
        // fresh empties the deck and the inventory, so the chip inserted below lands in an empty
        // deck.
        ServerPlayer p = HackCommandTest.fresh(host);
        host.run("/hack deck equip militech_paraline");
        // HackCommandTest shows that 999 is clamped to the deck's maximum, which fills the RAM so
        // the upload is not refused for cost.
        host.run("/hack ram set 999");
        HackLogic.insert(p, ChipItem.create(BREACH, 0), -1);
        LivingEntity mob = ScanUploadTest.spawn(host, "sandevistan:ncpd");
        try {
            HackNetwork.UploadRequest req = new HackNetwork.UploadRequest(mob.getId(), BlockPos.ZERO, 0);
            PacketDistributor.sendToServer(req);
            // An empty queue right after the request means the upload was refused. The case
            // handled here is the cooldown left by an earlier breach on the shared player, so the
            // code waits out the full cooldown and sends the same request again.
            if (HackLogic.queueSize(p) == 0) {
                // Still cooling down from an earlier breach.
                host.tick(HackRegistry.get(BREACH).cooldownTicks());
                PacketDistributor.sendToServer(req);
            }
            // Ticking the class-0 upload time completes the upload, and the server then opens the
            // breach board on the client.
            host.tick(HackRegistry.get(BREACH).uploadTicks(0));
        } finally {
            // The mob goes in a finally block so it never lingers in the shared level. The screen
            // is already open by this point, so removing the mob does not affect the check below.
            mob.discard();
        }
        // This returns null rather than failing, and the callers assert on it.
        return Minecraft.getInstance().screen instanceof BreachScreen s ? s : null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(BreachScreen screen, String name) throws ReflectiveOperationException {
        Field f = BreachScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(screen);
    }

    /** A legal pick sequence (as the screen allows them) that holds the target pair, by search. */
    static List<Integer> solve(List<String> grid, List<String> target, int buffer, List<Integer> picks) {
        // The match is checked before the length bound, so a sequence that exactly fills the
        // buffer still counts as a solution.
        if (BreachGame.matches(picks, grid, target, buffer)) return picks;
        // Sequences never grow past the buffer. Cells are tried in ascending order, so the result
        // is the first found in depth-first order, not necessarily the shortest.
        if (picks.size() >= buffer) return null;
        for (int cell = 0; cell < BreachGame.CELLS; cell++) {
            if (!BreachGame.canPick(picks, cell)) continue;
            // Each branch gets its own copy, so sibling branches never see each other's picks, and
            // the immutable List.of() start is never modified.
            List<Integer> next = new ArrayList<>(picks);
            next.add(cell);
            List<Integer> found = solve(grid, target, buffer, next);
            if (found != null) return found;
        }
        return null;
    }

    static String lastClientMessage() {
        List<String> inbox = Minecraft.getInstance().player.inbox;
        // The newest message is the last entry. An empty inbox makes get(-1) throw.
        return inbox.get(inbox.size() - 1);
    }

    @Test
    void aBreachOpensWithAGridAndAMatchingSubmitWins() throws Exception {
        Host host = Host.shared();
        BreachScreen screen = startBreach(host);
        assertNotNull(screen);
        List<String> grid = field(screen, "grid");
        List<String> target = field(screen, "target");
        int buffer = field(screen, "buffer");
        // The grid holds one code string per cell.
        assertEquals(BreachGame.CELLS, grid.size());
        assertEquals(2, target.size());

        List<Integer> picks = solve(grid, target, buffer, List.of());
        PacketDistributor.sendToServer(new HackNetwork.BreachSubmit(picks));
        // A judged submit closes the client's breach screen.
        assertNull(Minecraft.getInstance().screen);
        assertEquals("[action bar] message.sandevistan.hack.done", lastClientMessage());
        // Only one submit counts.
        PacketDistributor.sendToServer(new HackNetwork.BreachSubmit(picks));
        // The last message is still the win message, so the repeated submit produced no
        // interrupted message.
        assertEquals("[action bar] message.sandevistan.hack.done", lastClientMessage());
    }

    @Test
    void aNonMatchingSubmitFailsAndACancelEndsTheBreach() {
        Host host = Host.shared();
        assertNotNull(startBreach(host));
        // A single cell never holds the two-code target.
        PacketDistributor.sendToServer(new HackNetwork.BreachSubmit(List.of(0)));
        assertNull(Minecraft.getInstance().screen);
        assertEquals("[action bar] message.sandevistan.hack.interrupted", lastClientMessage());

        // startBreach waits out any cooldown the first breach left before uploading again.
        assertNotNull(startBreach(host));
        PacketDistributor.sendToServer(new HackNetwork.BreachCancel());
        assertNull(Minecraft.getInstance().screen);
        assertEquals("[action bar] message.sandevistan.hack.interrupted", lastClientMessage());
    }
}
