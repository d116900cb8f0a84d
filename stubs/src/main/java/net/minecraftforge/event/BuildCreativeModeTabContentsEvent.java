package net.minecraftforge.event;

import it.unimi.dsi.fastutil.Hash;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code BuildCreativeModeTabContentsEvent}: a tab's entries, in order. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private static final Hash.Strategy<ItemStack> SAME_STACK = new Hash.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) { return stack == null ? 0 : ItemStack.hashItemAndComponents(stack); }

        @Override
        public boolean equals(ItemStack a, ItemStack b) {
            return a == b || a != null && b != null && ItemStack.isSameItemSameComponents(a, b);
        }
    };

    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries =
            new MutableHashedLinkedMap<>(SAME_STACK);

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
                                             CreativeModeTab.ItemDisplayParameters parameters) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
    }

    public CreativeModeTab getTab() { return tab; }
    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    public CreativeModeTab.ItemDisplayParameters getParameters() { return parameters; }
    public FeatureFlagSet getFlags() { return parameters == null ? null : parameters.enabledFeatures(); }
    public boolean hasPermissions() { return parameters != null && parameters.hasPermissions(); }
    public MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> getEntries() { return entries; }

    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        entries.put(stack, visibility);
    }

    public void accept(Supplier<? extends ItemLike> item) {
        accept(new ItemStack(item.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
