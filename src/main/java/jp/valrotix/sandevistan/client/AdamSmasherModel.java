/*
 * Defines a heavily armoured humanoid model that layers dozens of detail cubes over the standard
 * humanoid skeleton and adds a few poses that depend on the entity's state. createBodyLayer builds
 * the mesh on a 128 by 128 texture. The constructor then finds the standard parts through
 * HumanoidModel, plus the launcher and both shins, by the same names. Each frame, setupAnim lets
 * the parent compute the normal walk and look pose. It then hides destroyed parts, raises the
 * right arm while hand missiles are aimed, and plays a collapse driven by a tick counter. Part
 * rotations are ModelPart fields that persist between calls, so the shins, which the parent never
 * touches, are zeroed before each pose.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.AdamSmasherEntity;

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
 * The type bound lets setupAnim query the entity's destroyed-part flags and knockdown counter
 * directly, without casts.
 */
public final class AdamSmasherModel<T extends AdamSmasherEntity> extends HumanoidModel<T> {
    /**
     * Identifies the layer by namespace sandevistan, path adam_smasher and layer name main. The
     * definition from createBodyLayer has to be registered under this same location so that the
     * root passed to the constructor holds the expected children.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("sandevistan", "adam_smasher"), "main");
    /**
     * A child of body, so it moves with any body rotation, including the collapse lean; setupAnim
     * sets its visibility from the launcher's destroyed state on every call.
     */
    private final ModelPart missileLauncher;
    /**
     * Child of the right leg, pivoted at the knee; HumanoidModel never poses it, so only setupAnim
     * here writes its rotation.
     */
    private final ModelPart rightShin;
    /**
     * Same role as rightShin, on the left leg.
     */
    private final ModelPart leftShin;

    /**
     * Every child name looked up here and in the parent constructor must exist in the mesh from
     * createBodyLayer, otherwise ModelPart.getChild fails while the model is being built.
     */
    public AdamSmasherModel(final ModelPart root) {
        // The parent resolves head, hat, body, right_arm, left_arm, right_leg and left_leg from
        // root, which is why the mesh defines an empty hat part.
        super(root);
        missileLauncher = body.getChild("missile_launcher");
        rightShin = rightLeg.getChild("right_shin");
        leftShin = leftLeg.getChild("left_shin");
    }

    /**
     * Called by the renderer before drawing the entity. Every assignment after the super call
     * overrides the parent's pose, so this ordering is what lets aiming and collapse replace
     * walking and head-look.
     */
    @Override
    public void setupAnim(final T entity, final float limbSwing, final float limbSwingAmount, final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Must come first; placing it later would overwrite the arm and leg rotations set below
        // with the plain humanoid pose.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // A hidden ModelPart skips its children as well, so a destroyed arm also hides its
        // shoulder, elbow, forearm, fist and knuckle pieces.
        leftArm.visible = !entity.isLeftArmDestroyed();
        rightArm.visible = !entity.isRightArmDestroyed();
        // Hides the launcher casing and its eight tube children. launcher_pylon hangs off body
        // instead, so it stays visible after the launcher is destroyed.
        missileLauncher.visible = !entity.isMissileLauncherDestroyed();
        // The shins keep whatever rotation was last written and the parent does not reset them, so
        // they are zeroed here. Without this, the folded knees from a collapse would stay after it
        // ends, or carry over to the next entity drawn with the same model.
        rightShin.xRot = 0.0F;
        leftShin.xRot = 0.0F;
        rightShin.yRot = 0.0F;
        leftShin.yRot = 0.0F;
        rightShin.zRot = 0.0F;
        leftShin.zRot = 0.0F;
        // Applied only while the right arm exists, since the arm is hidden otherwise. This
        // replaces the parent's swing for the right arm only; the left arm keeps the pose the
        // parent set.
        if (entity.isHandMissileAiming() && !entity.isRightArmDestroyed()) {
            // -1.48 rad is about -85 degrees, which lifts the arm almost straight forward; the
            // small yRot and zRot values angle it slightly off that line.
            rightArm.xRot = -1.48F;
            rightArm.yRot = -0.10F;
            rightArm.zRot = 0.04F;
        }
        // Both phases use one counter. Ticks 0 to 8 lean the body and bend the hips, ticks 8 to 24
        // settle into the final pose, and after 24 the pose holds because both factors clamp at 1.
        // The arms are not touched here, so they keep the parent's pose or the aiming pose.
        if (entity.isFinalCollapse()) {
            // An int counter, so the pose advances in whole-tick steps rather than following
            // ageInTicks' fractional part. A negative count clamps both factors to 0 and leaves
            // only the leg splay applied.
            final int ticks = entity.getKnockdownAnimationTicks();
            // Reaches 1 at tick 8; tick 4, for example, gives 0.5.
            final float collapse = clamp01(ticks / 8.0F);
            // Stays 0 until tick 8 and reaches 1 at tick 24; tick 16 gives (16 - 8) / 16 = 0.5.
            final float settle = clamp01((ticks - 8.0F) / 16.0F);
            // The inner lerp leans toward 0.62 during the first phase, and the outer lerp then
            // eases back toward 0.18. Tick 4: inner 0.31, settle 0, result 0.31. Tick 16: inner
            // 0.62, then 0.62 + (0.18 - 0.62) * 0.5 = 0.40. From tick 24 on, the value stays at
            // 0.18.
            body.xRot = lerp(lerp(0.0F, 0.62F, collapse), 0.18F, settle);
            // Overwrites the pitch the parent derived from headPitch but keeps the parent's yaw
            // from netHeadYaw. Tick 16 gives 0.34 + (0.10 - 0.34) * 0.5 = 0.22.
            head.xRot = lerp(lerp(0.0F, 0.34F, collapse), 0.10F, settle);
            // Both thighs share one value, which replaces the parent's walking swing. Tick 4 gives
            // -0.36, tick 16 gives -0.72 + (-1.15 + 0.72) * 0.5 = -0.935, and tick 24 or later
            // gives -1.15.
            final float thighRot = lerp(lerp(0.0F, -0.72F, collapse), -1.15F, settle);
            rightLeg.xRot = thighRot;
            leftLeg.xRot = thighRot;
            // Driven only by settle, so the knees stay straight through the first phase and then
            // turn a full pi radians about the knee pivot; tick 16 gives about 1.571.
            rightShin.xRot = lerp(0.0F, (float) Math.PI, settle);
            leftShin.xRot = lerp(0.0F, (float) Math.PI, settle);
            // Leg splay depends only on settle, so it is already at 0.07 and 0.06 on the first
            // collapse frame and eases to 0.045 and 0.11. The left values are the negatives of the
            // right ones so the legs stay mirrored.
            rightLeg.zRot = lerp(0.07F, 0.045F, settle);
            leftLeg.zRot = lerp(-0.07F, -0.045F, settle);
            rightLeg.yRot = lerp(0.06F, 0.11F, settle);
            leftLeg.yRot = lerp(-0.06F, -0.11F, settle);
        }
    }

    /**
     * Restricts a value to the range 0 to 1; for example, -0.5 becomes 0 and 1.25 becomes 1.
     */
    private static float clamp01(final float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Linear blend that clamps t first, so it never goes past from or to. With from 0, to 0.62 and
     * t 0.25 it returns 0.155; with t 1.5 it returns 0.62.
     */
    private static float lerp(final float from, final float to, final float t) {
        return from + (to - from) * clamp01(t);
    }

    /**
     * Builds the standard humanoid part names under root and adds every detail piece as a child,
     * so each detail follows its parent's pivot, rotation and visibility. Coordinates are in model
     * pixels, relative to the parent's pivot.
     */
    public static LayerDefinition createBodyLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();

        // Head
        final PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.50F, -7.55F, -3.45F, 7.0F, 7.25F, 6.9F), PartPose.ZERO);
        // Left empty so the parent constructor finds its required hat part without drawing
        // anything.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        // Head details use PartPose.ZERO or a rotation with zero offset, so they all pivot at the
        // head's origin and turn rigidly with head-look and the collapse pitch.
        head.addOrReplaceChild("rear_cranium", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-3.78F, -7.20F, -2.45F, 7.56F, 6.45F, 6.35F), PartPose.ZERO);
        head.addOrReplaceChild("side_machine_l", CubeListBuilder.create()
                .texOffs(62, 0).addBox(-4.02F, -6.75F, -2.80F, 1.02F, 5.70F, 5.80F), PartPose.ZERO);
        head.addOrReplaceChild("side_machine_r", CubeListBuilder.create()
                .texOffs(78, 0).addBox(3.00F, -6.75F, -2.80F, 1.02F, 5.70F, 5.80F), PartPose.ZERO);
        head.addOrReplaceChild("rear_crown_core", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-3.48F, -8.18F, 0.05F, 6.96F, 1.08F, 3.70F), PartPose.ZERO);
        // Left and right pairs such as these crown rails use opposite zRot signs (-0.035 and
        // 0.035) so the two sides tilt as mirror images; a change to one side needs the same
        // change, sign flipped, on the other.
        head.addOrReplaceChild("crown_rail_l", CubeListBuilder.create()
                .texOffs(62, 0).addBox(-3.58F, -8.12F, -1.72F, 1.22F, 0.82F, 3.30F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06F, 0.0F, -0.035F));
        head.addOrReplaceChild("crown_rail_r", CubeListBuilder.create()
                .texOffs(78, 0).addBox(2.36F, -8.12F, -1.72F, 1.22F, 0.82F, 3.30F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06F, 0.0F, 0.035F));
        head.addOrReplaceChild("crown_center_spine", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-0.48F, -8.30F, -1.22F, 0.96F, 0.76F, 4.82F), PartPose.ZERO);
        head.addOrReplaceChild("rear_occipital_plate", CubeListBuilder.create()
                .texOffs(48, 0).addBox(-3.66F, -6.95F, 3.18F, 7.32F, 4.62F, 0.92F), PartPose.ZERO);
        head.addOrReplaceChild("temple_armour_l", CubeListBuilder.create()
                .texOffs(62, 0).addBox(-4.18F, -5.45F, -2.72F, 1.18F, 3.12F, 4.72F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.055F, -0.035F));
        head.addOrReplaceChild("temple_armour_r", CubeListBuilder.create()
                .texOffs(78, 0).addBox(3.00F, -5.45F, -2.72F, 1.18F, 3.12F, 4.72F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -0.055F, 0.035F));
        head.addOrReplaceChild("cyber_skin_face", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-3.18F, -7.42F, -3.90F, 6.36F, 5.55F, 0.50F), PartPose.ZERO);
        head.addOrReplaceChild("forehead_plate_l", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-3.04F, -7.62F, -4.08F, 2.82F, 2.72F, 0.26F),
                PartPose.offsetAndRotation(0, 0, 0, -0.025F, 0, -0.025F));
        head.addOrReplaceChild("forehead_plate_r", CubeListBuilder.create()
                .texOffs(0, 18).addBox(0.22F, -7.62F, -4.08F, 2.82F, 2.72F, 0.26F),
                PartPose.offsetAndRotation(0, 0, 0, -0.025F, 0, 0.025F));
        head.addOrReplaceChild("forehead_center_ridge", CubeListBuilder.create()
                .texOffs(28, 18).addBox(-0.11F, -7.72F, -4.18F, 0.22F, 3.18F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("face_seam_l", CubeListBuilder.create()
                .texOffs(32, 18).addBox(-2.22F, -6.82F, -4.16F, 0.16F, 1.46F, 0.18F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.08F));
        head.addOrReplaceChild("face_seam_r", CubeListBuilder.create()
                .texOffs(40, 18).addBox(2.06F, -6.82F, -4.16F, 0.16F, 1.46F, 0.18F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.08F));
        head.addOrReplaceChild("eye_well_l", CubeListBuilder.create()
                .texOffs(48, 18).addBox(-2.55F, -4.55F, -4.18F, 1.82F, 1.05F, 0.38F), PartPose.ZERO);
        head.addOrReplaceChild("eye_well_r", CubeListBuilder.create()
                .texOffs(60, 18).addBox(0.73F, -4.55F, -4.18F, 1.82F, 1.05F, 0.38F), PartPose.ZERO);
        // Both optics, like several other pairs here, share one texture region and so show the
        // same texels; giving them different looks needs new texOffs.
        head.addOrReplaceChild("optic_l", CubeListBuilder.create()
                .texOffs(112, 0).addBox(-1.93F, -4.30F, -4.62F, 0.62F, 0.52F, 0.34F), PartPose.ZERO);
        head.addOrReplaceChild("optic_r", CubeListBuilder.create()
                .texOffs(112, 0).addBox(1.31F, -4.30F, -4.62F, 0.62F, 0.52F, 0.34F), PartPose.ZERO);
        head.addOrReplaceChild("nose_bridge", CubeListBuilder.create()
                .texOffs(72, 18).addBox(-0.38F, -4.18F, -4.28F, 0.76F, 1.72F, 0.58F), PartPose.ZERO);
        head.addOrReplaceChild("nose_tip", CubeListBuilder.create()
                .texOffs(80, 18).addBox(-0.58F, -2.76F, -4.42F, 1.16F, 0.70F, 0.68F), PartPose.ZERO);
        head.addOrReplaceChild("cheek_skin_l", CubeListBuilder.create()
                .texOffs(88, 18).addBox(-2.88F, -3.28F, -4.02F, 1.72F, 1.36F, 0.48F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.09F));
        head.addOrReplaceChild("cheek_skin_r", CubeListBuilder.create()
                .texOffs(96, 18).addBox(1.16F, -3.28F, -4.02F, 1.72F, 1.36F, 0.48F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.09F));
        // All six bolts map to texture offset 120,0, and their boxes are only 0.32 wide, so each
        // draws from the same small patch.
        head.addOrReplaceChild("bolt_l_top", CubeListBuilder.create()
                .texOffs(120, 0).addBox(-2.68F, -5.92F, -4.14F, 0.32F, 0.32F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("bolt_l_mid", CubeListBuilder.create()
                .texOffs(120, 0).addBox(-2.20F, -5.12F, -4.16F, 0.32F, 0.32F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("bolt_l_low", CubeListBuilder.create()
                .texOffs(120, 0).addBox(-2.72F, -3.00F, -4.10F, 0.32F, 0.32F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("bolt_r_top", CubeListBuilder.create()
                .texOffs(120, 0).addBox(2.36F, -5.92F, -4.14F, 0.32F, 0.32F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("bolt_r_mid", CubeListBuilder.create()
                .texOffs(120, 0).addBox(1.88F, -5.12F, -4.16F, 0.32F, 0.32F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("bolt_r_low", CubeListBuilder.create()
                .texOffs(120, 0).addBox(2.40F, -3.00F, -4.10F, 0.32F, 0.32F, 0.22F), PartPose.ZERO);
        head.addOrReplaceChild("jaw_hinge_l", CubeListBuilder.create()
                .texOffs(0, 28).addBox(-2.72F, -2.08F, -4.05F, 1.36F, 1.72F, 0.82F), PartPose.ZERO);
        head.addOrReplaceChild("jaw_hinge_r", CubeListBuilder.create()
                .texOffs(8, 28).addBox(1.36F, -2.08F, -4.05F, 1.36F, 1.72F, 0.82F), PartPose.ZERO);
        head.addOrReplaceChild("mouth_plate", CubeListBuilder.create()
                .texOffs(44, 28).addBox(-1.48F, -2.02F, -4.24F, 2.96F, 0.72F, 0.46F), PartPose.ZERO);
        head.addOrReplaceChild("mouth_grille", CubeListBuilder.create()
                .texOffs(44, 28).addBox(-1.30F, -1.34F, -4.38F, 2.60F, 0.68F, 0.34F), PartPose.ZERO);
        head.addOrReplaceChild("chin", CubeListBuilder.create()
                .texOffs(44, 28).addBox(-1.48F, -0.70F, -4.22F, 2.96F, 0.66F, 0.84F), PartPose.ZERO);
        head.addOrReplaceChild("jaw_strut_l", CubeListBuilder.create()
                .texOffs(58, 28).addBox(-2.12F, -1.10F, -3.96F, 0.44F, 1.08F, 0.44F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.18F));
        head.addOrReplaceChild("jaw_strut_r", CubeListBuilder.create()
                .texOffs(64, 28).addBox(1.68F, -1.10F, -3.96F, 0.44F, 1.08F, 0.44F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.18F));
        head.addOrReplaceChild("jaw_mask_side_l", CubeListBuilder.create()
                .texOffs(0, 28).addBox(-3.86F, -2.48F, -3.72F, 1.18F, 2.34F, 4.72F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.02F, 0.09F, -0.055F));
        head.addOrReplaceChild("jaw_mask_side_r", CubeListBuilder.create()
                .texOffs(8, 28).addBox(2.68F, -2.48F, -3.72F, 1.18F, 2.34F, 4.72F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.02F, -0.09F, 0.055F));
        head.addOrReplaceChild("jaw_rear_hinge_l", CubeListBuilder.create()
                .texOffs(58, 28).addBox(-3.96F, -2.62F, 0.48F, 1.42F, 2.18F, 1.62F), PartPose.ZERO);
        head.addOrReplaceChild("jaw_rear_hinge_r", CubeListBuilder.create()
                .texOffs(64, 28).addBox(2.54F, -2.62F, 0.48F, 1.42F, 2.18F, 1.62F), PartPose.ZERO);
        head.addOrReplaceChild("jaw_lower_rail_l", CubeListBuilder.create()
                .texOffs(44, 28).addBox(-3.42F, -0.82F, -3.18F, 1.06F, 0.70F, 3.82F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0.08F, -0.08F));
        head.addOrReplaceChild("jaw_lower_rail_r", CubeListBuilder.create()
                .texOffs(44, 28).addBox(2.36F, -0.82F, -3.18F, 1.06F, 0.70F, 3.82F),
                PartPose.offsetAndRotation(0, 0, 0, 0, -0.08F, 0.08F));
        head.addOrReplaceChild("mask_cheek_l", CubeListBuilder.create()
                .texOffs(58, 28).addBox(-3.26F, -2.72F, -4.18F, 0.82F, 1.38F, 0.72F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.14F));
        head.addOrReplaceChild("mask_cheek_r", CubeListBuilder.create()
                .texOffs(64, 28).addBox(2.44F, -2.72F, -4.18F, 0.82F, 1.38F, 0.72F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.14F));
        // Unlike the other head parts, the cables carry an offset. The box starts 0.20 from the
        // pivot and runs 4.05 down, so xRot and zRot tilt each cable about its upper end at
        // (-2.70, -6.30, 3.18), or the mirrored point for the right cable.
        head.addOrReplaceChild("head_cable_l", CubeListBuilder.create()
                .texOffs(104, 112).addBox(-0.20F, -0.20F, -0.20F, 0.40F, 4.05F, 0.40F),
                PartPose.offsetAndRotation(-2.70F, -6.30F, 3.18F, -0.28F, 0.0F, -0.46F));
        head.addOrReplaceChild("head_cable_r", CubeListBuilder.create()
                .texOffs(104, 112).addBox(-0.20F, -0.20F, -0.20F, 0.40F, 4.05F, 0.40F),
                PartPose.offsetAndRotation(2.70F, -6.30F, 3.18F, -0.28F, 0.0F, 0.46F));

        // The body box is 12 tall starting at y 0, so its base sits at y 12, where the legs are
        // pivoted. Its details are children at PartPose.ZERO, so the collapse lean in setupAnim
        // tilts all of them about the body's origin.
        final PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 36).addBox(-4.35F, 0.0F, -2.5F, 8.7F, 12.0F, 5.0F), PartPose.ZERO);
        body.addOrReplaceChild("collar_back", CubeListBuilder.create()
                .texOffs(40, 36).addBox(-5.20F, -1.72F, 1.15F, 10.4F, 3.55F, 2.55F), PartPose.ZERO);
        body.addOrReplaceChild("collar_l", CubeListBuilder.create()
                .texOffs(72, 36).addBox(-5.72F, -1.35F, -2.25F, 2.72F, 4.35F, 4.95F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.10F));
        body.addOrReplaceChild("collar_r", CubeListBuilder.create()
                .texOffs(88, 36).addBox(3.00F, -1.35F, -2.25F, 2.72F, 4.35F, 4.95F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.10F));
        body.addOrReplaceChild("front_yoke", CubeListBuilder.create()
                .texOffs(0, 56).addBox(-4.65F, 0.35F, -3.62F, 9.30F, 1.45F, 1.12F), PartPose.ZERO);
        body.addOrReplaceChild("pectoral_l", CubeListBuilder.create()
                .texOffs(24, 56).addBox(-5.48F, 1.45F, -3.78F, 4.92F, 3.75F, 1.28F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.035F, 0.0F, -0.055F));
        body.addOrReplaceChild("pectoral_r", CubeListBuilder.create()
                .texOffs(48, 56).addBox(0.56F, 1.45F, -3.78F, 4.92F, 3.75F, 1.28F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.035F, 0.0F, 0.055F));
        body.addOrReplaceChild("front_center_plate", CubeListBuilder.create()
                .texOffs(68, 56).addBox(-2.78F, 1.08F, -4.12F, 5.56F, 5.72F, 1.10F), PartPose.ZERO);
        body.addOrReplaceChild("front_center_top", CubeListBuilder.create()
                .texOffs(92, 56).addBox(-2.15F, 0.62F, -4.20F, 4.30F, 1.15F, 0.86F), PartPose.ZERO);
        body.addOrReplaceChild("front_center_lower", CubeListBuilder.create()
                .texOffs(108, 56).addBox(-2.38F, 6.25F, -3.94F, 4.76F, 1.72F, 0.92F), PartPose.ZERO);
        body.addOrReplaceChild("front_rail_l", CubeListBuilder.create()
                .texOffs(0, 72).addBox(-4.88F, 4.65F, -3.58F, 1.25F, 3.05F, 0.92F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.08F));
        body.addOrReplaceChild("front_rail_r", CubeListBuilder.create()
                .texOffs(8, 72).addBox(3.63F, 4.65F, -3.58F, 1.25F, 3.05F, 0.92F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.08F));
        body.addOrReplaceChild("chest_module_l", CubeListBuilder.create()
                .texOffs(16, 72).addBox(-4.18F, 2.12F, -4.02F, 1.05F, 1.18F, 0.42F), PartPose.ZERO);
        body.addOrReplaceChild("chest_module_r", CubeListBuilder.create()
                .texOffs(24, 72).addBox(3.13F, 2.12F, -4.02F, 1.05F, 1.18F, 0.42F), PartPose.ZERO);
        body.addOrReplaceChild("chest_bolt_l", CubeListBuilder.create()
                .texOffs(120, 0).addBox(-1.72F, 2.12F, -4.38F, 0.34F, 0.34F, 0.24F), PartPose.ZERO);
        body.addOrReplaceChild("chest_bolt_r", CubeListBuilder.create()
                .texOffs(120, 0).addBox(1.38F, 2.12F, -4.38F, 0.34F, 0.34F, 0.24F), PartPose.ZERO);
        body.addOrReplaceChild("ab_upper", CubeListBuilder.create()
                .texOffs(32, 72).addBox(-2.48F, 7.62F, -3.38F, 4.96F, 1.62F, 0.82F), PartPose.ZERO);
        body.addOrReplaceChild("ab_lower", CubeListBuilder.create()
                .texOffs(48, 72).addBox(-2.12F, 9.05F, -3.22F, 4.24F, 1.62F, 0.72F), PartPose.ZERO);
        body.addOrReplaceChild("pelvis_front", CubeListBuilder.create()
                .texOffs(64, 72).addBox(-3.72F, 10.38F, -3.20F, 7.44F, 2.22F, 0.96F), PartPose.ZERO);
        body.addOrReplaceChild("pelvis_l", CubeListBuilder.create()
                .texOffs(88, 72).addBox(-4.55F, 10.55F, -2.90F, 1.28F, 1.72F, 2.05F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.10F));
        body.addOrReplaceChild("pelvis_r", CubeListBuilder.create()
                .texOffs(96, 72).addBox(3.27F, 10.55F, -2.90F, 1.28F, 1.72F, 2.05F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.10F));
        body.addOrReplaceChild("red_core", CubeListBuilder.create()
                .texOffs(112, 8).addBox(-0.48F, 8.25F, -3.70F, 0.96F, 0.78F, 0.30F), PartPose.ZERO);
        body.addOrReplaceChild("spine_channel", CubeListBuilder.create()
                .texOffs(0, 112).addBox(-1.08F, 0.45F, 2.38F, 2.16F, 10.70F, 0.70F), PartPose.ZERO);
        // Parallel arrays with one entry per vertebra: vertical position, width and depth. The
        // loop indexes all three by spineY's length, so the other two arrays must be at least as
        // long.
        final float[] spineY = {0.70F, 1.95F, 3.20F, 4.45F, 5.70F, 6.95F, 8.20F, 9.45F};
        final float[] spineW = {2.70F, 2.35F, 2.85F, 2.42F, 2.95F, 2.48F, 2.78F, 2.30F};
        final float[] spineD = {1.25F, 1.55F, 1.18F, 1.62F, 1.24F, 1.58F, 1.30F, 1.48F};
        for (int i = 0; i < spineY.length; i++) {
            final float w = spineW[i];
            // Each vertebra is centred on x by starting at -w / 2. vertebra_0 spans x -1.35 to
            // 1.35 and y 0.70 to 1.62, and is 1.25 deep from z 2.72. Names must stay unique,
            // because addOrReplaceChild replaces any child with the same name.
            body.addOrReplaceChild("vertebra_" + i, CubeListBuilder.create()
                    .texOffs(12, 112).addBox(-w / 2.0F, spineY[i], 2.72F, w, 0.92F, spineD[i]), PartPose.ZERO);
        }
        // Three hinge pairs at the top, middle and bottom of the spine; each right piece's x range
        // is the negated range of its left piece.
        body.addOrReplaceChild("spine_hinge_l_top", CubeListBuilder.create()
                .texOffs(32, 112).addBox(-1.82F, 1.20F, 2.80F, 0.72F, 2.15F, 1.18F), PartPose.ZERO);
        body.addOrReplaceChild("spine_hinge_r_top", CubeListBuilder.create()
                .texOffs(40, 112).addBox(1.10F, 1.20F, 2.80F, 0.72F, 2.15F, 1.18F), PartPose.ZERO);
        body.addOrReplaceChild("spine_hinge_l_mid", CubeListBuilder.create()
                .texOffs(32, 112).addBox(-1.92F, 4.72F, 2.80F, 0.78F, 2.30F, 1.24F), PartPose.ZERO);
        body.addOrReplaceChild("spine_hinge_r_mid", CubeListBuilder.create()
                .texOffs(40, 112).addBox(1.14F, 4.72F, 2.80F, 0.78F, 2.30F, 1.24F), PartPose.ZERO);
        body.addOrReplaceChild("spine_hinge_l_low", CubeListBuilder.create()
                .texOffs(32, 112).addBox(-1.72F, 8.05F, 2.78F, 0.70F, 2.10F, 1.18F), PartPose.ZERO);
        body.addOrReplaceChild("spine_hinge_r_low", CubeListBuilder.create()
                .texOffs(40, 112).addBox(1.02F, 8.05F, 2.78F, 0.70F, 2.10F, 1.18F), PartPose.ZERO);
        body.addOrReplaceChild("back_plate_l", CubeListBuilder.create()
                .texOffs(48, 112).addBox(-4.85F, 1.05F, 2.32F, 3.35F, 4.10F, 0.92F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.05F));
        body.addOrReplaceChild("back_plate_r", CubeListBuilder.create()
                .texOffs(64, 112).addBox(1.50F, 1.05F, 2.32F, 3.35F, 4.10F, 0.92F),
                PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.05F));
        body.addOrReplaceChild("lower_back_plate", CubeListBuilder.create()
                .texOffs(80, 112).addBox(-3.38F, 8.55F, 2.35F, 6.76F, 2.38F, 0.82F), PartPose.ZERO);
        // The cables pivot at their top end, 3.52 behind the body origin, and hang 9.15 down. The
        // braces start at nearly the same point and are angled more steeply by their larger xRot
        // and zRot.
        body.addOrReplaceChild("back_cable_l", CubeListBuilder.create()
                .texOffs(104, 112).addBox(-0.28F, -0.20F, -0.28F, 0.56F, 9.15F, 0.56F),
                PartPose.offsetAndRotation(-2.15F, 0.05F, 3.52F, 0.015F, 0.0F, -0.035F));
        body.addOrReplaceChild("back_cable_r", CubeListBuilder.create()
                .texOffs(104, 112).addBox(-0.28F, -0.20F, -0.28F, 0.56F, 9.15F, 0.56F),
                PartPose.offsetAndRotation(2.15F, 0.05F, 3.52F, 0.015F, 0.0F, 0.035F));
        body.addOrReplaceChild("back_cable_brace_l", CubeListBuilder.create()
                .texOffs(104, 112).addBox(-0.22F, -0.18F, -0.22F, 0.44F, 3.10F, 0.44F),
                PartPose.offsetAndRotation(-2.18F, 0.35F, 3.48F, -0.28F, 0.0F, -0.36F));
        body.addOrReplaceChild("back_cable_brace_r", CubeListBuilder.create()
                .texOffs(104, 112).addBox(-0.22F, -0.18F, -0.22F, 0.44F, 3.10F, 0.44F),
                PartPose.offsetAndRotation(2.18F, 0.35F, 3.48F, -0.28F, 0.0F, 0.36F));

        // The launcher box is centred on its own pivot, which sits at x 6.45, on the left arm's
        // side (the left arm is pivoted at x 5.65), and 2.95 above the body origin, with a slight
        // tilt. The constructor finds this part by name, and hiding it in setupAnim also hides the
        // tubes.
        final PartDefinition launcher = body.addOrReplaceChild("missile_launcher", CubeListBuilder.create()
                .texOffs(0, 72).addBox(-3.45F, -2.15F, -2.35F, 6.90F, 4.30F, 4.70F),
                PartPose.offsetAndRotation(6.45F, -2.95F, 0.55F, -0.06F, 0.0F, -0.09F));
        // Tube centres for four columns 1.6 apart. Each 0.98-wide tube spans its centre plus or
        // minus 0.49, so the outermost reaches 2.91, inside the casing's 3.45 half-width.
        final float[] lx = {-2.42F, -0.82F, 0.82F, 2.42F};
        // The loop bound is the literal 4 and must match the length of lx.
        for (int i = 0; i < 4; i++) {
            // The top row spans y -1.34 to -0.36 and the bottom row y 0.38 to 1.36. Both start at
            // z -2.67, which is 0.32 in front of the casing's front face at -2.35, so the tube
            // ends stand out from the casing.
            launcher.addOrReplaceChild("launcher_top_" + i, CubeListBuilder.create()
                    .texOffs(112, 16).addBox(lx[i] - 0.49F, -1.34F, -2.67F, 0.98F, 0.98F, 0.42F), PartPose.ZERO);
            launcher.addOrReplaceChild("launcher_bottom_" + i, CubeListBuilder.create()
                    .texOffs(112, 16).addBox(lx[i] - 0.49F, 0.38F, -2.67F, 0.98F, 0.98F, 0.42F), PartPose.ZERO);
        }
        // A body child rather than a launcher child, so it is not hidden when the launcher is
        // destroyed.
        body.addOrReplaceChild("launcher_pylon", CubeListBuilder.create()
                .texOffs(28, 72).addBox(4.55F, -0.25F, 0.45F, 2.35F, 4.55F, 2.15F), PartPose.ZERO);

        // Upper arm and forearm are two boxes on one part, so the arm rotates only as a whole
        // about the shoulder pivot at (-5.65, 2, 0); there is no elbow joint.
        final PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(44, 72).addBox(-3.05F, -1.75F, -2.55F, 5.20F, 5.90F, 5.10F)
                .texOffs(68, 72).addBox(-2.70F, 4.10F, -2.35F, 4.65F, 7.90F, 4.70F),
                PartPose.offset(-5.65F, 2.00F, 0.0F));
        // The shoulder pieces extend further on the -x side, away from the body, and zRot tips
        // them slightly; the left arm uses the sign-flipped values.
        rightArm.addOrReplaceChild("shoulder_outer", CubeListBuilder.create()
                .texOffs(88, 72).addBox(-4.25F, -2.85F, -3.35F, 6.70F, 3.65F, 6.70F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.08F));
        rightArm.addOrReplaceChild("shoulder_cap", CubeListBuilder.create()
                .texOffs(0, 88).addBox(-3.75F, -3.20F, -2.75F, 5.65F, 1.15F, 5.50F), PartPose.ZERO);
        rightArm.addOrReplaceChild("elbow_ring", CubeListBuilder.create()
                .texOffs(24, 88).addBox(-2.95F, 3.50F, -2.72F, 5.15F, 1.75F, 5.44F), PartPose.ZERO);
        rightArm.addOrReplaceChild("forearm_front", CubeListBuilder.create()
                .texOffs(48, 88).addBox(-3.00F, 5.05F, -3.02F, 5.35F, 5.95F, 1.05F), PartPose.ZERO);
        rightArm.addOrReplaceChild("forearm_outer", CubeListBuilder.create()
                .texOffs(68, 88).addBox(-3.35F, 5.35F, -2.15F, 1.05F, 5.25F, 4.30F), PartPose.ZERO);
        rightArm.addOrReplaceChild("fist", CubeListBuilder.create()
                .texOffs(84, 88).addBox(-2.75F, 10.25F, -2.60F, 4.80F, 2.15F, 5.20F), PartPose.ZERO);
        rightArm.addOrReplaceChild("knuckles", CubeListBuilder.create()
                .texOffs(104, 88).addBox(-2.45F, 10.55F, -3.00F, 4.15F, 1.10F, 0.65F), PartPose.ZERO);

        // Mirror of the right arm: each left box's x range is the negated right range. For
        // example, the upper arm's -3.05 to 2.15 on the right becomes -2.15 to 3.05 here, so an
        // edit to one arm needs the mirrored edit on the other.
        final PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(44, 72).addBox(-2.15F, -1.75F, -2.55F, 5.20F, 5.90F, 5.10F)
                .texOffs(68, 72).addBox(-1.95F, 4.10F, -2.35F, 4.65F, 7.90F, 4.70F),
                PartPose.offset(5.65F, 2.00F, 0.0F));
        leftArm.addOrReplaceChild("shoulder_outer", CubeListBuilder.create()
                .texOffs(88, 72).addBox(-2.45F, -2.85F, -3.35F, 6.70F, 3.65F, 6.70F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.08F));
        leftArm.addOrReplaceChild("shoulder_cap", CubeListBuilder.create()
                .texOffs(0, 88).addBox(-1.90F, -3.20F, -2.75F, 5.65F, 1.15F, 5.50F), PartPose.ZERO);
        leftArm.addOrReplaceChild("elbow_ring", CubeListBuilder.create()
                .texOffs(24, 88).addBox(-2.20F, 3.50F, -2.72F, 5.15F, 1.75F, 5.44F), PartPose.ZERO);
        leftArm.addOrReplaceChild("forearm_front", CubeListBuilder.create()
                .texOffs(48, 88).addBox(-2.35F, 5.05F, -3.02F, 5.35F, 5.95F, 1.05F), PartPose.ZERO);
        leftArm.addOrReplaceChild("forearm_outer", CubeListBuilder.create()
                .texOffs(68, 88).addBox(2.30F, 5.35F, -2.15F, 1.05F, 5.25F, 4.30F), PartPose.ZERO);
        leftArm.addOrReplaceChild("fist", CubeListBuilder.create()
                .texOffs(84, 88).addBox(-2.05F, 10.25F, -2.60F, 4.80F, 2.15F, 5.20F), PartPose.ZERO);
        leftArm.addOrReplaceChild("knuckles", CubeListBuilder.create()
                .texOffs(104, 88).addBox(-1.70F, 10.55F, -3.00F, 4.15F, 1.10F, 0.65F), PartPose.ZERO);

        // The hip pivot at (-2.72, 12, 0) is the base of the body box. The 6.15-tall thigh box
        // overlaps the shin, which starts 6 below the pivot.
        final PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 100).addBox(-2.50F, 0.0F, -2.45F, 5.0F, 6.15F, 4.9F),
                PartPose.offset(-2.72F, 12.0F, 0.0F));
        rightLeg.addOrReplaceChild("thigh_front", CubeListBuilder.create()
                .texOffs(44, 100).addBox(-2.85F, 0.20F, -3.05F, 5.55F, 4.25F, 1.00F), PartPose.ZERO);
        rightLeg.addOrReplaceChild("thigh_outer", CubeListBuilder.create()
                .texOffs(64, 100).addBox(-3.18F, 0.65F, -2.10F, 1.05F, 4.65F, 4.20F), PartPose.ZERO);
        // The knee is a child of the leg, not the shin, so it stays with the thigh when the shin
        // folds during the collapse.
        rightLeg.addOrReplaceChild("knee", CubeListBuilder.create()
                .texOffs(80, 100).addBox(-2.68F, 5.15F, -2.92F, 5.36F, 2.00F, 5.84F), PartPose.ZERO);
        // The offset of 6 down from the hip puts the shin's pivot at the knee, so setupAnim's shin
        // xRot turns this part and its shin_front, calf and foot children about that point. The
        // name must match the constructor's lookup.
        final PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(24, 100).addBox(-2.2F, 0.0F, -2.25F, 4.4F, 6.0F, 4.5F),
                PartPose.offset(0.0F, 6.0F, 0.0F));
        rightShin.addOrReplaceChild("shin_front", CubeListBuilder.create()
                .texOffs(104, 100).addBox(-2.48F, 0.55F, -3.02F, 4.96F, 4.75F, 1.08F), PartPose.ZERO);
        rightShin.addOrReplaceChild("calf", CubeListBuilder.create()
                .texOffs(0, 120).addBox(-2.22F, 0.70F, 1.70F, 4.44F, 4.45F, 1.00F), PartPose.ZERO);
        rightShin.addOrReplaceChild("foot", CubeListBuilder.create()
                .texOffs(20, 120).addBox(-2.65F, 4.55F, -3.75F, 5.30F, 1.70F, 6.10F), PartPose.ZERO);

        // Same as the right leg with x negated; its knee and shin pieces are symmetric about x 0,
        // so they use the same numbers.
        final PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(0, 100).addBox(-2.50F, 0.0F, -2.45F, 5.0F, 6.15F, 4.9F),
                PartPose.offset(2.72F, 12.0F, 0.0F));
        leftLeg.addOrReplaceChild("thigh_front", CubeListBuilder.create()
                .texOffs(44, 100).addBox(-2.70F, 0.20F, -3.05F, 5.55F, 4.25F, 1.00F), PartPose.ZERO);
        // Mirror of the right thigh_outer range, -3.18 to -2.13.
        leftLeg.addOrReplaceChild("thigh_outer", CubeListBuilder.create()
                .texOffs(64, 100).addBox(2.13F, 0.65F, -2.10F, 1.05F, 4.65F, 4.20F), PartPose.ZERO);
        leftLeg.addOrReplaceChild("knee", CubeListBuilder.create()
                .texOffs(80, 100).addBox(-2.68F, 5.15F, -2.92F, 5.36F, 2.00F, 5.84F), PartPose.ZERO);
        final PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(24, 100).addBox(-2.2F, 0.0F, -2.25F, 4.4F, 6.0F, 4.5F),
                PartPose.offset(0.0F, 6.0F, 0.0F));
        leftShin.addOrReplaceChild("shin_front", CubeListBuilder.create()
                .texOffs(104, 100).addBox(-2.48F, 0.55F, -3.02F, 4.96F, 4.75F, 1.08F), PartPose.ZERO);
        leftShin.addOrReplaceChild("calf", CubeListBuilder.create()
                .texOffs(0, 120).addBox(-2.22F, 0.70F, 1.70F, 4.44F, 4.45F, 1.00F), PartPose.ZERO);
        leftShin.addOrReplaceChild("foot", CubeListBuilder.create()
                .texOffs(20, 120).addBox(-2.65F, 4.55F, -3.75F, 5.30F, 1.70F, 6.10F), PartPose.ZERO);
        // The 128 by 128 texture size covers every offset used above, the largest being 120 across
        // and 120 down; the texture image needs this size for the UVs to line up.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
