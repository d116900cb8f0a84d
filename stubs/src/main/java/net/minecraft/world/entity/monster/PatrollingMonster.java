package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code PatrollingMonster}: patrol leader flag and target held. */
public abstract class PatrollingMonster extends Monster {
    private BlockPos patrolTarget;
    private boolean patrolLeader;

    protected PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) { super(type, level); }

    public boolean isPatrolLeader() { return patrolLeader; }

    public boolean hasPatrolTarget() { return patrolTarget != null; }
}
