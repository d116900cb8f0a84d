/*
 * Driven from the client tick, tick watches for changes in whether a level exists and calls leave
 * or enter once per change. Fields come from StateReset.entries('R'), where index 1 of each entry
 * is a class name and index 2 is a field name. Final or unresolvable fields are dropped. copy and
 * same give value semantics to primitive arrays, shallow-cloned object arrays and compound tags,
 * so a stashed value is not the same array as the live field.
 */
package jp.valrotix.sandevistan.client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.sandevistan.extra.StateReset;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;

// Snapshots the registered non-final static fields once, resets them to that snapshot whenever a world is
// left, and stashes the values per world id (save or server address) so they come back on re-entering it.
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class StateResetClient {
    private StateResetClient() {
    }

    /**
     * Holds [Field, starting value] pairs. It stays null until take runs, and leave and enter skip
     * field work while it is null.
     */
    private static List<Object[]> snapshot;
    // per-world field values, keyed by world id
    private static final Map<String, Map<Field, Object>> STASH = new HashMap<>();
    // id of the current world
    private static String world;
    /**
     * Records whether a level was present on the last tick, so leave and enter fire once per
     * transition.
     */
    private static boolean inWorld;

    static Object copy(Object value) {
        if (value instanceof int[] a) {
            return a.clone();
        }
        if (value instanceof long[] a) {
            return a.clone();
        }
        if (value instanceof float[] a) {
            return a.clone();
        }
        if (value instanceof double[] a) {
            return a.clone();
        }
        if (value instanceof boolean[] a) {
            return a.clone();
        }
        if (value instanceof Object[] a) {
            return a.clone();
        }
        if (value instanceof CompoundTag t) {
            return t.copy();
        }
        // Any other value is returned as is, so mutable objects such as collections stay shared
        // between the field, the snapshot and the stash.
        return value;
    }

    static boolean same(Object a, Object b) { // value-based: arrays compare by content
        return Objects.deepEquals(a, b);
    }

    static String worldId(Minecraft mc) {
        if (mc.getSingleplayerServer() != null) {
            return StateReset.worldId(mc.getSingleplayerServer());
        }
        ServerData srv = mc.getCurrentServer();
        // The id is null when there is neither an integrated server nor a current server. Fields
        // are then reset without being stashed.
        return srv != null ? "mp:" + srv.ip : null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            if (snapshot == null && mc.getOverlay() == null) { // wait until no loading overlay is shown
                take();
            }
            if (inWorld) {
                inWorld = false;
                leave();
            }
        } else {
            // If a level appears before any snapshot was taken, the snapshot captures that world's
            // current values.
            if (snapshot == null) {
                take();
            }
            if (!inWorld) {
                inWorld = true;
                world = worldId(mc); // the key the stash is looked up by
                enter();
            }
        }
    }

    static void take() {
        snapshot = new ArrayList<>();
        for (String[] entry : StateReset.entries('R')) {
            Field field = fieldOf(entry);
            if (field == null) {
                continue;
            }
            try {
                snapshot.add(new Object[]{field, copy(field.get(null))});
            } catch (Throwable t) {
                // unreadable field: skip
            }
        }
    }

    static Field fieldOf(String[] entry) {
        try {
            // Passing true initializes the class, so its static initializers have run before the
            // starting value is read.
            Field field = Class.forName(entry[1], true, StateResetClient.class.getClassLoader()).getDeclaredField(entry[2]);
            field.setAccessible(true);
            return Modifier.isFinal(field.getModifiers()) ? null : field;
        } catch (Throwable t) {
            return null;
        }
    }

    static void leave() {
        if (snapshot != null) {
            // With no world id nothing is stashed, but the fields are still reset to the snapshot.
            Map<Field, Object> stash = world == null ? null
                    : STASH.computeIfAbsent(world, k -> new HashMap<>());
            for (Object[] pair : snapshot) { // keep the current state, then restore the start
                Field field = (Field) pair[0];
                try {
                    if (stash != null) {
                        stash.put(field, copy(field.get(null)));
                    }
                    field.set(null, copy(pair[1]));
                } catch (Throwable t) {
                    // see take()
                }
            }
        }
        StateReset.stashClient(world);
    }

    static void enter() {
        Map<Field, Object> stash = world == null ? null : STASH.get(world);
        if (stash != null && snapshot != null) {
            for (Object[] pair : snapshot) { // restore only fields still at their snapshot value
                Field field = (Field) pair[0];
                if (!stash.containsKey(field)) {
                    continue;
                }
                try {
                    // Only a field still at its starting value is overwritten. With snapshot 0 and
                    // stash 5, a current value of 0 becomes 5, while a current value of 3 stays 3.
                    if (same(field.get(null), pair[1])) {
                        field.set(null, copy(stash.get(field)));
                    }
                } catch (Throwable t) {
                    // see take()
                }
            }
        }
        StateReset.restoreClient(world);
    }

    /**
     * Behaves like leaving a world: current values are stashed under the current id and the fields
     * return to the snapshot.
     */
    public static void reset() {
        leave();
    }
}
