/*
 * Unlike the game, setupAnim and renderToBuffer are empty here rather than abstract.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's {@code EntityModel}: pose state a renderer sets; drawing does nothing. */
public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    public boolean young = true;

    protected EntityModel() {}

    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {}
}
