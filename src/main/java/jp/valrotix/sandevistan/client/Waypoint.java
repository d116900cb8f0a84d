/*
 * Keeps one global target on the horizontal plane in static fields. set stores it, announces the
 * route on the action bar with a chime and turns the marker on, while clear only turns it off.
 * After each GUI render, hud measures the horizontal distance. It ends the route with a message
 * and sound once the player is within 6 blocks, and otherwise draws an arrow rotated toward the
 * target above the label and distance.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;

/** Single waypoint: a rotating arrow and the distance are drawn at the top
 * of the screen until the player arrives. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
public final class Waypoint {
    private Waypoint() {
    }

    /**
     * Target coordinates; height is never used.
     */
    static double x, z;
    static Component label;
    static boolean on;

    public static void set(double wx, double wz, Component name) {
        x = wx;
        z = wz;
        label = name;
        on = true;
        net.minecraft.client.player.LocalPlayer pl = Minecraft.getInstance().player;
        if (pl != null) {
            pl.displayClientMessage(
                    Component.translatable("map.sandevistan.route_set", name)
                            .withStyle(net.minecraft.ChatFormatting.YELLOW),
                    true);
            pl.playSound(
                    net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                    0.5f, 1.6f);
        }
    }

    public static void clear() {
        on = false;
    }

    public static boolean active() {
        return on;
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!on || mc.player == null || mc.options.hideGui)
            return;
        double dx = x - mc.player.getX(), dz = z - mc.player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Arrival turns the marker off itself, so the arrival message and sound play once.
        if (dist < 6) {
            on = false;
            mc.player.displayClientMessage(
                    Component.translatable("map.sandevistan.arrived", label)
                            .withStyle(net.minecraft.ChatFormatting.GREEN),
                    true);
            mc.player.playSound(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    0.4f, 1.6f);
            return;
        }
        // bearing relative to player yaw (vanilla formula: atan2(-dx, dz))
        float rel = Mth.wrapDegrees(
                (float) Math.toDegrees(Math.atan2(-dx, dz)) - mc.player.getYRot());
        GuiGraphics g = e.getGuiGraphics();
        int cx = g.guiWidth() / 2, cy = 30;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0);
        // The arrow is built pointing up; a positive rel turns it clockwise on screen, toward a
        // target on the player's right.
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(rel));
        // Green when the target is within 15 degrees of straight ahead, yellow otherwise.
        int col = Math.abs(rel) < 15 ? 0xFF55FF55 : 0xFFFFDD33;
        // solid arrow shaft + filled arrowhead, rotated to the waypoint bearing
        g.fill(-2, -2, 3, 10, 0xC0000000);
        g.fill(-1, -1, 2, 9, col);
        // Arrowhead rows widen from 1 to 13 px downwards; each dark row is 1 px wider per side to
        // outline the coloured one.
        for (int i = 0; i < 7; i++) {
            g.fill(-i - 1, -9 + i, i + 2, -8 + i, 0xC0000000);
            g.fill(-i, -9 + i, i + 1, -8 + i, col);
        }
        pose.popPose();
        // From 1000 m up the distance shows in km with one decimal, e.g. 1534 m as 1.5 km; below
        // that the metres are truncated.
        String d = dist >= 1000 ? String.format("%.1f km", dist / 1000)
                : (int)dist + " m";
        net.minecraft.network.chat.MutableComponent line = Component.empty()
                .append(label).append("  " + d);
        g.drawCenteredString(mc.font, line, cx, cy + 14, 0xFFFFFFFF);
    }
}
