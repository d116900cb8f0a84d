package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Mojang's {@code InputConstants}: key kinds and keys; no window, so no key reads as down. */
public final class InputConstants {
    public static final int KEY_C = 67;
    public static final int KEY_Y = 89;

    private InputConstants() {}

    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    /** What a key code counts: a keyboard key, a scan code or a mouse button. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key of one kind; the same kind and code always give the same object. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return type.name().toLowerCase() + "." + value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
