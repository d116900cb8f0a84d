/*
 * Defines the humanoid mesh used both by the live entity renderer and by the afterimage copies.
 * createBodyLayer builds the seven root parts that HumanoidModel's constructor looks up by name,
 * hangs extra detail boxes on them as children, and returns a layer for a 96 × 96 texture. The
 * constructor simply hands the baked root to HumanoidModel. Each detail box is a child with a zero
 * pose, so it follows its parent when the humanoid animation turns the head or swings the arms and
 * legs.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.MaxTacEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class MaxTacModel extends HumanoidModel<MaxTacEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "max_tac"),
            "main"
    );

    public MaxTacModel(ModelPart root) {
        super(root);
    }

    /**
     * Box coordinates are in model pixels (16 per block), relative to the part's pivot; texOffs
     * sets where each box's region starts on the texture sheet.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The head has the base 8-pixel cube plus a slightly larger shell, 8.5 wide and offset by
        // 0.25, that covers the top 5 pixels, from -8.25 to -3.25 vertically.
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .texOffs(32, 0).addBox(-4.25F, -8.25F, -4.25F, 8.5F, 5.0F, 8.5F),
                PartPose.ZERO);
        // The head's front face is at z -4, and the optic boxes reach out to about -4.8, so they
        // stand just proud of the face. Every part, not only these, is also drawn in the glow
        // pass, so which parts glow depends on the glow texture's pixels.
        head.addOrReplaceChild("optic_l_outer",
                CubeListBuilder.create().texOffs(0, 86).addBox(-4.95F, -6.8F, -4.75F, 2.2F, 2.2F, 0.8F),
                PartPose.ZERO);
        head.addOrReplaceChild("optic_l_inner",
                CubeListBuilder.create().texOffs(8, 86).addBox(-2.55F, -6.35F, -4.8F, 1.9F, 1.9F, 0.85F),
                PartPose.ZERO);
        head.addOrReplaceChild("optic_r_inner",
                CubeListBuilder.create().texOffs(16, 86).addBox(0.65F, -6.35F, -4.8F, 1.9F, 1.9F, 0.85F),
                PartPose.ZERO);
        head.addOrReplaceChild("optic_r_outer",
                CubeListBuilder.create().texOffs(24, 86).addBox(2.75F, -6.8F, -4.75F, 2.2F, 2.2F, 0.8F),
                PartPose.ZERO);
        head.addOrReplaceChild("cheek_strap_left",
                CubeListBuilder.create().texOffs(34, 86).addBox(-3.55F, -3.75F, -4.38F, 0.65F, 2.45F, 0.45F),
                PartPose.ZERO);
        head.addOrReplaceChild("cheek_strap_right",
                CubeListBuilder.create().texOffs(40, 86).addBox(2.9F, -3.75F, -4.38F, 0.65F, 2.45F, 0.45F),
                PartPose.ZERO);
        head.addOrReplaceChild("chin_strap",
                CubeListBuilder.create().texOffs(46, 86).addBox(-2.85F, -0.72F, -4.34F, 5.7F, 0.48F, 0.38F),
                PartPose.ZERO);
        head.addOrReplaceChild("nose",
                CubeListBuilder.create().texOffs(58, 86).addBox(-0.55F, -3.05F, -4.3F, 1.1F, 1.25F, 0.38F),
                PartPose.ZERO);
        // HumanoidModel needs a part named hat, so an empty one with no boxes is added; it draws
        // nothing.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // The body is 8 × 12 × 4 pixels from the neck down; the vest, collar, belt and pouches are
        // slightly larger boxes around it, so they show over its surface.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 24).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F),
                PartPose.ZERO);
        body.addOrReplaceChild("vest",
                CubeListBuilder.create().texOffs(24, 24).addBox(-4.45F, 0.4F, -2.55F, 8.9F, 8.7F, 5.1F),
                PartPose.ZERO);
        body.addOrReplaceChild("high_collar",
                CubeListBuilder.create().texOffs(60, 24).addBox(-4.65F, -0.9F, -2.7F, 9.3F, 2.3F, 5.4F),
                PartPose.ZERO);
        body.addOrReplaceChild("belt",
                CubeListBuilder.create().texOffs(24, 38).addBox(-4.35F, 8.6F, -2.35F, 8.7F, 2.2F, 4.7F),
                PartPose.ZERO);
        body.addOrReplaceChild("left_pouch",
                CubeListBuilder.create().texOffs(60, 34).addBox(3.65F, 8.0F, -2.85F, 2.2F, 3.6F, 2.4F),
                PartPose.ZERO);
        body.addOrReplaceChild("right_pouch",
                CubeListBuilder.create().texOffs(70, 34).addBox(-5.85F, 8.0F, -2.85F, 2.2F, 3.6F, 2.4F),
                PartPose.ZERO);

        // The right arm pivots at the shoulder, 5 pixels to the side and 2 down; its box from -3
        // to 1 puts it at -8 to -4 in body space, flush with the body's -4 edge.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(0, 44).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(-5.0F, 2.0F, 0.0F));
        rightArm.addOrReplaceChild("shoulder_pad",
                CubeListBuilder.create().texOffs(18, 44).addBox(-3.5F, -2.4F, -2.45F, 5.0F, 3.6F, 4.9F),
                PartPose.ZERO);
        rightArm.addOrReplaceChild("cyber_forearm",
                CubeListBuilder.create().texOffs(40, 44).addBox(-3.15F, 4.2F, -2.25F, 4.5F, 6.2F, 4.5F),
                PartPose.ZERO);
        rightArm.addOrReplaceChild("red_band",
                CubeListBuilder.create().texOffs(60, 44).addBox(-3.2F, 2.8F, -2.3F, 4.6F, 1.4F, 4.6F),
                PartPose.ZERO);

        // The left side mirrors the right: it uses the same texture regions, mirror() flips the
        // UVs, and the box is shifted to -1..3 around a pivot at +5, so it covers 4 to 8.
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(0, 44).mirror().addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(5.0F, 2.0F, 0.0F));
        leftArm.addOrReplaceChild("shoulder_pad",
                CubeListBuilder.create().texOffs(18, 44).mirror().addBox(-1.5F, -2.4F, -2.45F, 5.0F, 3.6F, 4.9F),
                PartPose.ZERO);
        leftArm.addOrReplaceChild("cyber_forearm",
                CubeListBuilder.create().texOffs(40, 44).mirror().addBox(-1.35F, 4.2F, -2.25F, 4.5F, 6.2F, 4.5F),
                PartPose.ZERO);
        leftArm.addOrReplaceChild("red_band",
                CubeListBuilder.create().texOffs(60, 44).mirror().addBox(-1.4F, 2.8F, -2.3F, 4.6F, 1.4F, 4.6F),
                PartPose.ZERO);

        // Legs pivot at the hip, 12 pixels down; pivots at ±1.9 with 4-wide boxes leave a
        // 0.2-pixel gap between the legs (-3.9..-0.1 and 0.1..3.9).
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 62).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        rightLeg.addOrReplaceChild("knee_pad",
                CubeListBuilder.create().texOffs(18, 62).addBox(-2.25F, 4.5F, -2.55F, 4.5F, 3.0F, 1.0F),
                PartPose.ZERO);
        // The boot reaches 8.6 + 3.8 = 12.4 pixels below the hip, 0.4 past the base leg's 12.
        rightLeg.addOrReplaceChild("boot",
                CubeListBuilder.create().texOffs(38, 62).addBox(-2.2F, 8.6F, -2.5F, 4.4F, 3.8F, 5.0F),
                PartPose.ZERO);

        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 62).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        leftLeg.addOrReplaceChild("knee_pad",
                CubeListBuilder.create().texOffs(18, 62).mirror().addBox(-2.25F, 4.5F, -2.55F, 4.5F, 3.0F, 1.0F),
                PartPose.ZERO);
        leftLeg.addOrReplaceChild("boot",
                CubeListBuilder.create().texOffs(38, 62).mirror().addBox(-2.2F, 8.6F, -2.5F, 4.4F, 3.8F, 5.0F),
                PartPose.ZERO);

        // The 96 × 96 size must match the texture image for the texOffs values to map correctly;
        // the lowest row in use starts at 86.
        return LayerDefinition.create(mesh, 96, 96);
    }
}
