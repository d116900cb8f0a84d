package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code ItemRenderer}: item drawing does nothing. */
public class ItemRenderer {
    private static final BakedModel EMPTY = new BakedModel() {};

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {}

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {}

    /** There are no baked item models here; every item gets the empty model. */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return EMPTY;
    }
}
