package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code TropicalFish}. */
public class TropicalFish extends PathfinderMob {
    private boolean fromBucket;

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) { super(type, level); }

    /**
     * Only stored; Minecraft's stops the fish despawning.
     */
    public void setFromBucket(boolean fromBucket) { this.fromBucket = fromBucket; }
}
