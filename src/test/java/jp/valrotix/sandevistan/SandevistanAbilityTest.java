package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.client.SandevistanHud;
import jp.valrotix.sandevistan.hack.TimeSkip;
import jp.valrotix.sandevistan.network.ActivateAnyBerserkPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class SandevistanAbilityTest {
    /** The shared player with only the given implants, alone in the open looking along +Z, at full health. */
    static ServerPlayer with(Host host, Type... types) {
        host.run("close");
        Minecraft.getInstance().setScreen(null);
        SandevistanHud.clearCamo();                   // the client's camo display holds back skill keys
        ServerPlayer p = host.player;
        p.stopRiding();
        for (Type type : CyberwareData.TYPES) {
            CyberwareData.remove(p, type);
        }
        CyberpsychosisManager.clearAfterRevive(p);
        for (Type type : types) {
            assertTrue(CyberwareData.install(p, type, new ItemStack(type.item())), type.name());
        }
        p.teleportTo(-20_000.5, 0.0, 20_000.5);           // open ground, away from what others build
        p.setYRot(0.0F);
        p.setXRot(0.0F);
        p.setHealth(p.getMaxHealth());
        p.setPose(Pose.STANDING);
        host.run("tick 1");
        return p;
    }

    /** Leaves the shared player as others expect it: no implants or effects, empty hands, standing. */
    static void clear() {
        Host host = Host.shared();
        with(host);
        host.player.removeAllEffects();
        host.player.setPose(Pose.STANDING);
        host.run("hold minecraft:air");
    }

    /** Spawns a mob with the host's verb, {@code dz} blocks in front of the player. */
    static Entity spawn(Host host, String type, double dz) {
        ServerPlayer p = host.player;
        String out = host.run("spawn " + type + " " + p.getX() + " " + p.getY() + " " + (p.getZ() + dz));
        Entity e = host.level.getEntity(Integer.parseInt(out.substring(out.indexOf("spawned ") + 8).trim()));
        // A named villager is never given a quest offer, which would make it take no damage.
        if (e instanceof Villager) e.setCustomName(Component.literal("target"));
        return e;
    }

    /** The client HUD's Sandevistan charge in ticks, as the last state payload set it. */
    private static float clientCharge() throws Exception {
        Field f = SandevistanHud.class.getDeclaredField("sandCharge");
        f.setAccessible(true);
        return f.getFloat(null);
    }

    @AfterEach
    void tidy() {
        clear();
    }

    @Test
    void theActivatePayloadRunsItSlowingTheWorldUntilEnergyRunsOutThenEnergyRefills() throws Exception {
        Host host = Host.shared();
        ServerPlayer p = with(host, Type.SANDEVISTAN);
        Entity villager = spawn(host, "minecraft:villager", 3);

        // What the C key sends (the stand-in's loop-back answers before the key code's own HUD
        // toggle would run, so the payload is sent as the key code builds it).
        PacketDistributor.sendToServer(new ActivateAnyBerserkPayload());
        host.run("tick 1");
        assertTrue(NewSandevistanRuntime.active(p));
        assertEquals(0.3, TimeSkip.scaleOf(villager), 1e-9);
        long left = NewTimeCore.remainingMillis(p);
        Thread.sleep(30);
        assertTrue(NewTimeCore.remainingMillis(p) < left && left <= 8000);
        assertTrue(SandevistanHud.isSandevistanActive(host.clientPlayer));

        // Energy runs out: the core is left with 20 ms.
        NewTimeCore.beginMillis(p, 20, NewTimeCore.scaleFor(p));
        Thread.sleep(40);
        host.run("tick 1");
        assertFalse(NewSandevistanRuntime.active(p));
        assertFalse(SandevistanHud.isSandevistanActive(host.clientPlayer));
        assertEquals(0.0F, clientCharge());
        host.run("tick 4");
        assertEquals(1.0, TimeSkip.scaleOf(villager));
        // Too little energy to start again.
        PacketDistributor.sendToServer(new ActivateAnyBerserkPayload());
        assertTrue(p.inbox.get(p.inbox.size() - 1).contains("message.sandevistan.cooldown"));
        assertFalse(NewSandevistanRuntime.active(p));

        Thread.sleep(300);
        host.run("tick 1");
        assertTrue(clientCharge() > 0.0F);
        villager.discard();
    }
}
