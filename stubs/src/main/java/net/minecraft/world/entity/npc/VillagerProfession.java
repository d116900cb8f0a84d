package net.minecraft.world.entity.npc;

/** Stand-in for Minecraft's {@code VillagerProfession}: the professions the project names. */
public record VillagerProfession(String name) {
    /**
     * Only a name is held here, with no job site, wanted items or work sound, and some of
     * Minecraft's professions, such as mason or nitwit, are not defined.
     */
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession ARMORER = new VillagerProfession("armorer");
    public static final VillagerProfession BUTCHER = new VillagerProfession("butcher");
    public static final VillagerProfession CARTOGRAPHER = new VillagerProfession("cartographer");
    public static final VillagerProfession CLERIC = new VillagerProfession("cleric");
    public static final VillagerProfession FARMER = new VillagerProfession("farmer");
    public static final VillagerProfession FLETCHER = new VillagerProfession("fletcher");
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian");
    public static final VillagerProfession TOOLSMITH = new VillagerProfession("toolsmith");

    @Override
    public String toString() { return name; }
}
