package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's {@code ItemLore}: tooltip lines. */
public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }
}
