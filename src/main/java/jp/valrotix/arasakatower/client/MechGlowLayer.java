/*
 * Draws the mech's glow texture over its model at full brightness. The tint is a grey level that
 * stays steady while the mech is calm and pulses while it is aggressive.
 */
package jp.valrotix.arasakatower.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.arasakatower.MechEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** メックの発光レイヤー。平常時は一定の明るさ、交戦中は明滅する。 */
public final class MechGlowLayer extends RenderLayer<MechEntity, MechModel> {
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/arasaka_mech_glow.png");

    public MechGlowLayer(RenderLayerParent<MechEntity, MechModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack p, MultiBufferSource buffer, int light, MechEntity mech, float sl, float sp,
                       float pt, float age, float yawOff, float pitch) {
        // When aggressive, the factor is 0.85 plus 0.15 times a sine of the entity age, so it
        // swings between 0.7 and 1.0; when calm it stays at 0.75.
        float flicker = mech.isAggressive() ? (0.85f + 0.15f * Mth.sin(age * 0.8f)) : 0.75f;
        int v = (int) (255 * flicker);
        // Puts the same value in red, green and blue with full alpha; for example, 0.75 gives 191
        // per channel.
        int col = 0xFF000000 | (v << 16) | (v << 8) | v;
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
        // 0xF000F0 is the maximum packed light value, so the glow ignores world lighting.
        getParentModel().renderToBuffer(p, vc, 0xF000F0, OverlayTexture.NO_OVERLAY, col);
    }
}
