/*
 * Defines the Nekomata rifle item, whose only per-stack state is its loaded round count under the
 * AMMO key of the stack's CUSTOM_DATA component. NekomataLogic reads and writes that count through
 * getAmmo and setAmmo when firing and reloading. The item does nothing on right click, does not
 * attack blocks, and shows the count in its tooltip.
 */
package jp.valrotix.sandevistan;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * ネコマタ本体のアイテム。残弾はアイテムの CustomData に保持し、
 * 射撃・リロードなどの処理は NekomataLogic が行う。
 */
public final class NekomataItem extends Item {
    /** 1マガジンの装弾数。 */
    public static final int MAGAZINE = 4;

    /**
     * Key of the round count inside the custom data; a stack without it reads as full.
     */
    static final String AMMO = "NekoAmmo";

    public NekomataItem(Properties properties) {
        // Stack size is forced to 1 so each rifle carries its own count.
        super(properties.stacksTo(1));
    }

    /** 残弾を NekoAmmo NBT から読む。未設定は満タン扱い。 */
    public static int getAmmo(ItemStack stack) {
        CompoundTag ct = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack that has never been written counts as a full magazine, so a new rifle starts
        // with 4 rounds.
        return ct.contains(AMMO) ? ct.getInt(AMMO) : MAGAZINE;
    }

    /** 残弾を NekoAmmo NBT に書く。 */
    static void setAmmo(ItemStack stack, int count) {
        // Writes the value as given, with no clamping. Callers pass ammo - 1 after checking ammo >
        // 0, or a refill that never exceeds MAGAZINE.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, ct -> ct.putInt(AMMO, count));
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false keeps left clicks with the rifle from attacking or breaking blocks.
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // 右クリックでは何もしない。
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Only a slot change or a different item replays the equip animation, so ammo writes to
        // the held rifle do not.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.type").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.damage").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.headshot").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.charge").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.reload").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.weight").withStyle(ChatFormatting.GRAY));
        // Filled with the current count and MAGAZINE, e.g. 2 and 4 after two shots from full.
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.ammo", getAmmo(stack), MAGAZINE)
                .withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.controls1")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.tsunami_nekomata.controls2")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
