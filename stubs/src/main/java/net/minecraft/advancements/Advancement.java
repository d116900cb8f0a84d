package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code Advancement}: its parent and what completes it. */
public record Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements) {
}
