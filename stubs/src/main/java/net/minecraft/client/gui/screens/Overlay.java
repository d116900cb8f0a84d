package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's {@code Overlay} (a loading overlay); the stand-in never shows one. */
public abstract class Overlay {
}
