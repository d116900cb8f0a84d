/*
 * Empty toggle message for the Kiroshi feature. Unlike the ByteBuf-typed codecs beside it, its
 * codec is typed on RegistryFriendlyByteBuf.
 */
package jp.valrotix.sandevistan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ToggleKiroshiPayload() implements CustomPacketPayload {
    public static final Type<ToggleKiroshiPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "toggle_kiroshi"));

    /**
     * One instance is built here and returned for every decode, and encoding writes no bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleKiroshiPayload> STREAM_CODEC =
            StreamCodec.unit(new ToggleKiroshiPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
