/*
 * Builds a record map codec from a list of field builders: decoding runs every field codec on the
 * same input map and passes the values, in group order, to the constructor, and encoding writes
 * each field through its getter. Only the field counts 3, 5, 8, 10, 15 and 16 have a group
 * overload here, where DataFixerUpper's Instance offers every count from 1 to 16.
 */
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function15;
import com.mojang.datafixers.util.Function16;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

/**
 * Stand-in for DataFixerUpper's {@code RecordCodecBuilder}: one field of a record (its getter and
 * map codec); {@code create(i -> i.group(...).apply(i, Ctor::new))} builds a real record codec.
 */
public final class RecordCodecBuilder<O, F> {
    final Function<O, F> getter;
    final MapCodec<F> codec;

    /**
     * This constructor is public here, so a field can be built directly, while in DataFixerUpper
     * it is private and fields come from forGetter.
     */
    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** Decodes every field, then builds; encodes every field through its getter. */
    @SuppressWarnings("unchecked")
    static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                String error = null;
                boolean complete = true;
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    error = DataResult.join(error, r.message());
                    complete &= r.hasValue();
                    values[i] = r.value();
                }
                if (!complete) {
                    return DataResult.error(error);
                }
                O value = make.apply(values);
                return error == null ? DataResult.success(value) : DataResult.error(error, value);
            }

            @Override
            public <T> DataResult<Void> encode(O value, DynamicOps<T> ops, Map<String, T> into) {
                String error = null;
                for (RecordCodecBuilder<O, ?> field : fields) {
                    error = DataResult.join(error, encodeField((RecordCodecBuilder<O, Object>) field, value, ops, into).message());
                }
                return error == null ? DataResult.success(null) : DataResult.error(error, null);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private static <O, T> DataResult<Void> encodeField(RecordCodecBuilder<O, Object> field, O value, DynamicOps<T> ops, Map<String, T> into) {
        return field.codec.encode(field.getter.apply(value), ops, into);
    }

    /** The builder context handed to {@link #create}. */
    public static final class Instance<O> {

        public <T1, T2, T3> P3<O, T1, T2, T3> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8) {
            return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10) {
            return new P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10,
                RecordCodecBuilder<O, T11> f11,
                RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13,
                RecordCodecBuilder<O, T14> f14,
                RecordCodecBuilder<O, T15> f15) {
            return new P15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10,
                RecordCodecBuilder<O, T11> f11,
                RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13,
                RecordCodecBuilder<O, T14> f14,
                RecordCodecBuilder<O, T15> f15,
                RecordCodecBuilder<O, T16> f16) {
            return new P16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16));
        }
    }

    /**
     * These records are nested in this class here, where DataFixerUpper's group returns
     * com.mojang.datafixers.Products.P3 and its siblings.
     */
    public record P3<O, T1, T2, T3>(List<RecordCodecBuilder<O, ?>> fields) {
        /**
         * The instance argument is ignored here, while DataFixerUpper's apply combines the fields
         * through the instance's applicative.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public record P5<O, T1, T2, T3, T4, T5>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public record P8<O, T1, T2, T3, T4, T5, T6, T7, T8>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }

    public record P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }
    }

    public record P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14]));
        }
    }

    public record P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> f) {
            return build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15]));
        }
    }
}
