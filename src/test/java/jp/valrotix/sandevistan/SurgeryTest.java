/*
 * Checks the surgery table's menu against the shared host's player: cyberware clicked from the
 * inventory into its body slot is installed, and clicked out again it comes back. A second
 * operating-system implant or a Berserk is refused, both by the menu and by install itself. fresh
 * strips implants, deck, inventory, immunoblocker timer and cyberpsychosis state, and the
 * after-each hook runs it again so every later test on the same player starts plain. openTable
 * places a table only where none stands yet, so each test keeps its own table at fixed
 * coordinates.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class SurgeryTest {
    /** No implants or deck, an empty inventory, no immunoblocker dose, full health and a clear meter. */
    static ServerPlayer fresh(Host host) {
        // A screen left open by an earlier test is closed before implants and inventory are reset.
        host.run("close");
        ServerPlayer p = host.player;
        // Every type in TYPES is removed, whatever an earlier test installed.
        for (Type type : CyberwareData.TYPES) {
            CyberwareData.remove(p, type);
        }
        CyberdeckLogic.unequip(p);
        p.getInventory().clearContent();
        p.getPersistentData().remove("sandevistan.immunoblocker_until");
        CyberpsychosisManager.clearAfterRevive(p);
        // Max health follows implants only on later ticks (the +4 below appears after "tick 5"),
        // so health is filled after the ticks, to the plain maximum.
        host.run("tick 5");
        p.setHealth(p.getMaxHealth());
        return p;
    }

    /**
     * Runs after every test, passing or failing, so the shared player never carries a menu or
     * implant into the next one.
     */
    @AfterEach
    void leaveAPlainPlayer() {
        fresh(Host.shared());
    }

    /** Places a surgery table as a player does, uses it, and returns the opened menu. */
    private static SurgeryMenu openTable(Host host, int x, int z) {
        // The table's foot is the block at y -1 that the player uses.
        BlockPos foot = new BlockPos(x, -1, z);
        if (!host.level.getBlockState(foot).is(SandevistanMod.SURGERY_TABLE.get())) {
            host.run("hold surgery_table");
            host.run("useon " + x + " -1 " + z);
        }
        assertTrue(host.level.getBlockState(foot).is(SandevistanMod.SURGERY_TABLE.get()));
        // A second use opens the table; the host's reply names the screen it opened.
        assertTrue(host.run("useon " + x + " -1 " + z).contains("screen: SurgeryScreen"));
        // The server-side menu is the player's containerMenu; assertInstanceOf both checks it and
        // casts it.
        return assertInstanceOf(SurgeryMenu.class, host.player.containerMenu);
    }

    @Test
    void cyberwareClickedIntoItsBodySlotIsInstalledAndClickedOutComesBack() {
        Host host = Host.shared();
        ServerPlayer p = fresh(host);
        float health = p.getMaxHealth();
        SurgeryMenu menu = openTable(host, 30, 30);
        // Humanity already used is read first, so the expected cost is added to it rather than
        // counted from zero.
        int used = CyberwareData.humanityUsed(p);
        p.getInventory().setItem(9, new ItemStack(SandevistanMod.KIROSHI.get()));

        host.run("slot 21");                      // inventory slot 9 onto the cursor
        host.run("slot 3");                       // the eyes slot
        // A carried implant dropped on its matching body slot is installed and leaves the cursor
        // empty.
        assertTrue(CyberwareData.installed(p, Type.KIROSHI));
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(used + Type.KIROSHI.humanityCost(), CyberwareData.humanityUsed(p));
        host.run("tick 5");
        // The Kiroshi adds 4 to max health once ticks apply it, e.g. 20 becomes 24.
        assertEquals(health + 4.0F, p.getMaxHealth());

        host.run("slot 3");                       // an empty cursor takes it out
        assertFalse(CyberwareData.installed(p, Type.KIROSHI));
        assertEquals(used, CyberwareData.humanityUsed(p));
        // The removed implant returns to the inventory as an item.
        assertTrue(p.getInventory().contains(new ItemStack(SandevistanMod.KIROSHI.get())));
        host.run("tick 5");
        assertEquals(health, p.getMaxHealth());
        host.run("close");
    }

    @Test
    void aSecondSandevistanOrABerserkBesideOneIsRefused() {
        Host host = Host.shared();
        ServerPlayer p = fresh(host);
        SurgeryMenu menu = openTable(host, 30, 36);
        p.getInventory().setItem(9, new ItemStack(SandevistanMod.APOGEE_SANDEVISTAN.get()));
        p.getInventory().setItem(10, new ItemStack(SandevistanMod.DAVID_APOGEE_SANDEVISTAN.get()));
        p.getInventory().setItem(11, new ItemStack(SandevistanMod.BERSERK_MK5.get()));
        host.run("slot 21");
        host.run("slot 14");                      // the operating system slot
        // Slot 21 carried the Apogee from inventory slot 9, and slot 14 installs it as the
        // SANDEVISTAN type.
        assertTrue(CyberwareData.installed(p, Type.SANDEVISTAN));

        // Slots 22 and 23 show inventory slots 10 and 11, the David Apogee and the Berserk; each
        // one dropped on the full slot 14 must stay on the cursor.
        for (int slot : new int[]{22, 23}) {
            host.run("slot " + slot);
            host.run("slot 14");
            assertFalse(menu.getCarried().isEmpty());
            host.run("slot " + slot);             // put it back
        }
        assertFalse(CyberwareData.installed(p, Type.DAVID_SANDEVISTAN));
        assertFalse(CyberwareData.hasBerserk(p));
        // The same rule in install itself: the slot is full, and the player is told so.
        ItemStack berserk = p.getInventory().getItem(11);
        assertFalse(CyberwareData.install(p, Type.BERSERK, berserk));
        // The refused install leaves the stack at count 1, not consumed.
        assertEquals(1, berserk.getCount());
        // The refusal is the newest inbox message.
        assertTrue(p.inbox.get(p.inbox.size() - 1).contains("slot_capacity_full"));
        host.run("close");
    }
}
