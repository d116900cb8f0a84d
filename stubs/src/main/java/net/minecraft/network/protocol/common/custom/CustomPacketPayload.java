package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code CustomPacketPayload}: a mod payload and its type id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A payload type, named by its id. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
