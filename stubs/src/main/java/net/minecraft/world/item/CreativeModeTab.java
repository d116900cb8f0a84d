package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Stand-in for Minecraft's {@code CreativeModeTab}: a title, an icon and the stacks its display
 * generator outputs, gathered by {@link #buildContents}.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private Collection<ItemStack> displayItems = new ArrayList<>();
    private Collection<ItemStack> displayItemsSearchTab = new ArrayList<>();
    private ItemStack iconItemStack;
    /** Where Forge would post the contents event: every mod bus. The host sets it; by default nowhere. */
    public static Consumer<BuildCreativeModeTabContentsEvent> modBusPoster = event -> {};

    protected CreativeModeTab(Builder builder) {
        displayName = builder.displayName;
        iconGenerator = builder.iconGenerator;
        displayItemsGenerator = builder.displayItemsGenerator;
        tabsBefore = List.copyOf(builder.tabsBefore);
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    public List<ResourceKey<CreativeModeTab>> getTabsBefore() { return tabsBefore; }

    /**
     * Runs the display generator, then (as Forge does) posts {@link BuildCreativeModeTabContentsEvent}
     * with those entries through {@link #modBusPoster}, and keeps the final entries in fresh lists:
     * the tab's and the search tab's.
     */
    public void buildContents(ItemDisplayParameters parameters) {
        ResourceKey<CreativeModeTab> key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).orElse(null);
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(this, key, parameters);
        // Unlike Minecraft, the stacks are not checked here. A stack whose item is disabled by the
        // enabled feature flags is still kept. A count other than one does not throw, and neither
        // does a duplicate stack. Duplicates also reach the search list.
        displayItemsGenerator.accept(parameters, event::accept);
        modBusPoster.accept(event);
        List<ItemStack> parent = new ArrayList<>();
        List<ItemStack> search = new ArrayList<>();
        for (Map.Entry<ItemStack, TabVisibility> entry : event.getEntries()) {
            if (entry.getValue() != TabVisibility.SEARCH_TAB_ONLY) parent.add(entry.getKey());
            if (entry.getValue() != TabVisibility.PARENT_TAB_ONLY) search.add(entry.getKey());
        }
        displayItems = parent;
        displayItemsSearchTab = search;
    }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    public Collection<ItemStack> getSearchTabDisplayItems() { return displayItemsSearchTab; }

    /** Builds a tab. */
    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        public Builder title(Component title) { displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { displayItemsGenerator = generator; return this; }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }

    /** Where an output stack shows. */
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    /** What a tab is built with. */
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    /** Fills a tab. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Receives a tab's stacks. */
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }

        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }
}
