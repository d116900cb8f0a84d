package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code Creeper}. */
public class Creeper extends Monster {
    /**
     * Nothing here ever grows swell toward maxSwell or explodes, unlike Minecraft's creeper.
     */
    public int swell, maxSwell = 30;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
}
