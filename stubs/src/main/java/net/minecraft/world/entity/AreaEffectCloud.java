package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code AreaEffectCloud}: an owner that is held. */
public class AreaEffectCloud extends Entity {
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }

    public LivingEntity getOwner() { return owner; }

    public void setOwner(LivingEntity owner) { this.owner = owner; }
}
