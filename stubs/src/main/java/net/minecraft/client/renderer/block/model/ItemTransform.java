package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Minecraft's {@code ItemTransform}: one display transform of an item model. */
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    private final Vector3f rotation;
    private final Vector3f translation;
    private final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = rotation;
        this.translation = translation;
        this.scale = scale;
    }

    /** Translates, rotates (degrees) and scales the stack; the left hand mirrors x and the y/z turns. */
    public void apply(boolean leftHand, PoseStack pose) {
        if (this == NO_TRANSFORM) return;
        float m = leftHand ? -1 : 1;
        pose.translate(m * translation.x, translation.y, translation.z);
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x),
                (float) Math.toRadians(m * rotation.y), (float) Math.toRadians(m * rotation.z)));
        pose.scale(scale.x, scale.y, scale.z);
    }
}
