package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's {@code Inventory}: 36 main slots (0-8 the hotbar), 4 armour slots and
 * the offhand, numbered in that order as a container; {@link #add} merges then fills free slots.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final List<ItemStack> items = filled(INVENTORY_SIZE);
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private static List<ItemStack> filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.EMPTY);
        return Arrays.asList(a);
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Adds the stack wherever it fits; what fits is taken from the stack. True when all of it went in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // A given slot takes the stack only when that slot is empty; Minecraft also merges into a
        // matching stack already in that slot.
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        // Merging starts at slot 0 and never uses the offhand; Minecraft first tries the selected
        // hotbar slot and then the offhand.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < getMaxStackSize(s)) {
                int move = Math.min(stack.getCount(), getMaxStackSize(s) - s.getCount());
                s.grow(move);
                stack.shrink(move);
            }
        }
        // Returns true only when the whole stack went in; Minecraft returns true once any part was
        // taken, and for a creative player it empties a stack that found no room.
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            items.set(free, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
        }
        return true;
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public boolean contains(java.util.function.Predicate<ItemStack> test) {
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (test.test(s)) return true;
        return false;
    }

    /** Removes up to {@code max} matching items (all with a negative max); returns how many matched. */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> test, int max, Container crafting) {
        // The crafting argument is ignored here; Minecraft also clears or counts matching items in
        // that container and in the stack carried by the open menu.
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            int take = max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
            n += take;
            if (max != 0) {
                s.shrink(take);
                if (s.isEmpty()) setItem(i, ItemStack.EMPTY);
            }
            if (max > 0 && n >= max) break;
        }
        return n;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) return c.get(slot);
            slot -= c.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) {
                c.set(slot, stack);
                return;
            }
            slot -= c.size();
        }
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> c : compartments) for (int i = 0; i < c.size(); i++) c.set(i, ItemStack.EMPTY);
    }

    @Override
    public int countItem(Item item) {
        int n = 0;
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (s.is(item)) n += s.getCount();
        return n;
    }
}
