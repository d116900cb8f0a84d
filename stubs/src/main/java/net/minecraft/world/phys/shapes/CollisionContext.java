package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft's {@code CollisionContext}: who asks for a shape (nobody in particular here). */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
}
