package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** Stand-in for brigadier's {@code CommandSyntaxException}: a command line that can't be parsed or run. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader.getString(), reader.getCursor());
    }

    private CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        // brigadier prefixes "..." when more than ten characters precede the cursor; this stub
        // doesn't.
        return input == null ? super.getMessage() : super.getMessage() + " at position " + cursor + ": "
                + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }
}
