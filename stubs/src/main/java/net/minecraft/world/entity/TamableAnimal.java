package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code TamableAnimal}: an owner id that is held. */
public abstract class TamableAnimal extends Animal {
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /**
     * Tame here just means an owner id is set, where Minecraft keeps tameness as a separate flag.
     */
    public boolean isTame() { return ownerUUID != null; }

    public void setOwnerUUID(UUID owner) { ownerUUID = owner; }

    public LivingEntity getOwner() {
        if (ownerUUID == null) return null;
        for (var p : level().players()) if (ownerUUID.equals(p.getUUID())) return p;
        return null;
    }

    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(ownerUUID); }
}
