/*
 * Draws first-person arms that reach from fixed shoulder points to grip points on the held gun's
 * bounding box. render() captures the hand matrix and the item model's first-person transform,
 * arms() maps two box points into hand space, and forearm() stretches a skinned arm part from
 * shoulder to grip. The static layout fields are public and mutable and are read each frame. Each
 * arm and sleeve part has its own offsets saved, zeroed for drawing and restored afterwards, so
 * the shared player model is left as it was.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GunHands {
    private GunHands() {}

    // 腕の配置定数
    public static float SRX = 0.55f, SRY = -0.70f, SRZ = -0.20f; // 利き腕の肩
    public static float SLX = -0.55f, SLY = -0.70f, SLZ = -0.35f; // 逆手の肩
    /**
     * X counts half-widths from the box centre, Y the fraction down from the top edge, and Z the
     * fraction from minimum z toward maximum.
     */
    public static float GZ = 0.20f, GY = 0.50f, GX = -1.0f;   // 利き手＝グリップ位置（銃の外形に対する割合）
    public static float FZ = 0.55f, FY = 0.50f, FX = 1.0f;    // 逆手＝マガジン位置
    /**
     * Scale applied to the arm's x and z axes in forearm().
     */
    public static float W = 0.55f;            // 腕太さ（倍率）

    public static int DEBUG;

    /**
     * Returns null for any other renderer type, and arms() then draws nothing.
     */
    static PlayerRenderer renderer(LocalPlayer player) {
        return Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer pr ? pr : null;
    }

    /**
     * 1人称で銃の外形に合わせて両腕を描く。
     */
    static void render(RenderHandEvent e, String cat, float pt) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        ItemStack stack = p.getMainHandItem();
        boolean right = p.getMainArm() == HumanoidArm.RIGHT;
        PoseStack pose = e.getPoseStack();
        // 銃行列を先に計算する。
        Matrix4f handM = new Matrix4f(pose.last().pose());
        pose.pushPose();
        // The pivot's x is mirrored for a left-handed player.
        pose.translate((right ? 1 : -1) * 0.56f, -0.52f, -0.72f); // 手元のピボット
        var model = Minecraft.getInstance().getItemRenderer().getModel(stack, p.level(), p, 0);
        var ms = new PoseStack();
        // ms is a separate stack seeded with the pivot matrix, so applying the item transform here
        // leaves the event's stack unchanged.
        ms.last().pose().set(pose.last().pose());
        model.getTransforms().getTransform(right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND).apply(!right, ms);
        // This centring is the same shift item rendering applies, so the model-space bounds line
        // up with where the gun is drawn.
        ms.translate(-0.5f, -0.5f, -0.5f);
        Matrix4f modelM = new Matrix4f(ms.last().pose());
        pose.popPose();
        // 銃の外形から握り位置を求めて両腕を描く。
        arms(e, handM, modelM, GunAds.bounds(stack, p),
                cat.equals("pistol") || cat.equals("revolver"));
    }

    static void arms(RenderHandEvent e, Matrix4f handM, Matrix4f modelM, float[] b, boolean pistol) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || p.isInvisible()) return;
        var pr = renderer(p);
        if (pr == null) return;
        boolean right = p.getMainArm() == HumanoidArm.RIGHT;
        float s = right ? 1 : -1;
        // モデル空間→手元の空間。
        Matrix4f toHand = new Matrix4f(handM).invert().mul(modelM);
        // b is read as minimum x, y, z then maximum x, y, z; with x 0..1 this gives cx 0.5 and hx
        // 0.5, and GX −1 puts a right-handed grip at x 0.
        float cx = (b[0] + b[3]) / 2, hx = (b[3] - b[0]) / 2, dy = b[4] - b[1], dz = b[5] - b[2];
        // GY/FYは銃高さへのフラクション(0=上縁,1=底)。ピストル系は逆手も銃の後ろ寄りを握る。
        Vector3f gripH = toHand.transformPosition(new Vector3f(cx + s * GX * hx, b[4] - GY * dy, b[2] + GZ * dz));
        // The pistol off hand sits on the main side's edge, 80% down the height and 15% along the
        // depth.
        Vector3f gripL = pistol
                ? toHand.transformPosition(new Vector3f(cx + s * hx, b[4] - 0.80f * dy, b[2] + 0.15f * dz))
                : toHand.transformPosition(new Vector3f(cx + s * FX * hx, b[4] - FY * dy, b[2] + FZ * dz));

        PoseStack ps = e.getPoseStack();
        var model = pr.getModel();
        ResourceLocation skin = p.getSkin().texture();
        // The main arm reaches from the mirrored right-shoulder point to gripH, and the other arm
        // from the left-shoulder point to gripL.
        forearm(e, ps, handM, model, right, new Vector3f(s * SRX, SRY, SRZ), gripH, skin);
        forearm(e, ps, handM, model, !right, new Vector3f(s * SLX, SLY, SLZ), gripL, skin);
    }

    static void forearm(RenderHandEvent e, PoseStack ps, Matrix4f handM,
                        PlayerModel<AbstractClientPlayer> model, boolean isRight,
                        Vector3f shoulder, Vector3f grip, ResourceLocation skin) {
        Vector3f dir = new Vector3f(grip).sub(shoulder);
        float len = dir.length();
        // A grip within 0.05 of the shoulder gives a direction too short to aim, so that arm is
        // skipped.
        if (len < 0.05f) return;
        ps.pushPose();
        // 手元の空間から始める（腕が銃に追従する）。
        ps.last().pose().set(handM);
        // Normals use the inverse transpose of handM, so lighting stays correct under any scaling
        // in handM.
        ps.last().normal().set(new Matrix3f(handM).invert().transpose());
        ps.translate(shoulder.x, shoulder.y, shoulder.z);
        ps.mulPose(new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z)); // Y軸を握り位置へ向ける
        ps.mulPose(Axis.YP.rotationDegrees(isRight ? -90 : 90));                // 腕の向きを揃える
        // Y scale is proportional to the shoulder-to-grip distance: a length of 1.25 doubles it
        // compared with 0.625.
        ps.scale(W, len / 0.625f, W);                                           // Y=肩から握りまでの長さ
        // 腕と袖だけをポーズ無しで描き、後で元に戻す。
        var arm = isRight ? model.rightArm : model.leftArm;
        var sleeve = isRight ? model.rightSleeve : model.leftSleeve;
        // The parts still hold the third-person pose set by setupAnim; they are saved first, then
        // zeroed so the part draws at the origin of the computed matrix.
        float[] a = save(arm), sl = save(sleeve);
        zero(arm); zero(sleeve);
        // Only the arm is forced visible; the sleeve keeps its current visibility.
        arm.visible = true;
        int light = e.getPackedLight();
        // The arm is drawn solid and the sleeve translucent, so the skin's outer layer can show
        // through.
        arm.render(ps, e.getMultiBufferSource().getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
        sleeve.render(ps, e.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
        load(arm, a); load(sleeve, sl);
        ps.popPose();
    }

    static float[] save(ModelPart p) {
        // Order is position, rotation, then scale; load() reads the same nine slots.
        return new float[]{p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale};
    }

    static void zero(ModelPart p) {
        p.x = p.y = p.z = 0;
        p.xRot = p.yRot = p.zRot = 0;
        p.xScale = p.yScale = p.zScale = 1;
    }

    static void load(ModelPart p, float[] v) {
        p.x = v[0]; p.y = v[1]; p.z = v[2];
        p.xRot = v[3]; p.yRot = v[4]; p.zRot = v[5];
        p.xScale = v[6]; p.yScale = v[7]; p.zScale = v[8];
    }
}
