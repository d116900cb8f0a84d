package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's {@code ArgumentType}: parses one argument value from the reader. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
