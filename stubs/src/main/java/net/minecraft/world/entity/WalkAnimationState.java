package net.minecraft.world.entity;

/** Stand-in for Minecraft's {@code WalkAnimationState}: limb swing position and speed (stay at rest). */
public class WalkAnimationState {
    private float speed, position;

    public float speed() { return speed; }

    public float speed(float partialTick) { return speed; }

    public float position() { return position; }

    public float position(float partialTick) { return position; }
}
