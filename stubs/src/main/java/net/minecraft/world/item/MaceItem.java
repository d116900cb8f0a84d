package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code MaceItem}. */
public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }
}
