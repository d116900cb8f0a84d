/*
 * Defines the mod's custom network messages and binds each one to a handler: client-to-server
 * requests are decoded and handed to HackLogic on the server thread, while server-to-client
 * messages update the client's hack table, scan state or breach screen. Every payload pairs a
 * Type, whose id sits in the sandevistan namespace, with a StreamCodec that both sides must share
 * for a message to decode. A payload not bound in the Registration listener cannot be sent or
 * received. sendTable is the server's way to push the table to one player.
 */
package jp.valrotix.sandevistan.hack;

import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.client.BreachScreen;
import jp.valrotix.sandevistan.client.ScanClient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Quick Hack networking. C2S payloads carry upload, slot, chip, scan and breach requests;
 * S2C payloads carry the hack table, hack state, upload progress and breach start/end.
 * Registered on the MOD bus by an {@link EventBusSubscriber} listener.
 */
public final class HackNetwork {
    private HackNetwork() {}

    /**
     * Builds the channel id as sandevistan:<path>, so hack_upload becomes sandevistan:hack_upload;
     * each payload needs its own path or two types would share one id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sandevistan", path);
    }

    /** C2S request to upload the hack in rig slot {@code slot} to target {@code entityId} / {@code pos}. */
    public record UploadRequest(int entityId, BlockPos pos, int slot)
            implements CustomPacketPayload {
        public static final Type<UploadRequest> TYPE = new Type<>(id("hack_upload"));
        /**
         * Fields are written and read in the listed order (entityId, pos, then slot), so
         * reordering or inserting a field changes the wire layout and both sides must change
         * together; a VAR_INT takes one byte for values 0 to 127.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UploadRequest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, UploadRequest::entityId,
                BlockPos.STREAM_CODEC, UploadRequest::pos,
                ByteBufCodecs.VAR_INT, UploadRequest::slot,
                UploadRequest::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C2S breach result: the cells the player picked. */
    public record BreachSubmit(List<Integer> picks) implements CustomPacketPayload {
        public static final Type<BreachSubmit> TYPE = new Type<>(id("hack_breach_submit"));
        /**
         * The list codec writes the pick count first and then each pick as a VAR_INT, so three
         * cells become a length prefix followed by three numbers, in the order the client listed
         * them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BreachSubmit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), BreachSubmit::picks, BreachSubmit::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C2S: breach screen closed without finishing. */
    public record BreachCancel() implements CustomPacketPayload {
        public static final Type<BreachCancel> TYPE = new Type<>(id("hack_breach_cancel"));
        /**
         * The unit codec writes no bytes and decodes to this one shared instance, which works
         * because the record carries no fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BreachCancel> STREAM_CODEC =
                StreamCodec.unit(new BreachCancel());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S2C the full registered quick hack table. */
    public record HacksPayload(List<HackDef> hacks) implements CustomPacketPayload {
        public static final Type<HacksPayload> TYPE = new Type<>(id("hack_table"));
        /**
         * Reuses HackDef.CODEC, the same codec the registry uses to parse datapack JSON, so a
         * field added to a hack definition reaches clients without touching this payload; map only
         * wraps and unwraps the list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HacksPayload> STREAM_CODEC =
                ByteBufCodecs.fromCodecWithRegistries(HackDef.CODEC.listOf())
                        .map(HacksPayload::new, HacksPayload::hacks);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S2C server-authoritative hack state: slots, trace and cooldowns. */
    public record HackSync(List<String> slots, int trace, List<String> cooldowns)
            implements CustomPacketPayload {
        public static final Type<HackSync> TYPE = new Type<>(id("hack_sync"));
        /**
         * slots and cooldowns go as string lists and trace as one VAR_INT; the codec fixes no list
         * length, so the sizes are whatever the server built.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HackSync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), HackSync::slots,
                ByteBufCodecs.VAR_INT, HackSync::trace,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), HackSync::cooldowns,
                HackSync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S2C in-progress upload progress. */
    public record UploadState(String hackId, int total, int left) implements CustomPacketPayload {
        public static final Type<UploadState> TYPE = new Type<>(id("hack_upload_state"));
        /**
         * Field order is hackId, then total, then left; the codec enforces no relation between
         * total and left.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UploadState> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, UploadState::hackId,
                ByteBufCodecs.VAR_INT, UploadState::total,
                ByteBufCodecs.VAR_INT, UploadState::left,
                UploadState::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S2C open the breach minigame (grid, target sequence, buffer size, time limit). */
    public record BreachStart(List<String> grid, List<String> target, int buffer, int timeTicks)
            implements CustomPacketPayload {
        public static final Type<BreachStart> TYPE = new Type<>(id("hack_breach_start"));
        /**
         * grid and target are string lists of any length, followed by buffer and timeTicks;
         * nothing in the codec ties the grid size to the buffer or to the picks later returned in
         * BreachSubmit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BreachStart> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), BreachStart::grid,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), BreachStart::target,
                ByteBufCodecs.VAR_INT, BreachStart::buffer,
                ByteBufCodecs.VAR_INT, BreachStart::timeTicks,
                BreachStart::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S2C breach over; close the screen. */
    public record BreachEnd(boolean ok) implements CustomPacketPayload {
        public static final Type<BreachEnd> TYPE = new Type<>(id("hack_breach_end"));
        /**
         * A single boolean, passed unchanged to BreachScreen.close on the client.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BreachEnd> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, BreachEnd::ok, BreachEnd::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C2S request on rig slot {@code slot}; {@code remove} clears it. */
    public record SlotRequest(int slot, boolean remove) implements CustomPacketPayload {
        public static final Type<SlotRequest> TYPE = new Type<>(id("hack_slot"));
        /**
         * slot and remove travel as a VAR_INT and a boolean; the codec itself puts no bound on
         * slot.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SlotRequest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SlotRequest::slot,
                ByteBufCodecs.BOOL, SlotRequest::remove,
                SlotRequest::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C2S move a quick-hack chip between a player-inventory slot and the rig's deck. */
    public record ChipInsert(int invSlot, int deckSlot) implements CustomPacketPayload {
        public static final Type<ChipInsert> TYPE = new Type<>(id("hack_chip_insert"));
        /**
         * Both slot numbers travel in the order invSlot then deckSlot, with no range check in the
         * codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChipInsert> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChipInsert::invSlot,
                ByteBufCodecs.VAR_INT, ChipInsert::deckSlot,
                ChipInsert::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C2S toggle the rig's Scan mode. */
    public record ScanState(boolean on) implements CustomPacketPayload {
        public static final Type<ScanState> TYPE = new Type<>(id("hack_scan_state"));
        /**
         * One boolean, handed as-is to HackLogic.setScanning.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanState> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, ScanState::on, ScanState::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Listens on the MOD bus because the payload registration event is fired there rather than on
     * the game bus.
     */
    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Version "1" is attached to every payload registered below, and optional() lets a
            // connection go ahead when the other side lacks these channels.
            PayloadRegistrar registrar = event.registrar("1").optional();

            // Handlers are called off the main thread, so each one only queues its work with
            // enqueueWork to reach the player and world on the server thread; the ServerPlayer
            // cast holds because these payloads arrive from a client and ctx.player() is then the
            // server-side player.
            registrar.playToServer(UploadRequest.TYPE, UploadRequest.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackLogic.request((ServerPlayer) ctx.player(), payload)));
            registrar.playToServer(BreachSubmit.TYPE, BreachSubmit.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackLogic.breachSubmit((ServerPlayer) ctx.player(), payload.picks())));

            registrar.playToServer(ScanState.TYPE, ScanState.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackLogic.setScanning((ServerPlayer) ctx.player(), payload.on())));
            registrar.playToServer(ChipInsert.TYPE, ChipInsert.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackLogic.chipInsert((ServerPlayer) ctx.player(), payload)));
            registrar.playToServer(SlotRequest.TYPE, SlotRequest.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackLogic.slotRequest((ServerPlayer) ctx.player(), payload)));
            registrar.playToServer(BreachCancel.TYPE, BreachCancel.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackLogic.breachCancel((ServerPlayer) ctx.player())));

            // Client-bound handlers also queue their work so the hack table, scan state and breach
            // screen change on the client's main thread; the table lands in the same static
            // HackRegistry that the server fills from datapacks.
            registrar.playToClient(HacksPayload.TYPE, HacksPayload.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> HackRegistry.replace(payload.hacks())));
            registrar.playToClient(HackSync.TYPE, HackSync.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> ScanClient.applySync(payload)));
            registrar.playToClient(UploadState.TYPE, UploadState.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> ScanClient.applyUpload(payload)));
            registrar.playToClient(BreachStart.TYPE, BreachStart.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> BreachScreen.open(payload)));
            registrar.playToClient(BreachEnd.TYPE, BreachEnd.STREAM_CODEC, (payload, ctx) ->
                    ctx.enqueueWork(() -> BreachScreen.close(payload.ok())));
        }
    }

    /** Push the full hack table to one player. */
    public static void sendTable(ServerPlayer player, List<HackDef> hacks) {
        // Sends the list as given to one player; the client handler passes it to
        // HackRegistry.replace, which drops the previous table.
        PacketDistributor.sendToPlayer(player, new HacksPayload(hacks));
    }
}
