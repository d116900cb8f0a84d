package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code WalkNodeEvaluator}: only the static block check. */
public class WalkNodeEvaluator {
    /** BLOCKED inside a colliding block, WALKABLE with solid ground below, OPEN otherwise. */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        Level level = mob.level();
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return PathType.BLOCKED;
        return level.getBlockState(pos.below()).blocksMotion() ? PathType.WALKABLE : PathType.OPEN;
    }
}
