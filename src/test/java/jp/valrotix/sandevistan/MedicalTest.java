/*
 * Heals a player through the blood-pump payload and by using medical items from the hand. The
 * tests check health gained, items and charges spent, and the HUD fields the client received.
 * ready gives full charges and clears the pump's cooldown, and hud reads private static HUD fields
 * by reflection. SurgeryTest.fresh resets the shared player after each test.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.client.SandevistanHud;
import jp.valrotix.sandevistan.network.ActivateBloodPumpPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class MedicalTest {
    /** What the client's HUD last took from a MedicalStatePayload. */
    private static Object hud(String field) throws ReflectiveOperationException {
        // Reflection is needed because the fields are private; get(null) works because they are
        // static.
        Field f = SandevistanHud.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static ServerPlayer ready(Host host) {
        ServerPlayer p = SurgeryTest.fresh(host);
        MedicalSystem.addCharges(p, MedicalSystem.maxCharges(p));   // full charges, no cooldown
        BloodPumpAbility.reduceCooldownFraction(p, 1.0);
        return p;
    }

    @AfterEach
    void leaveAPlainPlayer() {
        SurgeryTest.fresh(Host.shared());
    }

    @Test
    void theBloodPumpKeyHealsFromAMaxDocAndStartsBothCooldowns() throws ReflectiveOperationException {
        Host host = Host.shared();
        ServerPlayer p = ready(host);
        assertTrue(CyberwareData.install(p, Type.BLOOD_PUMP, new ItemStack(SandevistanMod.BLOOD_PUMP.get())));
        p.getInventory().add(new ItemStack(SandevistanMod.MAXDOC_MK5.get(), 2));
        p.setHealth(2.0F);

        PacketDistributor.sendToServer(new ActivateBloodPumpPayload());   // as the key sends it
        // A MaxDoc heals 90% of max health: at a max of 20, 2 + 18 = 20. One of the two MaxDocs is
        // used.
        assertEquals(2.0F + p.getMaxHealth() * 0.9F, p.getHealth(), 1e-4);
        assertEquals(1, p.getInventory().countItem(SandevistanMod.MAXDOC_MK5.get()));
        assertEquals(MedicalSystem.maxCharges(p) - 1, MedicalSystem.charges(p));
        // The client was told: one charge spent, a minute of cooldown.
        assertEquals(MedicalSystem.maxCharges(p) - 1, hud("medicalCharges"));
        // 1200 ticks is one minute at 20 ticks per second.
        assertEquals(1200.0F, (float) hud("medicalCooldownTicks"), 1.0F);

        // A charge is added back, but the pump's own cooldown is still running, so the second
        // payload heals nothing and uses no item.
        p.setHealth(2.0F);
        MedicalSystem.addCharges(p, 1);                                  // only the pump's own cooldown is left
        PacketDistributor.sendToServer(new ActivateBloodPumpPayload());
        assertEquals(2.0F, p.getHealth());
        assertEquals(1, p.getInventory().countItem(SandevistanMod.MAXDOC_MK5.get()));
    }

    @Test
    void withoutThePumpTheInventoryItemIsUsed() throws ReflectiveOperationException {
        Host host = Host.shared();
        ServerPlayer p = ready(host);
        p.getInventory().add(new ItemStack(SandevistanMod.BOUNCE_BACK_MK3.get()));
        p.setHealth(2.0F);
        PacketDistributor.sendToServer(new ActivateBloodPumpPayload());
        // With no pump installed, the Bounce Back in the inventory heals a quarter of max health:
        // at 20, 2 + 5 = 7. It is used up.
        assertEquals(2.0F + p.getMaxHealth() * 0.25F, p.getHealth(), 1e-4);
        assertEquals(0, p.getInventory().countItem(SandevistanMod.BOUNCE_BACK_MK3.get()));
        assertEquals(MedicalSystem.maxCharges(p) - 1, hud("medicalCharges"));

        // Used from the hand, a MaxDoc waits for the shared cooldown.
        host.run("hold maxdoc_mk5");
        p.setHealth(2.0F);
        // The charge spent above leaves the hand use refused; once a charge is added, use succeeds
        // and heals 40% of max health.
        assertTrue(host.run("use").contains("use: FAIL"));
        assertEquals(2.0F, p.getHealth());
        MedicalSystem.addCharges(p, 1);
        assertTrue(host.run("use").contains("use: CONSUME"));
        assertEquals(2.0F + p.getMaxHealth() * 0.4F, p.getHealth(), 1e-4);
    }
}
