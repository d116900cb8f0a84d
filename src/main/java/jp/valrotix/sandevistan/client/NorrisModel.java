/*
 * Builds and animates a humanoid model for JamesNorrisEntity with its own cube layout on a 128x128
 * texture. createLayer starts from the vanilla humanoid mesh and replaces each standard part with
 * layered cubes, base boxes plus slightly inflated overlay boxes, at fixed pivot offsets. create
 * bakes that layer straight into a model. Each frame, setupAnim lets the vanilla humanoid
 * animation run, then pins every part back to those pivots, narrows the arm and leg motion, and,
 * while the entity is aggressive and not mid-swing, raises both arms into a ready pose that
 * follows the head.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.sandevistan.norris.JamesNorrisEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** James Norris lean humanoid model with fixed part origins. */
public class NorrisModel extends HumanoidModel<JamesNorrisEntity> {
    /**
     * Texture size handed to LayerDefinition.create; every texOffs plus its box's unwrapped size
     * must fit inside these bounds.
     */
    public static final int TEX_W = 128;
    public static final int TEX_H = 128;
    public NorrisModel(ModelPart root) { super(root); }
    public static LayerDefinition createLayer() {
        // Starting from the vanilla humanoid mesh makes sure every part name HumanoidModel's
        // constructor looks up exists; each addOrReplaceChild below then swaps that part's cubes
        // and pivot.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0f);
        PartDefinition root = mesh.getRoot();
        // These pivot offsets must match the values setupAnim writes back each frame; change both
        // together, or a part will jump between its layout position and its animated one.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0,0).addBox(-3,-6,-3,6,6,6), PartPose.offset(0,-3,-0.5f));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(24,0).addBox(-3,-6,-3,6,6,6, new CubeDeformation(0.45f)), PartPose.offset(0,-3,-0.5f));
        // The second 10x9x6 box inflated by 0.30 is an outer layer over the torso; the two boxes
        // at y 5 add a band and a 2x2x2 cube whose z from -4.2 to -2.2 sticks out past the torso
        // front at -3.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(48,0).addBox(-5,-3,-3,10,9,6).texOffs(80,0).addBox(-5,-3,-3,10,9,6, new CubeDeformation(0.30f)).texOffs(0,16).addBox(-5,5,-3,10,2,6, new CubeDeformation(0.45f)).texOffs(32,16).addBox(3.2f,5f,-4.2f,2,2,2), PartPose.ZERO);
        // Each arm stacks a 6x7x6 upper part with its overlay, a 5x5x5 forearm from y 5 and an
        // inflated 5x3x5 cuff from y 10, so it reaches y 13 below its pivot.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(0,24).addBox(-4,-2,-3,6,7,6).texOffs(48,24).addBox(-4,-2,-3,6,7,6, new CubeDeformation(0.25f)).texOffs(0,40).addBox(-3.5f,5f,-2.5f,5,5,5).texOffs(40,40).addBox(-3.75f,10f,-2.75f,5,3,5, new CubeDeformation(0.25f)), PartPose.offset(-7,-1.5f,0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(24,24).addBox(-2,-2,-3,6,7,6).texOffs(72,24).addBox(-2,-2,-3,6,7,6, new CubeDeformation(0.25f)).texOffs(20,40).addBox(-1.5f,5f,-2.5f,5,5,5).texOffs(60,40).addBox(-1.25f,10f,-2.75f,5,3,5, new CubeDeformation(0.25f)), PartPose.offset(7,-1.5f,0));
        // Legs run 12 tall, then a 4x4x4 piece and a 5x2x7 foot from y 16, so with the pivot at y
        // 6 the sole sits at 6 + 18 = 24, the ground level of the humanoid model space.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0,52).addBox(-3,0,-3,6,12,6).texOffs(48,52).addBox(-3,0,-3,6,12,6, new CubeDeformation(0.30f)).texOffs(0,72).addBox(-2,12,-2,4,4,4).texOffs(32,72).addBox(-2.5f,16f,-4,5,2,7), PartPose.offset(-3,6,0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(24,52).addBox(-3,0,-3,6,12,6).texOffs(72,52).addBox(-3,0,-3,6,12,6, new CubeDeformation(0.30f)).texOffs(16,72).addBox(-2,12,-2,4,4,4).texOffs(56,72).addBox(-2.5f,16f,-4,5,2,7), PartPose.offset(3,6,0));
        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }
    /**
     * Bakes the layer on the spot rather than through a registered model layer, so each call
     * builds a fresh part tree.
     */
    public static NorrisModel create() { return new NorrisModel(createLayer().bakeRoot()); }
    @Override public void setupAnim(JamesNorrisEntity e, float w, float s, float bob, float yaw, float pitch) {
        // The vanilla animation runs first so head rotation, walk swing and attack swing are
        // already computed; the code below only overrides positions and adjusts those rotations,
        // discarding any position change the vanilla pass made.
        super.setupAnim(e,w,s,bob,yaw,pitch);
        // Reset every part to its layer origin after the vanilla animation.
        head.x = 0.0f; head.y = -3.0f; head.z = -0.5f;
        hat.x = 0.0f; hat.y = -3.0f; hat.z = -0.5f;
        body.x = 0.0f; body.y = 0.0f; body.z = 0.0f;
        rightArm.x = -7.0f; rightArm.y = -1.5f; rightArm.z = 0.0f;
        leftArm.x = 7.0f; leftArm.y = -1.5f; leftArm.z = 0.0f;
        rightLeg.x = -3.0f; rightLeg.y = 6.0f; rightLeg.z = 0.0f;
        leftLeg.x = 3.0f; leftLeg.y = 6.0f; leftLeg.z = 0.0f;
        // Slightly spread arms and a shortened leg swing.
        rightArm.zRot += 0.12f; leftArm.zRot -= 0.12f;
        rightLeg.xRot *= 0.70f; leftLeg.xRot *= 0.70f;
        // attackTime is above zero while a swing plays, so the ready pose yields to the vanilla
        // attack animation then; when the entity is not aggressive, the walking arms stay as
        // computed above.
        if (e.isAggressive() && !(attackTime > 0.0f)) {
            // Weapon-ready pose following the head, with a small sway.
            float ready = Mth.sin(bob * 0.067f) * 0.030f;
            // One-handed pose: both arms point forward at about 1.45 to 1.50 rad plus the head
            // pitch, the left arm yawed 0.55 rad against the right arm's -0.12; zeroing zRot drops
            // the spread added earlier.
            if (!e.dualWield()) {
                rightArm.xRot = -1.45f + head.xRot + ready;
                rightArm.yRot = -0.12f + head.yRot;
                rightArm.zRot = 0.00f;
                leftArm.xRot = -1.50f + head.xRot + ready;
                leftArm.yRot =  0.55f + head.yRot;
                leftArm.zRot = 0.00f;
            } else {
                // Dual-wield pose: the arms mirror each other at ±0.18 rad yaw, and the left arm
                // subtracts the sway, so the two arms move in opposite phase.
                rightArm.xRot = -1.45f + head.xRot + ready;
                rightArm.yRot = -0.18f + head.yRot;
                rightArm.zRot = 0.00f;
                leftArm.xRot = -1.45f + head.xRot - ready;
                leftArm.yRot =  0.18f + head.yRot;
                leftArm.zRot = 0.00f;
            }
        }
    }
    /**
     * After the vanilla move to the arm pivot, shifts the held item 0.04 along x, with the same
     * sign as that arm's pivot (the right arm at x -7 gets -0.04), and 0.06 along y.
     */
    @Override public void translateToHand(HumanoidArm arm, PoseStack pose) { super.translateToHand(arm,pose); pose.translate(arm == HumanoidArm.RIGHT ? -0.04f : 0.04f, 0.06f, 0.0f); }
}
