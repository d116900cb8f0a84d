package net.minecraft.world.level.material;

/** Stand-in for Minecraft's {@code FluidState}: empty, or a still fluid source. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true), SOURCE = new FluidState(false);
    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
