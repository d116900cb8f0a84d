package net.minecraft.world.entity.player;

/** Stand-in for Minecraft's {@code Abilities}: the player's ability flags and speeds. */
public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;
}
