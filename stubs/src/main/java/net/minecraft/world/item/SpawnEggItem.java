package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

/** Stand-in for Minecraft's {@code SpawnEggItem}: spawns its entity type on the clicked face; two colours. */
public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Always spawns across the clicked face, where Minecraft spawns inside a clicked block
        // that has no collision shape and sets the mob of a clicked spawner instead.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        EntityType<?> type = getType(context.getItemInHand());
        if (type == null || type.spawn(level, null, pos, MobSpawnType.SPAWN_EGG, false, false) == null) return InteractionResult.PASS;
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.CONSUME;
    }

    /** Colour of the egg's base (tint 0) or spots (tint 1). */
    public int getColor(int tintIndex) { return tintIndex == 0 ? backgroundColor : highlightColor; }

    public EntityType<?> getType(ItemStack stack) { return getDefaultType(); }

    protected EntityType<?> getDefaultType() { return defaultType; }
}
