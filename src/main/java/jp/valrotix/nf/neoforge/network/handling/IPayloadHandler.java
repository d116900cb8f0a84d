/*
 * The callback type that PayloadRegistrar passes to ShimNetwork along with each payload type and
 * codec.
 */
package jp.valrotix.nf.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handles one received payload. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    /**
     * Receives the decoded payload together with its context.
     */
    void handle(T payload, IPayloadContext context);
}
