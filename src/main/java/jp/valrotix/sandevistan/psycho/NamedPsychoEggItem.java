/*
 * Spawn egg bound to one named Psycho character: its name, tooltip and tint come from that
 * character, and using it on a block spawns a base Cyberpsycho. The constructor's character is
 * kept in a final field, and every other method reads from it. On the server, useOn picks the
 * spawn block, spawns the entity, hands it to NamedPsychos.apply, then uses up the egg and fires a
 * placement game event.
 */
package jp.valrotix.sandevistan.psycho;

import java.util.List;
import java.util.Objects;

import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/** Named Cyberpsycho spawn egg. Spawns a base Cyberpsycho, then {@link NamedPsychos#apply} turns it
 *  into the egg's named character. */
public class NamedPsychoEggItem extends Item {
    public final NamedPsychos.Psycho psycho;

    public NamedPsychoEggItem(Properties p, NamedPsychos.Psycho psycho) {
        super(p);
        this.psycho = psycho;
    }

    /** Layer 0 stays flat dark grey; other layers use the character's color. */
    public int color(int layer) {
        return layer == 0 ? 0x1C1C22 : psycho.color;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable("item.sandevistan.named_psycho_spawn_egg", psycho.displayName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(psycho.jobName().copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client returns without spawning anything; only the server creates the entity.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        // If the clicked block has no collision shape, such as tall grass, the Psycho spawns
        // inside it. If the block is solid, such as stone, it spawns in the neighbouring block on
        // the clicked face.
        BlockPos spawnPos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(face);
        EntityType<CyberpsychoEntity> type = SandevistanMod.CYBERPSYCHO.get();
        ItemStack eggStack = ctx.getItemInHand();
        // The callback applies the character to the new entity during the spawn call. The final
        // flag is true only when the spawn moved off a solid block onto its top face.
        CyberpsychoEntity spawned = type.spawn(server,
                e -> { if (e instanceof CyberpsychoEntity psy) NamedPsychos.apply(psy, psycho); },
                spawnPos, MobSpawnType.SPAWN_EGG, true,
                !Objects.equals(clicked, spawnPos) && face == Direction.UP);
        if (spawned != null) {
            // The egg is only used up outside creative mode.
            if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) eggStack.shrink(1);
            level.gameEvent(ctx.getPlayer(), GameEvent.ENTITY_PLACE, clicked);
        }
        // CONSUME is returned even when the spawn fails and the egg is kept.
        return InteractionResult.CONSUME;
    }
}
