package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code AdvancementHolder}: an advancement with its id. */
public record AdvancementHolder(ResourceLocation id, Advancement value) {
    @Override public String toString() { return id.toString(); }
}
