package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's {@code BlockTags}: the tag keys the project names. */
public final class BlockTags {
    /**
     * These keys have no members unless the project adds them through members(); Minecraft fills
     * its block tags from the game's tag files.
     */
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
