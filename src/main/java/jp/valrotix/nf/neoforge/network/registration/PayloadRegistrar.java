/*
 * A fluent registrar. Each play method forwards the type, codec and handler to ShimNetwork with a
 * direction flag and returns this, so registrations chain.
 */
package jp.valrotix.nf.neoforge.network.registration;

import jp.valrotix.nf.neoforge.network.handling.IPayloadHandler;
import jp.valrotix.nf.shim.ShimNetwork;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Registers payloads on the shim's single channel. */
public class PayloadRegistrar {
    /** The shim's channel is always optional, so this returns the same registrar. */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // true marks a payload sent from client to server; playToClient passes false for the other
        // direction.
        ShimNetwork.register(type, codec, handler, true);
        // Returning this allows chaining such as registrar.playToServer(...).playToClient(...).
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        ShimNetwork.register(type, codec, handler, false);
        return this;
    }
}
