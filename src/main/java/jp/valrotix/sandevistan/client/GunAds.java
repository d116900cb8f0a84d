package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** First-person rendering of the held gun while aiming: the item is placed by its measured
 *  model bounds, scaled by gun category, and the arms are posed around it via {@link GunHands}. */
public final class GunAds {

    // Tuning values for placement, size and rotation
    public static float TX = 0.03f, TY = -0.05f, TZ = -0.45f, LONG = 0.85f, SHORT = 0.45f;
    public static float RY = -3f, RX = -3f, RZ = 0f;

    /** Item-space AABB per item, measured from the model's actual quads (cached). */
    private static final Map<Item, float[]> BOUNDS = new HashMap<>();

    private GunAds() {}

    static float[] bounds(ItemStack stack, LocalPlayer player) {
        return BOUNDS.computeIfAbsent(stack.getItem(), item -> {
            BakedModel model = Minecraft.getInstance().getItemRenderer().getModel(
                    stack, player.level(), player, 0);
            // Mins start at 9 and maxes at -9, so any vertex replaces them; with no quads min
            // stays above max.
            float[] bb = {9, 9, 9, -9, -9, -9};
            // A fixed seed gives the same quads on every measurement.
            RandomSource rng = RandomSource.create(42);
            List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, rng));
            // Unculled quads plus the quads for each face direction.
            for (Direction d : Direction.values()) quads.addAll(model.getQuads(null, d, rng));
            for (BakedQuad q : quads) {
                int[] v = q.getVertices();
                // Each quad holds four vertices; the first three ints of each are the position as
                // float bits.
                int stride = v.length / 4;
                for (int i = 0; i < 4; i++)
                    for (int a = 0; a < 3; a++) {
                        float c = Float.intBitsToFloat(v[i * stride + a]);
                        bb[a] = Math.min(bb[a], c);
                        bb[a + 3] = Math.max(bb[a + 3], c);
                    }
            }
            // A model without quads falls back to a unit cube.
            return bb[0] > bb[3] ? new float[]{0, 0, 0, 1, 1, 1} : bb;
        });
    }

    static void render(RenderHandEvent event, LocalPlayer player, float progress, float side) {
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = player.getMainHandItem();
        float[] bb = bounds(stack, player);
        // Gun length along Z, at least 0.2; e.g. a long gun 0.5 long gets s = 0.85 / 0.5 = 1.7.
        float L = Math.max(0.2f, bb[5] - bb[2]);
        String cat = NekomataClient.animCat();
        boolean handgun = cat.equals("pistol") || cat.equals("revolver");
        float s = (handgun ? SHORT : LONG) / L;
        float t = GunAnim.ease(progress);

        PoseStack pose = event.getPoseStack();
        // A copy of the hand pose taken before any gun transform, passed to GunHands.
        Matrix4f capturedHandPose = new Matrix4f(pose.last().pose());
        pose.pushPose();
        // Rises from below the view as the eased progress approaches 1.
        pose.translate(TX, TY - 0.35f * (1f - t), TZ + 0.06f * side);
        // Tilts 3 degrees toward the side; side also shifts Z by 0.06 per unit.
        pose.mulPose(Axis.XP.rotationDegrees(3f * side));
        // 180° turns the model around, then the tuned rotations are applied.
        pose.mulPose(Axis.YP.rotationDegrees(180f + RY));
        pose.mulPose(Axis.XP.rotationDegrees(RX));
        pose.mulPose(Axis.ZP.rotationDegrees(RZ));
        // Animation offsets (recoil etc.).
        GunAnim.firstPerson(pose, event.getPartialTick());
        // Scale to the category length, then align the model by its bounds around the 0.5 pivot.
        pose.scale(s, s, s);
        // Moves the model's X center, top Y and nearest Z onto 0.5.
        pose.translate(-((bb[0] + bb[3]) / 2f - 0.5f), -(bb[4] - 0.5f), -(bb[2] - 0.5f));
        // Arm poses in the gun's model space.
        PoseStack arms = new PoseStack();
        arms.last().pose().set(pose.last().pose());
        // GunHands gets the gun matrix moved by -0.5 on each axis, matching the 0.5 pivot.
        arms.translate(-0.5f, -0.5f, -0.5f);
        GunHands.arms(event, capturedHandPose, arms.last().pose(), bb, handgun);
        mc.getItemRenderer().renderStatic(player, stack, ItemDisplayContext.NONE, false,
                pose, event.getMultiBufferSource(), player.level(), event.getPackedLight(),
                OverlayTexture.NO_OVERLAY, player.getId());
        // Matches the push at the start; the arms stack is separate and needs no pop.
        pose.popPose();
    }
}
