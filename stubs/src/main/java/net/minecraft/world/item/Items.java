package net.minecraft.world.item;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;

/** Stand-in for Minecraft's {@code Items}: the items the project names, registered under their ids. */
public final class Items {
    public static final Item AIR = register("AIR", Item::new, new Item.Properties());
    public static final Item AMETHYST_SHARD = register("AMETHYST_SHARD", Item::new, new Item.Properties());
    /**
     * Food items here have no food component, so unlike Minecraft they cannot be eaten.
     */
    public static final Item APPLE = register("APPLE", Item::new, new Item.Properties());
    public static final Item ARROW = register("ARROW", Item::new, new Item.Properties());
    public static final Item BAKED_POTATO = register("BAKED_POTATO", Item::new, new Item.Properties());
    public static final Item BOOK = register("BOOK", Item::new, new Item.Properties());
    public static final Item BREAD = register("BREAD", Item::new, new Item.Properties());
    public static final Item BUNDLE = register("BUNDLE", Item::new, new Item.Properties().stacksTo(1));
    /**
     * In Minecraft, CAKE is a block item that places the cake block. Here it is a plain item whose
     * useOn passes.
     */
    public static final Item CAKE = register("CAKE", Item::new, new Item.Properties().stacksTo(1));
    public static final Item CLOCK = register("CLOCK", Item::new, new Item.Properties());
    public static final Item COMPASS = register("COMPASS", Item::new, new Item.Properties());
    public static final Item COOKED_BEEF = register("COOKED_BEEF", Item::new, new Item.Properties());
    public static final Item COOKED_CHICKEN = register("COOKED_CHICKEN", Item::new, new Item.Properties());
    public static final Item COOKED_PORKCHOP = register("COOKED_PORKCHOP", Item::new, new Item.Properties());
    public static final Item COOKED_SALMON = register("COOKED_SALMON", Item::new, new Item.Properties());
    public static final Item COOKIE = register("COOKIE", Item::new, new Item.Properties());
    public static final Item CROSSBOW = register("CROSSBOW", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item DIAMOND = register("DIAMOND", Item::new, new Item.Properties());
    /**
     * Minecraft gives tools their own classes, such as pickaxe, shovel and hoe, with tilling and
     * path-making, and gives them attack attribute modifiers. These get neither.
     */
    public static final Item DIAMOND_AXE = register("DIAMOND_AXE", p -> new AxeItem(Tiers.DIAMOND, p), new Item.Properties());
    public static final Item DIAMOND_PICKAXE = register("DIAMOND_PICKAXE", p -> new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_PICKAXE, p), new Item.Properties());
    public static final Item DIAMOND_SHOVEL = register("DIAMOND_SHOVEL", p -> new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_SHOVEL, p), new Item.Properties());
    public static final Item EMERALD = register("EMERALD", Item::new, new Item.Properties());
    public static final Item ENDER_PEARL = register("ENDER_PEARL", Item::new, new Item.Properties().stacksTo(16));
    public static final Item GLASS_BOTTLE = register("GLASS_BOTTLE", Item::new, new Item.Properties());
    public static final Item GOLDEN_CARROT = register("GOLDEN_CARROT", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("GOLD_INGOT", Item::new, new Item.Properties());
    public static final Item GOLD_NUGGET = register("GOLD_NUGGET", Item::new, new Item.Properties());
    public static final Item HONEY_BOTTLE = register("HONEY_BOTTLE", Item::new, new Item.Properties().stacksTo(16));
    public static final Item IRON_BOOTS = armor("IRON_BOOTS", ArmorItem.Type.BOOTS);
    public static final Item IRON_CHESTPLATE = armor("IRON_CHESTPLATE", ArmorItem.Type.CHESTPLATE);
    public static final Item IRON_HELMET = armor("IRON_HELMET", ArmorItem.Type.HELMET);
    public static final Item IRON_INGOT = register("IRON_INGOT", Item::new, new Item.Properties());
    public static final Item IRON_LEGGINGS = armor("IRON_LEGGINGS", ArmorItem.Type.LEGGINGS);
    public static final Item IRON_SWORD = register("IRON_SWORD", p -> new SwordItem(Tiers.IRON, p), new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)));
    public static final Item MAP = register("MAP", Item::new, new Item.Properties());
    public static final Item MUSHROOM_STEW = register("MUSHROOM_STEW", Item::new, new Item.Properties().stacksTo(1));
    /**
     * Minecraft's discs also carry a jukebox-playable component; these do not.
     */
    public static final Item MUSIC_DISC_13 = register("MUSIC_DISC_13", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_BLOCKS = register("MUSIC_DISC_BLOCKS", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_CAT = register("MUSIC_DISC_CAT", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_CHIRP = register("MUSIC_DISC_CHIRP", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_CREATOR = register("MUSIC_DISC_CREATOR", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_FAR = register("MUSIC_DISC_FAR", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_MALL = register("MUSIC_DISC_MALL", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_OTHERSIDE = register("MUSIC_DISC_OTHERSIDE", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_PIGSTEP = register("MUSIC_DISC_PIGSTEP", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_PRECIPICE = register("MUSIC_DISC_PRECIPICE", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_STAL = register("MUSIC_DISC_STAL", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item MUSIC_DISC_STRAD = register("MUSIC_DISC_STRAD", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final Item NAME_TAG = register("NAME_TAG", Item::new, new Item.Properties());
    public static final Item NETHERITE_HOE = register("NETHERITE_HOE", p -> new DiggerItem(Tiers.NETHERITE, BlockTags.MINEABLE_WITH_HOE, p), new Item.Properties().fireResistant());
    public static final Item PAPER = register("PAPER", Item::new, new Item.Properties());
    public static final Item POTION = register("POTION", Item::new, new Item.Properties().stacksTo(1));
    public static final Item PUMPKIN_PIE = register("PUMPKIN_PIE", Item::new, new Item.Properties());
    public static final Item REDSTONE = register("REDSTONE", Item::new, new Item.Properties());
    public static final Item SHIELD = register("SHIELD", Item::new, new Item.Properties().durability(336));
    public static final Item SPYGLASS = register("SPYGLASS", Item::new, new Item.Properties().stacksTo(1));
    public static final Item SUGAR = register("SUGAR", Item::new, new Item.Properties());
    public static final Item WOODEN_SWORD = register("WOODEN_SWORD", p -> new SwordItem(Tiers.WOOD, p), new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4f)));

    static {
        // In Minecraft, tags come from data packs, and the axe and hoe tags hold DIAMOND_AXE and
        // NETHERITE_HOE. This block adds just the pickaxe and shovel.
        ItemTags.PICKAXES.members().add(DIAMOND_PICKAXE);
        ItemTags.SHOVELS.members().add(DIAMOND_SHOVEL);
    }

    private Items() {}

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name.toLowerCase(Locale.ROOT)),
                factory.apply(properties));
    }

    private static Item armor(String name, ArmorItem.Type type) {
        return register(name, p -> new ArmorItem(ArmorMaterials.IRON, type, p), new Item.Properties().durability(type.getDurability(15)));
    }
}
