/*
 * Draws the smart-gun lock overlay on the client from the package-visible locks array. capture()
 * runs during world rendering and stores the camera position, matrices and partial tick in static
 * fields; hud() runs after the GUI and uses them through project() to place brackets, progress
 * bars and labels over each tracked entity. hud() draws nothing until capture() has run once, and
 * only while the main-hand item's gun spec has smart set.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.Loc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * SMART LINK HUD：サーバから同期されたロック情報を、ワールド座標から画面へ投影して描く。
 *   ・ロック済みは赤の脈動する枠、進行中はロック度に応じて収束する黄色の枠と進捗バー
 *   ・画面中央の下にロック状況の一行
 *   ・ADS中は照準の点線四角
 * 投影には RenderLevelStageEvent(AFTER_LEVEL) で捕まえたカメラ行列を使う。
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class SmartLockHud {
    /** サーバ同期済みの [entityId, 進捗0-100, flags]×n（flags: 1=ロック済み, 2=頭ロック）。 */
    static volatile int[] locks = new int[0];

    /**
     * View matrix with the level pose folded in, written each frame by capture() and read by
     * project().
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static Vec3 cam = Vec3.ZERO;
    /**
     * Partial tick used to interpolate entity positions between ticks.
     */
    private static float partial;
    /**
     * Stays false until the first after-level capture, so hud() never projects with unset
     * matrices.
     */
    private static boolean valid;

    private SmartLockHud() {}

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        cam = e.getCamera().getPosition();
        // Folding the pose stack's last pose into VIEW lets project() apply just VIEW and then
        // PROJ.
        VIEW.set(e.getModelViewMatrix()).mul(e.getPoseStack().last().pose());
        PROJ.set(e.getProjectionMatrix());
        partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        valid = true;
    }

    /** ワールド座標→GUI座標（カメラ後方はnull）。 */
    private static float[] project(Vec3 p, int guiW, int guiH) {
        // Points are taken relative to cam before the matrices are applied.
        Vector4f v = new Vector4f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z), 1f);
        VIEW.transform(v);
        PROJ.transform(v);
        // A clip-space w at or below 0.05 means the point is behind or almost at the camera, where
        // dividing by w would flip or blow up the result.
        if (v.w <= 0.05f) return null;
        // Maps normalized x from -1..1 to 0..guiW and flips y because GUI y grows downward; e.g.
        // normalized (0, 0) lands at the screen center.
        return new float[]{(v.x / v.w + 1f) * 0.5f * guiW, (1f - v.y / v.w) * 0.5f * guiH};
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.options.hideGui || !valid) return;
        GunLogic.Spec spec = GunLogic.spec(player.getMainHandItem());
        if (spec == null || !spec.smart) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Read once into a local so the loop works on one array even if the field is replaced
        // meanwhile.
        int[] locks = SmartLockHud.locks;
        int locked = 0;
        long ms = System.currentTimeMillis();
        // Steps three ints per lock; the i + 2 bound skips a trailing incomplete triple.
        for (int i = 0; i + 2 < locks.length; i += 3) {
            Entity e = mc.level.getEntity(locks[i]);
            // Ids with no entity in the client level are skipped and not counted as locked.
            if (e == null) continue;
            boolean isLocked = (locks[i + 2] & 1) != 0;
            boolean lockedHead = (locks[i + 2] & 2) != 0;
            if (isLocked) locked++;
            // 補間座標で描く（サーバtickで飛ぶが描画は滑らか）
            double x = Mth.lerp(partial, e.xo, e.getX());
            double y = Mth.lerp(partial, e.yo, e.getY());
            double z = Mth.lerp(partial, e.zo, e.getZ());
            float[] top = project(new Vec3(x, y + e.getBbHeight(), z), w, h);
            float[] bot = project(new Vec3(x, y, z), w, h);
            // Skipped when either end of the entity projects behind the camera.
            if (top == null || bot == null) continue;
            float cx = (top[0] + bot[0]) / 2f, cy = (top[1] + bot[1]) / 2f;
            // The box is centered between the projected feet and head, half-height at least 10 and
            // half-width 0.6 of that but at least 8; e.g. a 60px tall entity gives 30 and 18.
            float hh = Math.max(10f, Math.abs(bot[1] - top[1]) / 2f);
            float hw = Math.max(8f, hh * 0.6f);
            if (isLocked) {
                int col = 0xFFFF2A3A;
                float pulse = 1f + 0.08f * Mth.sin(ms / 90f); // 枠を脈動させる
                // The pulse scales the box between 0.92 and 1.08 of its size, plus a 2px margin.
                int bx = (int) (hw * pulse) + 2, by = (int) (hh * pulse) + 2;
                brackets(g, (int) cx, (int) cy, bx, by, 5, col);
                // 頭ロックは頭に、それ以外は中心に十字マーカー
                float[] headAt = lockedHead ? project(new Vec3(x, y + e.getBbHeight() * 0.88, z), w, h)
                        : new float[]{cx, cy};
                // headAt is null only when the head point projects behind the camera, and the
                // cross is then left out.
                if (headAt != null) {
                    int hx = (int) headAt[0];
                    int hy = (int) headAt[1];
                    // Four 3px arms with a gap around the center pixel form the cross.
                    g.fill(hx - 4, hy, hx - 1, hy + 1, col);
                    g.fill(hx + 2, hy, hx + 5, hy + 1, col);
                    g.fill(hx, hy - 4, hx + 1, hy - 1, col);
                    g.fill(hx, hy + 2, hx + 1, hy + 5, col);
                }
                String tag = lockedHead ? "LOCKED HEAD" : "LOCKED";
                g.drawString(mc.font, tag, (int) cx - mc.font.width(tag) / 2, (int) cy - by - 11, col, true);
            } else {
                // 進行中：ロック度で枠が収束＋下に進捗バー
                float p = locks[i + 1] / 100f;
                // The box shrinks from 1.8 times its size at 0% to exactly 1.0 at 100%; e.g. 50%
                // gives 1.4.
                float shrink = 1.8f - 0.8f * p;
                int col = 0xFFFFD23C;
                brackets(g, (int) cx, (int) cy, (int) (hw * shrink), (int) (hh * shrink), 4, col);
                int bx = (int) (cx - hw), barY = (int) (cy + hh * shrink + 4);
                // The bar spans the unscaled box width and its fill grows with progress; e.g. 40%
                // of a 36px bar fills 14px.
                int barW = (int) (hw * 2);
                g.fill(bx, barY, bx + barW, barY + 3, 0xA0000000);
                g.fill(bx, barY, bx + (int) (barW * p), barY + 3, col);
                String tag = "LOCKING " + locks[i + 1] + "%";
                g.drawString(mc.font, tag, (int) cx - mc.font.width(tag) / 2, barY + 5, col, true);
            }
        }
        // 画面中央の下：ロック状況／構え誘導
        boolean scoped = NekomataClient.adsAmount() > 0.5f;
        String line;
        int lineCol;
        // A lock count takes precedence over the aiming hints and is shown against spec.lockMax().
        if (locked > 0) {
            line = "SMART LINK  " + Loc.t("hud.sandevistan.smart.locked",
                    locked + "/" + spec.lockMax() + " LOCKED - 撃てば自動で追尾", locked, spec.lockMax());
            lineCol = 0xFFFF2A3A;
        } else {
            if (scoped) {
                // While scoped, a nonempty locks array selects the locking text even if none of
                // its entities is drawn.
                line = "SMART LINK  " + (locks.length > 0
                        ? Loc.t("hud.sandevistan.smart.locking", "ロックオン中…")
                        : Loc.t("hud.sandevistan.smart.aim", "敵を照準の四角に入れる"));
                lineCol = 0xFFFFD23C;
            } else {
                line = "SMART LINK  " + Loc.t("hud.sandevistan.smart.hint", "右クリックで構えるとロックオン");
                lineCol = 0xFFB0B0B0;
            }
        }
        g.drawString(mc.font, Component.literal(line), w / 2 - mc.font.width(line) / 2, h / 2 + 22, lineCol, true);

        // 固定レティクル（ADS時のみ）：照準の点線四角
        if (scoped) {
            // 半角14°の範囲を投影行列で画面上の大きさに換算
            int r = Math.max(12, (int) (Math.tan(Math.toRadians(14.0))
                    * PROJ.m11() * h / 2.0));
            // r is tan 14° times the projection's vertical scale m11, turned into pixels by h / 2,
            // with 12 as the minimum; e.g. m11 1.0 and h 240 give about 29px.
            int cx = w / 2, cy = h / 2;
            int col = 0x9FFFD23C;
            for (int s = -r; s <= r; s += 4) { // 点線の四角（2px描いて2px空ける）
                // Each dash end is clamped to r so the last dash never runs past the corner.
                g.fill(cx + s, cy - r, cx + Math.min(r, s + 2), cy - r + 1, col);
                g.fill(cx + s, cy + r, cx + Math.min(r, s + 2), cy + r + 1, col);
                g.fill(cx - r, cy + s, cx - r + 1, cy + Math.min(r, s + 2), col);
                g.fill(cx + r, cy + s, cx + r + 1, cy + Math.min(r, s + 2), col);
            }
        }
    }

    /** 四隅ブラケット枠。 */
    private static void brackets(GuiGraphics g, int cx, int cy, int hw, int hh, int th, int col) {
        int x0 = cx - hw, y0 = cy - hh, x1 = cx + hw, y1 = cy + hh;
        // The corner arm length is half the smaller half-size but at least th; e.g. hw 18, hh 30
        // and th 5 give 9.
        int a = Math.max(th, Math.min(hw, hh) / 2);
        // Each corner gets one horizontal and one vertical 1px line meeting at the box corner.
        g.fill(x0, y0, x0 + a, y0 + 1, col); g.fill(x0, y0, x0 + 1, y0 + a, col);
        g.fill(x1 - a, y0, x1, y0 + 1, col); g.fill(x1 - 1, y0, x1, y0 + a, col);
        g.fill(x0, y1 - 1, x0 + a, y1, col); g.fill(x0, y1 - a, x0 + 1, y1, col);
        g.fill(x1 - a, y1 - 1, x1, y1, col); g.fill(x1 - 1, y1 - a, x1, y1, col);
    }
}
