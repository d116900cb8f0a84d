/*
 * Registers the mod's content during MOD-bus registry events and keeps the created objects in
 * static maps and fields for lookup elsewhere. register() creates three entity types, then the
 * items, then gunshot sounds and four chained creative tabs. The items are guns, melee weapons or
 * throwing knives, a cyberware token, one item per grenade type and per element, two hammers, the
 * eddy bill and spawn eggs. The getters and fields hold null until the item callback has run.
 * tabs() reads those maps to fill the main mod tab, and attributes() gives the civilian type
 * villager attributes.
 */
package jp.valrotix.sandevistan.gear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.CyberwareTokenItem;
import jp.valrotix.sandevistan.DescribedItem;
import jp.valrotix.sandevistan.EnemyBuffs;
import jp.valrotix.sandevistan.EnemyBullet;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.GunshotSounds;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.city.CivilianEggItem;
import jp.valrotix.sandevistan.city.CivilianEntity;
import jp.valrotix.sandevistan.eddies.EddieBillItem;
import jp.valrotix.sandevistan.progress.PerkElements;
import jp.valrotix.sandevistan.psycho.NamedPsychoEggItem;
import jp.valrotix.sandevistan.psycho.NamedPsychos;
import jp.valrotix.sandevistan.psycho.SasquatchEggItem;
import jp.valrotix.sandevistan.psycho.SongbirdEggItem;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/** Registers guns, melee, cyberware, grenades, modules, hammers, eddies, spawn eggs,
 *  entity types, gun sounds and creative tabs. */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class PerkContent {
    private PerkContent() {}

    /**
     * Built at class initialisation: three fixed ids first, then the catalog keys in the catalog
     * map's iteration order, so GunCatalog.GUNS must already be filled when this class loads.
     */
    public static final String[] GUNS = gunIds();

    private static String[] gunIds() {
        List<String> l = new ArrayList<>(List.of("yukimura","shingen","defender"));
        l.addAll(GunCatalog.GUNS.keySet());
        return l.toArray(new String[0]);
    }
    /**
     * Lookup only; tab order for guns comes from GUNS, not from this HashMap.
     */
    private static final Map<String, Item> GUN_ITEMS = new HashMap<>();
    /**
     * LinkedHashMap keeps registration order, which is the order melee weapons appear in the main
     * tab.
     */
    private static final Map<String, Item> MELEE_ITEMS = new LinkedHashMap<>();
    private static final Map<GrenadeType, Item> GRENADES = new EnumMap<>(GrenadeType.class);
    private static final Map<String, Item> MODULES = new HashMap<>();
    /**
     * Besides named-psycho eggs, this list also receives the sasquatch, songbird and civilian
     * eggs.
     */
    private static final List<NamedPsychoEggItem> PSYCHO_EGGS = new ArrayList<>();
    public static final ResourceKey<CreativeModeTab> TAB_WEAPONS =
        ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("sandevistan", "sandevistan_weapons"));
    public static final ResourceKey<CreativeModeTab> TAB_CYBERWARE =
        ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("sandevistan", "sandevistan_cyberware"));
    public static final ResourceKey<CreativeModeTab> TAB_NET =
        ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("sandevistan", "sandevistan_netrunning"));
    public static final ResourceKey<CreativeModeTab> TAB_EGGS =
        ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("sandevistan", "sandevistan_spawn_eggs"));
    public static Item melee(String id) { return MELEE_ITEMS.get(id); }
    public static Collection<Item> meleeItems() { return MELEE_ITEMS.values(); }
    public static Item grenade(GrenadeType t) { return GRENADES.get(t); }
    public static Item module(String element) { return MODULES.get(element); }
    public static List<NamedPsychoEggItem> psychoEggs() { return PSYCHO_EGGS; }

    public static Item gun(String id) { return GUN_ITEMS.get(id); }
    /** Eddy bill currency item. */
    private static Item EDDIES;
    public static Item eddies() { return EDDIES; }
    private static Item HAMMER;
    public static Item hammer() { return HAMMER; }
    /**
     * Set during item registration and null before it.
     */
    public static Item SMART_LINK;
    public static EntityType<ThrownGrenade> THROWN_GRENADE;
    public static EntityType<EnemyBullet> ENEMY_BULLET;
    private static Item SASQUATCH_HAMMER;
    public static Item sasquatchHammer() { return SASQUATCH_HAMMER; }
    public static EntityType<CivilianEntity> CIVILIAN;

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // CIVILIAN must already hold the type created in register(), and civilians share the
        // villager's attribute set.
        e.put(CIVILIAN, Villager.createAttributes().build());
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // RegisterEvent is posted once per registry and e.register only runs its callback for the
        // matching registry, so each block below runs once, while raiseHealthCap runs on every
        // posting.
        EnemyBuffs.raiseHealthCap();
        e.register(Registries.ENTITY_TYPE, h -> {
            // Grenades use a 0.3-block box, a tracking range of 6 chunks and position sync every 4
            // ticks; enemy bullets below sync every tick.
            THROWN_GRENADE = EntityType.Builder.<ThrownGrenade>of(ThrownGrenade::new, MobCategory.MISC)
                .sized(0.3f, 0.3f).clientTrackingRange(6).updateInterval(4).build("thrown_grenade");
            h.register(id("thrown_grenade"), THROWN_GRENADE);
            ENEMY_BULLET = EntityType.Builder.<EnemyBullet>of(EnemyBullet::new, MobCategory.MISC)
                .sized(0.15f, 0.15f).clientTrackingRange(8).updateInterval(1).build("enemy_bullet");
            h.register(id("enemy_bullet"), ENEMY_BULLET);
            // The civilian type is a MISC-category entity with a 0.6 by 1.95 box.
            CIVILIAN = EntityType.Builder
                .<CivilianEntity>of(CivilianEntity::new, MobCategory.MISC)
                .sized(0.6f, 1.95f).clientTrackingRange(10)
                .build("civilian");
            h.register(id("civilian"), CIVILIAN);
        });
        e.register(Registries.ITEM, h -> {
            for (String gid : GUNS) {
                GunCatalog.Entry ge = GunCatalog.get(gid);
                // Catalog guns are EPIC if iconic, else RARE. Fixed ids without a catalog entry
                // fall back to RARE for "defender" and EPIC otherwise, e.g. "yukimura" gets EPIC.
                // All four tooltip keys are built from the gun id.
                DescribedItem item = new DescribedItem(
                    new Item.Properties().stacksTo(1)
                        .rarity(ge != null ? (ge.iconic() ? Rarity.EPIC : Rarity.RARE)
                            : "defender".equals(gid) ? Rarity.RARE : Rarity.EPIC),
                    "tooltip.sandevistan." + gid + ".type",
                    "tooltip.sandevistan." + gid + ".stats",
                    "tooltip.sandevistan." + gid + ".special",
                    "tooltip.sandevistan." + gid + ".controls");
                GUN_ITEMS.put(gid, item);
                h.register(id(gid), item);
            }
            // Melee from the catalog; the "throw" category becomes stackable throwing knives
            for (GunCatalog.Melee m : GunCatalog.MELEE.values()) {
                // The "throw" category stacks to 16; every other melee item stacks to one.
                Item.Properties props = new Item.Properties()
                    .stacksTo(m.cat().equals("throw") ? 16 : 1)
                    .rarity(m.iconic() ? Rarity.EPIC : Rarity.UNCOMMON);
                // ThrowingKnifeItem receives only the properties, not the catalog entry, so none
                // of the melee listener's flags apply to it.
                Item w = m.cat().equals("throw") ? new ThrowingKnifeItem(props) : new MeleeWeaponItem(props, m);
                MELEE_ITEMS.put(m.id(), w);
                h.register(id(m.id()), w);
            }
            // Smart Link cyberware token
            SMART_LINK = new CyberwareTokenItem(
                new Item.Properties().stacksTo(1).rarity(Rarity.RARE),
                "tooltip.sandevistan.smart_link.equip", "tooltip.sandevistan.smart_link.effect");
            h.register(id("smart_link"), SMART_LINK);
            // One item per GrenadeType constant, registered under the type's id; FRAG is UNCOMMON
            // and the rest COMMON.
            for (GrenadeType t : GrenadeType.values()) {
                GrenadeItem gi = new GrenadeItem(
                    new Item.Properties().rarity(t == GrenadeType.FRAG ? Rarity.UNCOMMON : Rarity.COMMON), t);
                GRENADES.put(t, gi);
                h.register(id(t.id), gi);
            }
            // Each element gets a module registered as "element_module_" plus the element name and
            // is stored under the bare element name.
            for (String m : PerkElements.ALL) {
                ElementModuleItem mi = new ElementModuleItem(
                    new Item.Properties().rarity(Rarity.RARE), m);
                MODULES.put(m, mi);
                h.register(id("element_module_" + m), mi);
            }
            // Both hammers are SasquatchHammerItem instances that differ in id, rarity, fire
            // resistance and the numeric argument (540.0 here, 60.0 below).
            SASQUATCH_HAMMER = new SasquatchHammerItem(
                new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant(), "sasquatch_hammer", 540.0);
            h.register(id("sasquatch_hammer"), SASQUATCH_HAMMER);
            EDDIES = new EddieBillItem(new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));
            h.register(id("eddies"), EDDIES);
            HAMMER = new SasquatchHammerItem(
                new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON), "hammer", 60.0);
            h.register(id("hammer"), HAMMER);
            // Named Cyberpsychos: one spawn egg per name
            for (NamedPsychos.Psycho p : NamedPsychos.Psycho.values()) {
                NamedPsychoEggItem egg = new NamedPsychoEggItem(new Item.Properties(), p);
                PSYCHO_EGGS.add(egg);
                h.register(id(p.id + "_spawn_egg"), egg);
            }
            SasquatchEggItem squatch = new SasquatchEggItem(new Item.Properties().rarity(Rarity.EPIC));
            PSYCHO_EGGS.add(squatch);
            h.register(id("sasquatch_spawn_egg"), squatch);
            SongbirdEggItem bird = new SongbirdEggItem(new Item.Properties().rarity(Rarity.EPIC));
            PSYCHO_EGGS.add(bird);
            h.register(id("songbird_spawn_egg"), bird);
            CivilianEggItem civ = new CivilianEggItem(new Item.Properties());
            PSYCHO_EGGS.add(civ);
            h.register(id("civilian_spawn_egg"), civ);
        });
        // gun sounds
        e.register(Registries.SOUND_EVENT, h -> {
            // NAMES and ALL are read in parallel by index, so NAMES needs at least as many entries
            // as ALL.
            for (int i = 0; i < GunshotSounds.ALL.length; i++)
                h.register(id("gun2." + GunshotSounds.NAMES[i]), GunshotSounds.ALL[i]);
        });
        // Icon suppliers run lazily, after item registration, so the maps and registry lookups are
        // filled by then.
        e.register(Registries.CREATIVE_MODE_TAB, h -> {
            // weapons, cyberware, netrunning and spawn egg tabs, each placed after the previous one
            h.register(TAB_WEAPONS.location(), tab("itemGroup.sandevistan.weapons",
                () -> new ItemStack(GUN_ITEMS.get("yukimura")), TabSorter.Cat.WEAPONS,
                SandevistanMod.TAB.getKey()));
            h.register(TAB_CYBERWARE.location(), tab("itemGroup.sandevistan.cyberware",
                () -> new ItemStack(BuiltInRegistries.ITEM.get(id("mantis_blades"))),
                TabSorter.Cat.CYBERWARE, TAB_WEAPONS));
            h.register(TAB_NET.location(), tab("itemGroup.sandevistan.netrunning",
                () -> new ItemStack(BuiltInRegistries.ITEM.get(id("militech_paraline"))),
                TabSorter.Cat.NETRUNNING, TAB_CYBERWARE));
            h.register(TAB_EGGS.location(), tab("itemGroup.sandevistan.spawn_eggs",
                () -> new ItemStack(SandevistanMod.CYBERPSYCHO_SPAWN_EGG.get()),
                TabSorter.Cat.EGGS, TAB_NET));
        });
    }

    @SubscribeEvent
    public static void tabs(BuildCreativeModeTabContentsEvent e) {
        // Only the main mod tab is filled here, in the order guns, melee, smart link, eddies, both
        // hammers, grenades, modules; spawn eggs are not added.
        if (e.getTabKey().equals(SandevistanMod.TAB.getKey())) {
            for (String gid : GUNS) e.accept(new ItemStack(GUN_ITEMS.get(gid)), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            for (Item w : MELEE_ITEMS.values()) e.accept(new ItemStack(w), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            e.accept(new ItemStack(SMART_LINK), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            e.accept(new ItemStack(EDDIES), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            e.accept(new ItemStack(HAMMER), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            e.accept(new ItemStack(SASQUATCH_HAMMER), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            for (GrenadeType t : GrenadeType.values())
                e.accept(new ItemStack(GRENADES.get(t)), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            for (String m : PerkElements.ALL)
                e.accept(new ItemStack(MODULES.get(m)), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    private static ResourceLocation id(String p) {
        return ResourceLocation.fromNamespaceAndPath("sandevistan", p);
    }

    // Tab placed after `parent`, contents filled by TabSorter for its category
    private static CreativeModeTab tab(String titleKey, Supplier<ItemStack> icon,
                                       TabSorter.Cat cat, ResourceKey<CreativeModeTab> parent) {
        // Contents come from TabSorter for the category each time the tab is built, and
        // withTabsBefore places the tab after parent.
        return CreativeModeTab.builder()
            .title(Component.translatable(titleKey))
            .icon(icon)
            .displayItems((p, out) -> TabSorter.output(cat, p, out))
            .withTabsBefore(parent)
            .build();
    }
}
