package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code Coordinates}: three parsed coordinates, each absolute or
 * relative ({@code ~}) to the command source's position.
 */
public record Coordinates(boolean relX, double x, boolean relY, double y, boolean relZ, double z) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(relX ? at.x + x : x, relY ? at.y + y : y, relZ ? at.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
