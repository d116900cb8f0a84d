package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Stand-in for Minecraft's {@code StructureSet}: structures placed together by one placement rule. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** One structure of the set and its weight. */
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {}
}
