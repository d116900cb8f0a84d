package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code TridentItem}. */
public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
