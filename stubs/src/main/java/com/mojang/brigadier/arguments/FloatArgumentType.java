package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's {@code FloatArgumentType}: a float within [min, max]. */
public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float v = reader.readFloat();
        // One message covers both bounds; brigadier reports too low and too high as separate
        // errors.
        if (v < min || v > max) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Float must be between " + min + " and " + max + ", found " + v, reader);
        }
        return v;
    }
}
