/*
 * This class extends Animal here, not Llama as in Minecraft.
 */
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code TraderLlama}. */
public class TraderLlama extends Animal {
    public TraderLlama(EntityType<? extends TraderLlama> type, Level level) { super(type, level); }
}
