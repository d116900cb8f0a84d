/*
 * Shows the surgery table's container menu at three-quarter size and lays the local player on the
 * table while it is open. init saves the player's pose and gravity, moves them onto the nearest
 * table and forces a sleeping pose, and removed puts the saved values back, so the two calls must
 * pair. All drawing uses unscaled panel coordinates inside a pose scaled about the panel's
 * top-left corner. The click, release and drag handlers map real cursor positions back into that
 * space before the base class sees them. The background draws humanity and armor gauges, a body
 * outline, slot frames and icons for installed cyberware.
 */
package jp.valrotix.sandevistan.client;

import java.util.List;
import java.util.Optional;

import jp.valrotix.sandevistan.CyberArmorSystem;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.SurgeryMenu;
import jp.valrotix.sandevistan.SurgeryTableBlock;
import jp.valrotix.sandevistan.progress.PerkEffects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/** Cybernetic surgery interface, drawn at a fixed 0.75 scale around its top-left corner. */
public final class SurgeryScreen extends AbstractContainerScreen<SurgeryMenu> {
    /**
     * Factor applied to the whole panel. Every layout number below is in unscaled units, so the
     * 360 by 300 panel shows as 270 by 225.
     */
    private static final float UI_SCALE = 0.75F;
    private Pose oldClientForcedPose;
    private Pose oldClientPose;
    private boolean oldClientNoGravity;
    /**
     * True from the moment init lays the player down until removed restores them. It stops a
     * second init, such as one after a window resize, from saving the sleeping pose as the old
     * one.
     */
    private boolean clientSurgeryPose;

    public SurgeryScreen(SurgeryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Logical size before scaling; slot and label positions are measured against these
        // numbers.
        this.imageWidth = 360;
        this.imageHeight = 300;
        this.inventoryLabelX = 70;
        this.inventoryLabelY = 208;
    }

    @Override protected void init() {
        super.init();
        // Centers the scaled footprint rather than the logical size. For example, a window 480
        // wide gives (480 - 270) / 2 = 105.
        leftPos = (width - Math.round(imageWidth * UI_SCALE)) / 2;
        topPos = (height - Math.round(imageHeight * UI_SCALE)) / 2;
        // Lay the local player down on the table; the previous state is restored in removed().
        if (minecraft.player != null && !clientSurgeryPose) {
            // The flag is set before anything else so this block runs only once per open screen.
            clientSurgeryPose = true;
            oldClientForcedPose = minecraft.player.getForcedPose();
            oldClientPose = minecraft.player.getPose();
            oldClientNoGravity = minecraft.player.isNoGravity();
            BlockPos head = findNearbySurgeryHead();
            // With no table nearby, the player is posed in place but not moved.
            if (head != null) {
                Direction facing = minecraft.level.getBlockState(head).getValue(SurgeryTableBlock.FACING);
                // The foot half lies one block against the facing. With facing east (step X of 1),
                // the x below becomes foot.x + 1.0, the edge shared with the head block.
                BlockPos foot = head.relative(facing.getOpposite());
                // Center the player between the two halves, facing the head end.
                minecraft.player.setPos(foot.getX() + 0.5 + facing.getStepX() * 0.5, foot.getY() + 0.69,
                        foot.getZ() + 0.5 + facing.getStepZ() * 0.5);
                // Body yaw and head yaw both follow the table so they line up, and pitch is
                // levelled.
                minecraft.player.setYRot(facing.toYRot());
                minecraft.player.setYHeadRot(facing.toYRot());
                minecraft.player.setXRot(0.0F);
            }
            // The sleeping pose is forced without a sleeping position. Gravity and motion are
            // cleared so the player does not fall or slide off the table while the screen is open.
            minecraft.player.clearSleepingPos();
            minecraft.player.setForcedPose(Pose.SLEEPING);
            minecraft.player.setPose(Pose.SLEEPING);
            minecraft.player.setNoGravity(true);
            minecraft.player.setDeltaMovement(Vec3.ZERO);
            minecraft.player.resetFallDistance();
        }
    }

    @Override public void removed() {
        // Undoes only what init did, and only once, since the flag is cleared first.
        if (clientSurgeryPose && minecraft.player != null) {
            clientSurgeryPose = false;
            minecraft.player.setNoGravity(oldClientNoGravity);
            minecraft.player.clearSleepingPos();
            minecraft.player.setForcedPose(oldClientForcedPose);
            // A null saved pose leaves the current pose in place, while the forced pose is
            // restored even when it was null.
            if (oldClientPose != null) minecraft.player.setPose(oldClientPose);
            minecraft.player.setDeltaMovement(Vec3.ZERO);
            minecraft.player.resetFallDistance();
        }
        super.removed();
    }

    /** Finds the head half of a surgery table around the player, or null if there is none. */
    private BlockPos findNearbySurgeryHead() {
        // Scans a 3 by 3 area on the player's level and the level below, in dy, dx, dz order, and
        // returns on the first table block found.
        if (minecraft.level == null || minecraft.player == null) return null;
        BlockPos origin = minecraft.player.blockPosition();
        for (int dy = -1; dy <= 0; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos p = origin.offset(dx, dy, dz);
            BlockState st = minecraft.level.getBlockState(p);
            if (!st.is(SandevistanMod.SURGERY_TABLE.get())) continue;
            // An upper half is itself the head; a lower half leads to the head one block along its
            // FACING.
            return st.getValue(SurgeryTableBlock.HALF) == DoubleBlockHalf.UPPER ? p
                    : p.relative(st.getValue(SurgeryTableBlock.FACING));
        }
        return null;
    }

    @Override protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        int used = CyberwareData.clientHumanityUsed(minecraft.player);
        int capacity = CyberwareData.humanityCapacity(minecraft.player);
        // Overload is how far used humanity exceeds capacity, and it is 0 while within capacity.
        int over = Math.max(0, used - capacity);
        // Main panel and title strip. The panel fill uses the same color as the full-screen
        // backdrop tint.
        gg.fill(x + 5, y + 5, x + imageWidth - 5, y + 215, 0xe80b151c);
        gg.renderOutline(x + 5, y + 5, imageWidth - 10, 210, 0xffb7313e);
        gg.fill(x + 7, y + 7, x + imageWidth - 7, y + 20, 0xbb31111b);
        gg.hLine(x + 7, x + imageWidth - 8, y + 20, 0xff21d5e7);

        renderHumanityPanel(gg, x + 7, y + 24, used, capacity, over);
        renderArmorPanel(gg, x + 294, y + 24);
        renderPatient(gg, x, y);
        renderSlotsAndLabels(gg, x, y);
        renderInstalledCyberware(gg, x, y);

        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.drag"), x + 165, y + 249, 0xff83dde8, false);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.help"), x + 8, y + 260, 0xff8ea4a9, false);
    }

    private void renderHumanityPanel(GuiGraphics gg, int x, int y, int used, int capacity, int over) {
        gg.fill(x, y, x + 60, y + 210, 0xdd120d14);
        // The frame turns red once humanity is overloaded.
        gg.renderOutline(x, y, 60, 210, over > 0 ? 0xffff5d45 : 0xffe0a832);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.humanity_side"), x + 4, y + 5, 0xffffd064, false);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.load_short", used), x + 4, y + 19, 0xffeaf8fa, false);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.capacity_short", capacity), x + 4, y + 31, 0xffb2c9ce, false);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.overload_short", over), x + 4, y + 43, over > 0 ? 0xffff6c52 : 0xff8da9ae, false);

        // The bar's full scale is the larger of used and capacity, and at least 1 to avoid
        // dividing by zero. Used 30 of capacity 40 lights ceil(30 * 32 / 40) = 24 of 32 segments,
        // and any overload lights all 32 in red.
        int btMax = Math.max(1, Math.max(used, capacity));
        for (int i = 0; i < 32; i++) {
            // Segments are 2 pixels tall at a 4 pixel pitch, filled from the bottom up.
            int by = y + 184 - i * 4;
            boolean lit = i < Math.ceil((double) used * 32 / btMax);
            gg.fill(x + 5, by, x + 55, by + 2, lit ? (over > 0 ? 0xffff594c : 0xffe6b743) : 0xff342b20);
        }
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.capacity_formula_short"), x + 4, y + 194, 0xff8ea4a9, false);
    }

    private void renderArmorPanel(GuiGraphics gg, int x, int y) {
        int armor = CyberArmorSystem.clientArmor(minecraft.player);
        gg.fill(x, y, x + 60, y + 210, 0xdd0d161a);
        gg.renderOutline(x, y, 60, 210, 0xff24c9da);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.armor_side"), x + 4, y + 5, 0xff84f3fa, false);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.armor_value", armor), x + 4, y + 19, 0xffe7fafc, false);
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.armor_detail"), x + 4, y + 33, 0xffb7d5d9, false);
        for (int i = 0; i < 32; i++) {
            int by = y + 180 - i * 4;
            // One segment lights per 62.5 armor, rounded up and capped at 32, so 2000 armor fills
            // the bar. Armor 130 lights ceil(2.08) = 3 segments.
            boolean lit = i < Math.min(32.0D, Math.ceil(armor / 62.5D));
            gg.fill(x + 5, by, x + 55, by + 2, lit ? 0xff36dce8 : 0xff20464c);
        }
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.armor_status"), x + 4, y + 194, 0xff94b8bd, false);
    }

    private void renderPatient(GuiGraphics gg, int x, int y) {
        // Silhouette built from filled rectangles around the panel's horizontal center (180 of
        // 360): head, neck, torso, arms, legs and feet, top to bottom.
        int cx = x + 180, skin = 0xff4f6269, shade = 0xffb9e2e5;
        gg.fill(cx - 10, y + 40, cx + 10, y + 62, skin);
        gg.renderOutline(cx - 10, y + 40, 20, 22, shade);
        gg.fill(cx - 4, y + 62, cx + 4, y + 68, skin);
        gg.fill(cx - 15, y + 68, cx + 15, y + 126, skin);
        gg.renderOutline(cx - 15, y + 68, 30, 58, shade);
        gg.fill(cx - 25, y + 72, cx - 16, y + 132, skin);
        gg.fill(cx + 16, y + 72, cx + 25, y + 132, skin);
        gg.fill(cx - 13, y + 126, cx - 2, y + 192, skin);
        gg.fill(cx + 2, y + 126, cx + 13, y + 192, skin);
        gg.fill(cx - 16, y + 192, cx - 2, y + 197, skin);
        gg.fill(cx + 2, y + 192, cx + 16, y + 197, skin);
    }

    /** Draws each body-part label and its slot frames, three per row; the left hand is crossed out without its perk. */
    private void renderSlotsAndLabels(GuiGraphics gg, int x, int y) {
        for (int category = 0; category < SurgeryMenu.BODY_PARTS.length; category++) {
            // categoryPosition gives the top-left of the category's first slot as {x, y}, and the
            // label sits 10 pixels above it.
            int[] pos = SurgeryMenu.categoryPosition(category);
            int slotX = pos[0], slotY = pos[1];
            label(gg, "screen.sandevistan.body_short." + SurgeryMenu.BODY_PARTS[category], x + slotX, y + slotY - 10);

            // Only the left hand can lock, and it does so when the perk grants it no extra slots.
            // A locked category draws its frames dark red with an X, but its slot count does not
            // change.
            boolean categoryLocked = "left_hand".equals(SurgeryMenu.BODY_PARTS[category])
                    && minecraft != null && minecraft.player != null
                    && PerkEffects.extraSlots(minecraft.player, "left_hand") <= 0;
            for (int local = 0; local < SurgeryMenu.slotsForCategory(category); local++) {
                // Three columns at a 20 pixel pitch, so local slot 4 sits one column right and one
                // row down, at +20, +20. Each frame spans 2 pixels around the 16 pixel item area.
                int sx = slotX + (local % 3) * 20;
                int sy = slotY + (local / 3) * 20;
                int fill = categoryLocked ? 0xff400000 : 0xff071015;
                int edge = categoryLocked ? 0xffff0000 : 0xffb98d45;
                gg.fill(x + sx - 2, y + sy - 2, x + sx + 18, y + sy + 18, fill);
                gg.renderOutline(x + sx - 2, y + sy - 2, 20, 20, edge);
                if (categoryLocked) gg.drawString(font, "X", x + sx + 5, y + sy + 4, 0xffff0000, false);
            }
        }
    }

    private void renderInstalledCyberware(GuiGraphics gg, int x, int y) {
        // Counts the icons already placed in each category, so each installed type takes the next
        // free slot of its body part, in TYPES order.
        int[] nextLocal = new int[SurgeryMenu.BODY_PARTS.length];
        for (CyberwareData.Type type : CyberwareData.TYPES) {
            if (!CyberwareData.clientInstalled(minecraft.player, type)) continue;
            int category = SurgeryMenu.bodySlot(type);
            // Types with no body slot, or whose category is already full, are not drawn.
            if (category < 0 || nextLocal[category] >= SurgeryMenu.slotsForCategory(category)) continue;
            int local = nextLocal[category]++;
            int[] pos = SurgeryMenu.categoryPosition(category);
            int sx = pos[0];
            int sy = pos[1];
            // Uses the same column and row math as the frames, so each icon lands inside one.
            gg.renderItem(new ItemStack(type.item()), x + sx + (local % 3) * 20, y + sy + (local / 3) * 20);
        }
    }

    private void label(GuiGraphics gg, String key, int x, int y) {
        gg.drawString(font, Component.translatable(key), x, y, 0xffbdebf0, false);
    }

    @Override protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        // Coordinates are relative to the panel corner because the base screen translates by
        // leftPos and topPos first. Overriding this method drops the default title and inventory
        // labels.
        gg.drawString(font, Component.translatable("screen.sandevistan.surgery.short_title"), 12, 10, 0xffe8fbfd, false);
    }

    /**
     * Inverts the render transform screen = leftPos + (logical - leftPos) * 0.75. With leftPos
     * 105, screen x 180 maps to 105 + 75 / 0.75 = 205.
     */
    private double logicalMouseX(double screenX) {
        return leftPos + (screenX - (double) leftPos) / UI_SCALE;
    }

    private double logicalMouseY(double screenY) {
        return topPos + (screenY - (double) topPos) / UI_SCALE;
    }

    @Override public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // The base render uses these values for its hover and slot checks, which run in unscaled
        // panel space.
        int logicalMouseX = (int) logicalMouseX(mouseX);
        int logicalMouseY = (int) logicalMouseY(mouseY);
        // Scales about the panel's top-left corner: move that corner to the origin, scale, then
        // move it back.
        gg.pose().pushPose();
        gg.pose().translate(leftPos, topPos, 0.0F);
        gg.pose().scale(UI_SCALE, UI_SCALE, 1.0F);
        gg.pose().translate(-leftPos, -topPos, 0.0F);
        super.render(gg, logicalMouseX, logicalMouseY, partialTick);
        gg.pose().popPose();
        // Drawn after popping the pose, so tooltips appear at full size at the real cursor.
        renderTooltip(gg, mouseX, mouseY);
        // Describe the cyberware item held on the cursor.
        CyberwareData.Type carried = CyberwareData.fromItem(menu.getCarried());
        // A null result means the carried stack is not cyberware. Otherwise the tooltip lists its
        // name, body part and humanity cost.
        if (carried != null) gg.renderTooltip(font, List.of(carried.displayName(),
                Component.translatable("screen.sandevistan.surgery.part", Component.translatable("screen.sandevistan.body." + carried.bodyPart())),
                Component.translatable("screen.sandevistan.surgery.cost", carried.humanityCost())),
                Optional.empty(), mouseX, mouseY);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converted to panel space so slot hit tests match what is drawn.
        return super.mouseClicked(logicalMouseX(mouseX), logicalMouseY(mouseY), button);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(logicalMouseX(mouseX), logicalMouseY(mouseY), button);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the same factor, so a 3 pixel real move becomes 4 logical
        // pixels.
        return super.mouseDragged(logicalMouseX(mouseX), logicalMouseY(mouseY), button,
                dragX / UI_SCALE, dragY / UI_SCALE);
    }
}
