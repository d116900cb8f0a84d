/*
 * Holds the local player's Cyberpsychosis progress and the effects it drives, all in static state.
 * update stores progress and starts timed effects. render runs each frame and advances the timers
 * once per player tick. It also plays stage sounds, keeps at most one fake hallucination in the
 * client level, and paints overlays that grow at 25, 50, 75 and 100 percent. reset clears the
 * state and removes the hallucination.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.HallucinationEntity;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;

public final class CyberpsychosisClientState {
    /**
     * Percent, kept within 0..100 by update.
     */
    private static float progress;
    /**
     * The counters hold remaining ticks. lastEffectTick starts at Integer.MIN_VALUE, so the first
     * render never matches the tick count and always runs the per-tick step.
     */
    private static int useFlashTicks, lossTicks, lastEffectTick = Integer.MIN_VALUE;
    private static HallucinationEntity hallucination;
    /**
     * Counts down, giving each hallucination a new negative id.
     */
    private static int nextHallucinationId = -900_000;

    private CyberpsychosisClientState() {}

    /**
     * Example: 7550 gives 75.5 and 12000 gives 100. Event 1 starts an 8-tick flash only at 50% or
     * more, and event 2 starts a 60-tick overlay. Math.max stops a new event from shortening a
     * longer countdown.
     */
    public static void update(int hundredths, int eventCode) {
        progress = Math.max(0, Math.min(100, hundredths / 100.0F));
        if (eventCode == 1 && progress >= 50.0F) useFlashTicks = Math.max(useFlashTicks, 8);
        if (eventCode == 2) lossTicks = Math.max(lossTicks, 60);
    }

    public static float progress() { return progress; }
    /**
     * Rounds, so 74.5 shows as 75 while hasMobSilhouettes is still false.
     */
    public static int percent() { return Math.round(progress); }
    public static boolean hasMobSilhouettes() { return progress >= 75.0F && progress < 100.0F; }

    /**
     * Thresholds are inclusive: exactly 50 is the danger stage.
     */
    public static String stageName() {
        String key = progress >= 100f ? "screen.sandevistan.cyberpsychosis.complete" :
                progress >= 75f ? "screen.sandevistan.cyberpsychosis.terminal" :
                        progress >= 50f ? "screen.sandevistan.cyberpsychosis.danger" :
                                progress >= 25f ? "screen.sandevistan.cyberpsychosis.early" :
                                        "screen.sandevistan.cyberpsychosis.normal";
        return I18n.get(key);
    }

    public static void reset() {
        progress = 0;
        useFlashTicks = 0;
        lossTicks = 0;
        lastEffectTick = Integer.MIN_VALUE;
        if (hallucination != null && !hallucination.isRemoved()) hallucination.discard();
        hallucination = null;
    }

    public static void render(GuiGraphics g, Minecraft mc, LocalPlayer player) {
        if (player == null || mc.options.hideGui) return;
        int tick = player.tickCount;
        // render runs every frame, but tickCount changes once per tick, so timers, sounds and
        // spawns advance once per tick at any frame rate.
        if (tick != lastEffectTick) {
            lastEffectTick = tick;
            if (useFlashTicks > 0) useFlashTicks--;
            if (lossTicks > 0) lossTicks--;
            if (progress >= 25f && progress < 50f && tick % 180 == 0)
                player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.2F, 1.85F);
            if (progress >= 50f) {
                // A heartbeat plays every 28 ticks from 75% and every 44 ticks from 50%.
                int interval = progress >= 75f ? 28 : 44;
                if (tick % interval == 0)
                    player.playSound(SoundEvents.WARDEN_HEARTBEAT, progress >= 75f ? 0.65F : 0.38F, 1.0F);
            }
            if (hasMobSilhouettes()) {
                // Keep one client-side hallucination at a time, spawned a few
                // blocks away from the player in a random direction.
                if (hallucination == null || hallucination.isRemoved()) {
                    hallucination = null;
                    if (tick % 5 == 0) spawnHallucination(mc, player);
                }
            } else if (hallucination != null) {
                hallucination.discard();
                hallucination = null;
            }
        }

        int w = g.guiWidth(), h = g.guiHeight();
        // On while (tick / 18) % 7 is 0, which is ticks 0 to 17 of every 126.
        if (progress >= 25f && (tick / 18) % 7 == 0) {
            int alpha = progress >= 50f ? 0x30 : 0x18;
            g.fill(0, 0, 3, h, (alpha << 24) | 0xFF1020);
            g.fill(w - 3, 0, w, h, (alpha << 24) | 0xFF1020);
            for (int i = 0; i < 6; i++) {
                // Math.max(1, h) avoids a zero modulus. Even streaks start at x = 2 and odd
                // streaks end at w - 2, each 6 to 29 pixels long.
                int yy = Math.floorMod(tick * 13 + i * 37, Math.max(1, h));
                int len = 6 + Math.floorMod(tick + i * 11, 24);
                g.fill(i % 2 == 0 ? 2 : w - len - 2, yy, i % 2 == 0 ? 2 + len : w - 2, yy + 1, 0x55D91D2B);
            }
        }
        if (progress >= 50f) {
            // At least 8 pixels wide; a width of 560 gives 20.
            int edge = Math.max(8, w / 28);
            int col = progress >= 75f ? 0x42B00018 : 0x24A00018;
            g.fill(0, 0, edge, h, col); g.fill(w - edge, 0, w, h, col);
        }
        if (useFlashTicks > 0) {
            // From update's 8 ticks the alpha is at most 24 + 56 = 80 and drops by 7 each tick.
            int a = Math.min(85, 24 + useFlashTicks * 7);
            g.fill(0, 0, w, h, (a << 24) | 0xC80018);
        }
        // At 100% this overlay stays on whatever lossTicks holds.
        if (lossTicks > 0 || progress >= 100f) {
            g.fill(0, 0, w, h, 0x42A00010);
            g.drawCenteredString(mc.font, Component.translatable("message.sandevistan.humanity_loss"), w / 2, h / 2 - 12, 0xFFFF334C);
            g.drawCenteredString(mc.font, Component.translatable("message.sandevistan.cyberpsychosis_title"), w / 2, h / 2 + 2, 0xFFFFFFFF);
        }
    }

    private static void spawnHallucination(Minecraft mc, LocalPlayer player) {
        if (mc.level == null) return;
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        // Distance is from 5 up to but not including 10 blocks.
        double distance = 5.0 + player.getRandom().nextDouble() * 5.0;
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        int baseY = (int) Math.floor(player.getY());
        int y = baseY;
        // Put the silhouette on a nearby solid floor with two free blocks above
        // it; if none is found, keep the player's height.
        for (int dy = 3; dy >= -6; dy--) {
            BlockPos feet = new BlockPos(x, baseY + dy, z);
            var below = mc.level.getBlockState(feet.below());
            var at = mc.level.getBlockState(feet);
            var above = mc.level.getBlockState(feet.above());
            if (!below.getCollisionShape(mc.level, feet.below()).isEmpty()
                    && at.getCollisionShape(mc.level, feet).isEmpty()
                    && above.getCollisionShape(mc.level, feet.above()).isEmpty()) {
                y = feet.getY();
                break;
            }
        }

        HallucinationEntity shadow = new HallucinationEntity(SandevistanMod.HALLUCINATION.get(), mc.level);
        // The client level keys entities by id, so the id is set before addEntity. A unique
        // negative id keeps it from replacing another entity.
        shadow.setId(nextHallucinationId--);
        shadow.moveTo(x + 0.5, y, z + 0.5, player.getYRot() + 180.0F, 0.0F);
        shadow.setYHeadRot(shadow.getYRot());
        mc.level.addEntity(shadow);
        hallucination = shadow;
    }
}
