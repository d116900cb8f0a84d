package net.minecraft.world.level.levelgen.structure;

/** Stand-in for Minecraft's {@code StructureStart}: a generated structure (none are generated). */
public class StructureStart {
}
