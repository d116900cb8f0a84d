package jp.valrotix.sandevistan.extra;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * Clears and restores the static state tables named in the resource
 * /sandevistan_state.txt, so that moving between singleplayer worlds in one
 * process doesn't carry state from the previous world.
 *
 * When the singleplayer host logs out, the server-side tables are stashed
 * under the world's id and cleared; when the host logs back into a world,
 * its stashed entries are restored additively (putIfAbsent / missing
 * elements only). Client-side tables go through {@link #stashClient} and
 * {@link #restoreClient}.
 *
 * Everything touches fields reflectively and is best-effort: a miss or bad entry
 * is skipped, never fatal.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class StateReset {

  private StateReset() {}

  /** Lines "side class field" of the state file whose side matches. */
  public static List<String[]> entries(char side) {
    List<String[]> out = new ArrayList<>();
    // A missing resource or a read error leaves the list empty or partial; nothing is thrown.
    try (InputStream in = StateReset.class.getResourceAsStream("/sandevistan_state.txt")) {
      if (in == null) return out;
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line; (line = r.readLine()) != null; ) {
        line = line.trim();
        // Exactly three single-space tokens are needed; blank lines and doubled spaces fail the
        // length check before charAt runs.
        String[] p = line.split(" ");
        if (p.length == 3 && p[0].charAt(0) == side) out.add(p);
      }
    } catch (Exception ignored) {
    }
    return out;
  }

  /** The named field iff it exists and is static, made accessible. */
  static Field field(String cls, String name) {
    try {
      // Loading with initialize=true runs the class's static initializer if it hasn't run yet.
      Field f = Class.forName(cls, true, StateReset.class.getClassLoader()).getDeclaredField(name);
      // Instance fields are rejected because all reads go through f.get(null).
      if (!Modifier.isStatic(f.getModifiers())) return null;
      f.setAccessible(true);
      return f;
    } catch (Throwable t) {
      return null;
    }
  }

  /** Tables keyed by live-world objects or plain ints are cleared but not stashed. */
  static boolean worldBound(Object v) {
    // Only the first element or key is checked, so a table is judged by one sample.
    return v instanceof Entity || v instanceof Level || v instanceof Integer;
  }

  // ---- shared: stash → clear → restore ---------------------------------

  /** world-id → (file "class field" → saved elements). */
  private static final java.util.Map<String, java.util.Map<String, Object>> STASH =
      new java.util.HashMap<>();

  /** Stash this session's eligible tables under the outgoing world, then clear them. */
  static int stashAndClear(char side, String outgoing) {
    // A null world id still clears the tables but stashes nothing.
    java.util.Map<String, Object> slot = outgoing == null ? null
        : STASH.computeIfAbsent(outgoing, k -> new java.util.HashMap<>());
    int touched = 0;
    for (String[] e : entries(side)) {
      Field f = field(e[1], e[2]);
      if (f == null) continue;
      try {
        Object o = f.get(null);
        String key = e[1] + " " + e[2];
        if (o instanceof Map<?, ?> m) {
          synchronized (m) {
            // An empty or world-bound table drops any older stash for this key, so restore won't
            // replay stale data.
            if (slot != null && !m.isEmpty() && !worldBound(m.keySet().iterator().next()))
              slot.put(key, new java.util.HashMap<>(m));
            else if (slot != null) slot.remove(key);
            // Cleared whether or not it was stashed; touched counts cleared tables, not stashed
            // ones.
            m.clear();
            touched++;
          }
        } else if (o instanceof Collection<?> c) {
          synchronized (c) {
            if (slot != null && !c.isEmpty() && !worldBound(c.iterator().next()))
              slot.put(key, new ArrayList<>(c));
            else if (slot != null) slot.remove(key);
            c.clear();
            touched++;
          }
        }
      } catch (Throwable t) {
        // best-effort
      }
    }
    return touched;
  }

  /** Replay the incoming world's stashed elements into the raw tables (additive). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static int restore(char side, String incoming) {
    java.util.Map<String, Object> slot = incoming == null ? null : STASH.get(incoming);
    if (slot == null) return 0;
    int n = 0;
    for (String[] e : entries(side)) {
      Object saved = slot.get(e[1] + " " + e[2]);
      if (saved == null) continue;
      Field f = field(e[1], e[2]);
      if (f == null) continue;
      try {
        Object o = f.get(null);
        // The live table and the stash must both be maps, or both collections; any other pairing
        // is skipped.
        if (o instanceof Map m && saved instanceof Map s) {
          synchronized (m) {
            for (Object k : s.entrySet()) {
              Map.Entry me = (Map.Entry) k;
              // putIfAbsent: entries written since the world opened win over stashed ones.
              m.putIfAbsent(me.getKey(), me.getValue());
            }
            n++;
          }
        } else if (o instanceof Collection c && saved instanceof Collection s) {
          synchronized (c) {
            // contains() keeps a list from getting duplicates; every stashed element costs one
            // scan.
            for (Object v : s) if (!c.contains(v)) c.add(v);
            n++;
          }
        }
      } catch (Throwable t) {
        // best-effort
      }
    }
    return n;
  }

  // ---- per-world protocol (keyed by a stable world id) -----------------

  /** Stash and clear the client-side tables under the outgoing world's id. */
  public static int stashClient(String outgoing) { return stashAndClear('C', outgoing); }
  /** Restore the client-side tables stashed under the incoming world's id. */
  public static int restoreClient(String incoming) { return restore('C', incoming); }

  /** Stable id for a world: its absolute save dir, or null if it can't be resolved. */
  public static String worldId(MinecraftServer server) {
    try {
      // Same save directory gives the same key each time it's opened; the "sp:" prefix marks it as
      // singleplayer.
      return "sp:" + server.getWorldPath(LevelResource.ROOT)
          .toAbsolutePath().normalize();
    } catch (Throwable t) {
      return null;
    }
  }

  static boolean host(ServerPlayer sp) {
    // Only the owner on an integrated server; LAN guests and dedicated servers never stash or
    // restore.
    return sp.server != null && !sp.server.isDedicatedServer()
        && sp.server.isSingleplayerOwner(sp.getGameProfile());
  }

  // ---- singleplayer host: restore on login, stash on logout ------------

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void loggedIn(PlayerEvent.PlayerLoggedInEvent ev) {
    if (!(ev.getEntity() instanceof ServerPlayer sp) || !host(sp)) return;
    int n = restore('S', worldId(sp.server));
    if (n > 0) LoggerFactory.getLogger("sandevistan")
        .info("world opened: restored {} per-world state tables", n);
  }

  /**
   * LOWEST, so other logout handlers run before the tables are stashed and cleared.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent ev) {
    if (!(ev.getEntity() instanceof ServerPlayer sp) || !host(sp)) return;
    int n = stashAndClear('S', worldId(sp.server));
    LoggerFactory.getLogger("sandevistan")
        .info("world closed: put away {} per-world state tables", n);
  }
}
