package net.minecraft.world.inventory;

/** Stand-in for Minecraft's {@code ContainerData}: numbered int values a menu keeps in step. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
