package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for DataFixerUpper's {@code DynamicOps}: builds and reads values of one format.
 * Map keys are plain strings here.
 */
public interface DynamicOps<T> {
    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** A map in key order of {@code values}. */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);
}
