package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's {@code GameRules}: named boolean rules, each with its default until set. */
public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);
    private final Map<String, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) { return values.getOrDefault(key.id, key.defaultValue); }
    public void set(Key<BooleanValue> key, boolean value) { values.put(key.id, value); }

    /** A rule's name and default. */
    public static final class Key<T> {
        final String id;
        final boolean defaultValue;

        Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }

        public String getId() { return id; }
    }

    /** Marks boolean rules. */
    public static final class BooleanValue {}
}
