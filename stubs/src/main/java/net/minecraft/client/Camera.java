package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code Camera}: a first-person view from the eyes of the client's
 * camera entity, read at call time (nothing is interpolated).
 */
public class Camera {
    public Entity getEntity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 getPosition() {
        Entity e = getEntity();
        return e == null ? Vec3.ZERO : e.getEyePosition();
    }

    public float getYRot() {
        Entity e = getEntity();
        return e == null ? 0.0F : e.getYRot();
    }

    public float getXRot() {
        Entity e = getEntity();
        return e == null ? 0.0F : e.getXRot();
    }

    /** Detached in the third-person views. */
    public boolean isDetached() {
        return !Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** Turns the default view (looking down -Z) to the entity's yaw and pitch. */
    public Quaternionf rotation() {
        float rad = (float) (Math.PI / 180.0);
        return new Quaternionf().rotationYXZ((float) Math.PI - getYRot() * rad, -getXRot() * rad, 0.0F);
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation());
    }

    public Vector3f getUpVector() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation());
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation());
    }
}
