package net.minecraft.world;

/** Stand-in for Minecraft's {@code Difficulty}. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() { return ordinal(); }
    public String getKey() { return name().toLowerCase(java.util.Locale.ROOT); }}
