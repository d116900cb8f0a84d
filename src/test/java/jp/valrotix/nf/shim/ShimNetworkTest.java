/*
 * Checks that a payload sent to the server goes through its registered StreamCodec to its handler,
 * whose context names the shared host's player, while a payload type with no registration is
 * dropped. The handler defers its work through enqueueWork. The assertions right after the sends
 * show that this work has already run by the time sendToServer returns.
 */
package jp.valrotix.nf.shim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;

import jp.valrotix.nf.neoforge.network.PacketDistributor;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

import standin.Host;

class ShimNetworkTest {
    record Ping(int n) implements CustomPacketPayload {
        static final Type<Ping> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("shimtest", "ping"));
        /**
         * VAR_INT carries n, so 300 makes an encode and decode round trip on its way to the
         * handler.
         */
        static final StreamCodec<ByteBuf, Ping> CODEC = ByteBufCodecs.VAR_INT.map(Ping::new, Ping::n);

        @Override
        public Type<Ping> type() { return TYPE; }
    }

    /**
     * Stray has no codec and is not registered here, so sending it must leave the handler's lists
     * unchanged.
     */
    record Stray() implements CustomPacketPayload {
        static final Type<Stray> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("shimtest", "stray"));

        @Override
        public Type<Stray> type() { return TYPE; }
    }

    @Test
    void aPayloadReachesItsServerHandlerThroughItsCodecAndAnUnknownOneIsDropped() {
        Host host = Host.shared();
        List<Ping> got = new ArrayList<>();
        List<Player> senders = new ArrayList<>();
        ShimNetwork.register(Ping.TYPE, Ping.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            got.add(p);
            senders.add(ctx.player());
        }), true);

        Ping sent = new Ping(300);
        PacketDistributor.sendToServer(sent);
        PacketDistributor.sendToServer(new Stray());
        assertEquals(List.of(sent), got);
        // The received Ping is equal by record value but a different object, which shows it was
        // decoded from bytes rather than handed over.
        assertNotSame(sent, got.get(0));
        assertSame(host.player, senders.get(0));
    }
}
