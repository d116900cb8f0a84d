package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code LookControl}: turns the mob's head straight to the wanted point each tick. */
public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected boolean lookAtRequested;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }

    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }

    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity); }

    /**
     * yMax and xMax are ignored, while Minecraft uses them as per-tick turn limits; tick here
     * turns the head fully at once.
     */
    public void setLookAt(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z); }

    public void setLookAt(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtRequested = true;
    }

    public void tick() {
        if (!lookAtRequested) return;
        lookAtRequested = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
