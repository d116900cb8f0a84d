/*
 * Checks the HUD through the host's hud command, which returns the text that was drawn. Each test
 * puts the shared player in the states that call for a layer, then asserts that the layer's text
 * is present or absent. Before each test no screen is open and the GUI is shown. Afterwards each
 * test undoes the deck, wanted level, held items and tutorial state it changed.
 */
package jp.valrotix.sandevistan.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.arasakatower.net.FadePayload;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.extra.Tutorial;
import jp.valrotix.sandevistan.gear.GrenadeType;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.phone.PhoneNet;
import jp.valrotix.sandevistan.progress.PerkState;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The HUD, drawn by the host's {@code hud} frame: each layer shows its text in the state that calls for it. */
class HudTest {
    private final standin.Host host = standin.Host.shared();

    /**
     * Runs before each test: an open screen or hideGui would change what hud draws.
     */
    @BeforeEach
    void inGame() {
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().options.hideGui = false;
    }

    @Test
    void statusLayersShowRamLevelXpWantedStaminaAndSlots() {
        CyberwareData.remove(host.player, CyberwareData.Type.SANDEVISTAN);
        host.run("/hack deck equip militech_paraline");
        // Two grants of 5 XP each, so the level and XP layer has something to show.
        host.run("/cyber xp 5");
        host.run("/cyber xp 5");
        host.run("/ncpd wanted set 3");
        // air_dash is granted three times and then its dash key is pressed.
        for (int i = 0; i < 3; i++) host.run("/cyber perk grant air_dash");
        host.run("key key.sandevistan.dash");
        String hud = host.run("hud");
        // RAM 8/8 comes with the Paraline deck; the last piece needs Z, X and C each on its own
        // line, the slots column.
        for (String shown : new String[] {"RAM 8/8", "LV ", "XP", "NCPD", "STAMINA ", "\nZ\nX\nC\n"}) {
            assertTrue(hud.contains(shown), shown + " in\n" + hud);
        }
        host.run("/ncpd clear");
        host.run("/hack deck clear");
        Minecraft.getInstance().options.hideGui = true;
        // With hideGui set, no layer is drawn at all.
        assertFalse(host.run("hud").contains("RAM"), "a hidden GUI draws no layer");
        Minecraft.getInstance().options.hideGui = false;
    }

    @Test
    void combatLayersShowAmmoSmartLockPerkCountersAndScan() {
        CyberwareData.remove(host.player, CyberwareData.Type.SANDEVISTAN);
        host.run("/hack deck equip militech_paraline");
        host.run("hold lexington");
        assertTrue(host.run("hud").contains("M-10AF LEXINGTON"));
        host.run("/cyber perk grant focus");
        host.run("/cyber perk grant focus");
        // Two frag grenades in hotbar slot 8 make the GRENADE counter show.
        host.player.getInventory().setItem(8, new ItemStack(PerkContent.grenade(GrenadeType.FRAG), 2));
        host.run("hold yukimura");
        // Focus left on and its next-allowed time are cleared, so the key press turns focus on.
        PerkState.of(host.player).focusActive = false;
        PerkState.of(host.player).focusNext = 0L;
        host.run("key key.sandevistan.focus");
        String hud = host.run("hud");
        for (String shown : new String[] {"HJKE-11 YUKIMURA", "SMART LOCK 0/", "SMART LINK", "GRENADE ", "FOCUS "}) {
            assertTrue(hud.contains(shown), shown + " in\n" + hud);
        }
        // The second press turns focus off again.
        host.run("key key.sandevistan.focus");
        host.run("key key.sandevistan.scan down");
        // The scan panel is drawn only while the key is held, so the frame is taken before the key
        // goes up and a later frame lacks it.
        hud = host.run("hud");
        host.run("key key.sandevistan.scan up");
        assertTrue(hud.contains("hud.sandevistan.scan.title") && hud.contains("hud.sandevistan.scan.trace"), hud);
        assertFalse(host.run("hud").contains("hud.sandevistan.scan.title"), "the scan panel goes with the key");
        host.run("/hack deck clear");
        host.player.getInventory().setItem(8, ItemStack.EMPTY);
        host.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void tutorialHintWaypointAndTowerFadeAreDrawn() {
        ServerPlayer p = host.player;
        // A ripperdoc 40 blocks east at the player's height gives the waypoint a distance of 40 m.
        String doc = host.run("spawn sandevistan:ripperdoc " + (p.getBlockX() + 40) + " " + p.getBlockY() + " " + p.getBlockZ());
        // The DONE flag is saved so it can be restored after the tutorial is replayed.
        boolean done = p.getPersistentData().getBoolean(Tutorial.DONE);
        p.getPersistentData().remove(Tutorial.DONE);
        p.getPersistentData().remove(Tutorial.STEP);
        Tutorial.begin(p);
        String hud = host.run("hud");
        assertTrue(hud.contains("tut.sandevistan.hint.1"), hud);
        assertTrue(Waypoint.active() && hud.contains("tut.sandevistan.ripperdoc  40 m"), hud);
        Waypoint.clear();
        // Stripping every non-digit from the spawn output leaves the id of the new ripperdoc.
        host.level.getEntity(Integer.parseInt(doc.replaceAll("\\D+", ""))).discard();
        p.getPersistentData().remove(Tutorial.STEP);
        p.getPersistentData().putBoolean(Tutorial.DONE, done);
        // Sends the restored tutorial state to the client.
        PhoneNet.sync(p);

        PacketDistributor.sendToPlayer(p, new FadePayload(2, 4, 2));
        // Three ticks in, the screen is held fully black; eight ticks later the fade is over.
        host.run("tick 3");
        assertTrue(host.run("hud").contains("[screen fill #FF000000]"), "held black fade");
        host.run("tick 8");
        assertFalse(host.run("hud").contains("[screen fill #FF000000]"), "faded back in");
    }
}
