/*
 * Drives the mods' screens through the Host's commands (hold, use, useon, key, interact, click,
 * slot, screen, hud). Each test checks which screen opens and what state a press changes on the
 * server side. Every test starts with no screen open and puts back what it changed (implants,
 * deck, progress, spawned entities), because all of them share one player and one level. Click
 * positions come from the fixed layout offsets in the comments plus label widths measured with the
 * client font, so they move whenever a label's width does.
 */
package jp.valrotix.sandevistan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.arasakatower.client.DialogueScreen;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.SurgeryMenu;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.Lifepath;
import jp.valrotix.sandevistan.hack.ChipItem;
import jp.valrotix.sandevistan.progress.PerkLayout;
import jp.valrotix.sandevistan.progress.PerkTrees;
import jp.valrotix.sandevistan.progress.ProgressAttachments;
import jp.valrotix.sandevistan.progress.ProgressData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mods' screens open the way the game opens them, list their buttons, and a press acts. */
class ScreensTest {
    private final standin.Host host = standin.Host.shared();

    @BeforeEach
    void noScreen() {
        // Clears any screen a previous test left open, so each instanceOf check sees only what
        // this test opened.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Example: a player at (10, 64, -3) with dx 2 gives "12 64 -3", a spot beside the player for
     * spawn commands.
     */
    private String near(ServerPlayer p, int dx) {
        return (p.getBlockX() + dx) + " " + p.getBlockY() + " " + p.getBlockZ();
    }

    @Test
    void surgeryTableOpensTheSurgeryScreenAndASlotClickInstalls() {
        ServerPlayer p = host.player;
        // With KIROSHI removed first, the install assertion can only pass because of the two slot
        // clicks.
        CyberwareData.remove(p, CyberwareData.Type.KIROSHI);
        host.run("hold surgery_table");
        // Aims at the block one below the player and three along x, so the table goes on the floor
        // beside it.
        String floor = (p.getBlockX() + 3) + " " + (p.getBlockY() - 1) + " " + p.getBlockZ();
        host.run("useon " + floor);
        host.run("useon " + floor);
        // The client screen and the server container menu must both be the surgery ones before any
        // slot is clicked.
        assertInstanceOf(SurgeryScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(SurgeryMenu.class, p.containerMenu);
        p.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(CyberwareData.Type.KIROSHI.item()));
        // Counts up from 0 to the first menu slot whose body category is KIROSHI's; the loop has
        // no bound, so such a slot must exist.
        int body = 0;
        while (SurgeryMenu.bodyCategoryForSlot(body) != SurgeryMenu.bodySlot(CyberwareData.Type.KIROSHI)) body++;
        // The menu index 48 + 5 is paired with inventory index 5 above, so the player's inventory
        // slots start at menu index 48; clicking the body slot next places the carried implant.
        host.run("slot " + (48 + 5));
        host.run("slot " + body);
        assertTrue(CyberwareData.installed(p, CyberwareData.Type.KIROSHI));
        // Closes the menu and uninstalls the implant so the shared player is left as it was.
        host.run("close");
        CyberwareData.remove(p, CyberwareData.Type.KIROSHI);
    }

    @Test
    void phoneAppsSwitchAndTheLifepathPickerSendsTheChoice() {
        ServerPlayer p = host.player;
        host.run("hold fixer_phone");
        host.run("use");
        assertInstanceOf(PhoneScreen.class, Minecraft.getInstance().screen);
        // The screen command returns the open screen's text; the home view lists the jobs app by
        // its translation key.
        String home = host.run("screen");
        assertTrue(home.contains("phone.sandevistan.app.jobs"), home);
        // Presses button 0; the app view no longer lists the jobs key and shows a back arrow.
        host.run("click 0");
        String app = host.run("screen");
        assertFalse(app.contains("phone.sandevistan.app.jobs"), app);
        assertTrue(app.contains("←"), app);

        // Clearing the chosen, declined and last-asked entries lets Lifepath.prompt open the
        // picker again.
        p.getPersistentData().remove(Lifepath.KEY);
        p.getPersistentData().remove(Lifepath.DECLINED);
        p.getPersistentData().remove("sande_lp_asked");
        Lifepath.prompt(p);
        assertInstanceOf(LifepathScreen.class, Minecraft.getInstance().screen);
        assertTrue(host.run("screen").contains("lifepath.sandevistan.skip"));
        // Presses button 0, taken to be skip; Lifepath.chosen must then be true for the server's
        // player.
        host.run("click 0");
        assertTrue(Lifepath.chosen(p), "the skip reached the server");
    }

    @Test
    void panelsShopAndTowerDialogueOpenAndActOnAPress() {
        ServerPlayer p = host.player;
        host.run("key key.sandevistan.cyberware_status");
        assertInstanceOf(CyberwareStatusScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);

        int id = Integer.parseInt(host.run("spawn sandevistan:ripperdoc " + near(p, 2)).replaceAll("\\D+", ""));
        host.run("interact " + id);
        assertInstanceOf(ShopScreen.class, Minecraft.getInstance().screen);
        // A million eddies keeps any listed item affordable, so a failed buy points to the press
        // and not to the funds.
        Eddies.add(p, 1_000_000);
        // The scan below presses at x 400 and y = 44, 55, … 264, at most 21 presses, and stops at
        // the first change in balance.
        long before = Eddies.balance(p);
        // The rows sit below the group tabs, right of them; the first press that lands buys.
        for (int y = 44; y < 266 && Eddies.balance(p) == before; y += 11) host.run("click 400 " + y);
        assertTrue(Eddies.balance(p) < before, "a row press buys");
        Minecraft.getInstance().setScreen(null);

        host.level.getEntity(id).discard();

        id = Integer.parseInt(host.run("spawn arasakatower:yorinobu " + near(p, 3)).replaceAll("\\D+", ""));
        host.run("interact " + id);
        assertInstanceOf(DialogueScreen.class, Minecraft.getInstance().screen);
        // Two presses advance the dialogue two lines.
        host.run("click");
        host.run("click");
        // drawnText is static and collects all drawn text, so it is emptied first and the check
        // sees only the next frame.
        GuiGraphics.drawnText.clear();
        Minecraft.getInstance().screen.render(new GuiGraphics(), 0, 0, 0.0F);
        assertTrue(GuiGraphics.drawnText.contains("2 / " + DialogueScreen.LINES), "two presses move to line 2");
        Minecraft.getInstance().setScreen(null);
        host.level.getEntity(id).discard();
    }

    @Test
    void statusScreenQuickhackTabSlotsAChipAndASlotPressTakesItOut() {
        ServerPlayer p = host.player;
        // Empties the deck, removes every operating-system implant and clears the inventory, so
        // the equip and give commands start from nothing.
        DeckState.set(p, DeckState.EMPTY);
        for (CyberwareData.Type type : CyberwareData.TYPES) {
            if ("operating_system".equals(type.bodyPart())) CyberwareData.remove(p, type);
        }
        p.getInventory().clearContent();
        host.run("/hack deck equip militech_paraline");
        host.run("/hack give ping 2");
        host.run("key key.sandevistan.cyberware_status");
        assertInstanceOf(CyberwareStatusScreen.class, Minecraft.getInstance().screen);
        try {
            // 480x270: the panel starts at (6, 5); the tabs run from x 14 at y 26, each its label
            // plus 14 wide, 4 apart. The third is Quick Hack.
            Font f = Minecraft.getInstance().font;
            // Each tab is its label plus 14 wide with a gap of 4, so each earlier tab adds width +
            // 18; the final +2 lands inside the third tab. Labels 30 and 36 wide give 14 + 48 + 54
            // + 2 = 118.
            int quickhack = 14 + f.width(Component.translatable("screen.sandevistan.tab.status")) + 18
                    + f.width(Component.translatable("screen.sandevistan.tab.growth")) + 18 + 2;
            host.run("click " + quickhack + " 30");
            // Its chip rows start at (244, 71) on the right, the deck's slots at (18, 71), 22 square.
            host.run("click 350 80");
            assertEquals("ping:2", DeckState.get(p).hacks().get(0), "a chip row press slots the chip");
            // (25, 80) lies in the first deck slot, 22 square from (18, 71), that is x 18 to 40
            // and y 71 to 93.
            host.run("click 25 80");
            assertEquals("", DeckState.get(p).hacks().get(0), "a slot press sends SlotRequest, which takes it out");
            // The removed chip is expected back in inventory slot 0.
            assertEquals("ping", ChipItem.hackOf(p.getInventory().items.get(0)));
        } finally {
            // (20, 30) presses the first tab again so the screen is left on Status, then the deck
            // is emptied whatever failed.
            host.run("click 20 30");
            DeckState.set(p, DeckState.EMPTY);
        }
    }

    @Test
    void mapRightClickSetsTheWaypointAndASecondOneClearsIt() {
        // With no waypoint set, the first right click sets one instead of clearing it.
        Waypoint.clear();
        host.run("key key.sandevistan.map");
        MapScreen map = assertInstanceOf(MapScreen.class, Minecraft.getInstance().screen);
        // The third argument is the mouse button, 1 being the right button.
        host.run("click 340 135 1");
        assertTrue(Waypoint.active());
        // The world x is the map centre plus the click's offset from the map area's middle,
        // divided by scale. Example: mx0 100, mw 200, scale 2 and cx 0 give (340 - 100 - 100) / 2
        // = 70.
        assertEquals(map.cx + (340 - map.mx0() - map.mw() / 2.0) / map.scale, Waypoint.x, 1e-6);
        assertEquals(map.cz + (135 - map.my0() - map.mh() / 2.0) / map.scale, Waypoint.z, 1e-6);
        Minecraft.getInstance().setScreen(null);
        // With the screen closed, the HUD text must carry the marker's key.
        assertTrue(host.run("hud").contains("map.sandevistan.marker"), "the HUD points at it");
        Minecraft.getInstance().setScreen(map);
        // The same spot now holds the marker, so this right click clears it.
        host.run("click 340 135 1");
        assertFalse(Waypoint.active(), "a right click on the marker clears it");
    }

    @Test
    void aPerkNodeClickedOnTheStatusScreenIsBoughtAndThenRefunded() {
        ServerPlayer p = host.player;
        // The whole progress record is kept so the finally block can restore it, undoing the
        // level, attribute and perk changes.
        ProgressData kept = ProgressAttachments.get(p);
        host.run("/cyber level set 10");          // perk points
        // Raises attribute 0 to the first tier's requirement so tier-0 perks can be bought.
        host.run("/cyber attribute set 0 " + PerkTrees.TIER_REQUIREMENT[0]);   // Body's first tier opens
        // Takes a tier-0 perk without parents, so nothing else has to be bought first; the node's
        // x and y are offsets from the tree's origin.
        PerkLayout.Node node = PerkLayout.layout("body").stream()
                .filter(n -> n.perk().tier() == 0 && n.perk().parents().isEmpty()).findFirst().orElseThrow();
        String id = node.perk().id();
        host.run("key key.sandevistan.cyberware_status");
        try {
            // 480x270: the Growth tab follows Status at (14, 26); its pages run from x 14 at y 42,
            // the third is Perks. Its board, scrolled to the first tier, puts the tree's origin at
            // (73, 11); the confirm dialog (230x88, centred) has Take at (137, 159), Refund at (208, 159).
            Font f = Minecraft.getInstance().font;
            // Growth is the second tab: 14 plus the Status label plus 18, plus 2 to land inside
            // it.
            host.run("click " + (14 + f.width(Component.translatable("screen.sandevistan.tab.status")) + 18 + 2) + " 30");
            // Perks is the third page, past the Level and Attributes labels each plus 18, at y 46
            // inside the page row that starts at y 42.
            host.run("click " + (14 + f.width(Component.translatable("screen.sandevistan.page.level")) + 18
                    + f.width(Component.translatable("screen.sandevistan.page.attributes")) + 18 + 2) + " 46");
            String at = "click " + (73 + node.x()) + " " + (11 + node.y());
            host.run(at);
            // (140, 162) is 3 in from Take at (137, 159); later (211, 162) is 3 in from Refund at
            // (208, 159).
            host.run("click 140 162");
            assertEquals(1, ProgressAttachments.get(p).perkLevel(id), "bought");
            host.run(at);
            host.run("click 211 162");
            assertEquals(0, ProgressAttachments.get(p).perkLevel(id), "refunded");
        } finally {
            Minecraft.getInstance().setScreen(null);
            ProgressAttachments.set(p, kept);
        }
    }
}
