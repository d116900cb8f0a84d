/*
 * Implements the throwable grenade item. On the server, a use first spends a grenade charge
 * through PerkGear. It then spawns a ThrownGrenade that carries a one-count copy of the held
 * stack, aims it from the player's rotation and plays a throw sound. A short cooldown and an arm
 * swing follow on both client and server unless the server-side charge check fails.
 */
package jp.valrotix.sandevistan.gear;

import java.util.List;

import jp.valrotix.sandevistan.progress.PerkGear;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Throwable grenade: right-click to throw. Frag deals damage; the others are utility. */
public final class GrenadeItem extends Item {
    public final GrenadeType type;

    public GrenadeItem(Properties props, GrenadeType type) {
        // stacksTo(1) is applied over whatever stack size the caller put in props, so every
        // grenade item stacks to one.
        super(props.stacksTo(1));
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // A failed charge check returns before the entity, sound, cooldown and swing, so on
            // the server a use without charges has no effect.
            if (!PerkGear.consumeGrenade(sp, type)) return InteractionResultHolder.fail(stack); // no charge left
            ThrownGrenade g = new ThrownGrenade(level, sp, type);
            // The projectile gets its own single-item stack; this method never shrinks the held
            // stack, so charge accounting rests with PerkGear.
            g.setItem(stack.copyWithCount(1));
            // The -8 degree pitch offset lifts the throw above the crosshair, 1.15 is the launch
            // velocity and 0.6 the random spread.
            g.shootFromRotation(sp, sp.getXRot(), sp.getYRot(), -8f, 1.15f, 0.6f);
            level.addFreshEntity(g);
            level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.7f, 0.6f);
        }
        // A 12-tick cooldown on the item class stops a held use button from spamming throws.
        player.getCooldowns().addCooldown(this, 12);
        player.swing(hand);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Effect line (what it does) + the charge limit.
        tip.add(Component.translatable("tooltip.sandevistan." + type.id + ".desc"));
        tip.add(Component.translatable("tooltip.sandevistan.grenade.charges"));
    }
}
