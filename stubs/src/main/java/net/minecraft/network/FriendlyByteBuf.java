package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code FriendlyByteBuf}: a netty buffer view with Minecraft's value encodings. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        ByteBufCodecs.VAR_INT.encode(this, value);
        return this;
    }

    public int readVarInt() {
        return ByteBufCodecs.VAR_INT.decode(this);
    }

    public FriendlyByteBuf writeUtf(String value) {
        ByteBufCodecs.STRING_UTF8.encode(this, value);
        return this;
    }

    /**
     * No length check here, unlike Minecraft's readUtf, which rejects strings over 32767
     * characters.
     */
    public String readUtf() {
        return ByteBufCodecs.STRING_UTF8.decode(this);
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        ByteBufCodecs.TAG.encode(this, tag);
        return this;
    }

    /**
     * No size quota applies, unlike Minecraft's size-limited NBT read.
     */
    public CompoundTag readNbt() {
        return (CompoundTag) ByteBufCodecs.TAG.decode(this);
    }
}
