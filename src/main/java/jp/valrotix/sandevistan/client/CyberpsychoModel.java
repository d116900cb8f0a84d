/*
 * Builds the geometry for a bulky humanoid. createBodyLayer gives every part the name
 * HumanoidModel looks up, adds two eye cubes under the head, and sets the texture size. The
 * constructor passes the baked root to HumanoidModel, which finds those parts by name and does all
 * posing.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Bulky humanoid model for the Cyberpsycho, with separate eye parts on the head
 * and layered armour plates on the body, arms and legs.
 */
public final class CyberpsychoModel<T extends CyberpsychoEntity> extends HumanoidModel<T> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberpsycho"), "main");

    public CyberpsychoModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        // The head cube is 9 units on each side, so its front face is at z = -4.5. The thin second
        // box runs from z -4.9 to -4.25 and sticks out just in front of that face, near its bottom
        // edge.
        var head = root.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.5F, -8.5F, -4.5F, 9.0F, 9.0F, 9.0F)
                        .texOffs(36, 0).addBox(-3.0F, -0.35F, -4.9F, 6.0F, 0.75F, 0.65F),
                PartPose.ZERO);
        // The eyes are children of head, so they turn with it. Each runs from z -4.85 to -4.5,
        // flush on the head's front face, and both use texture offset (0, 90). They mirror each
        // other across x = 0.
        head.addOrReplaceChild("left_eye", CubeListBuilder.create().texOffs(0, 90)
                .addBox(-3.0F, -5.55F, -4.85F, 1.75F, 1.0F, 0.35F), PartPose.ZERO);
        head.addOrReplaceChild("right_eye", CubeListBuilder.create().texOffs(0, 90)
                .addBox(1.25F, -5.55F, -4.85F, 1.75F, 1.0F, 0.35F), PartPose.ZERO);

        // HumanoidModel's constructor looks up a child named hat, so this empty part must exist
        // even though it draws nothing.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 30).addBox(-5.0F, -0.5F, -3.0F, 10.0F, 13.0F, 6.0F)
                        .texOffs(32, 30).addBox(-6.6F, 0.0F, -2.8F, 2.0F, 4.5F, 5.6F)
                        .texOffs(32, 40).addBox(4.6F, 0.0F, -2.8F, 2.0F, 4.5F, 5.6F)
                        .texOffs(0, 49).addBox(-4.5F, 0.2F, -3.8F, 9.0F, 5.2F, 1.4F)
                        .texOffs(22, 49).addBox(-1.4F, 1.0F, -4.25F, 2.8F, 8.0F, 0.8F)
                        .texOffs(30, 49).addBox(-5.2F, 9.3F, -3.5F, 10.4F, 3.2F, 7.0F),
                PartPose.ZERO);

        // The arms pivot 6.5 units out from the centre. Their boxes mirror about the pivot (upper
        // box x -3.5 to 2.5 on the right, -2.5 to 3.5 on the left) and share texture offsets.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(0, 58).addBox(-3.5F, -2.5F, -3.0F, 6.0F, 7.5F, 6.0F)
                        .texOffs(24, 58).addBox(-4.0F, 4.5F, -3.4F, 7.0F, 7.0F, 6.8F)
                        .texOffs(50, 58).addBox(-3.3F, 10.5F, -3.1F, 5.6F, 2.4F, 6.2F),
                PartPose.offset(-6.5F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(0, 58).addBox(-2.5F, -2.5F, -3.0F, 6.0F, 7.5F, 6.0F)
                        .texOffs(24, 58).addBox(-3.0F, 4.5F, -3.4F, 7.0F, 7.0F, 6.8F)
                        .texOffs(50, 58).addBox(-2.3F, 10.5F, -3.1F, 5.6F, 2.4F, 6.2F),
                PartPose.offset(6.5F, 2.0F, 0.0F));
        // Both legs use the same box list and offsets and differ only in the hip pivot at x =
        // ±2.7, y = 12.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(0, 72).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 5.2F, 5.0F)
                        .texOffs(20, 72).addBox(-2.8F, 4.4F, -3.1F, 5.6F, 3.0F, 1.3F)
                        .texOffs(70, 60).addBox(-2.4F, 5.0F, -2.5F, 4.8F, 2.5F, 5.0F)
                        .texOffs(36, 72).addBox(-2.5F, 7.0F, -2.6F, 5.0F, 4.5F, 5.2F)
                        .texOffs(56, 72).addBox(-2.8F, 10.8F, -3.1F, 5.6F, 2.2F, 6.4F)
                        .texOffs(70, 72).addBox(-2.9F, 9.5F, -3.0F, 5.8F, 3.5F, 6.2F),
                PartPose.offset(-2.7F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(0, 72).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 5.2F, 5.0F)
                        .texOffs(20, 72).addBox(-2.8F, 4.4F, -3.1F, 5.6F, 3.0F, 1.3F)
                        .texOffs(70, 60).addBox(-2.4F, 5.0F, -2.5F, 4.8F, 2.5F, 5.0F)
                        .texOffs(36, 72).addBox(-2.5F, 7.0F, -2.6F, 5.0F, 4.5F, 5.2F)
                        .texOffs(56, 72).addBox(-2.8F, 10.8F, -3.1F, 5.6F, 2.2F, 6.4F)
                        .texOffs(70, 72).addBox(-2.9F, 9.5F, -3.0F, 5.8F, 3.5F, 6.2F),
                PartPose.offset(2.7F, 12.0F, 0.0F));
        // texOffs values are divided by these 96 by 96 sizes to get UVs, so the texture file must
        // have this size. Offsets like (70, 72) would not fit 64 pixels.
        return LayerDefinition.create(mesh, 96, 96);
    }
}
