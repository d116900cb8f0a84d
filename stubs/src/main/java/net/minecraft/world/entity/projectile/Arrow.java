package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code Arrow}: a plain arrow (no potion contents). */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }

    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack firedFromWeapon) {
        super(EntityType.ARROW, x, y, z, level, pickupItem, firedFromWeapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack firedFromWeapon) {
        super(EntityType.ARROW, owner, level, pickupItem, firedFromWeapon);
    }

    @Override
    protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.ARROW); }
}
