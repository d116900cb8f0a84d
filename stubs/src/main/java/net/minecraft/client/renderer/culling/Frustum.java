package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's {@code Frustum}: with no view to cull against, every box is visible. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
