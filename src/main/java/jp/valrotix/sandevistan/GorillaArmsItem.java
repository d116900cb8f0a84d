/*
 * A one-per-stack item for gorilla arms. It hides itself when the arm rendering it is not the
 * player's main arm, and on the server sends off-hand uses to GorillaArmsAbility to grab or throw.
 * Clicking a mob passes it as the target; clicking air lets the ability search. The tooltip lists
 * six translated lines.
 */
package jp.valrotix.sandevistan;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class GorillaArmsItem extends Item {
    public GorillaArmsItem(Properties p) {
        // Any stack size in the given properties is overridden to 1.
        super(p.stacksTo(1));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                    HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProcess,
                    float swingProcess) {
                // メイン手以外の腕では縮尺0にして描画させない
                if (arm != player.getMainArm()) {
                    poseStack.scale(0.0F, 0.0F, 0.0F);
                }
                return false;
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack=player.getItemInHand(hand);
        if(hand==InteractionHand.OFF_HAND&&!level.isClientSide && player instanceof ServerPlayer sp)
            GorillaArmsAbility.handleRightClick(sp,null);
        // Succeeds on both sides, even when no grab or throw happened.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack,Player player,LivingEntity target,InteractionHand hand){
        if(hand==InteractionHand.OFF_HAND&&!player.level().isClientSide&&player instanceof ServerPlayer sp)
            GorillaArmsAbility.handleRightClick(sp,target instanceof Mob m?m:null);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext c, List<Component> l, TooltipFlag f) {
        l.add(Component.translatable("tooltip.sandevistan.gorilla_arms.equip"));
        l.add(Component.translatable("tooltip.sandevistan.gorilla_arms.punch"));
        l.add(Component.translatable("tooltip.sandevistan.gorilla_arms.throw"));
        l.add(Component.translatable("tooltip.sandevistan.gorilla_arms.damage"));
        l.add(Component.translatable("tooltip.sandevistan.gorilla_arms.knockback"));
        l.add(Component.translatable("tooltip.sandevistan.cyberware.surgery_only"));
    }
}
