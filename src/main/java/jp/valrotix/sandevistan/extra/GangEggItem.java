/*
 * Spawns its gang through ExtraEvents.spawnGang at the block next to the clicked face when used on
 * the server, and uses up one egg unless the player is in creative mode. getName builds its
 * display name from the gang.
 */
package jp.valrotix.sandevistan.extra;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/** Spawn egg that summons members of one gang. */
public final class GangEggItem extends Item {
    final String gang;

    public GangEggItem(String gang, Properties properties) {
        super(properties);
        this.gang = gang;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client it reports success without spawning anything; spawning only happens on the
        // server.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        if (ExtraEvents.spawnGang(level, Long.MIN_VALUE,
                at.getX() + 0.5, at.getY(), at.getZ() + 0.5, gang) == null) return InteractionResult.FAIL;
        ItemStack stack = ctx.getItemInHand();
        // Nothing is consumed for creative players or when there is no player; a failed spawn
        // returns FAIL above, so the egg is kept.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable("item.sandevistan.gang_spawn_egg",
                Component.translatable("entity.sandevistan." + gang));
    }
}
