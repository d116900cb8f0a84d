/*
 * Settings are held in memory with only ten vanilla key mappings, while Minecraft's Options also
 * binds inventory, chat, hotbar and other keys and loads them from options.txt.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's {@code Options}: held settings and the vanilla key mappings. */
public class Options {
    public boolean hideGui;
    public boolean smoothCamera;
    public final KeyMapping keyUp = movement("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft = movement("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown = movement("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight = movement("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = movement("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift = movement("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keySprint = movement("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyAttack = mouse("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = mouse("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    public final KeyMapping keyPickItem = mouse("key.pickItem", GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
    /** Every mapping, vanilla first; registering a mod mapping appends to it. */
    public KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
            keyAttack, keyUse, keyPickItem};
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private static KeyMapping movement(String name, int key) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, key, "key.categories.movement");
    }

    private static KeyMapping mouse(String name, int button) {
        return new KeyMapping(name, InputConstants.Type.MOUSE, button, "key.categories.gameplay");
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    /** Nothing is written: the stand-in keeps options in memory. */
    public void save() {
    }
}
