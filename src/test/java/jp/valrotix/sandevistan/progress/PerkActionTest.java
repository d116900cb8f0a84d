/*
 * Sends PerkNet.Action packets and checks the server's live PerkState, along with the client's
 * flag bits read reflectively from PerkClient. Focus needs at least 10 stamina, dash and slide set
 * future end times, and overclock needs a cyberdeck. Flags reach the client only when the state is
 * pushed, so the test ticks and sends a double jump to trigger a push before reading them. A
 * second test checks that air Kerenzikov's no-gravity does not survive leaving and rejoining.
 */
package jp.valrotix.sandevistan.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.client.PerkClient;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.network.ActivateKereznikovPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Perk actions: the client's action codes reach PerkEffects.onAction and the state comes back to the client. */
class PerkActionTest {

    static int clientFlags() throws ReflectiveOperationException {
        Field state = PerkClient.class.getDeclaredField("state");
        state.setAccessible(true);
        // The client state is a static int array, and S_FLAGS picks the entry tested with the
        // F_FOCUS and F_OVERCLOCK masks.
        return ((int[]) state.get(null))[PerkNet.S_FLAGS];
    }

    static void act(int action, int arg) {
        PacketDistributor.sendToServer(new PerkNet.Action(action, arg));
    }

    @Test
    void actionCodesReachThePerkStateAndItComesBack() throws ReflectiveOperationException {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/cyber reset");
        host.run("/cyber perk grant focus");
        host.run("/cyber perk grant overclock");
        host.run("hold lexington");
        DeckState.set(p, DeckState.EMPTY);
        // s is read again after each action, so the asserts below see the server's changes on this
        // same object.
        PerkState s = PerkEffects.st(p);
        // The time is taken before any action, so dashUntil and slideUntil must end later than it.
        long now = p.level().getGameTime();

        act(PerkNet.A_STAMINA, 55);                       // stamina reported in tenths
        assertEquals(5.5F, s.stamina);
        act(PerkNet.A_FOCUS, 0);                          // refused below 10 stamina
        assertFalse(s.focusActive);
        // 1000 tenths give 100 stamina, well above focus's minimum.
        act(PerkNet.A_STAMINA, 1000);
        act(PerkNet.A_FOCUS, 0);
        assertTrue(s.focusActive);
        host.tick(1);
        act(PerkNet.A_DOUBLE_JUMP, 0);                    // pushes the state again
        assertTrue((clientFlags() & PerkNet.F_FOCUS) != 0);
        act(PerkNet.A_FOCUS, 0);                          // a second toggle ends it
        assertFalse(s.focusActive);
        host.tick(1);
        act(PerkNet.A_DOUBLE_JUMP, 0);
        assertEquals(0, clientFlags() & PerkNet.F_FOCUS);

        // A dash with argument 1 marks the air dash as used.
        act(PerkNet.A_DASH, 1);
        assertTrue(s.airDashUsed);
        assertTrue(s.dashUntil > now);
        act(PerkNet.A_SLIDE, 0);
        assertTrue(s.slideUntil > now);

        act(PerkNet.A_OVERCLOCK, 0);                      // no cyberdeck: nothing happens
        assertFalse(s.overclock);
        // A deck with no RAM and no hacks is enough for overclock to start.
        DeckState.set(p, new DeckState("militech_paraline", 0F, java.util.List.of()));
        act(PerkNet.A_OVERCLOCK, 0);
        assertTrue(s.overclock);
        host.tick(1);
        act(PerkNet.A_DOUBLE_JUMP, 0);
        assertTrue((clientFlags() & PerkNet.F_OVERCLOCK) != 0);
        act(PerkNet.A_OVERCLOCK, 0);
        host.tick(1);
        // The second toggle ends overclock, and the check runs after a tick.
        assertFalse(s.overclock);
        DeckState.set(p, DeckState.EMPTY);
        host.run("/cyber reset");
    }

    @Test
    void airKerenzikovLeavesNoWeightlessnessBehindALogOut() {
        Host host = PlayerReady.host();
        CyberwareData.Type keren = CyberwareData.Type.KEREZNIKOV;
        host.run("/cyber perk grant air_kerenzikov");
        CyberwareData.install(host.player, keren, new ItemStack(keren.item()));
        act(PerkNet.A_STAMINA, 1000);
        PacketDistributor.sendToServer(new ActivateKereznikovPayload());
        host.tick(1);
        // Activating Kerenzikov with the perk and implant turns gravity off within one tick.
        assertTrue(host.player.isNoGravity());
        host.run("leave");
        host.run("join world");
        host.tick(5);
        // Five ticks after rejoining, gravity is back on.
        assertFalse(host.player.isNoGravity());
        // The implant and progress are reset because the host player is shared with other tests.
        CyberwareData.remove(host.player, keren);
        host.run("/cyber reset");
    }
}
