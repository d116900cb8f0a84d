package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Stand-in for Minecraft's {@code MoveControl}: holds the wanted position and strafe input (moves nothing). */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    protected boolean hasWanted;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void strafe(float forwards, float right) {
        strafeForwards = forwards;
        strafeRight = right;
    }

    public void tick() {}
}
