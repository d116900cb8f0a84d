package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's {@code Stats}: the statistic types and custom statistics the project names. */
public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft.custom");
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft.used");
    public static final ResourceLocation PLAY_TIME = custom("play_time");

    private Stats() {}

    private static ResourceLocation custom(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        CUSTOM.get(id);
        return id;
    }
}
