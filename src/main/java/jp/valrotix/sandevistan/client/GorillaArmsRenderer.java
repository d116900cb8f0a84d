package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderArmEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Client visuals for gorilla arms: a render layer that draws the player's arms and sleeves
 * widened, and a wider first-person arm.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class GorillaArmsRenderer {

    /** Width scale of gorilla arms. */
    public static final float G = 1.25f;
    /**
     * Depth has its own constant; width reuses G.
     */
    private static final float DEPTH_SCALE = 1.25f;
    private static final float APPENDAGE_WIDTH_SCALE = G;

    private GorillaArmsRenderer() {}

    /** True when the client knows the player has any gorilla arm variant installed. */
    static boolean hasGorillaArms(Player player) {
        // Any of the three variants counts.
        return CyberwareData.clientInstalled(player, CyberwareData.Type.GORILLA_ARMS)
                || CyberwareData.clientInstalled(player, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || CyberwareData.clientInstalled(player, CyberwareData.Type.TOXIC_GORILLA_ARMS);
    }

    /** Adds the gorilla arm layer to a player renderer. */
    public static void addLayer(PlayerRenderer renderer) {
        // Each call adds another layer, so calling twice on one renderer draws the arms twice.
        renderer.addLayer(new GorillaArmLayer(renderer));
    }

    /** Widens the first-person arm and shifts it down slightly. */
    @SubscribeEvent
    public static void expandFirstPersonArm(RenderArmEvent event) {
        if (!hasGorillaArms(event.getPlayer())) return;
        // Translated before scaling, so the downward shift is not widened.
        event.getPoseStack().translate(0.0, -0.0125, 0.0);
        event.getPoseStack().scale(APPENDAGE_WIDTH_SCALE, 1.0f, DEPTH_SCALE);
    }

    /** Widens a model part in X and Z; height stays unchanged. */
    private static void scale(ModelPart part) {
        // Sets the scale outright, so a width already on the shared parts (GorillaArmRenderEvents
        // sets 1.35 for the whole render) is not compounded; the layer restores captured values.
        part.xScale = APPENDAGE_WIDTH_SCALE; part.zScale = DEPTH_SCALE;
    }

    /**
     * Draws the parent model's arms and sleeves again with widened scale, restoring the
     * original part scales afterwards.
     */
    private static final class GorillaArmLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private GorillaArmLayer(
                RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                float partialTick, float bob, float yHeadRot, float xHeadRot) {
            if (!GorillaArmsRenderer.hasGorillaArms(player)) return;
            PlayerModel<AbstractClientPlayer> parent = this.getParentModel();
            // Captured before any scaling so finally can put back the exact prior values.
            PartScale ra = PartScale.capture(parent.rightArm), la = PartScale.capture(parent.leftArm);
            PartScale rs = PartScale.capture(parent.rightSleeve), ls = PartScale.capture(parent.leftSleeve);
            // The finally block restores scales even if rendering throws, so the shared parent
            // model is not left widened for later renders.
            try {
                GorillaArmsRenderer.scale(parent.rightArm); GorillaArmsRenderer.scale(parent.leftArm);
                GorillaArmsRenderer.scale(parent.rightSleeve); GorillaArmsRenderer.scale(parent.leftSleeve);
                // Overlay from the player's hurt state with no white flash.
                int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
                ResourceLocation skin = this.getTextureLocation(player);
                // Arms are drawn solid, while sleeves are drawn translucent so the outer skin
                // layer's transparent pixels stay see-through.
                parent.rightArm.render(pose, buffers.getBuffer(RenderType.entitySolid(skin)), light, overlay);
                parent.leftArm.render(pose, buffers.getBuffer(RenderType.entitySolid(skin)), light, overlay);
                parent.rightSleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, overlay);
                parent.leftSleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, overlay);
            } finally {
                ra.restore(parent.rightArm); la.restore(parent.leftArm);
                rs.restore(parent.rightSleeve); ls.restore(parent.leftSleeve);
            }
        }
    }

    /**
     * Snapshot of a part's three scales.
     */
    private record PartScale(float x, float y, float z) {
        static PartScale capture(ModelPart p) { return new PartScale(p.xScale, p.yScale, p.zScale); }
        void restore(ModelPart p) { p.xScale = x; p.yScale = y; p.zScale = z; }
    }
}
