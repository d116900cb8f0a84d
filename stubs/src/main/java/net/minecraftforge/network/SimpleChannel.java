package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Stand-in for Forge's {@code SimpleChannel}: an in-process loop-back. A sent message is encoded
 * into a netty buffer with its encoder, decoded with its decoder, and handed to its consumer.
 * Server-to-client targets reach the one in-process client (no sender); a message sent on a
 * connection goes to the server with the connection's player as sender.
 */
public class SimpleChannel {
    private record Message<M>(Class<M> type, NetworkDirection direction,
                              BiConsumer<M, RegistryFriendlyByteBuf> encoder,
                              Function<RegistryFriendlyByteBuf, M> decoder,
                              BiConsumer<M, CustomPayloadEvent.Context> consumer) {}

    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    SimpleChannel() {}

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, NetworkDirection direction) {
        return new MessageBuilder<>(type, direction);
    }

    public SimpleChannel build() {
        return this;
    }

    /** Server to client; a dedicated server has no client to reach. */
    public void send(Object message, PacketDistributor.PacketTarget target) {
        if (FMLEnvironment.dist.isClient()) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** Client to server, on the client's connection. */
    public void send(Object message, Connection connection) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, connection.serverPlayer);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(Object message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> entry = (Message<M>) messages.get(message.getClass());
        if (entry == null || entry.direction() != direction) {
            throw new IllegalArgumentException("no " + direction + " message " + message.getClass().getName());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        entry.encoder().accept(entry.type().cast(message), buf);
        M decoded = entry.decoder().apply(buf);
        entry.consumer().accept(decoded, new CustomPayloadEvent.Context(sender));
    }

    /** Collects one message type's encoder, decoder and consumer. */
    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final NetworkDirection direction;
        private BiConsumer<M, RegistryFriendlyByteBuf> encoder;
        private Function<RegistryFriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<M> type, NetworkDirection direction) {
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, RegistryFriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<RegistryFriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public SimpleChannel add() {
            messages.put(type, new Message<>(type, direction, encoder, decoder, consumer));
            return SimpleChannel.this;
        }
    }
}
