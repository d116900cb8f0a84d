package net.minecraft.world.entity;

/** Stand-in for Minecraft's {@code HumanoidArm}. */
public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() { return this == LEFT ? RIGHT : LEFT; }
}
