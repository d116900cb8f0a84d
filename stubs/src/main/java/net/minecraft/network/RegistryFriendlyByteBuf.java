package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Stand-in for Minecraft's {@code RegistryFriendlyByteBuf}: a {@link FriendlyByteBuf} (registries are global here). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
