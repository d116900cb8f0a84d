/*
 * Before a player render, if the client reports gorilla arms installed, both arms' X and Z scale
 * are set to 1.35. After every player render those scales go back to 1, because the renderer's
 * model is shared and would otherwise carry the width to the next player drawn.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Widens the arms of players with gorilla arms installed while they render, and resets the
 * arm scale after every player render.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class GorillaArmRenderEvents {

    private GorillaArmRenderEvents() {}

    @SubscribeEvent
    public static void before(RenderPlayerEvent.Pre event) {
        if (!CyberwareData.clientInstalled(event.getEntity(), CyberwareData.Type.GORILLA_ARMS)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        ModelPart left = model.leftArm;
        // The Y scale is untouched, so the arms get wider and deeper but not longer.
        model.rightArm.xScale = 1.35f;
        left.xScale = 1.35f;
        model.rightArm.zScale = 1.35f;
        left.zScale = 1.35f;
    }

    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post event) {
        // Runs with no installed check, so a player drawn after a widened one starts from scale 1.
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        ModelPart left = model.leftArm;
        model.rightArm.xScale = 1f;
        left.xScale = 1f;
        model.rightArm.zScale = 1f;
        left.zScale = 1f;
    }
}
