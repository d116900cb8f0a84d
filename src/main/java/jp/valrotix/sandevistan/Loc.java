package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Client/server safe text helper. Known server messages become translatable components
 * that fall back to their original text.
 */
public final class Loc {
  /**
   * Checks for the class without initializing it. The result is false where client classes are
   * absent, such as on a dedicated server.
   */
  private static final boolean CLIENT = has("net.minecraft.client.resources.language.I18n");

  private static boolean has(String c) {
    try {
      Class.forName(c, false, Loc.class.getClassLoader());
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  private static final Map<String, String> EXACT = new HashMap<>();

  private static final Pattern NUM = Pattern.compile("(-?\\d+)");

  static {
    EXACT.put("このターミナルのデータは読み取り済み", "message.sandevistan.terminal_used");
    EXACT.put("能力値とパークをリセットしました（ポイントは全て返却）", "message.sandevistan.respec_done");
    EXACT.put("能力ポイント+1・パークポイント+1", "message.sandevistan.level_points");
  }

  private Loc() {
  }

  /** Looks up a translation key on the client; returns the fallback if the key is missing, on failure or on the server. */
  public static String t(String key, String fallback, Object... args) {
    if (CLIENT) {
      try {
        // Client-only calls live in C, so loading Loc does not pull client classes onto the
        // server.
        return C.get(key, fallback, args);
      } catch (Throwable t) {
        return fallback;
      }
    }
    return fallback;
  }

  /** Returns true when the client language is Japanese, and also on the server or on failure. */
  public static boolean japanese() {
    if (CLIENT) {
      try {
        return C.lang().startsWith("ja");
      } catch (Throwable t) {
        return true;
      }
    }
    return true;
  }

  /**
   * Builds a translatable component for known server messages and safe literal fallback for anything unknown.
   */
  public static MutableComponent c(String s) {
    // Null becomes the literal text "null" instead of throwing.
    if (s == null)
      return Component.literal("null");
    // Only a whole-string match finds a key. Any other text falls through to the prefix checks or
    // a literal.
    String k = EXACT.get(s);
    if (k != null)
      return Component.translatableWithFallback(k, s);
    // Prefixed messages pass their last integer as the translation argument and keep the full
    // original text as the fallback.
    if (s.startsWith("ミリテックのデータを解析：Relicポイント+")) {
      return Component.translatableWithFallback("message.sandevistan.terminal_relic", s, num(s));
    }
    if (s.startsWith("Relicポイント+")) {
      return Component.translatableWithFallback("message.sandevistan.relic_points", s, num(s));
    }
    return Component.literal(s);
  }

  /** Returns the last integer found in the text, or an empty string if there is none. */
  private static String num(String s) {
    // The last match wins, so "a 2 b -5" gives "-5". Text with no digits gives "".
    Matcher m = NUM.matcher(s);
    String r = "";
    while (m.find())
      r = m.group(1);
    return r;
  }

  private static final class C {
    static String get(String key, String fallback, Object[] args) {
      return I18n.exists(key) ? I18n.get(key, args) : fallback;
    }

    static String lang() {
      return Minecraft.getInstance().getLanguageManager().getSelected();
    }
  }
}
