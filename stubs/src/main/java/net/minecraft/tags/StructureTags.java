package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Stand-in for Minecraft's {@code StructureTags}: the tag keys the project names. */
public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = create("village");

    private StructureTags() {}

    private static TagKey<Structure> create(String name) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
