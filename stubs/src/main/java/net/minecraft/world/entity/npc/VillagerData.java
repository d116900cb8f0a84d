package net.minecraft.world.entity.npc;

/** Stand-in for Minecraft's {@code VillagerData}: profession and level (no biome type). */
public record VillagerData(VillagerProfession profession, int level) {
    public int getLevel() { return level; }

    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(profession, level); }

    public VillagerData setLevel(int level) { return new VillagerData(profession, level); }
}
