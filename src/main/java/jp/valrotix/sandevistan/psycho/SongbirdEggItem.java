/*
 * Spawn egg for Songbird, another named cyberpsycho, with a fixed two-tone colour and name and no
 * tooltip lines. A server-side use on a block has Songbird create her one block out from the
 * clicked face. One egg is taken only after she is added to the world, and never from a creative
 * player.
 */
package jp.valrotix.sandevistan.psycho;

import java.util.List;

import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** Songbird spawn egg: she is made by {@link Songbird#create} on the clicked column. */
public class SongbirdEggItem extends NamedPsychoEggItem {
    public SongbirdEggItem(Properties p) {
        super(p, null);
    }

    @Override
    public int color(int layer) {
        // Layer 0 takes the shared dark base, and any other layer takes the pink accent.
        return layer == 0 ? 0x1C1C22 : 0xD04A8C;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable("item.sandevistan.named_psycho_spawn_egg", Songbird.name());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client the use counts as a success without spawning anything.
        if (!(ctx.getLevel() instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        // relative(clickedFace) moves one block out of the clicked block, toward the side that was
        // hit.
        CyberpsychoEntity spawned = Songbird.create(server, ctx.getClickedPos().relative(ctx.getClickedFace()));
        // Nothing is taken when create returns null or the level rejects the entity. With no
        // player in the context, the egg is always spent.
        if (spawned != null && server.addFreshEntity(spawned)
                && (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild)) {
            ctx.getItemInHand().shrink(1);
        }
        // The server answers CONSUME whether or not a spawn happened.
        return InteractionResult.CONSUME;
    }
}
