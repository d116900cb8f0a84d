package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.eddies.Shop;
import jp.valrotix.sandevistan.progress.WeaponCategory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import jp.valrotix.nf.fml.ModList;

/**
 * Point Blank guns paired with Sandevistan guns.
 *
 * Each Sandevistan gun id is matched to a {@code cp2077_*} Point Blank gun
 * (its twin), which drives prices, weapon categories and stand-ins.
 *
 * CLASS LOADING: the GunItem class is looked up by name, never imported.
 * Without Point Blank it is simply never found and nothing here runs.
 */
public final class PointBlankGuns {

    private PointBlankGuns() {
    }

    /** Class only exists when Point Blank is loaded — never imported. */
    private static Class<?> gunClass;

    /** Sandevistan gun id -> its Point Blank twin item. */
    private static Map<String, Item> twins;

    /**
     * Cached on first call; stays empty for good when Point Blank is absent.
     */
    private static List<Item> all;

    /** Explicit pairs where the real gun is NOT obviously named like the Sandevistan gun. */
    private static final Map<String, String> OVERRIDE = Map.ofEntries(
            Map.entry("lexington", "cp2077_militech_m10af_lexington"),
            Map.entry("malorian_3516", "cp2077_malorian_arms_3516"),
            Map.entry("slaught_o_matic", "cp2077_budget_arms_slaughtomatic"),
            Map.entry("nova_doom_doom", "cp2077_darra_dr5_nova_doomdoom"),
            Map.entry("burya_comrades_hammer", "cp2077_techtronika_rt46_burya_comrade"),
            Map.entry("db2_testera", "cp2077_rostovic_db2_testera"),
            Map.entry("tsunami_nekomata", "cp2077_tsunami_nekomata"),
            Map.entry("grad_o_five", "cp2077_techtronika_spt32_grad"));

    public static boolean present() {
        // Null means not checked yet; the answer is cached for the rest of the run.
        if (PRESENT == null) {
            try {
                PRESENT = ModList.get().isLoaded("pointblank");
                // Present implies a non-null gunClass: a failed lookup lands in the catch and
                // resets PRESENT to false. Throwable is caught so linkage errors also count as
                // absent.
                if (PRESENT) gunClass = Class.forName("com.vicmatskiv.pointblank.item.GunItem");
            } catch (Throwable t) {
                PRESENT = false;
            }
        }
        return PRESENT;
    }

    /**
     * Tri-state cache for present(): null, true or false.
     */
    private static Boolean PRESENT;

    /** Is this a Point Blank gun item? */
    public static boolean isGun(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !present() || gunClass == null) return false;
        return gunClass.isInstance(stack.getItem());
    }

    public static List<Item> allGuns() {
        if (all == null) {
            List<Item> out = new ArrayList<>();
            if (present() && gunClass != null) {
                for (Item it : BuiltInRegistries.ITEM) {
                    if (gunClass.isInstance(it)) out.add(it);
                }
            }
            all = out;
        }
        return all;
    }

    /** All Point Blank ammo items, except the creative ones. */
    public static List<Item> ammo() {
        // Unlike allGuns(), this list is rebuilt on every call.
        List<Item> out = new ArrayList<>();
        if (!present()) return out;
        for (Item it : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(it);
            if (!id.getNamespace().equals("pointblank")) continue;
            if (!id.getPath().startsWith("ammo") || id.getPath().contains("creative")) continue;
            // gunClass is non-null here because present() was true.
            if (gunClass.isInstance(it)) continue;
            out.add(it);
        }
        return out;
    }

    /**
     * Sandevistan gun id -> the Point Blank item it mirrors, matched among the
     * {@code cp2077_*} guns via the explicit overrides or by name suffix.
     */
    private static Map<String, Item> twins() {
        if (twins != null) return twins;
        Map<String, Item> out = new HashMap<>();
        // The empty map is cached too, so later calls skip the lookup.
        if (!present() || gunClass == null) return twins = out;

        Map<String, Item> named = new HashMap<>();
        for (Item it : allGuns()) {
            String path = BuiltInRegistries.ITEM.getKey(it).getPath();
            // Only cp2077_ guns can become twins.
            if (path.startsWith("cp2077_")) named.put(path, it);
        }

        for (String id : GunCatalog.GUNS.keySet()) put(out, named, id);

        // Extra ids paired on top of the catalog guns.
        for (String id : new String[]{"lexington", "aias", "overture", "db2_testera",
                "tsunami_nekomata", "yukimura", "shingen", "defender"}) {
            put(out, named, id);
        }
        return twins = out;
    }

    /**
     * Tries the override, then the whole id as a suffix, then only its first segment. Example:
     * with no override, "nova_doom_doom" would try "_nova_doom_doom", then "_nova". Ids that match
     * nothing get no entry.
     */
    private static void put(Map<String, Item> out, Map<String, Item> named, String id) {
        Item twin = null;
        String explicit = OVERRIDE.get(id);
        // An override naming a missing item falls through to suffix matching.
        if (explicit != null) twin = named.get(explicit);
        if (twin == null) twin = bySuffix(named, id);
        if (twin == null && id.contains("_")) twin = bySuffix(named, id.substring(0, id.indexOf('_')));
        if (twin != null) out.put(id, twin);
    }

    /** The shortest registry path ending in {@code _id}, deterministic. */
    private static Item bySuffix(Map<String, Item> named, String id) {
        String best = null;
        for (String path : named.keySet()) {
            // The leading "_" keeps matches to whole segments: "kappa" matches "cp2077_x_kappa"
            // but not "cp2077_xkappa".
            if (!path.endsWith("_" + id)) continue;
            // HashMap order is unspecified; the length-then-alphabetical tie-break keeps the pick
            // stable.
            if (best == null || path.length() < best.length()
                    || (path.length() == best.length() && path.compareTo(best) < 0)) best = path;
        }
        return best == null ? null : named.get(best);
    }

    /** The Point Blank twin of a Sandevistan gun stack, or null. */
    public static Item twin(ItemStack original) {
        if (original == null || original.isEmpty() || !present()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(original.getItem());
        // Only Sandevistan items have twins; Point Blank stacks return null.
        if (!id.getNamespace().equals("sandevistan")) return null;
        return twins().get(id.getPath());
    }

    /**
     * The sale price of a Point Blank item: the price of the Sandevistan gun
     * it twins; for other {@code cp2077_*} items 1.8 times the price of a
     * twinned gun whose path they extend, else 16000; otherwise 12000.
     */
    public static long price(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();

        for (Map.Entry<String, Item> e : twins().entrySet()) {
            if (e.getValue() == item) {
                long p = Shop.basePrice(new ItemStack(
                        BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                                "sandevistan", e.getKey()))));
                // A price of zero or less counts as none and falls through to the next rule.
                if (p > 0) return p;
            }
        }
        if (path.startsWith("cp2077_")) {
            for (Map.Entry<String, Item> e : twins().entrySet()) {
                String tp = BuiltInRegistries.ITEM.getKey(e.getValue()).getPath();
                // Matches variants that extend a twin's path by whole segments. Example: twin
                // price 10000 gives 18000; 8333 gives round(14999.4) = 14999.
                if (path.startsWith(tp + "_")) {
                    long p = Shop.basePrice(new ItemStack(BuiltInRegistries.ITEM.get(
                            ResourceLocation.fromNamespaceAndPath("sandevistan", e.getKey()))));
                    if (p > 0) return Math.round(p * 1.8);
                }
            }
            // 16000 when no extending twin has a positive price.
            return 16_000;
        }
        return 12_000;
    }

    /* ===== Category inference ===== */

    private static final Map<Item, WeaponCategory> CATS = new HashMap<>();

    public static WeaponCategory category(ItemStack stack) {
        if (!isGun(stack)) return null;
        // Results are memoised per Item, so the lookup runs once per gun.
        WeaponCategory c = CATS.get(stack.getItem());
        if (c != null) return c;
        c = categoryOf(stack.getItem());
        CATS.put(stack.getItem(), c);
        return c;
    }

    private static WeaponCategory categoryOf(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();

        // The twin is the one with the longest path that this item equals or
        // extends. Use its spec; fall back to the name when there is none.
        String twin = null;
        for (Map.Entry<String, Item> e : twins().entrySet()) {
            String tp = BuiltInRegistries.ITEM.getKey(e.getValue()).getPath();
            // Equal or "_"-extended paths only; "cp2077_a" is not taken as a twin of "cp2077_ab".
            // Of several matches the longest twin path wins.
            if ((path.equals(tp) || path.startsWith(tp + "_"))
                    && (twin == null || tp.length() > BuiltInRegistries.ITEM.getKey(twins().get(twin)).getPath().length())) {
                twin = e.getKey();
            }
        }
        if (twin != null) {
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", twin));
            GunLogic.Spec s = GunLogic.spec(new ItemStack(it));
            if (s != null) return GunLogic.category(s);
        }
        return guess(path);
    }

    /** Fallback by gun name, for POINT BLANK items that have no Sandevistan twin. */
    static WeaponCategory guess(String path) {
        if (has(path, "rhino", "revolver", "overture", "3516", "kolac", "kanone")) return WeaponCategory.REVOLVER;
        if (!path.contains("m950") && has(path, "glock", "m1911", "m9", "deserteagle", "p30l", "usp45", "pistol",
                "ticon", "lexington", "unity", "nue", "liberty", "kappa")) return WeaponCategory.PISTOL;
        if (has(path, "m870", "m590", "m1014", "spas12", "aa12", "hs12", "citoricxs", "shotgun",
                "carnage", "testera", "satara", "igla", "palica", "tactician", "zhuo", "crusher",
                "sovereign")) return WeaponCategory.SHOTGUN;
        if (has(path, "mp5", "mp7", "p90", "ump45", "vector", "tmp", "m950", "smg",
                "saratoga", "pulsar", "shingen", "dian", "senkoh", "fang", "gaki"))
            return WeaponCategory.SMG;
        if (has(path, "l96a1", "ballista", "gm6lynx", "c14", "sniper", "grad", "nekomata",
                "overwatch", "ashura", "rasetsu", "breakthrough")) return WeaponCategory.SNIPER;
        if (has(path, "mk14ebr", "sl8", "g3", "uar10", "wa2000", "achilles", "sor22",
                "nowaki", "sidewinder", "kyubi", "osprey")) return WeaponCategory.PRECISION;
        if (has(path, "m249", "mk48", "lamg", "minigun", "aughbar", "hmg", "hercules", "defender", "ma70"))
            return WeaponCategory.LMG;
        if (has(path, "at4", "javelin", "smaw", "m32mgl", "launcher", "m203", "gp25", "fn40", "xm29"))
            return WeaponCategory.EXPLOSIVE;
        return WeaponCategory.ASSAULT_RIFLE;
    }

    /* ===== Stand-ins ===== */

    private static final Map<Item, ItemStack> STAND_IN = new HashMap<>();

    /**
     * A Sandevistan gun to stand in for a Point Blank gun: its twin if that
     * has a spec, else the first catalog gun of the same category, else the
     * first catalog gun with a spec. Empty for items that are not Point Blank
     * guns.
     */
    public static ItemStack standIn(ItemStack real) {
        if (!isGun(real)) return ItemStack.EMPTY;
        // The empty stack is cached too. The same cached stack is returned on every call, so
        // callers should copy it before changing it.
        return STAND_IN.computeIfAbsent(real.getItem(), item -> {
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            // the twin with the longest path this item equals or extends
            String twin = null;
            for (Map.Entry<String, Item> e : twins().entrySet()) {
                String tp = BuiltInRegistries.ITEM.getKey(e.getValue()).getPath();
                if ((path.equals(tp) || path.startsWith(tp + "_"))
                        && (twin == null || tp.length() > BuiltInRegistries.ITEM.getKey(twins().get(twin)).getPath().length())) {
                    twin = e.getKey();
                }
            }
            if (twin != null) {
                ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("sandevistan", twin)));
                if (GunLogic.spec(s) != null) return s;
            }
            // Both fallbacks walk GunCatalog.GUNS in its iteration order and return the first fit.
            WeaponCategory want = categoryOf(item);
            for (String id : GunCatalog.GUNS.keySet()) {
                ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("sandevistan", id)));
                GunLogic.Spec spec = GunLogic.spec(s);
                if (spec != null && GunLogic.category(spec) == want) return s;
            }
            for (String id : GunCatalog.GUNS.keySet()) {
                ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("sandevistan", id)));
                if (GunLogic.spec(s) != null) return s;
            }
            return ItemStack.EMPTY;
        });
    }

    /**
     * Substring match anywhere in the path, not whole words.
     */
    private static boolean has(String path, String... words) {
        for (String w : words) if (path.contains(w)) return true;
        return false;
    }
}
