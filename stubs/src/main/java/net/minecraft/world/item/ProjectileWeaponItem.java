package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code ProjectileWeaponItem}: bows and crossbows. */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }
}
