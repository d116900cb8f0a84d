package net.minecraft.world.phys;

/** Stand-in for Minecraft's {@code HitResult}: where a ray stopped and what it hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public abstract Type getType();
    public Vec3 getLocation() { return location; }

    /** Stand-in for {@code HitResult.Type}. */
    public enum Type { MISS, BLOCK, ENTITY }
}
