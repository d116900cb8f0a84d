/*
 * Checks the mod's key mappings: the names starting with key.sandevistan. number 17, and each
 * appears exactly once in the options list. The host's key command presses a mapping, and its
 * result is read on the server side. Each cyberware key is pressed with its implant installed;
 * deck and perk keys are pressed with the deck equipped and the perk granted. Panel keys open
 * their screens. Every test turns off what it turned on and removes what it installed.
 */
package jp.valrotix.sandevistan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import jp.valrotix.sandevistan.BloodPumpAbility;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.KiroshiAbility;
import jp.valrotix.sandevistan.NewSandevistanRuntime;
import jp.valrotix.sandevistan.SandevistanAbility;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.progress.PerkState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mods' key mappings: all registered, and a press reaches the server when its cyberware is in. */
class KeyBindingsTest {
    private final standin.Host host = standin.Host.shared();

    @Test
    void everyModMappingIsRegisteredOnce() {
        // KeyMapping.ALL holds every mapping created, by name; only the mod's are kept.
        List<String> made = KeyMapping.ALL.keySet().stream().filter(n -> n.startsWith("key.sandevistan.")).toList();
        List<String> registered = Arrays.stream(Minecraft.getInstance().options.keyMappings).map(KeyMapping::getName).toList();
        // Adding or removing a mod mapping changes this count of 17.
        assertEquals(17, made.size(), made.toString());
        assertTrue(registered.containsAll(made), registered.toString());
        // No name, the mod's or any other, may appear twice in the options list.
        assertEquals(registered.size(), registered.stream().distinct().count(), "a mapping registered twice");
    }

    @Test
    void cyberwareKeysActOnTheServerAndPanelKeysOpenTheirScreens() {
        ServerPlayer p = host.player;
        host.run("/hack deck clear");
        Minecraft.getInstance().setScreen(null);
        // Abilities left on by earlier tests are stopped, so each press below turns its ability
        // on.
        NewSandevistanRuntime.stop(p);
        SandevistanAbility.deactivateOpticalCamo(p);
        KiroshiAbility.clear(p);
        // A full charge, whatever an earlier test left (the energy refills in real time).
        NewSandevistanRuntime.reduceCooldownFraction(p, 1.0);
        BloodPumpAbility.reduceCooldownFraction(p, 1.0);   // nor an earlier pump's cooldown
        // Each of the four is installed from a fresh item stack and must show as installed.
        for (CyberwareData.Type type : List.of(CyberwareData.Type.SANDEVISTAN, CyberwareData.Type.OPTICAL_CAMO,
                CyberwareData.Type.KIROSHI, CyberwareData.Type.BLOOD_PUMP)) {
            CyberwareData.install(p, type, new ItemStack(type.item()));
            assertTrue(CyberwareData.installed(p, type), type.name());
        }
        host.run("key key.sandevistan.activate");
        assertTrue(NewSandevistanRuntime.active(p));
        host.run("key key.sandevistan.optical_camo");
        assertTrue(SandevistanAbility.isOpticalCamoActive(p));
        host.run("key key.sandevistan.kiroshi_toggle");
        assertTrue(KiroshiAbility.isActive(p));
        // Health is dropped to 4 so the blood pump's press can be seen to raise it.
        p.setHealth(4.0F);
        host.run("give bounce_back_mk3");
        host.run("key key.sandevistan.blood_pump");
        assertTrue(p.getHealth() > 4.0F, "health " + p.getHealth());

        host.run("key key.sandevistan.cyberware_status");
        assertInstanceOf(CyberwareStatusScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
        host.run("key key.sandevistan.map");
        assertInstanceOf(MapScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
        NewSandevistanRuntime.stop(p);
        SandevistanAbility.deactivateOpticalCamo(p);
        KiroshiAbility.clear(p);
        // Every type is removed, not only the four installed here.
        for (CyberwareData.Type type : CyberwareData.TYPES) CyberwareData.remove(p, type);
    }

    @Test
    void deckAndPerkKeysActOnTheServer() {
        ServerPlayer p = host.player;
        Minecraft.getInstance().setScreen(null);
        CyberwareData.remove(p, CyberwareData.Type.SANDEVISTAN);
        host.run("/hack deck equip militech_paraline");
        // While the scan key is held the player is in HackLogic.slowPlayers; letting go removes
        // them.
        host.run("key key.sandevistan.scan down");
        assertTrue(HackLogic.slowPlayers().contains(p.getUUID()), "scan held: the server scans");
        host.run("key key.sandevistan.scan up");
        assertFalse(HackLogic.slowPlayers().contains(p.getUUID()), "scan let go");

        // Two grants of focus and a held Yukimura let the focus key work; clearing focusActive and
        // focusNext makes the first press turn it on and the second turn it off.
        host.run("/cyber perk grant focus");
        host.run("/cyber perk grant focus");
        host.run("hold yukimura");
        PerkState.of(p).focusActive = false;
        PerkState.of(p).focusNext = 0L;
        host.run("key key.sandevistan.focus");
        assertTrue(PerkState.of(p).focusActive);
        host.run("key key.sandevistan.focus");
        assertFalse(PerkState.of(p).focusActive);
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.run("/hack deck clear");
    }
}
