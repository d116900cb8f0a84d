package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code ThrownTrident}: an arrow-like thrown trident. */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }

    /**
     * Empty here, while Minecraft gives a trident.
     */
    @Override
    protected ItemStack getDefaultPickupItem() { return ItemStack.EMPTY; }
}
