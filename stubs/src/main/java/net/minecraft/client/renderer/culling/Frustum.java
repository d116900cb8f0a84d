package net.minecraft.client.renderer.culling;

/** Stand-in for Minecraft's {@code Frustum}: the view volume, which the project only passes along. */
public class Frustum {
}
