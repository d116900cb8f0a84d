/*
 * Carries NeoForge-style custom payloads over one Forge SimpleChannel. Payload types are
 * registered per direction into two tables keyed by payload id. Each send wraps the payload in a
 * ToServer or ToClient envelope. The envelope codec writes the id and then the bytes from the
 * registered StreamCodec; the receiver reads the id, decodes with its own table and, on the main
 * thread, calls the registered handler with a small IPayloadContext. Send helpers do nothing until
 * init has built the channel. Tables are read only while encoding, decoding and handling, so
 * payloads can be registered before or after init. A payload that is unknown or fails to decode
 * becomes null and is ignored.
 */
package jp.valrotix.nf.shim;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import jp.valrotix.nf.neoforge.network.handling.IPayloadContext;
import jp.valrotix.nf.neoforge.network.handling.IPayloadHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class ShimNetwork {

    /**
     * Binds codec and handler to the same payload type T so the unchecked casts below line up.
     */
    private record Entry<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
    }

    /**
     * Separate tables let the same id have different codecs and handlers in each direction.
     */
    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();

    /**
     * Null until init; every send helper checks it.
     */
    private static SimpleChannel channel;

    private ShimNetwork() {
    }

    /** One optional simple-channel; idempotent. */
    public static synchronized void init() {
        // Later calls return at once, so init may be called from several places.
        if (channel != null) {
            return;
        }
        channel = ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("sandevistan", "nfshim"))
                .networkProtocolVersion(1)
                .optional()
                .simpleChannel();

        // Server-bound envelopes use the TO_SERVER table, and their handler is told the player is
        // the sender.
        channel.messageBuilder(ToServer.class, NetworkDirection.PLAY_TO_SERVER)
                .encoder((m, buf) -> encode(buf, m.payload(), TO_SERVER))
                .decoder(buf -> new ToServer(decode(buf, TO_SERVER)))
                .consumerMainThread((m, ctx) -> handle(m.payload(), ctx, TO_SERVER, true))
                .add();
        channel.messageBuilder(ToClient.class, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, buf) -> encode(buf, m.payload(), TO_CLIENT))
                .decoder(buf -> new ToClient(decode(buf, TO_CLIENT)))
                .consumerMainThread((m, ctx) -> handle(m.payload(), ctx, TO_CLIENT, false))
                .add();
        // Finalises the channel after both message types are added.
        channel.build();
    }

    /**
     * A second registration with the same id and direction replaces the first.
     */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                                StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler,
                                                                boolean playToServer) {
        (playToServer ? TO_SERVER : TO_CLIENT).put(type.id(),
                new Entry<T>(type, codec, handler));
    }

    private static void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload,
                               Map<ResourceLocation, Entry<?>> table) {
        ResourceLocation id = payload.type().id();
        Entry<?> entry = table.get(id);
        // The id is always written; with no entry for it, the body is left out.
        buf.writeResourceLocation(id);
        if (entry != null) {
            encodeUnchecked(buf, payload, entry);
        }
    }

    @SuppressWarnings("unchecked")
    private static void encodeUnchecked(RegistryFriendlyByteBuf buf, CustomPacketPayload payload, Entry<?> entry) {
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec())
                .encode(buf, payload);
    }

    private static CustomPacketPayload decode(RegistryFriendlyByteBuf buf, Map<ResourceLocation, Entry<?>> table) {
        ResourceLocation id = buf.readResourceLocation();
        Entry<?> entry = table.get(id);
        try {
            if (entry == null) {
                ShimBus.LOG.warn("unknown payload {}", id);
                // Consumes the rest of the buffer so no bytes of this message are left unread
                // before returning null.
                buf.skipBytes(buf.readableBytes());
                return null;
            }
            return decodeUnchecked(buf, entry);
        } catch (Throwable t) {
            ShimBus.LOG.error("could not read payload {}", id, t);
            // A codec failure is handled the same way: logged, buffer drained, null returned.
            buf.skipBytes(buf.readableBytes());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload decodeUnchecked(RegistryFriendlyByteBuf buf, Entry<?> entry) {
        return ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).decode(buf);
    }

    private static void handle(CustomPacketPayload payload, CustomPayloadEvent.Context ctx,
                               Map<ResourceLocation, Entry<?>> table, boolean playToServer) {
        // Marked handled before any check, so null or unknown payloads are still treated as
        // consumed.
        ctx.setPacketHandled(true);
        if (payload == null) {
            return;
        }
        Entry<?> entry = table.get(payload.type().id());
        if (entry == null) {
            return;
        }

        // On the server the sender is the player; on the client it is the local player, or null
        // off the client dist.
        Player player = playToServer ? ctx.getSender() : ClientSide.player();
        IPayloadContext payloadContext = new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                try {
                    // Runs the task at once and returns a completed future; this works because the
                    // channel consumer already runs on the main thread.
                    task.run();
                } catch (Throwable t) {
                    ShimBus.LOG.error("payload work for {} failed", payload.type().id(), t);
                }
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return player;
            }
        };
        try {
            // Handler failures are logged so one bad payload does not affect the connection's
            // other messages.
            invoke(entry.handler(), payload, payloadContext);
        } catch (Throwable t) {
            ShimBus.LOG.error("payload handler for {} failed", payload.type().id(), t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void invoke(IPayloadHandler handler, CustomPacketPayload payload, IPayloadContext ctx) {
        handler.handle(payload, ctx);
    }

    /** Client to server. No-op on a dedicated server or before {@link #init()}. */
    public static void toServer(CustomPacketPayload payload) {
        // Skipped off the client dist or before init.
        if (channel != null && FMLEnvironment.dist.isClient()) {
            ClientSide.sendToServer(channel, new ToServer(payload));
        }
    }

    /** Server to one player. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Skipped for a null player or one without a connection.
        if (channel != null && player != null && player.connection != null) {
            channel.send(new ToClient(payload), PacketDistributor.PLAYER.with(player));
        }
    }

    /** Server to the tracking players plus the entity itself. */
    public static void toTrackingAndSelf(Entity entity, CustomPacketPayload payload) {
        // Only sent from server-side levels; on a client level the call does nothing.
        if (channel != null && !entity.level().isClientSide) {
            channel.send(new ToClient(payload), PacketDistributor.TRACKING_ENTITY_AND_SELF.with(entity));
        }
    }

    public static void toTracking(Entity entity, CustomPacketPayload payload) {
        if (channel != null && !entity.level().isClientSide) {
            // Like toTrackingAndSelf but leaves out the entity itself.
            channel.send(new ToClient(payload), PacketDistributor.TRACKING_ENTITY.with(entity));
        }
    }

    public static void toAll(CustomPacketPayload payload) {
        if (channel != null) {
            // Sends to every connected player.
            channel.send(new ToClient(payload), PacketDistributor.ALL.noArg());
        }
    }

    /** Channel envelopes carrying a single payload in each direction. */
    public record ToServer(CustomPacketPayload payload) {
    }

    /**
     * Envelope for server-to-client messages, decoded with the TO_CLIENT table.
     */
    public record ToClient(CustomPacketPayload payload) {
    }

    /** Client-side access, kept in its own class. */
    static final class ClientSide {
        private ClientSide() {
        }

        static Player player() {
            // Returns null on a dedicated server, so ClientAccess is reached only on the client
            // dist.
            return FMLEnvironment.dist.isClient() ? ClientAccess.player() : null;
        }

        static void sendToServer(SimpleChannel channel, ToServer message) {
            ClientAccess.sendToServer(channel, message);
        }
    }
}
