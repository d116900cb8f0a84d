package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge's {@code ChannelBuilder}: makes an in-process {@link SimpleChannel}. */
public final class ChannelBuilder {
    private ChannelBuilder() {}

    public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(); }
    public ChannelBuilder networkProtocolVersion(int version) { return this; }
    public ChannelBuilder optional() { return this; }
    public SimpleChannel simpleChannel() { return new SimpleChannel(); }
}
