package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/** Stand-in for DataFixerUpper's {@code Codec}: encodes values into, and parses them from, any {@link DynamicOps}. */
public interface Codec<A> {
    Codec<Integer> INT = simple(DynamicOps::createInt, (o, t) -> o.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = simple(DynamicOps::createLong, (o, t) -> o.getNumberValue(t).map(Number::longValue));
    Codec<Float> FLOAT = simple(DynamicOps::createFloat, (o, t) -> o.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = simple(DynamicOps::createDouble, (o, t) -> o.getNumberValue(t).map(Number::doubleValue));
    Codec<Boolean> BOOL = simple(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<String> STRING = simple(DynamicOps::createString, DynamicOps::getStringValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec over one ops-independent pair of functions (the ops are used untyped). */
    @SuppressWarnings("unchecked")
    private static <A> Codec<A> simple(BiFunction<DynamicOps<Object>, A, Object> encode,
                                       BiFunction<DynamicOps<Object>, Object, DataResult<A>> decode) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success((T) encode.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.apply((DynamicOps<Object>) ops, input);
            }
        };
    }

    /** INT restricted to {@code [min, max]} both ways. */
    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            private DataResult<Integer> check(Integer v) {
                // An out-of-range value fails with no partial result here; DataFixerUpper's range
                // check keeps the value as the partial result.
                return v >= min && v <= max ? DataResult.success(v)
                        : DataResult.error("Value " + v + " outside of range [" + min + ":" + max + "]");
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
                return check(input).flatMap(v -> INT.encodeStart(ops, v));
            }

            @Override
            public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
                return INT.parse(ops, input).flatMap(this::check);
            }
        };
    }

    /** A list codec; elements that fail are dropped from the partial result and reported. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                String error = null;
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    error = DataResult.join(error, r.message());
                    if (r.hasValue()) {
                        out.add(r.value());
                    }
                }
                T list = ops.createList(out.stream());
                return error == null ? DataResult.success(list) : DataResult.error(error, list);
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    String error = null;
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        error = DataResult.join(error, r.message());
                        if (r.hasValue()) {
                            out.add(r.value());
                        }
                    }
                    return error == null ? DataResult.success(out) : DataResult.error(error, out);
                });
            }
        };
    }

    /** A required field {@code name} of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T t = input.get(name);
                // The error shows only the key set; DataFixerUpper's message prints the whole
                // map-like input.
                return t == null ? DataResult.error("No key " + name + " in " + input.keySet()) : codec.parse(ops, t);
            }

            @Override
            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encodeStart(ops, value).map(t -> {
                    into.put(name, t);
                    return null;
                });
            }
        };
    }

    /** An optional field {@code name}: absent reads as {@code defaultValue}, which is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T t = input.get(name);
                return t == null ? DataResult.success(defaultValue) : codec.parse(ops, t);
            }

            @Override
            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                if (Objects.equals(value, defaultValue)) {
                    return DataResult.success(null);
                }
                return codec.encodeStart(ops, value).map(t -> {
                    into.put(name, t);
                    return null;
                });
            }
        };
    }
}
