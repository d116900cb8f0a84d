package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code CrossbowItem}. */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }
}
