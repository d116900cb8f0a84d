package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

/** Stand-in for Minecraft's {@code PathNavigation}: accepts requests and moves nothing (always done). */
public class PathNavigation {
    protected final Mob mob;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) { return false; }

    public boolean moveTo(Entity entity, double speed) { return false; }

    public boolean moveTo(Path path, double speed) { return false; }

    /**
     * Never builds a path; Minecraft's returns one when it can be found.
     */
    public Path createPath(Entity entity, int accuracy) { return null; }

    public Path createPath(BlockPos pos, int accuracy) { return null; }

    public boolean isDone() { return true; }

    public void stop() {}

    public void tick() {}
}
