/*
 * Saves a player's installed cyberware on a cyberpsycho as a list of type names in persistent
 * data. Queries are answered from that list, falling back to the mob's own hasSourceCyberware when
 * no list exists.
 */
package jp.valrotix.sandevistan;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class PsychoSource {
  public static final String KEY = "sande_src_cyberware";

  private PsychoSource() {
  }

  public static void store(ServerPlayer player, CyberpsychoEntity mob) {
    ListTag list = new ListTag();
    // Types are saved by enum name, so renaming a type stops saved entries from matching.
    for (CyberwareData.Type type : CyberwareData.Type.values()) {
      if (CyberwareData.installed(player, type)) list.add(StringTag.valueOf(type.name()));
    }
    mob.getPersistentData().put(KEY, list);
  }

  public static boolean has(CyberpsychoEntity mob, CyberwareData.Type type) {
    if (mob.getPersistentData().contains(KEY)) {
      ListTag list = mob.getPersistentData().getList(KEY, Tag.TAG_STRING);
      for (int i = 0; i < list.size(); i++) {
        if (type.name().equals(list.getString(i))) return true;
      }
      // Once the key exists, the list alone decides the answer: even an empty list returns false,
      // with no fallback.
      return false;
    }
    return mob.hasSourceCyberware(type);
  }
}
