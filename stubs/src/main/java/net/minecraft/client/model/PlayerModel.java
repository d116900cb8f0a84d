/*
 * The mesh and the copying of each outer layer's pose follow the game. The ear and cloak are baked
 * but not kept, so nothing here draws them, whereas the game's model has its own calls to draw
 * both.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for Minecraft's {@code PlayerModel}: the humanoid parts plus the outer skin layer. The
 * project reads the slim flag by reflection as this class's first instance boolean field.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
    }

    /** The player mesh: the humanoid mesh with ears, cloak and outer layers; slim arms are 3 wide. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0);
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = grow.extend(0.25F);
        int w = slim ? 3 : 4;
        float ry = slim ? 2.5F : 2;
        root.addOrReplaceChild("ear", CubeListBuilder.create().texOffs(24, 0).addBox(-3, -6, -1, 6, 6, 1, grow), PartPose.ZERO);
        root.addOrReplaceChild("cloak", CubeListBuilder.create().texOffs(0, 0).addBox(-5, 0, -1, 10, 16, 1, grow),
                PartPose.offset(0, 0, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, w, 12, 4, grow),
                PartPose.offset(5, ry, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(1 - w, -2, -2, w, 12, 4, grow),
                PartPose.offset(-5, ry, 0));
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48).addBox(-1, -2, -2, w, 12, 4, outer),
                PartPose.offset(5, ry, 0));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32).addBox(1 - w, -2, -2, w, 12, 4, outer),
                PartPose.offset(-5, ry, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48).addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(1.9F, 12, 0));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, outer),
                PartPose.offset(1.9F, 12, 0));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, outer),
                PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, outer),
                PartPose.ZERO);
        return mesh;
    }

    /** The humanoid pose, with each outer layer following the part beneath it. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The game also moves the cloak while crouching.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        super.renderToBuffer(pose, buffer, light, overlay, color);
        for (ModelPart part : new ModelPart[] {leftSleeve, rightSleeve, leftPants, rightPants, jacket}) {
            part.render(pose, buffer, light, overlay, color);
        }
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = rightSleeve.visible = leftPants.visible = rightPants.visible = jacket.visible = visible;
    }
}
