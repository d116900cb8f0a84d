package net.minecraft.world.item.component;

/** Stand-in for Minecraft's {@code CustomModelData}: a model number. */
public record CustomModelData(int value) {
    public static final CustomModelData DEFAULT = new CustomModelData(0);
}
