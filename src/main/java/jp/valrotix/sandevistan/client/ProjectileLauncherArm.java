/*
 * Defines lazily built model parts for an arm-mounted projectile launcher, a circuit overlay and a
 * cable, plus a pose helper that bends the wrist and a check for installed launcher cyberware. On
 * the mod event bus it attaches a layer to each player skin renderer. That layer's render method
 * and the first-person arm handler have empty bodies, so nothing in this class draws the model
 * parts.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderArmEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Projectile Launcher cyberware on the arm: model parts, wrist bend and a
 * player render layer that draws nothing.
 */
public final class ProjectileLauncherArm {
    private ProjectileLauncherArm() {}

    private static final ResourceLocation CIRCUIT_TEX =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/circuit_traces.png");
    /** Blue cable texture. */
    private static final ResourceLocation CABLE_TEX =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/cable_blue.png");
    /** Launcher texture, used with a 128x128 sheet size. */
    private static final ResourceLocation LAUNCHER_TEX =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/projectile_launcher_v3.png");

    /**
     * Each ModelPart field stays null until its accessor first builds it; the accessor then caches
     * and returns that same instance.
     */
    private static ModelPart circuit;
    // Wrist bend in radians (X rotation about the wrist joint)
    public static final float WRIST_BEND = 0.55F;
    private static final boolean DRAW_NOTHING = true;
    private static ModelPart launcher;
    private static ModelPart cable;

    static ModelPart circuit() {
        if (circuit == null) {
            var all = EnumSet.allOf(Direction.class);
            // An arm-sized 4 by 12 by 4 box, inflated by 0.04 so it sits just outside the arm
            // surface, with UVs for a 16x16 sheet.
            circuit = new ModelPart(List.of(
                    new ModelPart.Cube(0, 0, -3, -2, -2, 4, 12, 4, 0.04F, 0.04F, 0.04F, false,
                            16.0F, 16.0F, all)), Map.of());
        }
        return circuit;
    }

    /** Bends the wrist by WRIST_BEND about the joint at y = 0.625. */
    static void bendWrist(PoseStack pose) {
        float py = 0.625F; // wrist joint in model units
        // Translate, rotate, translate pivots the pose about the joint rather than the pose
        // origin: the point at y = 0.625 stays fixed while everything else swings 0.55 rad (about
        // 31.5 degrees) about X.
        pose.translate(0, py, 0);
        pose.mulPose(Axis.XP.rotation(WRIST_BEND));
        pose.translate(0, -py, 0);
    }

    static ModelPart cable() {
        if (cable == null) {
            var all = EnumSet.allOf(Direction.class);
            // Same box as the circuit, but inflated by 0.07 so the cable shell lies outside the
            // circuit's 0.04 shell.
            cable = new ModelPart(List.of(
                    new ModelPart.Cube(0, 0, -3, -2, -2, 4, 12, 4, 0.07F, 0.07F, 0.07F, false,
                            16.0F, 16.0F, all)), Map.of());
        }
        return cable;
    }

    static ModelPart launcher() {
        if (launcher == null) {
            // Coordinates are model pixels running along +Y from the grip (y 2.5) to the front
            // sight block (y 16.5 to 18); every cube shares the 128 sheet and sits on texture row
            // 0 at its own U offset.
            final float T = 128.0F; // texture sheet size
            var a = EnumSet.allOf(Direction.class);
            // Each cube: texture offset, origin, size.
            launcher = new ModelPart(List.of(
                    // 0 grip
                    new ModelPart.Cube(0, 0, -3.6F, 2.5F, -2.0F, 1.0F, 7.0F, 4.0F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 1 lower receiver (trigger)
                    new ModelPart.Cube(34, 0, -3.0F, 4.0F, -2.4F, 3.2F, 5.0F, 0.6F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 2 barrel shroud
                    new ModelPart.Cube(10, 0, -2.3F, 9.0F, -1.3F, 2.6F, 8.0F, 2.6F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 3 front sight block
                    new ModelPart.Cube(74, 0, -2.5F, 16.5F, -1.5F, 3.0F, 1.5F, 3.0F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 4 front sight post
                    new ModelPart.Cube(86, 0, -0.6F, 15.0F, -0.6F, 1.2F, 1.2F, 1.2F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 5 rear sight post
                    new ModelPart.Cube(30, 0, -1.5F, 10.0F, -1.8F, 1.0F, 6.0F, 0.5F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 6 sight hood
                    new ModelPart.Cube(44, 0, 0.4F, 10.0F, -1.1F, 1.2F, 3.0F, 2.2F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 7 left cooling fin
                    new ModelPart.Cube(22, 0, -2.7F, 6.0F, -0.5F, 0.4F, 9.0F, 1.0F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 8 right cooling fin
                    new ModelPart.Cube(26, 0, 0.3F, 6.0F, -0.5F, 0.4F, 9.0F, 1.0F, 0.0F, 0.0F, 0.0F, false, T, T, a),
                    // 9 barrel ring
                    new ModelPart.Cube(54, 0, -3.2F, 9.5F, -2.2F, 4.4F, 1.0F, 4.4F, 0.0F, 0.0F, 0.0F, false, T, T, a)),
                    Map.of());
        }
        return launcher;
    }

    /** True when the Projectile Launcher cyberware is installed and the player is visible. */
    static boolean has(AbstractClientPlayer player) {
        // Both conditions have to hold, so an invisible player with the launcher installed gets
        // false.
        return CyberwareData.clientInstalled(player,
                CyberwareData.Type.PROJECTILE_LAUNCHER) && !player.isInvisible();
    }

    /** Adds the launcher layer to every player renderer. */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // Visits every skin model and adds one Layer to each renderer that is a
            // PlayerRenderer; other renderer types are skipped.
            for (PlayerSkin.Model skin : event.getSkins()) {
                var r = event.getSkin(skin);
                if (r instanceof PlayerRenderer pr) {
                    pr.addLayer(new Layer(pr));
                }
            }
        }
    }

    /** Draws nothing. */
    private static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> p) { super(p); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers,
                           int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        }
    }

    /** First-person arm hook; draws nothing. */
    @SubscribeEvent
    public static void firstPersonArm(RenderArmEvent e) {
    }


}
