package jp.valrotix.sandevistan.hack;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.client.BreachScreen;
import jp.valrotix.sandevistan.cyberdeck.DeckState;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Scan and upload from the host's input alone: the scan key held, a left click on the mob in sight. */
class ScanFromHostTest {
    @AfterEach
    void letGo() {
        Host host = Host.shared();
        host.run("key key.sandevistan.scan up");
        HackLogic.setScanning(host.player, false);
        DeckState.set(host.player, DeckState.EMPTY);
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.onClose();
    }

    /** A fresh deck with the chip used from the hand, the player looking along +Z at a mob 4 blocks off. */
    static LivingEntity aimAtMob(Host host, String chip) {
        ServerPlayer p = HackCommandTest.fresh(host);
        p.getInventory().selected = 0;
        // Another test's upload of the same hack leaves it cooling down (200 ticks by default).
        host.run("tick 200");
        Minecraft.getInstance().setScreen(null);
        host.run("/hack deck equip militech_paraline");
        host.run("/hack ram set 999");
        host.run("/hack give " + chip);
        host.run("use");
        host.run("tp 700 0 700");
        p.setYRot(0.0F);
        p.setXRot(0.0F);
        String out = host.run("spawn sandevistan:ncpd 700 0 704");
        host.run("tick 2");
        return (LivingEntity) host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1")));
    }

    @Test
    void theScanKeyAndALeftClickUploadShortCircuitToTheMobInSight() {
        Host host = Host.shared();
        LivingEntity mob = aimAtMob(host, "short_circuit 1");
        try {
            float before = mob.getHealth();
            host.run("key key.sandevistan.scan down");
            assertTrue(host.run("mouse left").contains("mouse: taken"));
            host.run("tick 60");
            assertTrue(mob.getHealth() < before, "health " + before + " -> " + mob.getHealth());
        } finally {
            mob.discard();
        }
    }

    @Test
    void uploadingBreachFromTheHostOpensTheBreachScreen() {
        Host host = Host.shared();
        LivingEntity mob = aimAtMob(host, "breach 0");
        try {
            host.run("key key.sandevistan.scan down");
            host.run("mouse left");
            host.run("key key.sandevistan.scan up");
            host.run("tick 40");
            assertInstanceOf(BreachScreen.class, Minecraft.getInstance().screen);
        } finally {
            mob.discard();
        }
    }
}
