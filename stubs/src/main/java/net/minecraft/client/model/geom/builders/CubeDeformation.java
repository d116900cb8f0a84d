package net.minecraft.client.model.geom.builders;

/** Stand-in for Minecraft's {@code CubeDeformation}: how far a box grows on each axis. */
public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0);

    final float growX, growY, growZ;

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    public CubeDeformation extend(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
