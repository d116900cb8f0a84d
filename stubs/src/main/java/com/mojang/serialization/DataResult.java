package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Stand-in for DataFixerUpper's {@code DataResult}: a success value, or an error message with
 * an optional partial value.
 */
public final class DataResult<R> {
    private final R value;
    private final String error;
    private final boolean hasValue;

    private DataResult(R value, boolean hasValue, String error) {
        this.value = value;
        this.hasValue = hasValue;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, false, message);
    }

    public static <R> DataResult<R> error(String message, R partial) {
        return new DataResult<>(partial, true, message);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** True if there is a value, complete or partial. */
    public boolean hasValue() {
        return hasValue;
    }

    public R value() {
        return value;
    }

    public String message() {
        return error;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The value, or after reporting the error the partial value if there is one. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
        }
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return error == null ? Optional.empty() : Optional.of(new Error<>(error, hasValue ? Optional.ofNullable(value) : Optional.empty()));
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return new DataResult<>(hasValue ? f.apply(value) : null, hasValue, error);
    }

    /** Chains a step; errors of both steps are joined, a partial value carries on. */
    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> f) {
        if (!hasValue) {
            return error(error);
        }
        DataResult<U> next = f.apply(value);
        return error == null ? next : new DataResult<>(next.value, next.hasValue, join(error, next.error));
    }

    public static String join(String a, String b) {
        return a == null ? b : b == null ? a : a + "; " + b;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "']";
    }

    /** The error side: its message and the partial value, if any. */
    public record Error<R>(String message, Optional<R> partialValue) {
    }
}
