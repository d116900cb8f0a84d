package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's {@code AbstractContainerMenu}: slots over containers and the stack on
 * the cursor. {@link #clicked} really moves items (pick up, put down, swap, quick move, hotbar
 * swap, throw, collect); dragging is not modelled.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /**
     * Always true here, while in Minecraft this is abstract and each menu decides.
     */
    public boolean stillValid(Player player) { return true; }

    /** Shift-click: moves the slot's stack elsewhere; returns what moved (EMPTY for nothing). */
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /** Plain: nothing is sent anywhere. */
    public void broadcastChanges() {}

    /** The menu is closed: the carried stack goes back to the player (or is dropped). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.PICKUP && slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (type) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                // Called once here, while Minecraft calls it again while it returns a stack and
                // the slot still holds the same item.
                if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slot, button, player);
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem()) {
                    ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                    if (!thrown.isEmpty()) player.drop(thrown, true);
                }
            }
            case PICKUP_ALL -> collect(slot, player);
            // CLONE does nothing here, while in Minecraft a player with infinite materials gets a
            // full-size copy of the slot's stack on the cursor.
            default -> { }
        }
        slot.setChanged();
    }

    /** Left (0) moves the whole stack, right (1) one item or half the slot. */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (carried.isEmpty()) {
            int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
            carried = slot.safeTake(n, Integer.MAX_VALUE, player);
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            if (slot.mayPlace(carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                ItemStack taken = slot.safeTake(here.getCount(), room, player);
                carried.grow(taken.getCount());
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack old = here;
            slot.set(carried);
            slot.onTake(player, old);
            carried = old;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /** Number keys: swaps the slot with a hotbar slot (button 0-8) or the offhand (40). */
    private void swap(Slot slot, int button, Player player) {
        Inventory inv = player.getInventory();
        ItemStack other = inv.getItem(button);
        ItemStack here = slot.getItem();
        if (other.isEmpty() && here.isEmpty()) return;
        if (!here.isEmpty() && !slot.mayPickup(player)) return;
        if (!other.isEmpty() && !slot.mayPlace(other)) return;
        inv.setItem(button, here.isEmpty() ? ItemStack.EMPTY : here);
        // The whole hotbar stack goes in here, while Minecraft places only what the slot's limit
        // allows and leaves the rest in the hotbar.
        slot.set(other);
        if (!here.isEmpty()) slot.onTake(player, here);
    }

    /** Double click: gathers items like the carried stack from every slot. */
    private void collect(Slot clicked, Player player) {
        if (carried.isEmpty()) return;
        // One forward pass here, while Minecraft makes two passes and skips full stacks in the
        // first.
        for (Slot slot : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) break;
            if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried)) {
                ItemStack taken = slot.safeTake(slot.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    /**
     * Merges the stack into slots {@code start} (inclusive) to {@code end} (exclusive): first onto
     * equal stacks, then into empty slots. Returns whether anything moved; the stack shrinks.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
            }
        }
        return moved;
    }
}
