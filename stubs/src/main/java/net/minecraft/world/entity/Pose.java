package net.minecraft.world.entity;

/** Stand-in for Minecraft's {@code Pose}. */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, SITTING, ROARING }
