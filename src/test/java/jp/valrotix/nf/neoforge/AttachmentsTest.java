/*
 * Checks that player attachment values survive a save and load of the player tag, and that posting
 * a Clone event copies them onto the new player. The two integer types both default to 0 and
 * serialize with Codec.INT; only KEPT is built with copyOnDeath. The static block binds their ids
 * before any test reads or writes them. The clone steps read from the loaded player, so they
 * depend on the save and load step having filled it first.
 */
package jp.valrotix.nf.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;

import jp.valrotix.nf.neoforge.attachment.AttachmentType;
import jp.valrotix.nf.neoforge.attachment.Attachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import standin.Host;

class AttachmentsTest {
    private static final AttachmentType<Integer> KEPT =
            AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().build();
    /**
     * Without copyOnDeath this type falls back to the supplier's 0 on a death clone, but it is
     * still carried over on a clone whose death flag is false.
     */
    private static final AttachmentType<Integer> LOST = AttachmentType.builder(() -> 0).serialize(Codec.INT).build();

    static {
        KEPT.bindId(ResourceLocation.fromNamespaceAndPath("shimtest", "kept"));
        LOST.bindId(ResourceLocation.fromNamespaceAndPath("shimtest", "lost"));
    }

    private static ServerPlayer newPlayer(Host host) {
        return new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "p"));
    }

    @Test
    void aValueSurvivesSaveAndLoadAndADeathCopyKeepsOnlyCopyOnDeathTypes() {
        Host host = Host.shared();
        ServerPlayer first = newPlayer(host);
        Attachments.setData(first, KEPT, 7);
        Attachments.setData(first, LOST, 9);

        ServerPlayer loaded = newPlayer(host);
        loaded.load(first.saveWithoutId(new CompoundTag()));
        assertEquals(7, Attachments.getData(loaded, KEPT));
        assertEquals(9, Attachments.getData(loaded, LOST));

        // The respawned player is a clone after death: the bridge copies before posting Clone.
        ServerPlayer respawned = newPlayer(host);
        // The true flag marks the clone as a death, so KEPT arrives as 7 and LOST reads its
        // default of 0.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, loaded, true));
        assertEquals(7, Attachments.getData(respawned, KEPT));
        assertEquals(0, Attachments.getData(respawned, LOST));

        ServerPlayer returned = newPlayer(host);
        // With the death flag false, LOST's 9 is carried over as well.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, loaded, false));
        assertEquals(9, Attachments.getData(returned, LOST));
    }
}
