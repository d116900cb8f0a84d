/*
 * A spawn egg that, on the server, places a civilian at the centre of the cell next to the clicked
 * face and uses up one egg unless the player is in creative mode; it also sets its own colours,
 * name and an empty tooltip.
 */
package jp.valrotix.sandevistan.city;

import java.util.List;

import jp.valrotix.sandevistan.psycho.NamedPsychoEggItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** City civilian spawn egg: {@link CityGen#civilian} puts one on the clicked face. */
public class CivilianEggItem extends NamedPsychoEggItem {
    public CivilianEggItem(Properties p) {
        super(p, null);
    }

    @Override
    public int color(int layer) {
        // Layer 0 gets the dark colour and every other layer the grey.
        return layer == 0 ? 0x1C1C22 : 0x8A8A8A;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable("item.sandevistan.civilian_spawn_egg");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client only reports success; the spawn happens on the server.
        if (!(ctx.getLevel() instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        // Offsetting by the clicked face puts the civilian in the cell in front of the face, not
        // inside the clicked block.
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        CityGen.civilian(server, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // With no player behind the use, the egg is still used up.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
