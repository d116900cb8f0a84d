package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** Stand-in for Minecraft's {@code ByteBufCodecs}: the basic buffer codecs, with real encodings. */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /** 7 bits a byte, low bits first, high bit set while more follow. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, v) -> writeVar(buf, v & 0xFFFFFFFFL), buf -> (int) readVar(buf, 5));
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVar, buf -> readVar(buf, 10));
    /** Byte length as a var-int, then UTF-8 bytes. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVar(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> {
        int n = (int) readVar(buf, 5);
        String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
        buf.skipBytes(n);
        return s;
    });
    /** Any tag (null as an end byte): its type id, then its payload. */
    public static final StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buf, t) -> {
        buf.writeByte(t == null ? Tag.TAG_END : t.getId());
        if (t != null) {
            writePayload(buf, t);
        }
    }, buf -> {
        byte id = buf.readByte();
        return id == Tag.TAG_END ? null : readPayload(buf, id);
    });
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> (CompoundTag) t, t -> t);

    private ByteBufCodecs() {
    }

    /** Count as a var-int, then each element. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buf, list) -> {
            VAR_INT.encode(buf, list.size());
            for (V v : list) {
                codec.encode(buf, v);
            }
        }, buf -> {
            int n = VAR_INT.decode(buf);
            List<V> list = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) {
                list.add(codec.decode(buf));
            }
            return list;
        });
    }

    /** The value as NBT through {@code codec}; a failure to encode or decode throws. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((buf, v) -> TAG.encode(buf, codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow()),
                buf -> codec.parse(NbtOps.INSTANCE, TAG.decode(buf)).getOrThrow());
    }

    private static void writeVar(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }

    private static long readVar(ByteBuf buf, int maxBytes) {
        long v = 0;
        for (int i = 0; ; i++) {
            if (i >= maxBytes) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
    }

    private static void writePayload(ByteBuf buf, Tag t) {
        // Short and byte-array tags have no case here and reach the default throw, while Minecraft
        // encodes every tag type.
        switch (t) {
            case ByteTag b -> buf.writeByte(b.getAsByte());
            case IntTag i -> buf.writeInt(i.getAsInt());
            case LongTag l -> buf.writeLong(l.getAsLong());
            case FloatTag f -> buf.writeFloat(f.getAsFloat());
            case DoubleTag d -> buf.writeDouble(d.getAsDouble());
            case StringTag s -> STRING_UTF8.encode(buf, s.getAsString());
            case IntArrayTag a -> {
                writeVar(buf, a.getAsIntArray().length);
                for (int v : a.getAsIntArray()) {
                    buf.writeInt(v);
                }
            }
            case LongArrayTag a -> {
                writeVar(buf, a.getAsLongArray().length);
                for (long v : a.getAsLongArray()) {
                    buf.writeLong(v);
                }
            }
            case ListTag l -> {
                buf.writeByte(l.getElementType());
                writeVar(buf, l.size());
                l.forEach(e -> writePayload(buf, e));
            }
            case CompoundTag c -> {
                writeVar(buf, c.size());
                for (String k : c.getAllKeys()) {
                    STRING_UTF8.encode(buf, k);
                    TAG.encode(buf, c.get(k));
                }
            }
            default -> throw new IllegalArgumentException("Cannot write tag " + t);
        }
    }

    private static Tag readPayload(ByteBuf buf, byte id) {
        // Ids for short and byte-array tags fall to the unknown-type error here; Minecraft reads
        // them.
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(buf.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(buf.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(buf.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(buf.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(buf.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(STRING_UTF8.decode(buf));
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[(int) readVar(buf, 5)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = buf.readInt();
                }
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[(int) readVar(buf, 5)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = buf.readLong();
                }
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte type = buf.readByte();
                ListTag l = new ListTag();
                for (int i = (int) readVar(buf, 5); i > 0; i--) {
                    l.add(readPayload(buf, type));
                }
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (int i = (int) readVar(buf, 5); i > 0; i--) {
                    String k = STRING_UTF8.decode(buf);
                    c.put(k, TAG.decode(buf));
                }
                return c;
            }
            default: throw new IllegalArgumentException("Unknown tag type " + id);
        }
    }
}
