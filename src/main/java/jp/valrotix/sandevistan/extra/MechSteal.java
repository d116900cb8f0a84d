package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.NekomataItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Mech hijacking helpers. */
public final class MechSteal {
    private MechSteal() {}

    /** Worth mounting — a weapon only: the mod's own guns, the Nekomata, Point
     *  Blank guns, and weapon-named items from the arasakatower namespace. */
    public static boolean mountable(ItemStack s) {
        // Null and empty stacks are never mountable.
        if (s == null || s.isEmpty()) return false;
        if (GunLogic.spec(s) != null || s.getItem() instanceof NekomataItem) return true;
        // A Point Blank gun counts as a weapon too.
        if (jp.valrotix.sandevistan.extra.PointBlankGuns.isGun(s)) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.getItem());
        // Not every arasakatower item is a gun. Admit only weapon names.
        if (id.getNamespace().equals("arasakatower")) {
            String path = id.getPath();
            // A plain, case-sensitive substring test on the registry path.
            return path.contains("gun") || path.contains("rifle") || path.contains("pistol")
                    || path.contains("smg") || path.contains("shotgun")
                    || path.contains("sniper") || path.contains("launcher");
        }
        return false;
    }
}
