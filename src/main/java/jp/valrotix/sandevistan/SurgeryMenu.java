/*
 * Surgery table screen where a player installs or removes cyberware and equips or unequips a
 * cyberdeck. Twenty-one display-only body slots, grouped by body part, come first, followed by the
 * 36 player inventory slots. On the server, clicks and shift-clicks on those slots call
 * CyberwareData install/remove or CyberdeckLogic equip/unequip instead of moving stacks. After
 * each success, refreshBodySlots rebuilds the body container from the player's data. When the
 * server opens the menu for a table, the player is laid on the table and their earlier position,
 * rotation, poses and gravity are saved in fields, then restored in removed.
 */
package jp.valrotix.sandevistan;

import java.util.Optional;

import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckDef;
import jp.valrotix.sandevistan.cyberdeck.DeckItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SurgeryMenu extends AbstractContainerMenu {
    /**
     * The array index is the category number, matched against CyberwareData.Type.bodyPart().
     */
    public static final String[] BODY_PARTS = {
            "frontal_lobe", "eyes", "circulatory", "immune_system", "nervous_system", "skin",
            "operating_system", "skeleton", "hands", "arms", "legs", "left_hand"
    };
    /**
     * Slot count per category; BODY_SLOT_STARTS holds their running sums. For example,
     * frontal_lobe uses slots 0-2, eyes uses 3, and circulatory uses 4-6, ending at left_hand slot
     * 20, which totals BODY_SLOT_COUNT = 21.
     */
    public static final int[] BODY_SLOT_CAPACITIES = {3, 1, 3, 2, 2, 3, 1, 2, 1, 1, 1, 1};
    public static final int[] BODY_SLOT_STARTS = {0, 3, 4, 7, 9, 11, 14, 15, 17, 18, 19, 20};
    public static final int BODY_SLOT_COUNT = 21;
    /**
     * Screen pixel origins of the player inventory grid, whose slots are 18 pixels apart.
     */
    public static final int INVENTORY_X = 99;
    public static final int INVENTORY_Y = 220;
    public static final int HOTBAR_Y = 278;

    private final Player player;
    private final SimpleContainer body = new SimpleContainer(BODY_SLOT_COUNT);
    private final BlockPos tableRoot;
    /**
     * True only while the saved state below still has to be restored by removed.
     */
    private boolean surgeryPose;
    private double oldX;
    private double oldY;
    private double oldZ;
    private float oldYaw;
    private float oldPitch;
    private Pose oldPose = Pose.STANDING;
    private Pose oldForcedPose;
    private Optional<BlockPos> oldSleepingPos = Optional.empty();
    private boolean oldNoGravity;
    /**
     * Index of "operating_system" in BODY_PARTS; its single slot holds the equipped deck.
     */
    private static final int OS_CATEGORY = 6;

    /**
     * Constructor with no table: the player is not posed and stillValid always returns true.
     */
    public SurgeryMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, null);
    }

    public SurgeryMenu(int containerId, Inventory inventory, BlockPos tableRoot, Direction facing) {
        super(SandevistanMod.SURGERY_MENU.get(), containerId);
        this.player = inventory.player;
        this.tableRoot = tableRoot;
        // Only a server player is posed, and only when both a table and a facing are given.
        if (tableRoot != null && facing != null && this.player instanceof ServerPlayer serverPlayer) {
            beginSurgeryPose(serverPlayer, tableRoot, facing);
        }

        for (int slot = 0; slot < BODY_SLOT_COUNT; slot++) {
            int[] position = bodySlotPosition(slot);
            addSlot(new BodySlot(body, slot, position[0], position[1]));
        }
        // Filled after the body slots exist so the container shows the current state from the
        // start.
        refreshBodySlots();

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9-35 are the main grid and 0-8 the hotbar, which become menu
                // slots 21-47 and 48-56.
                addSlot(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    private void beginSurgeryPose(ServerPlayer player, BlockPos tableRoot, Direction facing) {
        surgeryPose = true;
        oldX = player.getX();
        oldY = player.getY();
        oldZ = player.getZ();
        oldYaw = player.getYRot();
        oldPitch = player.getXRot();
        oldPose = player.getPose();
        oldForcedPose = player.getForcedPose();
        oldSleepingPos = player.getSleepingPos();
        oldNoGravity = player.isNoGravity();

        // Centre of the table block moved half a block toward facing; facing east (step 1, 0) puts
        // x at the block's east edge.
        double targetX = tableRoot.getX() + 0.5 + facing.getStepX() * 0.5;
        double targetY = tableRoot.getY() + 0.69;
        double targetZ = tableRoot.getZ() + 0.5 + facing.getStepZ() * 0.5;
        player.teleportTo(targetX, targetY, targetZ);
        player.setYRot(facing.toYRot());
        player.setYHeadRot(facing.toYRot());
        player.setXRot(0.0F);
        player.clearSleepingPos();
        player.setForcedPose(Pose.SLEEPING);
        player.setPose(Pose.SLEEPING);
        // Gravity is disabled and motion and fall distance are cleared so the player stays at the
        // raised table position.
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Clearing the flag first means a repeated removed call restores the saved state only
        // once.
        if (surgeryPose && player instanceof ServerPlayer serverPlayer) {
            surgeryPose = false;
            serverPlayer.setNoGravity(oldNoGravity);
            serverPlayer.clearSleepingPos();
            oldSleepingPos.ifPresent(serverPlayer::setSleepingPos);
            serverPlayer.setForcedPose(oldForcedPose);
            serverPlayer.setPose(oldPose);
            serverPlayer.teleportTo(oldX, oldY, oldZ);
            serverPlayer.setYRot(oldYaw);
            serverPlayer.setYHeadRot(oldYaw);
            serverPlayer.setXRot(oldPitch);
            serverPlayer.setDeltaMovement(Vec3.ZERO);
            serverPlayer.resetFallDistance();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // A table-bound menu closes when the table block is gone or the player is more than 8
        // blocks from its centre (64 = 8 squared).
        if (tableRoot == null) {
            return true;
        }
        if (!player.level().getBlockState(tableRoot).is(SandevistanMod.SURGERY_TABLE.get())) {
            return false;
        }
        return player.distanceToSqr(Vec3.atCenterOf(tableRoot)) <= 64.0;
    }

    /**
     * Returns -1 when the type's body part is not in BODY_PARTS.
     */
    public static int bodySlot(CyberwareData.Type type) {
        for (int index = 0; index < BODY_PARTS.length; index++) {
            if (BODY_PARTS[index].equals(type.bodyPart())) {
                return index;
            }
        }
        return -1;
    }

    public static int slotsForCategory(int category) {
        return category >= 0 && category < BODY_SLOT_CAPACITIES.length ? BODY_SLOT_CAPACITIES[category] : 0;
    }

    public static int categoryStart(int category) {
        return category >= 0 && category < BODY_SLOT_STARTS.length ? BODY_SLOT_STARTS[category] : -1;
    }

    /**
     * Linear scan over the category ranges; returns -1 for slots outside 0-20.
     */
    public static int bodyCategoryForSlot(int slot) {
        for (int category = 0; category < BODY_PARTS.length; category++) {
            int start = categoryStart(category);
            int count = slotsForCategory(category);
            if (slot >= start && slot < start + count) {
                return category;
            }
        }
        return -1;
    }

    /**
     * Categories 0-5 go in a left column at x 74 and 6-10 in a right column at x 235, with rows 35
     * pixels apart; left_hand has a fixed spot. For example, category 8 is at (235, 94).
     */
    public static int[] categoryPosition(int category) {
        if (category == 11) {
            return new int[]{279, 94};
        }
        boolean left = category < 6;
        int column = left ? category : category - 6;
        return new int[]{left ? 74 : 235, 24 + column * 35};
    }

    /**
     * Slots within a category step 20 pixels right of the category position; for example, slot 5
     * is category 2, offset 1, at (94, 94).
     */
    public static int[] bodySlotPosition(int slot) {
        int category = bodyCategoryForSlot(slot);
        if (category == 11) {
            return categoryPosition(11);
        }
        int offset = slot - categoryStart(category);
        boolean left = category < 6;
        int x = (left ? 74 : 235) + offset * 20;
        int row = left ? category : category - 6;
        return new int[]{x, 24 + row * 35};
    }

    private CyberwareData.Type installedAt(int slot) {
        return CyberwareData.fromItem(body.getItem(slot));
    }

    private DeckDef deckInSlot(int slot) {
        return DeckItems.deckOf(body.getItem(slot));
    }

    /**
     * Rebuilds the whole display from the player's data instead of tracking stacks. The deck fills
     * the first OS slot, and each category takes installed types in CyberwareData.TYPES order
     * until its capacity is reached. No deck is looked up on the client.
     */
    private void refreshBodySlots() {
        for (int slot = 0; slot < BODY_SLOT_COUNT; slot++) {
            body.setItem(slot, ItemStack.EMPTY);
        }
        DeckDef deck = player instanceof ServerPlayer ? CyberdeckLogic.deck(player) : null;
        if (deck != null && DeckItems.itemFor(deck.id()) != null) {
            body.setItem(categoryStart(OS_CATEGORY), new ItemStack(DeckItems.itemFor(deck.id())));
        }
        for (int category = 0; category < BODY_PARTS.length; category++) {
            // With a deck equipped, no cyberware is drawn in the OS category.
            if (category == OS_CATEGORY && deck != null) {
                continue;
            }
            int filled = 0;
            for (CyberwareData.Type type : CyberwareData.TYPES) {
                if (bodySlot(type) != category || !CyberwareData.installed(player, type)) {
                    continue;
                }
                if (filled >= slotsForCategory(category)) {
                    break;
                }
                body.setItem(categoryStart(category) + filled, new ItemStack(type.item()));
                filled++;
            }
        }
    }

    /**
     * Returns -1 for a negative category or when every slot in the category is filled.
     */
    private int firstFreeBodySlot(int category) {
        if (category < 0) {
            return -1;
        }
        int start = categoryStart(category);
        for (int slot = 0; slot < slotsForCategory(category); slot++) {
            if (body.getItem(start + slot).isEmpty()) {
                return start + slot;
            }
        }
        return -1;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Body slots never reach vanilla click handling; the client ignores them and the server
        // routes them to bodyClick.
        if (slotId >= 0 && slotId < BODY_SLOT_COUNT) {
            if (player instanceof ServerPlayer serverPlayer) {
                bodyClick(serverPlayer, slotId);
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * With an empty cursor, the click removes or unequips. A carried deck is equipped only into an
     * empty OS slot, and carried cyberware is installed only into an empty slot of its own
     * category. The display refreshes only when the call reports success.
     */
    private void bodyClick(ServerPlayer player, int slot) {
        ItemStack carried = getCarried();
        CyberwareData.Type type = installedAt(slot);
        boolean deckSlot = bodyCategoryForSlot(slot) == OS_CATEGORY;
        if (carried.isEmpty()) {
            if (deckSlot && deckInSlot(slot) != null) {
                if (CyberdeckLogic.unequip(player)) {
                    refreshBodySlots();
                }
            } else if (type != null && CyberwareData.remove(player, type)) {
                refreshBodySlots();
            }
            return;
        }
        DeckDef deck = DeckItems.deckOf(carried);
        if (deck != null) {
            if (deckSlot && deckInSlot(slot) == null && type == null && CyberdeckLogic.equip(player, deck, carried)) {
                refreshBodySlots();
            }
            return;
        }
        CyberwareData.Type carriedType = CyberwareData.fromItem(carried);
        if (carriedType != null && type == null && bodySlot(carriedType) == bodyCategoryForSlot(slot) && CyberwareData.install(player, carriedType, carried)) {
            refreshBodySlots();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking a body slot removes its content; returning EMPTY ends vanilla's repeated
        // quick-move loop.
        if (index < BODY_SLOT_COUNT) {
            if (player instanceof ServerPlayer serverPlayer) {
                if (deckInSlot(index) != null) {
                    if (CyberdeckLogic.unequip(serverPlayer)) {
                        refreshBodySlots();
                    }
                    return ItemStack.EMPTY;
                }
                CyberwareData.Type type = installedAt(index);
                if (type != null && CyberwareData.remove(serverPlayer, type)) {
                    refreshBodySlots();
                }
            }
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem();
        // The copy is taken before equip or install can change the original, and is returned to
        // signal a successful move.
        ItemStack copy = original.copy();

        DeckDef deck = DeckItems.deckOf(original);
        if (deck != null) {
            // Equips only when the OS slot is currently empty.
            if (player instanceof ServerPlayer serverPlayer && firstFreeBodySlot(OS_CATEGORY) >= 0
                    && CyberdeckLogic.equip(serverPlayer, deck, original)) {
                refreshBodySlots();
                slot.setChanged();
                return copy;
            }
            return ItemStack.EMPTY;
        }

        CyberwareData.Type type = CyberwareData.fromItem(original);
        if (type == null || !(player instanceof ServerPlayer serverPlayer)) {
            return ItemStack.EMPTY;
        }
        // A type whose body part is unknown gives category -1, which firstFreeBodySlot rejects.
        if (firstFreeBodySlot(bodySlot(type)) < 0 || !CyberwareData.install(serverPlayer, type, original)) {
            return ItemStack.EMPTY;
        }
        refreshBodySlots();
        slot.setChanged();
        return copy;
    }

    /**
     * Body slots refuse vanilla placement and pickup, so their items change only through the click
     * and quick-move handlers.
     */
    private static final class BodySlot extends Slot {
        BodySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
