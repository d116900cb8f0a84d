/*
 * Sorts every creative-tab item into one of five categories and gives them a fixed order for both
 * the creative tab and the shop. output rebuilds the mod tab when the display parameters change.
 * It then has sortOriginal bucket and sort the items into CACHE and strip every categorized item
 * from the tab's own lists, so only OTHER stays there. category, weaponRank and cyberRank also
 * feed shopRank and shopGroup, which read group names back out of the numeric rank bands. CACHE,
 * cacheParams and lastStripped change only inside output's lock.
 */
package jp.valrotix.sandevistan.gear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.psycho.NamedPsychoEggItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/**
 * 全アイテムを分類（weapons/cyberware/netrunning/eggs/other）し、
 * 同カテゴリ内は固定順で並べてカテゴリ別に出力する。
 * 分類済みのアイテムは元タブから取り除き、元タブには OTHER のみ残す。
 */
public final class TabSorter {
    private TabSorter() {}

    public enum Cat { WEAPONS, CYBERWARE, NETRUNNING, EGGS, OTHER }

    private static final Set<String> WEAPON_IDS = Set.of("lexington","aias","overture","tsunami_nekomata","db2_testera","stinger","yukimura","shingen","defender","hammer","sasquatch_hammer","katana","katana_red","katana_green","katana_yellow");
    private static final Set<String> NET_IDS = Set.of("quickhack_chip","militech_paraline","netwatch_netdriver_mk5","tetratronik_ripper_mk4","relic_capri");

    private static final Map<Cat,List<ItemStack>> CACHE = new EnumMap<>(Cat.class);
    private static net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters cacheParams;
    private static Set<Item> cyberware;

    /**
     * Built lazily on first use and then kept. Types whose item() throws a RuntimeException or
     * returns null are left out of the set.
     */
    private static Set<Item> cyberware() {
        if (cyberware == null) {
            Set<Item> s = new HashSet<>();
            for (CyberwareData.Type t : CyberwareData.Type.values())
                try { Item it = t.item(); if (it != null) s.add(it); } catch (RuntimeException ignored) {}
            cyberware = s;
        }
        return cyberware;
    }

    /**
     * Checks run in priority order, so an item matching several rules lands in the first. Eggs
     * come first, then cyberware, then netrunning (which includes any class whose simple name
     * contains Chip or Deck), then weapons.
     */
    public static Cat category(ItemStack st) {
        Item it = st.getItem();
        String path = BuiltInRegistries.ITEM.getKey(it).getPath();
        if (it instanceof SpawnEggItem || it instanceof NamedPsychoEggItem || path.endsWith("_spawn_egg")) return Cat.EGGS;
        if (cyberware().contains(it) || it instanceof ElementModuleItem) return Cat.CYBERWARE;
        if (NET_IDS.contains(path) || it.getClass().getSimpleName().contains("Chip") || it.getClass().getSimpleName().contains("Deck")) return Cat.NETRUNNING;
        if (WEAPON_IDS.contains(path) || it instanceof MeleeWeaponItem || GunCatalog.melee(path)!=null || path.endsWith("_ammo") || it instanceof GrenadeItem || GunLogic.spec(st)!=null) return Cat.WEAPONS;
        return Cat.OTHER;
    }

    /** タブ内容をカテゴリ別に振り分けて CACHE へ保持し、元リストには OTHER のみ残す。 */
    private static void sortOriginal(net.minecraft.world.item.CreativeModeTab tab) {
        var displayItems = tab.getDisplayItems();
        // 先に全アイテムを各カテゴリへ集める
        Map<Cat,List<ItemStack>> groups = new EnumMap<>(Cat.class);
        for (Cat c : Cat.values()) groups.put(c, new ArrayList<>());
        for (ItemStack st : new ArrayList<>(displayItems)) groups.get(category(st)).add(st);
        // EGGS に Psycho卵を追加
        for (NamedPsychoEggItem e : PerkContent.psychoEggs()) groups.get(Cat.EGGS).add(new ItemStack(e));
        // 各Cat内ソート
        groups.get(Cat.WEAPONS).sort((a,b) -> Integer.compare(weaponRank(a),weaponRank(b)));
        // List.sort is stable, so items with equal rank keep their tab order, for example every
        // unlisted weapon at 7000. The other categories keep tab order entirely.
        groups.get(Cat.CYBERWARE).sort((a,b) -> Integer.compare(cyberRank(a),cyberRank(b)));
        // 元リストから OTHER 以外を取り除く（分類済みは CACHE から出力する）
        displayItems.removeIf(s -> category(s) != Cat.OTHER);
        // The search tab is filtered too, so categorized items reach the tab only through output.
        tab.getSearchTabDisplayItems().removeIf(s -> category(s) != Cat.OTHER);
        CACHE.clear();
        CACHE.putAll(groups);
        // Kept by identity so output can tell whether the tab has produced a new collection since
        // this strip.
        lastStripped = displayItems;
    }
    private static Collection<ItemStack> lastStripped;

    private static final java.util.List<String> PARTS = java.util.List.of(
        "operating_system","frontal_lobe","eyes","arms","hands","left_hand",
        "nervous_system","circulatory","immune_system","skeleton","legs","skin");
    private static int cyberRank(ItemStack st) {
        if (st.getItem() instanceof ElementModuleItem) return 9000;
        for (CyberwareData.Type t : CyberwareData.Type.values()) {
            try {
                if (t.item() != st.getItem()) continue;
                // Body parts outside PARTS get index 20, which sorts after every listed part.
                int part = PARTS.indexOf(t.bodyPart()); if (part < 0) part = 20;
                // For example, eyes is index 2, so a type with ordinal 5 ranks 205. An unmatched
                // item falls through to 8000.
                return part * 100 + t.ordinal();      // 部位順（OS→...→skin）× 定義順
            } catch (RuntimeException ignored) {}
        }
        return 8000;
    }

    private static final java.util.List<String> GUN_CATS = java.util.List.of("pistol","revolver","smg","ar","precision","sniper","shotgun","dbshotgun");
    private static final java.util.List<String> MELEE_CATS = java.util.List.of("katana","blade","club1","club2","hammer","throw");
    private static int weaponRank(ItemStack st) {
        String p = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
        if (p.endsWith("_ammo")) return 9000;                      // 種別大別＝弾薬
        if (st.getItem() instanceof GrenadeItem) return 8000;       // 種別大別＝グレネード
        // 種別大別＝銃（カテゴリ順→登録順）
        GunCatalog.Entry ge = GunCatalog.get(p);
        // Example: the tenth registered gun, in category smg, gives 1000 + 2*100 + 9 = 1209. A
        // category missing from GUN_CATS has index -1 and lands in the 900s.
        if (ge != null) return 1000 + GUN_CATS.indexOf(ge.cat())*100 + new java.util.ArrayList<>(GunCatalog.GUNS.keySet()).indexOf(p)%100;
        GunCatalog.Melee me = GunCatalog.melee(p);
        // Melee works the same way from 5000, so the hammer category fills the 5400s and the throw
        // category the 5500s, the stinger's band.
        if (me != null) return 5000 + MELEE_CATS.indexOf(me.cat())*100 + new java.util.ArrayList<>(GunCatalog.MELEE.keySet()).indexOf(p)%100;
        // 固定IDの武器
        return switch (p) {
            case "lexington","yukimura"->1000; case "overture"->1100; case "shingen"->1200;
            case "aias"->1300; case "tsunami_nekomata"->1500; case "db2_testera"->1700;
            case "defender"->4000;
            case "katana","katana_red","katana_green","katana_yellow"->5000;
            case "stinger"->5500; case "hammer","sasquatch_hammer"->5400;
            default -> 7000;
        };
    }

    /** ショップ用の並び順キー（分類→分類内順位）。 */
    public static int shopRank(net.minecraft.world.item.ItemStack st) {
        Cat c = category(st);
        int s = (c==Cat.WEAPONS)? weaponRank(st) : (c==Cat.CYBERWARE)? cyberRank(st) : 0;
        // Every rank is below 10000, so categories never interleave: weapons fall in 0-9999,
        // cyberware in 10000-19999, and the rest sit at their flat base.
        return c.ordinal()*10000 + s;
    }

    /** ショップ用のグループ名。 */
    public static String shopGroup(net.minecraft.world.item.ItemStack st) {
        Cat c = category(st);
        String p = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
        if (c==Cat.WEAPONS) {
            int r = weaponRank(st);
            if (r>=9000) return "ammo";
            // Bands are tested from the top down, and the 5500s are taken as throw before the
            // general melee range is checked.
            if (r>=8000 || (r>=5500 && r<5600)) return "throw";     // グレネード＋スティンガー
            if (r>=5000 && r<7000) return "melee";                 // 近接
            if (r>=4000 && r<5000) return "heavy";                 // 重火器（ディフェンダー）
            // This reverses the gun formula: 1209 gives (1209-1000)/100 = 2, which is smg. The min
            // keeps the index inside GUN_CATS.
            if (r>=1000 && r<1800) { int g = Math.min(GUN_CATS.size()-1,(r-1000)/100);
                String cat = GUN_CATS.get(g); return "dbshotgun".equals(cat)?"shotgun":cat; } // 銃カテゴリ（dbshotgunはshotgun側）
            return "other";
        }
        if (c==Cat.CYBERWARE) {
            int r = cyberRank(st);
            if (r>=9000) return "module";                          // モジュール
            // This reverses cyberRank's part * 100. The index-20 parts and 8000 both exceed the
            // size of PARTS and fall to cyber_other.
            int part = r/100;
            if (part<PARTS.size()) { String pp = PARTS.get(part); return "left_hand".equals(pp)?"hands":pp; } // 11部位（左右手統合）
            return "cyber_other";
        }
        if (c==Cat.NETRUNNING) return "net";
        return "other";
    }

    /** 指定カテゴリのソート済み品目をタブ出力へ流す。 */
    public static void output(Cat want, net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters params, net.minecraft.world.item.CreativeModeTab.Output out) {
        List<ItemStack> list;
        synchronized (CACHE) {
            net.minecraft.world.item.CreativeModeTab tab = SandevistanMod.TAB.get();
            // Changed parameters force a full rebuild and clear lastStripped, so the new contents
            // are always re-sorted.
            if (cacheParams == null || !cacheParams.equals(params)) { tab.buildContents(params); cacheParams = params; lastStripped = null; }
            // Sorting reruns only when getDisplayItems returns a different collection object from
            // the one stripped last time. Otherwise the cached groups are reused.
            if (tab.getDisplayItems() != lastStripped) sortOriginal(tab);
            list = CACHE.get(want);
        }
        // Stacks are copied so receivers never hold the cached instances. A missing list outputs
        // nothing.
        if (list != null) for (ItemStack s : list) out.accept(s.copy(), net.minecraft.world.item.CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
