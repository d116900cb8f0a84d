package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's {@code Display}: the display-specific save data (text, block state,
 * transformation, ...) is kept as read and written back unchanged; nothing is drawn.
 */
public abstract class Display extends Entity {
    private CompoundTag displayData = new CompoundTag();

    protected Display(EntityType<?> type, Level level) { super(type, level); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        displayData = tag.copy();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (String k : displayData.getAllKeys()) if (!tag.contains(k)) tag.put(k, displayData.get(k).copy());
    }

    /** Stand-in for Minecraft's {@code Display.TextDisplay}. */
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
    }

    /** Stand-in for Minecraft's {@code Display.BlockDisplay}. */
    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
