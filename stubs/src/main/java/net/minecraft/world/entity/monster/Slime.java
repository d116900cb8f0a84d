package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code Slime}. */
public class Slime extends Mob implements Enemy {
    /**
     * This slime has no size and never splits, unlike Minecraft's slime.
     */
    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }
}
