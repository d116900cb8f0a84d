package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;

/**
 * Stand-in for Minecraft's {@code DataComponents}: the component types the project and the
 * item stand-in use. Saved types write a compound with their value under {@code "v"}; text is
 * saved as its plain string.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = saved("custom_data",
            d -> d.copyTag(), t -> CustomData.of((CompoundTag) t));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = integer("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = integer("max_damage");
    public static final DataComponentType<Integer> DAMAGE = integer("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = text("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = text("item_name");
    public static final DataComponentType<ItemLore> LORE = saved("lore", DataComponents::saveLore, DataComponents::loadLore);
    public static final DataComponentType<Rarity> RARITY = saved("rarity",
            r -> value(c -> c.putString("v", r.name())), t -> Rarity.valueOf(((CompoundTag) t).getString("v")));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = saved("enchantment_glint_override",
            b -> value(c -> c.putBoolean("v", b)), t -> ((CompoundTag) t).getBoolean("v"));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = saved("custom_model_data",
            d -> value(c -> c.putInt("v", d.value())), t -> new CustomModelData(((CompoundTag) t).getInt("v")));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = saved("dyed_color",
            d -> value(c -> { c.putInt("v", d.rgb()); c.putBoolean("tip", d.showInTooltip()); }),
            t -> new DyedItemColor(((CompoundTag) t).getInt("v"), ((CompoundTag) t).getBoolean("tip")));
    /**
     * Unlike Minecraft, which saves attribute modifiers with the stack, this stub gives the type
     * no save or load functions, so it is transient and dropped on save.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("minecraft:attribute_modifiers", null, null);

    private DataComponents() {}

    private static <T> DataComponentType<T> saved(String name, Function<T, Tag> save, Function<Tag, T> load) {
        return new DataComponentType<>("minecraft:" + name, save, load);
    }

    private static DataComponentType<Integer> integer(String name) {
        return saved(name, i -> value(c -> c.putInt("v", i)), t -> ((CompoundTag) t).getInt("v"));
    }

    /**
     * Text here and in lore lines (saveLore) is saved as its plain string, so styling such as
     * colour is lost on reload, unlike Minecraft, which stores the whole text component.
     */
    private static DataComponentType<Component> text(String name) {
        return saved(name, s -> value(c -> c.putString("v", s.getString())),
                t -> Component.literal(((CompoundTag) t).getString("v")));
    }

    private static CompoundTag value(java.util.function.Consumer<CompoundTag> fill) {
        CompoundTag tag = new CompoundTag();
        fill.accept(tag);
        return tag;
    }

    private static Tag saveLore(ItemLore lore) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("n", lore.lines().size());
        for (int i = 0; i < lore.lines().size(); i++) tag.putString(String.valueOf(i), lore.lines().get(i).getString());
        return tag;
    }

    private static ItemLore loadLore(Tag t) {
        CompoundTag tag = (CompoundTag) t;
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < tag.getInt("n"); i++) lines.add(Component.literal(tag.getString(String.valueOf(i))));
        return new ItemLore(lines);
    }
}
