package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code PatrollingMonster}: no patrols are formed here. */
public abstract class PatrollingMonster extends Monster {
    protected PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) { super(type, level); }

    public boolean isPatrolLeader() { return false; }

    public boolean hasPatrolTarget() { return false; }
}
