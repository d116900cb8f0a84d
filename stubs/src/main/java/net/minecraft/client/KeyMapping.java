package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's {@code KeyMapping}: a named binding with a held flag and a queue of
 * clicks. Every mapping constructed is kept in {@link #ALL} by name, so the host can press one.
 */
public class KeyMapping {
    /** Stand-in plumbing: all mappings by name, in construction order. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    /** The bound key's name: the character for printable keys. */
    public Component getTranslatedKeyMessage() {
        int v = key.getValue();
        return Component.literal(key.getType() == InputConstants.Type.KEYSYM && v > 32 && v < 97
                ? String.valueOf((char) v) : key.getName());
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** True once for each queued press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Queues a press on the mapping bound to this key. */
    public static void click(InputConstants.Key key) {
        KeyMapping hit = bound(key);
        if (hit != null) hit.clickCount++;
    }

    /** Holds or lets go the mapping bound to this key. */
    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping hit = bound(key);
        if (hit != null) hit.down = down;
    }

    /** The mapping bound to this key: the last one bound, as one key has one mapping; null for none. */
    private static KeyMapping bound(InputConstants.Key key) {
        KeyMapping hit = null;
        for (KeyMapping m : ALL.values()) if (m.key.equals(key)) hit = m;
        return hit;
    }

    /** No key is physically held in the stand-in, so every mapping is released. */
    public static void setAll() {
        for (KeyMapping m : ALL.values()) m.down = false;
    }

    /** Key lookup reads the current bindings directly, so there is nothing to rebuild. */
    public static void resetMapping() {
    }

    /** Stand-in plumbing for the host's {@code key NAME}: one press (a click) of the named mapping. */
    public static boolean press(String name) {
        KeyMapping m = ALL.get(name);
        if (m == null) return false;
        m.clickCount++;
        return true;
    }
}
