/*
 * Presents a Forge BuildCreativeModeTabContentsEvent as a vanilla creative-tab Output. Code can
 * read the tab, its key, feature flags, display parameters and permission flag, and can add,
 * remove or position item stacks. Every addition, removal and insert is applied to the wrapped
 * event's entry map, which therefore holds the tab's contents; this class keeps no entries.
 * getParentEntries and getSearchEntries read that map back as a new ordered set.
 */
package jp.valrotix.nf.neoforge.event;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenCustomHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;

import java.util.Map;
import java.util.function.Supplier;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * NeoForge {@code BuildCreativeModeTabContentsEvent}, implementing vanilla's
 * {@link CreativeModeTab.Output}. Backed by the Forge original; accepted entries live in the
 * Forge event's entry map.
 */
public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final net.minecraftforge.event.BuildCreativeModeTabContentsEvent event;

    public BuildCreativeModeTabContentsEvent(
            net.minecraftforge.event.BuildCreativeModeTabContentsEvent event) {
        this.event = event;
    }

    public CreativeModeTab getTab() {
        return event.getTab();
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return event.getTabKey();
    }

    public FeatureFlagSet getFlags() {
        return event.getFlags();
    }

    public CreativeModeTab.ItemDisplayParameters getParameters() {
        return event.getParameters();
    }

    public boolean hasPermissions() {
        return event.hasPermissions();
    }

    public ObjectSortedSet<ItemStack> getParentEntries() {
        // A new linked set is built on each call, so it follows the entry map's order, and edits
        // to it do not reach the Forge event.
        ObjectLinkedOpenCustomHashSet<ItemStack> entries = new ObjectLinkedOpenCustomHashSet<>(
                new Hash.Strategy<ItemStack>() {
                    @Override
                    public int hashCode(ItemStack o) {
                        return ItemStack.hashItemAndComponents(o);
                    }

                    @Override
                    public boolean equals(ItemStack a, ItemStack b) {
                        // Identity is checked first, a null never matches a non-null stack, and an
                        // empty stack never matches a non-empty one.
                        return a == b || a != null && b != null && a.isEmpty() == b.isEmpty()
                                && ItemStack.isSameItemSameComponents(a, b);
                    }
                });
        for (Map.Entry<ItemStack, CreativeModeTab.TabVisibility> entry : event.getEntries()) {
            entries.add(entry.getKey());
        }
        return entries;
    }

    /**
     * Gives the same content as getParentEntries, built anew on each call.
     */
    public ObjectSortedSet<ItemStack> getSearchEntries() {
        return getParentEntries();
    }

    @Override
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility tab) {
        event.accept(stack, tab);
    }

    public void accept(Supplier<? extends ItemLike> entry) {
        event.accept(entry);
    }

    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        event.getEntries().remove(stack);
    }

    public void insertAfter(ItemStack existingEntry, ItemStack stack,
            CreativeModeTab.TabVisibility visibility) {
        // Places the new stack directly after existingEntry in the Forge entry map, with the given
        // visibility.
        event.getEntries().putAfter(existingEntry, stack, visibility);
    }

    public void insertBefore(ItemStack existingEntry, ItemStack stack,
            CreativeModeTab.TabVisibility visibility) {
        event.getEntries().putBefore(existingEntry, stack, visibility);
    }

    public void insertFirst(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        event.getEntries().putFirst(stack, visibility);
    }
}
