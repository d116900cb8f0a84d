/*
 * Builds and animates a walking mech: a torso carrying a head and two guns, on two legs of thigh,
 * shin and foot. createLayer defines the part tree and its 256 by 128 texture layout, and the
 * constructor looks the baked parts up by the same names. Every frame setupAnim overwrites the
 * pose from walk phase, walk strength, age and look angles, and renderToBuffer draws the tree from
 * root. Parts are nested, so each rotation stacks on its parent's, which is why the feet are
 * solved from the leg and shin angles.
 */
package jp.valrotix.arasakatower.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.arasakatower.MechEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class MechModel extends EntityModel<MechEntity> {

    /**
     * MechRenderer bakes the model through this key, so the layer definition from createLayer has
     * to be registered under it.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("arasakatower", "mech"), "main");

    /**
     * Rendering the root draws every part, including the hips, which has no field here and so
     * always keeps its built pose.
     */
    private final ModelPart root;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftShin;
    private final ModelPart rightShin;
    private final ModelPart leftFoot;
    private final ModelPart rightFoot;
    private final ModelPart leftGun;
    private final ModelPart rightGun;

    /**
     * Lookups follow the nesting built in createLayer: head and guns under torso, shin under leg,
     * foot under shin. A part that is renamed or moved to another parent has to change in both
     * places.
     */
    public MechModel(ModelPart root) {
        this.root = root;
        this.torso = root.getChild("torso");
        this.head = torso.getChild("head");
        this.leftGun = torso.getChild("left_gun");
        this.rightGun = torso.getChild("right_gun");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.leftShin = leftLeg.getChild("left_shin");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftFoot = leftShin.getChild("left_foot");
        this.rightFoot = rightShin.getChild("right_foot");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The 0.10 radian tilt matches the value setupAnim writes when the mech stands still.
        PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-9.0F, -14.0F, -7.0F, 18.0F, 13.0F, 14.0F)
                        .texOffs(0, 27).addBox(-8.0F, -17.0F, -5.0F, 16.0F, 3.0F, 11.0F)
                        .texOffs(166, 27).addBox(-6.0F, -12.0F, -10.0F, 12.0F, 9.0F, 3.0F)
                        .texOffs(0, 52).addBox(-5.0F, -3.5F, -9.0F, 10.0F, 3.0F, 3.0F)
                        .texOffs(110, 0).addBox(9.0F, -14.0F, -5.0F, 3.0F, 8.0F, 10.0F)
                        .texOffs(110, 0).addBox(-12.0F, -14.0F, -5.0F, 3.0F, 8.0F, 10.0F)
                        .texOffs(54, 27).addBox(-7.0F, -13.0F, 7.0F, 14.0F, 10.0F, 4.0F)
                        .texOffs(172, 0).addBox(-7.0F, -1.0F, -6.0F, 14.0F, 2.5F, 12.0F)
                        .texOffs(60, 52).addBox(6.0F, -11.0F, -10.5F, 2.0F, 3.0F, 1.0F)
                        .texOffs(60, 52).addBox(-8.0F, -11.0F, -10.5F, 2.0F, 3.0F, 1.0F)
                        .texOffs(216, 41).addBox(5.5F, -23.0F, 3.0F, 1.0F, 6.0F, 1.0F)
                        .texOffs(66, 52).addBox(-6.5F, -20.0F, 4.0F, 1.0F, 3.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.10F, 0.0F, 0.0F));

        // As a torso child the head inherits the torso's bob, roll and tilt before its own look
        // angles.
        torso.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(86, 41).addBox(-3.0F, -3.0F, -3.0F, 6.0F, 5.0F, 4.0F)
                        .texOffs(26, 52).addBox(-3.5F, -3.8F, -3.5F, 7.0F, 1.0F, 4.0F),
                PartPose.offset(0.0F, -8.0F, -10.0F));

        // The pivot sits on the shoulder at x 13.5, so gun pitch and yaw turn the barrels about
        // the shoulder.
        torso.addOrReplaceChild("left_gun", CubeListBuilder.create()
                        .texOffs(196, 27).addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F)
                        .texOffs(106, 41).addBox(-2.0F, 1.0F, -2.0F, 4.0F, 5.0F, 4.0F)
                        .texOffs(64, 0).addBox(-4.0F, 4.0F, -12.0F, 8.0F, 8.0F, 15.0F)
                        .texOffs(0, 41).addBox(-3.5F, 3.0F, -10.0F, 7.0F, 1.0F, 10.0F)
                        .texOffs(220, 27).addBox(4.0F, 5.0F, -6.0F, 2.5F, 6.0F, 6.0F)
                        .texOffs(122, 41).addBox(-3.0F, 6.0F, -19.0F, 2.0F, 2.0F, 7.0F)
                        .texOffs(140, 41).addBox(1.0F, 6.0F, -19.0F, 2.0F, 2.0F, 7.0F)
                        .texOffs(220, 41).addBox(-1.0F, 9.0F, -17.0F, 2.0F, 2.0F, 5.0F)
                        .texOffs(70, 52).addBox(-3.5F, 5.5F, -20.0F, 7.0F, 3.0F, 1.0F),
                PartPose.offset(13.5F, -11.0F, 0.0F));

        // Mirrored copy of the left gun: mirror() flips the texture, off-centre boxes have their x
        // range negated (the side box 4 to 6.5 becomes -6.5 to -4), and the two barrels swap
        // places.
        torso.addOrReplaceChild("right_gun", CubeListBuilder.create()
                        .texOffs(196, 27).mirror().addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F)
                        .texOffs(106, 41).mirror().addBox(-2.0F, 1.0F, -2.0F, 4.0F, 5.0F, 4.0F)
                        .texOffs(64, 0).mirror().addBox(-4.0F, 4.0F, -12.0F, 8.0F, 8.0F, 15.0F)
                        .texOffs(0, 41).mirror().addBox(-3.5F, 3.0F, -10.0F, 7.0F, 1.0F, 10.0F)
                        .texOffs(220, 27).mirror().addBox(-6.5F, 5.0F, -6.0F, 2.5F, 6.0F, 6.0F)
                        .texOffs(122, 41).mirror().addBox(1.0F, 6.0F, -19.0F, 2.0F, 2.0F, 7.0F)
                        .texOffs(140, 41).mirror().addBox(-3.0F, 6.0F, -19.0F, 2.0F, 2.0F, 7.0F)
                        .texOffs(220, 41).mirror().addBox(-1.0F, 9.0F, -17.0F, 2.0F, 2.0F, 5.0F)
                        .texOffs(70, 52).mirror().addBox(-3.5F, 5.5F, -20.0F, 7.0F, 3.0F, 1.0F),
                PartPose.offset(-13.5F, -11.0F, 0.0F));

        root.addOrReplaceChild("hips", CubeListBuilder.create()
                        .texOffs(90, 27).addBox(-6.0F, -3.0F, -4.0F, 12.0F, 6.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, 1.7F, 1.0F, 0.0F, 0.0F, 0.0F));

        // The thigh shaft spans y 0 to 11, which puts the shin pivot at y 11 at the knee.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(34, 41).addBox(-3.0F, -2.5F, -3.0F, 6.0F, 5.0F, 6.0F)
                        .texOffs(136, 0).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 11.0F, 5.0F)
                        .texOffs(158, 41).addBox(-3.5F, 1.0F, -3.8F, 7.0F, 7.0F, 2.0F)
                        .texOffs(74, 41).addBox(3.0F, 1.5F, -2.0F, 1.2F, 6.0F, 4.0F),
                PartPose.offsetAndRotation(6.5F, 1.7F, 1.0F, THIGH, 0.0F, 0.0F));

        PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                        .texOffs(176, 41).addBox(-3.0F, -2.5F, -4.0F, 6.0F, 5.0F, 4.0F)
                        .texOffs(156, 0).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .texOffs(58, 41).addBox(-3.0F, 2.0F, -3.6F, 6.0F, 9.0F, 2.0F)
                        .texOffs(238, 27).addBox(-1.0F, 1.0F, 2.0F, 2.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, SHIN, 0.0F, 0.0F));

        // The built angle -0.60 equals -(THIGH + SHIN) = -(-0.55 + 1.15), the level-foot value
        // setupAnim writes at rest.
        leftShin.addOrReplaceChild("left_foot", CubeListBuilder.create()
                        .texOffs(196, 41).addBox(-2.5F, -1.5F, -2.5F, 5.0F, 3.0F, 5.0F)
                        .texOffs(130, 27).addBox(-4.0F, 0.0F, -6.0F, 8.0F, 3.0F, 10.0F)
                        .texOffs(86, 52).addBox(-4.5F, 1.0F, -7.5F, 9.0F, 2.0F, 2.0F)
                        .texOffs(48, 52).addBox(-1.5F, 0.5F, 4.0F, 3.0F, 2.0F, 2.5F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, -0.60F, 0.0F, 0.0F));

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(34, 41).mirror().addBox(-3.0F, -2.5F, -3.0F, 6.0F, 5.0F, 6.0F)
                        .texOffs(136, 0).mirror().addBox(-2.5F, 0.0F, -2.5F, 5.0F, 11.0F, 5.0F)
                        .texOffs(158, 41).mirror().addBox(-3.5F, 1.0F, -3.8F, 7.0F, 7.0F, 2.0F)
                        .texOffs(74, 41).mirror().addBox(-4.2F, 1.5F, -2.0F, 1.2F, 6.0F, 4.0F),
                PartPose.offsetAndRotation(-6.5F, 1.7F, 1.0F, THIGH, 0.0F, 0.0F));

        PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                        .texOffs(176, 41).addBox(-3.0F, -2.5F, -4.0F, 6.0F, 5.0F, 4.0F)
                        .texOffs(156, 0).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                        .texOffs(58, 41).addBox(-3.0F, 2.0F, -3.6F, 6.0F, 9.0F, 2.0F)
                        .texOffs(238, 27).addBox(-1.0F, 1.0F, 2.0F, 2.0F, 10.0F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, SHIN, 0.0F, 0.0F));

        rightShin.addOrReplaceChild("right_foot", CubeListBuilder.create()
                        .texOffs(196, 41).addBox(-2.5F, -1.5F, -2.5F, 5.0F, 3.0F, 5.0F)
                        .texOffs(130, 27).addBox(-4.0F, 0.0F, -6.0F, 8.0F, 3.0F, 10.0F)
                        .texOffs(86, 52).addBox(-4.5F, 1.0F, -7.5F, 9.0F, 2.0F, 2.0F)
                        .texOffs(48, 52).addBox(-1.5F, 0.5F, 4.0F, 3.0F, 2.0F, 2.5F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.0F, -0.60F, 0.0F, 0.0F));

        // These sizes turn the texOffs pixel coordinates into texture coordinates, so they must
        // match the image the renderer binds.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /**
     * Rest angles used by both createLayer and setupAnim; thigh and shin bend in opposite
     * directions, giving a bent-knee stance.
     */
    private static final float THIGH = -0.55F;
    private static final float SHIN = 1.15F;

    @Override
    public void setupAnim(MechEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Walk strength is capped at 1 so the stride cannot grow past full size; the 0.45 factor
        // sets the step rate.
        float amp = Math.min(1.0F, limbSwingAmount);
        float f = limbSwing * 0.45F;

        // At limbSwing 0 with amp 1, cos is 1, so the left thigh gets +0.45 and the right -0.45;
        // the legs always swing in opposition.
        float leftSwing = Mth.cos(f) * 0.45F * amp;
        float rightSwing = -leftSwing;

        // Each knee bends only in its own half of the cycle, up to 0.55 radians: positive sine
        // bends the left knee, negative sine the right, and the other stays at 0.
        float leftKnee = Math.max(0F, Mth.sin(f)) * 0.55F * amp;
        float rightKnee = Math.max(0F, -Mth.sin(f)) * 0.55F * amp;

        // A bending knee pulls its thigh back by 40 percent of the knee angle. At f = π/2 with amp
        // 1: leftKnee 0.55, swing 0, so leftLeg.xRot = -0.55 - 0.22 = -0.77 and leftShin.xRot =
        // 1.70.
        leftLeg.xRot = THIGH + leftSwing - leftKnee * 0.4F;
        rightLeg.xRot = THIGH + rightSwing - rightKnee * 0.4F;
        leftShin.xRot = SHIN + leftKnee;
        rightShin.xRot = SHIN + rightKnee;
        // Counter-rotate the feet so they stay level with the ground
        leftFoot.xRot = -(leftLeg.xRot + leftShin.xRot);
        // This holds because leg, shin and foot turn only about x, so the foot's net angle is
        // their sum, which these lines make zero. At limbSwing 0 with amp 1 the right foot gets
        // -(-1.00 + 1.15) = -0.15.
        rightFoot.xRot = -(rightLeg.xRot + rightShin.xRot);

        // The body rises twice per stride by up to 1.2 units, plus a ±0.25 idle breath that runs
        // even at rest; y is assigned outright, so nothing drifts between frames.
        torso.y = Math.abs(Mth.sin(f)) * 1.2F * amp + Mth.sin(ageInTicks * 0.05F) * 0.25F;
        // Roll of up to ±0.035 radians follows the stride, and forward tilt grows from 0.10 at
        // rest to 0.16 at full walk.
        torso.zRot = Mth.sin(f) * 0.035F * amp;
        torso.xRot = 0.10F + amp * 0.06F;

        // Look angles arrive in degrees and are clamped (±60 yaw, ±30 pitch) before they are
        // converted to radians.
        head.yRot = Mth.clamp(netHeadYaw, -60F, 60F) * Mth.DEG_TO_RAD;
        head.xRot = Mth.clamp(headPitch, -30F, 30F) * Mth.DEG_TO_RAD;

        // When aggressive the guns follow the unclamped head pitch minus 0.05, so they can aim
        // past the head's 30-degree limit; otherwise they idle between 0.07 and 0.17 radians.
        float gunPitch = entity.isAggressive()
                ? headPitch * Mth.DEG_TO_RAD - 0.05F
                : Mth.sin(ageInTicks * 0.05F) * 0.05F + 0.12F;
        // Guns turn half as far as the look yaw, unclamped: a 60-degree look gives about 0.52
        // radians.
        float gunYaw = netHeadYaw * Mth.DEG_TO_RAD * 0.5F;
        leftGun.xRot = gunPitch;
        rightGun.xRot = gunPitch;
        leftGun.yRot = gunYaw;
        rightGun.yRot = gunYaw;

        // Recoil is added after the plain assignments, so it never builds up across frames; adding
        // it to one gun and subtracting it from the other makes them kick in opposite phase.
        if (entity.isAggressive()) {
            float recoil = Mth.sin(ageInTicks * 2.2F) * 0.015F;
            leftGun.xRot += recoil;
            rightGun.xRot -= recoil;
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
