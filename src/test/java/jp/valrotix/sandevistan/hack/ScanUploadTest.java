/*
 * Exercises quickhack uploads at a mob four blocks away through the packet path. ScanState toggles
 * scan mode, which adds or removes the player in HackLogic's slowed set. UploadRequest spends RAM
 * and queues the hack, and ticking through uploadTicks applies its effect while ScanClient tracks
 * the active upload. The tests also cover regrowth of RAM after scanning ends, refusal with too
 * little RAM, and refusal on cooldown. spawn is shared with BreachTest.
 */
package jp.valrotix.sandevistan.hack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.client.ScanClient;
import jp.valrotix.sandevistan.cyberdeck.DeckState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ScanUploadTest {
    /** A deck left on would refuse other tests' operating-system implants. */
    @AfterEach
    void takeTheDeckOff() {
        DeckState.set(Host.shared().player, DeckState.EMPTY);
    }

    /** A mob spawned through the host, four blocks from the player. */
    static LivingEntity spawn(Host host, String type) {
        ServerPlayer p = host.player;
        // The mob appears at the player's x and y, 4 blocks along +Z.
        String out = host.run("spawn " + type + " " + p.getX() + " " + p.getY() + " " + (p.getZ() + 4));
        // The id is whatever follows "spawned " (8 characters), so the output must end with the
        // number or parseInt throws.
        int id = Integer.parseInt(out.substring(out.indexOf("spawned ") + 8).trim());
        // Two ticks pass before the level is asked for the new entity.
        host.run("tick 2");
        return (LivingEntity) host.level.getEntity(id);
    }

    /** What the client's scan HUD stored from the last UploadState. */
    static String clientUpload() throws ReflectiveOperationException {
        // uploadId is static, so it is read with a null instance.
        Field f = ScanClient.class.getDeclaredField("uploadId");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    @Test
    void anUploadSpendsRamShowsItsStateAndThenHurtsTheMob() throws Exception {
        Host host = Host.shared();
        ServerPlayer p = HackCommandTest.fresh(host);
        host.run("/hack deck equip militech_paraline");
        host.run("/hack ram set 999");
        HackLogic.insert(p, ChipItem.create("short_circuit", 0), -1);
        LivingEntity mob = spawn(host, "sandevistan:ncpd");
        try {
            PacketDistributor.sendToServer(new HackNetwork.ScanState(true));
            // Scan mode puts the player's UUID in the slowed set.
            assertTrue(HackLogic.slowPlayers().contains(p.getUUID()));

            float ram = DeckState.get(p).ram();
            HackDef def = HackRegistry.get("short_circuit");
            PacketDistributor.sendToServer(new HackNetwork.UploadRequest(mob.getId(), BlockPos.ZERO, 0));
            // The class's RAM, less what perks and a breach's ICE pick daemon take off.
            float paid = ram - DeckState.get(p).ram();
            assertTrue(paid >= 1 && paid <= def.ramCost(0), "paid " + paid);
            // The client records the upload's hack id as soon as the request is accepted.
            assertEquals("short_circuit", clientUpload());

            // Ticking one short of the upload time lets before hold the health just before
            // completion, so the last tick alone must take at least 50 health and clear the
            // client's id to "".
            host.tick(def.uploadTicks(0) - 1);
            float before = mob.getHealth();
            host.tick(1);
            assertTrue(mob.getHealth() <= before - 50, "health " + before + " -> " + mob.getHealth());
            assertEquals("", clientUpload());

            PacketDistributor.sendToServer(new HackNetwork.ScanState(false));
            // Leaving scan mode removes the player from the slowed set.
            assertTrue(!HackLogic.slowPlayers().contains(p.getUUID()));
            float spent = DeckState.get(p).ram();
            Thread.sleep(60);
            // Twenty ticks after the scan ends, RAM has grown back above what the upload left.
            host.tick(20);
            assertTrue(DeckState.get(p).ram() > spent);
        } finally {
            // Scan mode slows the world; it must not outlive this test.
            HackLogic.setScanning(p, false);
            mob.discard();
        }
    }

    @Test
    void aHackIsRefusedShortOfRamBlindsAndIsThenRefusedOnCooldown() throws Exception {
        Host host = Host.shared();
        ServerPlayer p = HackCommandTest.fresh(host);
        host.run("/hack deck equip militech_paraline");
        HackLogic.insert(p, ChipItem.create("reboot_optics", 3), -1);
        LivingEntity mob = spawn(host, "sandevistan:ncpd");
        try {
            HackNetwork.UploadRequest req = new HackNetwork.UploadRequest(mob.getId(), BlockPos.ZERO, 0);
            // With 5 RAM the class-3 reboot optics upload is refused, so RAM stays at 5 and
            // nothing is queued.
            host.run("/hack ram set 5");
            PacketDistributor.sendToServer(req);
            assertEquals(5f, DeckState.get(p).ram());
            assertEquals(0, HackLogic.queueSize(p));

            host.run("/hack ram set 999");
            PacketDistributor.sendToServer(req);
            assertEquals(1, HackLogic.queueSize(p));
            host.tick(HackRegistry.get("reboot_optics").uploadTicks(3));
            // Reboot optics (class 3 and up) blinds the mob; its cooldown then refuses a second upload.
            assertTrue(mob.hasEffect(MobEffects.BLINDNESS));
            // RAM is refilled so that the next refusal can only come from the cooldown.
            host.run("/hack ram set 999");
            PacketDistributor.sendToServer(req);
            assertEquals(0, HackLogic.queueSize(p));
        } finally {
            mob.discard();
        }
    }
}
