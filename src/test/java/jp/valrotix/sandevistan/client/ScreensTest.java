package jp.valrotix.sandevistan.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.arasakatower.client.DialogueScreen;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.SurgeryMenu;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.Lifepath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mods' screens open the way the game opens them, list their buttons, and a press acts. */
class ScreensTest {
    private final standin.Host host = standin.Host.shared();

    @BeforeEach
    void noScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    private String near(ServerPlayer p, int dx) {
        return (p.getBlockX() + dx) + " " + p.getBlockY() + " " + p.getBlockZ();
    }

    @Test
    void surgeryTableOpensTheSurgeryScreenAndASlotClickInstalls() {
        ServerPlayer p = host.player;
        CyberwareData.remove(p, CyberwareData.Type.KIROSHI);
        host.run("hold surgery_table");
        String floor = (p.getBlockX() + 3) + " " + (p.getBlockY() - 1) + " " + p.getBlockZ();
        host.run("useon " + floor);
        host.run("useon " + floor);
        assertInstanceOf(SurgeryScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(SurgeryMenu.class, p.containerMenu);
        p.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(CyberwareData.Type.KIROSHI.item()));
        int body = 0;
        while (SurgeryMenu.bodyCategoryForSlot(body) != SurgeryMenu.bodySlot(CyberwareData.Type.KIROSHI)) body++;
        host.run("slot " + (48 + 5));
        host.run("slot " + body);
        assertTrue(CyberwareData.installed(p, CyberwareData.Type.KIROSHI));
        host.run("close");
        CyberwareData.remove(p, CyberwareData.Type.KIROSHI);
    }

    @Test
    void phoneAppsSwitchAndTheLifepathPickerSendsTheChoice() {
        ServerPlayer p = host.player;
        host.run("hold fixer_phone");
        host.run("use");
        assertInstanceOf(PhoneScreen.class, Minecraft.getInstance().screen);
        String home = host.run("screen");
        assertTrue(home.contains("phone.sandevistan.app.jobs"), home);
        host.run("click 0");
        String app = host.run("screen");
        assertFalse(app.contains("phone.sandevistan.app.jobs"), app);
        assertTrue(app.contains("←"), app);

        p.getPersistentData().remove(Lifepath.KEY);
        p.getPersistentData().remove(Lifepath.DECLINED);
        p.getPersistentData().remove("sande_lp_asked");
        Lifepath.prompt(p);
        assertInstanceOf(LifepathScreen.class, Minecraft.getInstance().screen);
        assertTrue(host.run("screen").contains("lifepath.sandevistan.skip"));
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
        Eddies.add(p, 1_000_000);
        long before = Eddies.balance(p);
        // The rows sit below the group tabs, right of them; the first press that lands buys.
        for (int y = 44; y < 266 && Eddies.balance(p) == before; y += 11) host.run("click 400 " + y);
        assertTrue(Eddies.balance(p) < before, "a row press buys");
        Minecraft.getInstance().setScreen(null);

        host.level.getEntity(id).discard();

        id = Integer.parseInt(host.run("spawn arasakatower:yorinobu " + near(p, 3)).replaceAll("\\D+", ""));
        host.run("interact " + id);
        assertInstanceOf(DialogueScreen.class, Minecraft.getInstance().screen);
        host.run("click");
        host.run("click");
        GuiGraphics.drawnText.clear();
        Minecraft.getInstance().screen.render(new GuiGraphics(), 0, 0, 0.0F);
        assertTrue(GuiGraphics.drawnText.contains("2 / " + DialogueScreen.LINES), "two presses move to line 2");
        Minecraft.getInstance().setScreen(null);
        host.level.getEntity(id).discard();
    }
}
