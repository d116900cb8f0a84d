/*
 * Creates a security camera block, a street car entity type and a set of items, then registers
 * each when the mod bus fires its registry events, keeping them in public static fields for other
 * code. The fields stay null until the matching register callbacks run, so anything that reads
 * them, including tabs, must run after registration. The block callback has to run before the item
 * callback, because the camera's block item wraps CAMERA. tabs then places each of these items
 * into the mod's own creative tab.
 */
package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.TransparentArmorItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Subscribed on the mod bus, which is where both RegisterEvent and the creative tab contents event
 * are posted.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class ExtraContent {

    private ExtraContent() {}

    /**
     * Builds an id in the sandevistan namespace, e.g. id("car_key") gives sandevistan:car_key;
     * every registration here goes through it.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sandevistan", path);
    }

    public static Item DEBUG_APOGEE;
    /**
     * Set from the katanas array in register, with indices 0 to 3 matching the index passed to
     * each KatanaItem constructor.
     */
    public static Item KATANA, KATANA_RED, KATANA_GREEN, KATANA_YELLOW;

    /** All four katanas. */
    public static Item[] katanas() { return new Item[]{KATANA, KATANA_RED, KATANA_GREEN, KATANA_YELLOW}; }
    public static Item FIXER_PHONE;
    public static Item CAR_KEY;
    public static Item APARTMENT_KEY;
    public static Item CAMERA_ITEM;
    public static Block CAMERA;
    public static EntityType<StreetCarEntity> STREET_CAR;

    /** Gang spawn eggs, one per {@link ExtraEvents#GANGS} gang. */
    public static final List<Item> GANG_EGGS = new ArrayList<>();

    /**
     * Receives one RegisterEvent per registry; each event.register lambda runs only when the event
     * is for that registry key, so the three blocks below run at different times.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Light level follows the ACTIVE block state property: 4 while active, 0 otherwise.
            CAMERA = new CameraBlock(BlockBehaviour.Properties.of().strength(1.5f, 6f).sound(SoundType.METAL).noOcclusion()
                    .lightLevel(state -> state.getValue(CameraBlock.ACTIVE) ? 4 : 0));
            helper.register(id("security_camera"), CAMERA);
        });

        event.register(Registries.ENTITY_TYPE, helper -> {
            // Gives a 2.6 by 1.6 hitbox, a client tracking range of 10 chunks and position updates
            // every tick (interval 1).
            STREET_CAR = EntityType.Builder.of(StreetCarEntity::new, MobCategory.MISC)
                    .sized(2.6f, 1.6f).clientTrackingRange(10).updateInterval(1).build("street_car");
            helper.register(id("street_car"), STREET_CAR);
        });

        event.register(Registries.ITEM, helper -> {
            // Names are paired with array indices, so katana_red is index 1 and becomes
            // KATANA_RED; this order must match katanas().
            var katanaNames = new String[]{"katana", "katana_red", "katana_green", "katana_yellow"};
            var katanas = new Item[4];
            for (int i = 0; i < 4; i++) {
                // Each katana uses the netherite tier with 45 attack damage and a -1.5 attack
                // speed modifier, stacks to one and has epic rarity.
                katanas[i] = new KatanaItem(i, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                        .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 45, -1.5f)));
                helper.register(id(katanaNames[i]), katanas[i]);
            }
            KATANA = katanas[0];
            KATANA_RED = katanas[1];
            KATANA_GREEN = katanas[2];
            KATANA_YELLOW = katanas[3];
            FIXER_PHONE = new FixerPhoneItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
            helper.register(id("fixer_phone"), FIXER_PHONE);
            CAR_KEY = new CarKeyItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
            helper.register(id("car_key"), CAR_KEY);
            APARTMENT_KEY = new ApartmentKeyItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
            helper.register(id("apartment_key"), APARTMENT_KEY);
            // One spawn egg per gang.
            for (String gang : ExtraEvents.GANGS) {
                // Each egg keeps its gang name, which sets both its registry id (gang plus
                // _spawn_egg) and what it spawns.
                var egg = new GangEggItem(gang, new Item.Properties());
                helper.register(id(gang + "_spawn_egg"), egg);
                GANG_EGGS.add(egg);
            }
            // Debug apogee sandevistan chestplate with its two tooltip lines.
            DEBUG_APOGEE = new TransparentArmorItem(
                    ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC),
                    "tooltip.sandevistan.debug_apogee_sandevistan.activate",
                    "tooltip.sandevistan.debug_apogee_sandevistan.time_dilation");
            helper.register(id("debug_apogee_sandevistan"), DEBUG_APOGEE);
            // Item form of the security camera block.
            CAMERA_ITEM = new BlockItem(CAMERA, new Item.Properties());
            // Uses the same path as the block, which does not clash because the item and block
            // registries are separate; CAMERA must already be set by the block callback.
            helper.register(id("security_camera"), CAMERA_ITEM);
        });
    }

    /**
     * Adds content only to the tab whose key equals SandevistanMod.TAB and leaves every other tab
     * alone.
     */
    @SubscribeEvent
    public static void tabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(SandevistanMod.TAB.getKey())) {
            // Items appear in the tab in this order: katanas first, and the gang eggs last, in
            // GANGS order.
            for (Item k : katanas()) event.accept(new ItemStack(k), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(FIXER_PHONE), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(CAR_KEY), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(APARTMENT_KEY), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(CAMERA_ITEM), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.accept(new ItemStack(DEBUG_APOGEE), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            for (Item egg : GANG_EGGS) event.accept(new ItemStack(egg), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
