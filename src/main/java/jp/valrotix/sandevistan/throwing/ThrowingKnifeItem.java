/*
 * defines the stinger, a knife that is both a melee weapon and a charged throw. use starts a hold
 * while the throw cooldown is clear; releaseUsing measures the hold, speedFor maps it to launch
 * speed, and the server then spawns a ThrownKnifeEntity, starts the cooldown and takes one knife
 * from the stack outside creative mode. The tooltip reads knife damage and headshot bonus from
 * config, so it follows config changes.
 */
package jp.valrotix.sandevistan.throwing;

import java.util.List;

import jp.valrotix.sandevistan.config.SandeConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class ThrowingKnifeItem extends Item {

    /**
     * the attack modifiers are added to the player's base values of 1 damage and 4 attacks per
     * second, so the constructor adds 29 and -2 to reach these totals.
     */
    public static final double MELEE_DAMAGE = 30.0;
    public static final double MELEE_SPEED = 2.0;
    /**
     * measured in ticks; use refuses to start a throw until it expires.
     */
    public static final int THROW_COOLDOWN = 6;
    // power ramps from MIN_SPEED (tap) to MAX_SPEED (a full draw) with draw length.
    public static final float MIN_SPEED = 1.2f;
    public static final float MAX_SPEED = 2.8f;
    /**
     * draw length in ticks that reaches full speed; longer holds are clamped.
     */
    public static final int FULL_DRAW = 20;

    public ThrowingKnifeItem(Properties props) {
        super(props.attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, MELEE_DAMAGE - 1.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, MELEE_SPEED - 4.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build()));
    }

    public static float speedFor(int ticksCharged) {
        // e.g. 10 ticks gives charge 0.5 and speed 1.2 + 1.6 * 0.5 = 2.0; negative input clamps to
        // 1.2 and 40 ticks to 2.8.
        float charge = Math.min(1.0f, Math.max(0, ticksCharged) / (float) FULL_DRAW);
        return MIN_SPEED + (MAX_SPEED - MIN_SPEED) * charge;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // a very long use duration so the draw never ends by itself; releaseUsing subtracts
        // timeLeft from it to get the ticks held.
        return 72000;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // the knife is spawned only on the server; the client side does nothing on release.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        int charged = getUseDuration(stack, entity) - timeLeft;
        ThrownKnifeEntity knife = new ThrownKnifeEntity(level, player, stack);
        knife.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, speedFor(charged), 0.0f);
        level.addFreshEntity(knife);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 0.8f, 1.6f);
        player.getCooldowns().addCooldown(this, THROW_COOLDOWN);
        // creative players keep the stack; the entity constructor also marks their knife as
        // creative-only for pickup.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sandevistan.stinger.type")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.stinger.damage",
                        (int) Math.round(SandeConfig.d(SandeConfig.KNIFE_DAMAGE)))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.stinger.headshot",
                        (int) Math.round(SandeConfig.d(SandeConfig.KNIFE_HEADSHOT_BONUS) * 100))
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.sandevistan.stinger.melee", (int) MELEE_DAMAGE)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sandevistan.stinger.controls")
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
