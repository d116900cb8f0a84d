package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code Tier}: a tool material's numbers. */
public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
