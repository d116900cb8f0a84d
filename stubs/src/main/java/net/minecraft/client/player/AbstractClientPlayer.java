package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code AbstractClientPlayer}: a player on the client, with the default
 * skin, and the entity members only client code calls on it.
 */
public abstract class AbstractClientPlayer extends Player {
    private Pose forcedPose;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(getUUID());
    }

    public Pose getForcedPose() {
        return forcedPose;
    }

    /** Holds the pose the player is kept in (null for none) and takes it at once. */
    public void setForcedPose(Pose pose) {
        forcedPose = pose;
        if (pose != null) setPose(pose);
    }

    /** The stand-in keeps no bed position. */
    public void clearSleepingPos() {
    }

    public boolean onClimbable() {
        return false;
    }

    /** Ticks of item use are not counted by the stand-in. */
    public int getTicksUsingItem() {
        return 0;
    }

    public float getAttackAnim(float partialTick) {
        return Mth.lerp(partialTick, oAttackAnim, attackAnim);
    }

    /** Turns by a mouse movement: 0.15 degrees a unit, pitch kept within straight up and down. */
    public void turn(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F, dy = (float) yaw * 0.15F;
        setXRot(Mth.clamp(getXRot() + dx, -90.0F, 90.0F));
        setYRot(getYRot() + dy);
        xRotO = Mth.clamp(xRotO + dx, -90.0F, 90.0F);
        yRotO += dy;
    }

    /** The block looked at within the distance, along the view from the eyes. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 to = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }
}
