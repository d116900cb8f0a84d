package net.minecraft.world.entity.ai.memory;

/** Stand-in for Minecraft's {@code MemoryModuleType}: a typed key of a brain's memory. */
public record MemoryModuleType<U>(String name) {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
}
