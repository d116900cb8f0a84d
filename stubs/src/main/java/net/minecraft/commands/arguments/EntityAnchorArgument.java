package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code EntityAnchorArgument}: only its {@code Anchor} (feet or eyes). */
public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;

        /** The point of the entity this anchor names. */
        public Vec3 apply(Entity entity) {
            return this == EYES ? new Vec3(entity.getX(), entity.getEyeY(), entity.getZ()) : entity.position();
        }
    }
}
