package net.minecraft.client.resources.model;

/** Stand-in for Minecraft's {@code ModelManager}: only the type (models are not loaded). */
public class ModelManager {
}
