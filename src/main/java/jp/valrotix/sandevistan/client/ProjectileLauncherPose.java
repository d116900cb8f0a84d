/*
 * Animates the local player's arm for the projectile launcher. Each client tick reads the launcher
 * key mapping. On a fresh press, with the cyberware installed, it restarts a shared static
 * counter, then advances it until it drops back to -1. The render hooks only read that counter,
 * through pose() and recoil() and the public accessors. The third-person hook puts the right arm
 * in a crossbow-hold pose. The hand and player hooks run first and use reflection to zero another
 * class's static arm-pose counter.
 */
package jp.valrotix.sandevistan.client;

import java.lang.reflect.Field;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Raises the local player's arm when the projectile launcher key is pressed,
 * kicks it back on the shot, then lowers it again.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
public final class ProjectileLauncherPose {
    private static final String KEY = "key.sandevistan.projectile_launcher_c";
    /**
     * Last counter value before the pose ends; because the start tick also increments, rendering
     * sees values 1 to 15.
     */
    private static final int DURATION = 15;
    /**
     * Ticks 9 and 10 give recoil, and from tick 11 the arm lowers over four ticks, reaching zero
     * at 15.
     */
    private static final int RAISE_TICKS = 5;
    private static final int RECOIL_START = 9;
    private static final int LOWER_START = 11;
    /**
     * About minus a quarter turn in radians, the arm's rotation at full pose.
     */
    private static final float AIM_X = -1.5708f;
    private static final float AIM_Y = -0.15f;

    /**
     * -1 means idle; onClientTick is the only method that writes it.
     */
    private static int animTick = -1;
    /**
     * Last tick's key state, so only a press edge starts the pose.
     */
    private static boolean keyWasDown;

    private ProjectileLauncherPose() {}

    /** 0..1 pose amount: raise, hold, then lower. */
    private static float pose() {
        // Example: tick 3 gives up 0.6 and down 0, so 0.6. Tick 13 gives up 1 and down 0.5, so
        // 0.5.
        if (animTick < 0) return 0f;
        float up = Math.min(1f, animTick / (float) RAISE_TICKS);
        float down = Math.max(0f, Math.min(1f, (animTick - LOWER_START) / 4f));
        return up * (1f - down);
    }

    /** Extra recoil lift while firing, 0..0.3 rad. */
    private static float recoil() {
        if (animTick < RECOIL_START || animTick >= LOWER_START) return 0f;
        int phase = animTick - RECOIL_START;
        // Phase 0 gives 0.3 and phase 1 gives 0.15; every other tick returns 0 at the guard above.
        return 0.3f * (1f - phase / 2f);
    }

    /** 0..1 pose amount. */
    public static float popAmount() {
        return pose();
    }

    /** 0..1 recoil amount. */
    public static float recoilAmount() {
        // Normalised, so 1 at tick 9 and 0.5 at tick 10.
        return recoil() / 0.3f;
    }

    /** True for the whole duration of the pose. */
    public static boolean firing() {
        return animTick >= 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Clears both fields so a pose never resumes after respawn or rejoin.
        if (player == null || !player.isAlive()) {
            animTick = -1;
            keyWasDown = false;
            return;
        }

        boolean down = false;
        // The mapping is found by name each tick; if none matches, down stays false.
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (KEY.equals(mapping.getName())) {
                down = mapping.isDown();
                break;
            }
        }
        // Holding the key does not retrigger, but a new press mid-pose restarts it at 0.
        if (down && !keyWasDown && CyberwareData.clientInstalled(player, CyberwareData.Type.PROJECTILE_LAUNCHER)) {
            animTick = 0;
        }
        keyWasDown = down;

        // Advances on the start tick too, and lapses to -1 once past DURATION.
        if (animTick >= 0 && ++animTick > DURATION) animTick = -1;
    }

    @SubscribeEvent
    public static void aimVanillaArm(RenderLivingEvent.Pre<?, ?> event) {
        // Only the local player is posed; other entities render normally.
        if (!firing() || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        if (!(event.getRenderer().getModel() instanceof PlayerModel<?> model)) return;
        model.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
    }

    @SubscribeEvent
    public static void poseFirstPerson(RenderHandEvent event) {
    }

    /**
     * Highest priority so the other counter is zeroed before other handlers of this event read it.
     */
    @SubscribeEvent(priority = jp.valrotix.nf.bus.api.EventPriority.HIGHEST)
    public static void silenceOldPoseFirstHand(RenderHandEvent event) {
        disableOldPose();
    }

    @SubscribeEvent(priority = jp.valrotix.nf.bus.api.EventPriority.HIGHEST)
    public static void silenceOldPoseFirst(RenderPlayerEvent.Pre event) {
        disableOldPose();
    }

    /**
     * SandevistanClient's older arm-pose counter, zeroed reflectively so only
     * this pose applies; null when the field cannot be found.
     */
    private static Field oldPoseTicks;

    static {
        try {
            // Resolved once at class load; any lookup or access failure leaves the field null,
            // which makes disableOldPose do nothing.
            Class<?> events = Class.forName("jp.valrotix.sandevistan.client.SandevistanClient$ClientEvents");
            oldPoseTicks = events.getDeclaredField("projectileLauncherArmPoseTicks");
            oldPoseTicks.setAccessible(true);
        } catch (RuntimeException | ReflectiveOperationException e) {
            oldPoseTicks = null;
        }
    }

    private static void disableOldPose() {
        if (oldPoseTicks != null) {
            try {
                // A null target is used because the field is static; failures are ignored.
                oldPoseTicks.setInt(null, 0);
            } catch (RuntimeException | IllegalAccessException e) {
            }
        }
    }

    /** Third person arm rotation: aim angle plus recoil, scaled by the pose amount. */
    public static float thirdPersonX() {
        // Example at full pose on tick 9: (-1.5708 + 0.3) × 1 = -1.2708; idle gives 0.
        return (AIM_X + recoil()) * pose();
    }

    /**
     * Yaw offset scaled the same way, so it is 0 while idle.
     */
    public static float thirdPersonY() {
        return AIM_Y * pose();
    }
}
