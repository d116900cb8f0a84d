package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code BowItem}. */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }
}
