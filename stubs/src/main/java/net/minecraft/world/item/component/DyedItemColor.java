package net.minecraft.world.item.component;

/** Stand-in for Minecraft's {@code DyedItemColor}: an RGB dye colour. */
public record DyedItemColor(int rgb, boolean showInTooltip) {}
