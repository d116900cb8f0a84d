package net.minecraft.commands;

/** Stand-in for Minecraft's {@code CommandBuildContext}: carries nothing the project reads. */
public class CommandBuildContext {
}
