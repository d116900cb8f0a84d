/*
 * Draws each enemy bullet as a shroomlight block shrunk to 0.15 blocks, centred on the entity and
 * lit at full brightness, with no shadow.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.sandevistan.EnemyBullet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class BulletRenderer extends EntityRenderer<EnemyBullet> {
    public BulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(EnemyBullet bullet, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource source, int packedLight) {
        stack.pushPose();

        // Scaling first means the -0.5 shift happens in block units, which moves the unit block so
        // its centre sits on the entity origin.
        stack.scale(0.15F, 0.15F, 0.15F);
        stack.translate(-0.5D, -0.5D, -0.5D);

        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                Blocks.SHROOMLIGHT.defaultBlockState(),
                stack,
                source,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY
        );

        stack.popPose();
        super.render(bullet, entityYaw, partialTick, stack, source, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(EnemyBullet bullet) {
        // Block models take their textures from the block atlas, so that atlas is returned as this
        // renderer's texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
