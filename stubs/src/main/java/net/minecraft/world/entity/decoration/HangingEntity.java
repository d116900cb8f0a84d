package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code HangingEntity}: hangs on a block face; survives while that block is solid. */
public abstract class HangingEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.pos = pos;
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public BlockPos getPos() { return pos; }

    public Direction getDirection() { return direction; }

    protected void setDirection(Direction direction) { this.direction = direction; }

    /**
     * Counts any non-air block as support and skips overlap checks with other hanging entities,
     * unlike Minecraft.
     */
    public boolean survives() { return !level().getBlockState(pos.relative(direction.getOpposite())).isAir(); }
}
