package net.minecraft.world.entity.schedule;

/** Stand-in for Minecraft's {@code Activity}: a named phase of a brain. */
public record Activity(String name) {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
}
