/*
 * Before each player render, switches the vanilla arm pose to a crossbow hold when the main-hand
 * item is a gun of a listed category, or for the local player while scoped with any gun spec. It
 * runs at low priority, so it sets the poses after normal-priority handlers of the same event.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.progress.WeaponCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;

/**
 * 装備中の銃に応じて第三者視点の腕の構えを決める。
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class GunPose {
    private GunPose() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void pose(RenderPlayerEvent.Pre e) {
        Player p = e.getEntity();
        var gs = GunLogic.spec(p.getMainHandItem());
        // Items without a gun spec keep their vanilla pose.
        if (gs == null) return;
        WeaponCategory cat = GunLogic.category(gs);
        boolean gun = switch (cat) {
            case ASSAULT_RIFLE, SMG, SHOTGUN, LMG, PRECISION, SNIPER, TECH -> true;
            default -> false;
        };
        // スコープ中の自分はどの武器でも構える。
        boolean ads = p == Minecraft.getInstance().player && NekomataClient.scope > 0;
        if (!gun && !ads) return;
        var m = e.getRenderer().getModel();
        // 利き手はクロスボウ持ちで構える。
        if (p.getMainArm() == HumanoidArm.RIGHT) {
            m.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            // For a right-handed player, the off arm is reset to EMPTY only from EMPTY or ITEM, so
            // other off-hand poses are kept; the left-handed branch changes only the left arm.
            if (m.leftArmPose == HumanoidModel.ArmPose.EMPTY || m.leftArmPose == HumanoidModel.ArmPose.ITEM)
                m.leftArmPose = HumanoidModel.ArmPose.EMPTY; // 逆手は空手の姿勢にする
        } else {
            m.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
    }

}
