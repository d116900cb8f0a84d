/*
 * Keeps a client-wide spare-heart stage clamped to 0..3. While the stage is non-zero, tick forces
 * the local player's pose: crouching at stage 3, sleeping at 1 or 2. Stage 0 goes through clear,
 * which stands the player back up, and any non-zero stage resets the cyberpsychosis client state.
 * The pose holds only as long as tick keeps being called.
 */
package jp.valrotix.sandevistan.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Pose;

public final class SpareHeartClientState {
    private static int stage;

    private SpareHeartClientState() {}

    public static void setStage(int value) {
        stage = Math.max(0, Math.min(3, value));
        if (stage == 0) {
            clear(Minecraft.getInstance());
        } else {
            // ends any client-side cyberpsychosis effects
            CyberpsychosisClientState.reset();
        }
    }

    public static void tick(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        if (stage == 0) {
            return; // stage 0: leave the pose alone
        }
        Pose pose = stage == 3 ? Pose.CROUCHING : Pose.SLEEPING;
        mc.player.setForcedPose(pose);
        mc.player.setPose(pose);
    }

    public static void clear(Minecraft mc) {
        stage = 0;
        if (mc.player != null) {
            mc.player.clearSleepingPos();
            mc.player.setForcedPose(null);
            mc.player.setPose(Pose.STANDING);
        }
    }
}
