/*
 * Routes perk traffic in both directions and registers every payload group through one registrar.
 * A client sends an Action (an A_* code plus an integer argument), and the server hands it to
 * PerkEffects.onAction on the server thread. The server sends a State snapshot: the caller's int
 * array, with Smart Link's data appended, goes to PerkClient.applyState together with a float
 * grant. The S_* constants are indices into that array, and the F_* constants are bits packed into
 * its S_FLAGS slot.
 */
package jp.valrotix.sandevistan.progress;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.client.PerkClient;
import jp.valrotix.sandevistan.eddies.EddieNet;
import jp.valrotix.sandevistan.extra.KatanaNet;
import jp.valrotix.sandevistan.hack.TimeSkip;
import jp.valrotix.sandevistan.phone.PhoneNet;
import jp.valrotix.sandevistan.psycho.Symptoms;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Perk payloads: action requests (client→server) and the authoritative state snapshot (server→client). */
public final class PerkNet {
    private PerkNet() {}

    /**
     * This one registrar also carries the eddie, time-skip, katana, phone and psycho-fx payloads.
     */
    static void register(PayloadRegistrar registrar) {
        // The five payload groups registered first go through the same registrar as the perk
        // payloads, so one call to this method registers all six groups.
        EddieNet.register(registrar);
        TimeSkip.register(registrar);
        KatanaNet.register(registrar);
        PhoneNet.register(registrar);
        Symptoms.register(registrar);
        // enqueueWork defers the handler to the main thread instead of the network thread, and the
        // instanceof check drops any payload whose context has no server player.
        registrar.playToServer(Action.TYPE, Action.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                PerkEffects.onAction(player, payload.action(), payload.arg());
            }
        }));
        // On the client, the grant and the raw integer list are handed over as received, so the
        // reader must use the same S_* indices as the server.
        registrar.playToClient(State.TYPE, State.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() ->
                PerkClient.applyState(payload.grant(), payload.data())));
    }

    /** Sends the perk state snapshot to one player. */
    public static void sendState(ServerPlayer player, float grant, int[] data) {
        // The array is boxed into a growable list because SmartLink.encode appends to it and the
        // codec writes a list.
        List<Integer> list = new ArrayList<>(data.length);
        for (int v : data) list.add(v);
        // Smart Link appends its own data to the same snapshot
        SmartLink.encode(player, list);
        // The sent list can therefore be longer than data.length; with a base array of S_SIZE
        // entries, Smart Link's values start at index 14.
        PacketDistributor.sendToPlayer(player, new State(grant, list));
    }

    // ---- actions (client → server) ----
    public static final int A_STAMINA = 0;
    public static final int A_DASH = 1;
    public static final int A_SLIDE = 2;
    public static final int A_CROUCH_SPRINT = 3;
    public static final int A_FOCUS = 4;
    public static final int A_OVERCLOCK = 5;
    public static final int A_LUNGE = 6;
    public static final int A_DOUBLE_JUMP = 7;
    public static final int A_STRONG_SWING = 8;

    /**
     * Both fields are var-ints, so small action codes and arguments take one byte each on the
     * wire. arg is passed unchanged to PerkEffects.onAction.
     */
    public record Action(int action, int arg) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "perk_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.VAR_INT, Action::arg,
                Action::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- state (server → client) ----
    // data layout:
    public static final int S_FLAGS = 0;            // see F_* bits
    /**
     * S_SIZE is one past the last index, so a base array of length 14 holds slots 0 to 13.
     */
    public static final int S_SHARP = 1;
    public static final int S_NO_SWEAT = 2;
    public static final int S_FOCUS_TICKS = 3;
    public static final int S_FOCUS_CD = 4;
    public static final int S_OC_TICKS = 5;
    public static final int S_OC_CD = 6;
    public static final int S_GRENADES = 7;
    public static final int S_GRENADE_MAX = 8;
    public static final int S_GRENADE_PROGRESS = 9;
    public static final int S_LAUNCHER = 10;
    public static final int S_LAUNCHER_MAX = 11;
    public static final int S_LOCKS = 12;
    public static final int S_GORILLA = 13;
    public static final int S_SIZE = 14;

    /**
     * Each flag is a distinct power of two, so they combine by OR; for example, combat plus focus
     * gives 1 | 2 = 3 in S_FLAGS.
     */
    public static final int F_COMBAT = 1;
    public static final int F_FOCUS = 2;
    public static final int F_DEADEYE = 4;
    public static final int F_OVERCLOCK = 8;
    public static final int F_ADRENALINE = 16;
    public static final int F_MANTIS_CHARGED = 32;
    public static final int F_SUBMACHINE = 64;
    public static final int F_SMART_LOCKED = 128;
    public static final int F_AIAS = 256;

    public record State(float grant, List<Integer> data) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "perk_state"));
        /**
         * Wire order is the float grant, then the list length as a var-int, then each entry as a
         * var-int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, State::grant,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), State::data,
                State::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
