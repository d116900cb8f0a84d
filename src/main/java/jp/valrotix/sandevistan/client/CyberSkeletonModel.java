/*
 * Builds and poses a block-style entity model for CyberSkeletonEntity using Minecraft's model API.
 * createBodyLayer describes every box, pivot and rest rotation on a 512×160 texture. Once that
 * definition is baked, the constructor looks up sixteen named parts below the root, plus six
 * fingers. setupAnim then rewrites their poses every frame. It first restores every part to its
 * baked pose, adds offsets for one of three base states (broken, flying or walking), and outside
 * the broken state layers timed landing, punch, slam and crush motions driven by start ticks read
 * from the entity.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.CyberSkeletonEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * HierarchicalModel renders through root(), so everything drawn has to hang below the part
 * returned there. The class keeps direct references to each part it animates, so setupAnim needs
 * no name lookups per frame.
 */
public final class CyberSkeletonModel extends HierarchicalModel<CyberSkeletonEntity> {
    /**
     * Identity of the baked layer: the resource location sandevistan:cyber_skeleton plus the layer
     * name "main". Whatever bakes the ModelPart handed to the constructor has to pair this key
     * with createBodyLayer, otherwise the getChild lookups find no parts.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("sandevistan", "cyber_skeleton"), "main");

    /** Neck point of the seated pilot, in model units. */
    public static final float PILOT_NECK_X = 0.0F;
    /**
     * Minecraft model space has y pointing down, so -18.5 places this point above the root origin,
     * and -1.6 moves it toward -z.
     */
    public static final float PILOT_NECK_Y = -18.5F;
    public static final float PILOT_NECK_Z = -1.6F;

    /** Lean angle for the seated pilot, in radians. */
    public static final float PILOT_LEAN = -0.38F;

    /**
     * Root of the baked tree. setupAnim resets every part reachable from it each frame, and root()
     * hands it to the renderer.
     */
    private final ModelPart root;
    /**
     * The torso and the limbs are siblings under the root, not parent and children, so pitching
     * the torso does not carry the arms. setupAnim moves the arm pivots itself with followTorso
     * wherever the two must stay joined.
     */
    private final ModelPart torso;
    private final ModelPart pelvis;
    /**
     * Each leg owns its shin, which owns its foot. A rotation on the leg therefore also swings the
     * shin and foot, and a shin rotation swings the foot.
     */
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart rightShin;
    private final ModelPart leftShin;
    private final ModelPart rightFoot;
    private final ModelPart leftFoot;
    /**
     * The arm chain nests four deep: arm, upper, fore, hand. A rotation at any link turns
     * everything below it, and punch and slam rotate both the arm and its upper link, so the two
     * angles add.
     */
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightUpper;
    private final ModelPart leftUpper;
    private final ModelPart rightFore;
    private final ModelPart leftFore;
    private final ModelPart rightHand;
    private final ModelPart leftHand;
    /**
     * Three fingers per hand; index i holds the part named right_finger i or left_finger i. The
     * thumbs are not stored, so curlFingers leaves them at rest. Each stored part is a finger's
     * first segment, and its two nested segments inherit whatever curl it gets.
     */
    private final ModelPart[] rightFingers = new ModelPart[3];
    private final ModelPart[] leftFingers = new ModelPart[3];

    /**
     * Looks parts up by the names used in createBodyLayer, walking down each chain from the part
     * just found. A missing or misspelled name makes getChild fail here, when the model is built,
     * rather than during rendering.
     */
    public CyberSkeletonModel(ModelPart root) {
        this.root = root;
        this.torso = root.getChild("torso");
        this.pelvis = root.getChild("pelvis");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        // Shins, feet, upper arms, forearms and hands are not root children, so each is fetched
        // from its parent.
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftShin = leftLeg.getChild("left_shin");
        this.rightFoot = rightShin.getChild("right_foot");
        this.leftFoot = leftShin.getChild("left_foot");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightUpper = rightArm.getChild("right_upper");
        this.leftUpper = leftArm.getChild("left_upper");
        this.rightFore = rightUpper.getChild("right_fore");
        this.leftFore = leftUpper.getChild("left_fore");
        this.rightHand = rightFore.getChild("right_hand");
        this.leftHand = leftFore.getChild("left_hand");
        // Concatenation yields right_finger0 to right_finger2 and left_finger0 to left_finger2.
        // The bound 3 has to match both the array length and the finger count defined in
        // createBodyLayer.
        for (int i = 0; i < 3; i++) {
            rightFingers[i] = rightHand.getChild("right_finger" + i);
            leftFingers[i] = leftHand.getChild("left_finger" + i);
        }
    }

    /**
     * Returns the live part, so callers see whatever pose the latest setupAnim left on it,
     * including the lift and pitch added in the broken state.
     */
    public ModelPart torso() {
        return torso;
    }

    /** Parts from the root down to the forearm of one side. */
    public ModelPart[] forearmChain(boolean left) {
        // Builds a new array on each call, ordered from the root down to the forearm, so applying
        // each part's transform in turn takes a caller from model space into forearm space.
        // Passing true selects the left side. The hand is not included in the chain.
        return left ? new ModelPart[]{root, leftArm, leftUpper, leftFore}
            : new ModelPart[]{root, rightArm, rightUpper, rightFore};
    }

    /**
     * Describes the whole mesh once. texOffs sets the texture origin for the addBox calls after
     * it, and addBox takes a minimum corner and a size. PartPose gives a pivot relative to the
     * parent plus rest rotations in radians. Many parts are a box pair crossed at right angles,
     * plus a child turned 0.7854 rad (45°) about its own axis. The thin width is the wide one
     * times about 0.4142 (6.5 × 0.4142 ≈ 2.6924), so every box corner lands on a regular octagon
     * and the part reads as eight-sided.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Pelvis pivot sits at (0, 7.5, 6) with a 0.25 rad pitch. Its first two boxes are the body
        // of the part, and the crossed pair on top pairs with d1 below.
        PartDefinition pelvis = root.addOrReplaceChild("pelvis", CubeListBuilder.create()
            .texOffs(310, 69).addBox(-5.0f, -2.0f, -3.0f, 10.0f, 5.0f, 7.0f)
            .texOffs(284, 118).addBox(-3.0f, 1.5f, -4.0f, 6.0f, 3.5f, 2.0f)
            .texOffs(314, 133).addBox(-3.75f, -3.5f, -1.0533f, 7.5f, 1.8f, 3.1066f)
            .texOffs(210, 96).addBox(-1.5533f, -3.5f, -3.25f, 3.1066f, 1.8f, 7.5f),
            PartPose.offsetAndRotation(0.0f, 7.5f, 6.0f, 0.25f, 0.0f, 0.0f));
        // d1 is centred on the pelvis's crossed pair: x 0, y -3.5 + 0.9 = -2.6, z -1.0533 + 1.5533
        // = 0.5. That is exactly this pivot, so the 45° turn spins the copy in place.
        pelvis.addOrReplaceChild("d1", CubeListBuilder.create()
            .texOffs(337, 133).addBox(-3.75f, -0.9f, -1.5533f, 7.5f, 1.8f, 3.1066f)
            .texOffs(233, 96).addBox(-1.5533f, -0.9f, -3.75f, 3.1066f, 1.8f, 7.5f),
            PartPose.offsetAndRotation(0.0f, -2.6f, 0.5f, 0.0f, 0.7854f, 0.0f));
        // Each strut box starts at its pivot and extends 6.1474 down its own y axis, so the x and
        // z rotations tilt it about its top end. d4 mirrors this one by negating the x offset and
        // zRot.
        pelvis.addOrReplaceChild("d2", CubeListBuilder.create()
            .texOffs(432, 108).addBox(-0.9f, 0.0f, -0.9f, 1.8f, 6.1474f, 1.8f),
            PartPose.offsetAndRotation(-4.5f, -1.0f, -1.0f, -0.2465f, 0.0f, 0.3961f));
        // The shorter 2.6192 strut follows the same top-anchored layout lower down; d5 mirrors it
        // at x 6.8 with zRot negated.
        pelvis.addOrReplaceChild("d3", CubeListBuilder.create()
            .texOffs(495, 139).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.6192f, 0.9f),
            PartPose.offsetAndRotation(-6.8f, 4.5f, -2.5f, -0.1921f, 0.0f, 0.2355f));
        pelvis.addOrReplaceChild("d4", CubeListBuilder.create()
            .texOffs(441, 108).addBox(-0.9f, 0.0f, -0.9f, 1.8f, 6.1474f, 1.8f),
            PartPose.offsetAndRotation(4.5f, -1.0f, -1.0f, -0.2465f, 0.0f, -0.3961f));
        pelvis.addOrReplaceChild("d5", CubeListBuilder.create()
            .texOffs(500, 139).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.6192f, 0.9f),
            PartPose.offsetAndRotation(6.8f, 4.5f, -2.5f, -0.1921f, 0.0f, -0.2355f));

        // The torso pivot (0, 6, 6) lies near the pelvis, and its boxes reach up to y -26.25, so
        // torso.xRot in setupAnim tips the whole upper body about that low point. After the
        // centred boxes, the x < 0 detail boxes come first and the rest repeat them mirrored, e.g.
        // -7.5..-4.5 against 4.5..7.5 and -4.45..-2.95 against 2.95..4.45.
        PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
            .texOffs(244, 118).addBox(-3.25f, -2.5f, -1.0462f, 6.5f, 2.6f, 2.6924f)
            .texOffs(256, 96).addBox(-1.3462f, -2.5f, -2.95f, 2.6924f, 2.6f, 6.5f)
            .texOffs(430, 52).addBox(-4.5f, -9.5f, -3.0f, 9.0f, 7.5f, 6.5f)
            .texOffs(128, 69).addBox(-3.5f, -21.0f, 1.6f, 7.0f, 12.0f, 1.2f)
            .texOffs(331, 31).addBox(-6.5f, -22.0f, 2.6f, 13.0f, 13.0f, 3.4f)
            .texOffs(31, 69).addBox(-4.5f, -19.0f, 5.8f, 9.0f, 11.0f, 2.6f)
            .texOffs(474, 108).addBox(-6.5f, -24.0f, 0.2f, 13.0f, 2.2f, 4.5f)
            .texOffs(344, 0).addBox(-7.5f, -22.5f, -4.2f, 3.0f, 13.5f, 7.0f)
            .texOffs(247, 139).addBox(-7.7f, -25.4f, -2.5042f, 3.4f, 2.4f, 1.4083f)
            .texOffs(419, 118).addBox(-6.7042f, -25.4f, -3.5f, 1.4083f, 2.4f, 3.4f)
            .texOffs(487, 145).addBox(-7.0f, -26.25f, -2.2142f, 2.0f, 0.9f, 0.8284f)
            .texOffs(305, 145).addBox(-6.4142f, -26.25f, -2.8f, 0.8284f, 0.9f, 2.0f)
            .texOffs(220, 118).addBox(-4.45f, -18.2f, -4.9107f, 1.5f, 6.0f, 0.6213f)
            .texOffs(450, 108).addBox(-4.0107f, -18.2f, -5.35f, 0.6213f, 6.0f, 1.5f)
            .texOffs(291, 139).addBox(-4.8f, -19.1f, -5.7f, 2.2f, 1.0f, 2.2f)
            .texOffs(301, 139).addBox(-4.8f, -12.3f, -5.7f, 2.2f, 1.0f, 2.2f)
            .texOffs(333, 145).addBox(-3.175f, -8.775f, -5.975f, 1.15f, 1.15f, 1.15f)
            .texOffs(339, 145).addBox(-4.775f, -7.775f, -5.575f, 1.15f, 1.15f, 1.15f)
            .texOffs(357, 145).addBox(-4.1175f, -10.1175f, -6.1175f, 1.035f, 1.035f, 1.035f)
            .texOffs(363, 145).addBox(-6.3175f, -10.7175f, -5.5175f, 1.035f, 1.035f, 1.035f)
            .texOffs(369, 145).addBox(-2.1175f, -7.9175f, -6.7175f, 1.035f, 1.035f, 1.035f)
            .texOffs(375, 145).addBox(-7.5175f, -20.5175f, -4.7175f, 1.035f, 1.035f, 1.035f)
            .texOffs(7, 150).addBox(-6.96f, -8.96f, -5.66f, 0.92f, 0.92f, 0.92f)
            .texOffs(365, 0).addBox(4.5f, -22.5f, -4.2f, 3.0f, 13.5f, 7.0f)
            .texOffs(258, 139).addBox(4.3f, -25.4f, -2.5042f, 3.4f, 2.4f, 1.4083f)
            .texOffs(430, 118).addBox(5.2958f, -25.4f, -3.5f, 1.4083f, 2.4f, 3.4f)
            .texOffs(494, 145).addBox(5.0f, -26.25f, -2.2142f, 2.0f, 0.9f, 0.8284f)
            .texOffs(312, 145).addBox(5.5858f, -26.25f, -2.8f, 0.8284f, 0.9f, 2.0f)
            .texOffs(226, 118).addBox(2.95f, -18.2f, -4.9107f, 1.5f, 6.0f, 0.6213f)
            .texOffs(456, 108).addBox(3.3893f, -18.2f, -5.35f, 0.6213f, 6.0f, 1.5f)
            .texOffs(311, 139).addBox(2.6f, -19.1f, -5.7f, 2.2f, 1.0f, 2.2f)
            .texOffs(321, 139).addBox(2.6f, -12.3f, -5.7f, 2.2f, 1.0f, 2.2f)
            .texOffs(345, 145).addBox(2.025f, -8.775f, -5.975f, 1.15f, 1.15f, 1.15f)
            .texOffs(351, 145).addBox(3.625f, -7.775f, -5.575f, 1.15f, 1.15f, 1.15f)
            .texOffs(381, 145).addBox(3.0825f, -10.1175f, -6.1175f, 1.035f, 1.035f, 1.035f)
            .texOffs(387, 145).addBox(5.2825f, -10.7175f, -5.5175f, 1.035f, 1.035f, 1.035f)
            .texOffs(393, 145).addBox(1.0825f, -7.9175f, -6.7175f, 1.035f, 1.035f, 1.035f)
            .texOffs(399, 145).addBox(6.4825f, -20.5175f, -4.7175f, 1.035f, 1.035f, 1.035f)
            .texOffs(12, 150).addBox(6.04f, -8.96f, -5.66f, 0.92f, 0.92f, 0.92f),
            PartPose.offsetAndRotation(0.0f, 6.0f, 6.0f, 0.55f, 0.0f, 0.0f));
        // d6's pivot (0, -1.2, 0.3) is the centre of the torso's first crossed pair (y -2.5 + 1.3
        // = -1.2, z -1.0462 + 1.3462 = 0.3), completing that eight-sided base.
        torso.addOrReplaceChild("d6", CubeListBuilder.create()
            .texOffs(264, 118).addBox(-3.25f, -1.3f, -1.3462f, 6.5f, 2.6f, 2.6924f)
            .texOffs(276, 96).addBox(-1.3462f, -1.3f, -3.25f, 2.6924f, 2.6f, 6.5f),
            PartPose.offsetAndRotation(0.0f, -1.2f, 0.3f, 0.0f, 0.7854f, 0.0f));
        // addOrReplaceChild returns the new child's definition, so the chained call puts d8 inside
        // d7 rather than beside it on the torso. d7 pitches π/2 so its pair stands along z, and d8
        // adds the 45° copy about d7's own axis at the same pivot. Every two-step chain below
        // nests the same way.
        torso.addOrReplaceChild("d7", CubeListBuilder.create()
            .texOffs(107, 145).addBox(-2.1f, -0.5f, -0.8698f, 4.2f, 1.0f, 1.7397f)
            .texOffs(393, 118).addBox(-0.8698f, -0.5f, -2.1f, 1.7397f, 1.0f, 4.2f),
            PartPose.offsetAndRotation(0.0f, -6.0f, -3.4f, 1.5708f, 0.0f, 0.0f))
            .addOrReplaceChild("d8", CubeListBuilder.create()
                .texOffs(120, 145).addBox(-2.1f, -0.5f, -0.8698f, 4.2f, 1.0f, 1.7397f)
                .texOffs(406, 118).addBox(-0.8698f, -0.5f, -2.1f, 1.7397f, 1.0f, 4.2f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // Same ring construction as d7/d8, wider and thinner (5.0 by 0.8), placed at z 8.6 on the
        // torso's +z side.
        torso.addOrReplaceChild("d9", CubeListBuilder.create()
            .texOffs(75, 145).addBox(-2.5f, -0.4f, -1.0355f, 5.0f, 0.8f, 2.0711f)
            .texOffs(301, 118).addBox(-1.0355f, -0.4f, -2.5f, 2.0711f, 0.8f, 5.0f),
            PartPose.offsetAndRotation(0.0f, -13.5f, 8.6f, 1.5708f, 0.0f, 0.0f))
            .addOrReplaceChild("d10", CubeListBuilder.create()
                .texOffs(91, 145).addBox(-2.5f, -0.4f, -1.0355f, 5.0f, 0.8f, 2.0711f)
                .texOffs(317, 118).addBox(-1.0355f, -0.4f, -2.5f, 2.0711f, 0.8f, 5.0f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // Centred on the torso pair that starts at x -7.7, y -25.4: x -7.7 + 1.7 = -6.0, y -25.4 +
        // 1.2 = -24.2, z -2.5042 + 0.7042 = -1.8, which matches this pivot. The turned copy
        // completes that octagon, d12 does the same for the smaller pair above, and d29/d30 repeat
        // both at x 6.
        torso.addOrReplaceChild("d11", CubeListBuilder.create()
            .texOffs(269, 139).addBox(-1.7f, -1.2f, -0.7042f, 3.4f, 2.4f, 1.4083f)
            .texOffs(441, 118).addBox(-0.7042f, -1.2f, -1.7f, 1.4083f, 2.4f, 3.4f),
            PartPose.offsetAndRotation(-6.0f, -24.2f, -1.8f, 0.0f, 0.7854f, 0.0f));
        torso.addOrReplaceChild("d12", CubeListBuilder.create()
            .texOffs(501, 145).addBox(-1.0f, -0.45f, -0.4142f, 2.0f, 0.9f, 0.8284f)
            .texOffs(319, 145).addBox(-0.4142f, -0.45f, -1.0f, 0.8284f, 0.9f, 2.0f),
            PartPose.offsetAndRotation(-6.0f, -25.8f, -1.8f, 0.0f, 0.7854f, 0.0f));
        // d13 completes the tall thin pair starting at x -4.45, y -18.2, whose centre is (-4.45 +
        // 0.75, -18.2 + 3.0, -4.9107 + 0.3107) = (-3.7, -15.2, -4.6). d31 is its mirror at x 3.7.
        torso.addOrReplaceChild("d13", CubeListBuilder.create()
            .texOffs(232, 118).addBox(-0.75f, -3.0f, -0.3107f, 1.5f, 6.0f, 0.6213f)
            .texOffs(462, 108).addBox(-0.3107f, -3.0f, -0.75f, 0.6213f, 6.0f, 1.5f),
            PartPose.offsetAndRotation(-3.7f, -15.2f, -4.6f, 0.0f, 0.7854f, 0.0f));
        // Two plates set off the torso with yRot 0.42 and a slight tilt; d32 mirrors it with x,
        // yRot and zRot negated.
        torso.addOrReplaceChild("d14", CubeListBuilder.create()
            .texOffs(276, 69).addBox(-2.4f, -4.8f, -1.6f, 4.8f, 9.6f, 3.2f)
            .texOffs(344, 96).addBox(-1.8f, -4.2f, 1.6f, 3.6f, 8.4f, 1.2f),
            PartPose.offsetAndRotation(-5.8f, -6.5f, -3.0f, 0.05f, 0.42f, -0.08f));
        // d15 through d26 are thin rods hanging from their pivots, each box running from y 0 to
        // its length, and only x and z rotations aim them. d33 through d44 repeat them on the
        // other side with the x offset and zRot negated and the same xRot.
        torso.addOrReplaceChild("d15", CubeListBuilder.create()
            .texOffs(485, 139).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 2.49f, 1.0f),
            PartPose.offsetAndRotation(-1.2f, -10.0f, -4.4f, -0.4133f, 0.0f, 0.661f));
        torso.addOrReplaceChild("d16", CubeListBuilder.create()
            .texOffs(405, 145).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 1.9287f, 1.0f),
            PartPose.offsetAndRotation(-2.6f, -8.2f, -5.4f, 0.2089f, 0.0f, 1.0122f));
        torso.addOrReplaceChild("d17", CubeListBuilder.create()
            .texOffs(101, 139).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 3.1875f, 1.0f),
            PartPose.offsetAndRotation(-4.2f, -7.2f, -5.0f, 0.1258f, 0.0f, 0.3218f));
        torso.addOrReplaceChild("d18", CubeListBuilder.create()
            .texOffs(505, 139).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.6608f, 0.9f),
            PartPose.offsetAndRotation(-2.0f, -11.0f, -4.0f, -0.6451f, 0.0f, 0.852f));
        torso.addOrReplaceChild("d19", CubeListBuilder.create()
            .texOffs(0, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.358f, 0.9f),
            PartPose.offsetAndRotation(-3.6f, -9.6f, -5.6f, 0.2573f, 0.0f, 1.837f));
        torso.addOrReplaceChild("d20", CubeListBuilder.create()
            .texOffs(5, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.048f, 0.9f),
            PartPose.offsetAndRotation(-5.8f, -10.2f, -5.0f, 0.4047f, 0.0f, 2.5338f));
        torso.addOrReplaceChild("d21", CubeListBuilder.create()
            .texOffs(10, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.8983f, 0.9f),
            PartPose.offsetAndRotation(-0.6f, -9.6f, -4.6f, -0.5848f, 0.0f, 0.4266f));
        torso.addOrReplaceChild("d22", CubeListBuilder.create()
            .texOffs(15, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.2891f, 0.9f),
            PartPose.offsetAndRotation(-1.6f, -7.4f, -6.2f, 0.0875f, 0.0f, 0.661f));
        torso.addOrReplaceChild("d23", CubeListBuilder.create()
            .texOffs(20, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.5377f, 0.9f),
            PartPose.offsetAndRotation(-5.0f, -21.0f, -3.0f, -0.4925f, 0.0f, 1.1071f));
        torso.addOrReplaceChild("d24", CubeListBuilder.create()
            .texOffs(111, 139).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.2573f, 0.9f),
            PartPose.offsetAndRotation(-7.0f, -20.0f, -4.2f, 0.1853f, 0.0f, 0.6747f));
        torso.addOrReplaceChild("d25", CubeListBuilder.create()
            .texOffs(55, 145).addBox(-0.4f, 0.0f, -0.4f, 0.8f, 2.4698f, 0.8f),
            PartPose.offsetAndRotation(-4.4f, -9.0f, -4.0f, -0.5074f, 0.0f, 1.3371f));
        torso.addOrReplaceChild("d26", CubeListBuilder.create()
            .texOffs(60, 145).addBox(-0.4f, 0.0f, -0.4f, 0.8f, 2.9614f, 0.8f),
            PartPose.offsetAndRotation(-6.5f, -8.5f, -5.2f, 0.204f, 0.0f, 2.3318f));
        // zRot π/2 lays the crossed pair on its side against the torso's flank at x -8, and d28,
        // nested inside, adds the 45° copy. d45/d46 repeat it at x 8.
        torso.addOrReplaceChild("d27", CubeListBuilder.create()
            .texOffs(273, 145).addBox(-1.2f, -0.6f, -0.4971f, 2.4f, 1.2f, 0.9941f)
            .texOffs(371, 139).addBox(-0.4971f, -0.6f, -1.2f, 0.9941f, 1.2f, 2.4f),
            PartPose.offsetAndRotation(-8.0f, -15.0f, -1.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d28", CubeListBuilder.create()
                .texOffs(281, 145).addBox(-1.2f, -0.6f, -0.4971f, 2.4f, 1.2f, 0.9941f)
                .texOffs(379, 139).addBox(-0.4971f, -0.6f, -1.2f, 0.9941f, 1.2f, 2.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        torso.addOrReplaceChild("d29", CubeListBuilder.create()
            .texOffs(280, 139).addBox(-1.7f, -1.2f, -0.7042f, 3.4f, 2.4f, 1.4083f)
            .texOffs(452, 118).addBox(-0.7042f, -1.2f, -1.7f, 1.4083f, 2.4f, 3.4f),
            PartPose.offsetAndRotation(6.0f, -24.2f, -1.8f, 0.0f, 0.7854f, 0.0f));
        torso.addOrReplaceChild("d30", CubeListBuilder.create()
            .texOffs(0, 150).addBox(-1.0f, -0.45f, -0.4142f, 2.0f, 0.9f, 0.8284f)
            .texOffs(326, 145).addBox(-0.4142f, -0.45f, -1.0f, 0.8284f, 0.9f, 2.0f),
            PartPose.offsetAndRotation(6.0f, -25.8f, -1.8f, 0.0f, 0.7854f, 0.0f));
        torso.addOrReplaceChild("d31", CubeListBuilder.create()
            .texOffs(238, 118).addBox(-0.75f, -3.0f, -0.3107f, 1.5f, 6.0f, 0.6213f)
            .texOffs(468, 108).addBox(-0.3107f, -3.0f, -0.75f, 0.6213f, 6.0f, 1.5f),
            PartPose.offsetAndRotation(3.7f, -15.2f, -4.6f, 0.0f, 0.7854f, 0.0f));
        torso.addOrReplaceChild("d32", CubeListBuilder.create()
            .texOffs(293, 69).addBox(-2.4f, -4.8f, -1.6f, 4.8f, 9.6f, 3.2f)
            .texOffs(355, 96).addBox(-1.8f, -4.2f, 1.6f, 3.6f, 8.4f, 1.2f),
            PartPose.offsetAndRotation(5.8f, -6.5f, -3.0f, 0.05f, -0.42f, 0.08f));
        torso.addOrReplaceChild("d33", CubeListBuilder.create()
            .texOffs(490, 139).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 2.49f, 1.0f),
            PartPose.offsetAndRotation(1.2f, -10.0f, -4.4f, -0.4133f, 0.0f, -0.661f));
        torso.addOrReplaceChild("d34", CubeListBuilder.create()
            .texOffs(410, 145).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 1.9287f, 1.0f),
            PartPose.offsetAndRotation(2.6f, -8.2f, -5.4f, 0.2089f, 0.0f, -1.0122f));
        torso.addOrReplaceChild("d35", CubeListBuilder.create()
            .texOffs(106, 139).addBox(-0.5f, 0.0f, -0.5f, 1.0f, 3.1875f, 1.0f),
            PartPose.offsetAndRotation(4.2f, -7.2f, -5.0f, 0.1258f, 0.0f, -0.3218f));
        torso.addOrReplaceChild("d36", CubeListBuilder.create()
            .texOffs(25, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.6608f, 0.9f),
            PartPose.offsetAndRotation(2.0f, -11.0f, -4.0f, -0.6451f, 0.0f, -0.852f));
        torso.addOrReplaceChild("d37", CubeListBuilder.create()
            .texOffs(30, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.358f, 0.9f),
            PartPose.offsetAndRotation(3.6f, -9.6f, -5.6f, 0.2573f, 0.0f, -1.837f));
        torso.addOrReplaceChild("d38", CubeListBuilder.create()
            .texOffs(35, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.048f, 0.9f),
            PartPose.offsetAndRotation(5.8f, -10.2f, -5.0f, 0.4047f, 0.0f, -2.5338f));
        torso.addOrReplaceChild("d39", CubeListBuilder.create()
            .texOffs(40, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.8983f, 0.9f),
            PartPose.offsetAndRotation(0.6f, -9.6f, -4.6f, -0.5848f, 0.0f, -0.4266f));
        torso.addOrReplaceChild("d40", CubeListBuilder.create()
            .texOffs(45, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.2891f, 0.9f),
            PartPose.offsetAndRotation(1.6f, -7.4f, -6.2f, 0.0875f, 0.0f, -0.661f));
        torso.addOrReplaceChild("d41", CubeListBuilder.create()
            .texOffs(50, 145).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 2.5377f, 0.9f),
            PartPose.offsetAndRotation(5.0f, -21.0f, -3.0f, -0.4925f, 0.0f, -1.1071f));
        torso.addOrReplaceChild("d42", CubeListBuilder.create()
            .texOffs(116, 139).addBox(-0.45f, 0.0f, -0.45f, 0.9f, 3.2573f, 0.9f),
            PartPose.offsetAndRotation(7.0f, -20.0f, -4.2f, 0.1853f, 0.0f, -0.6747f));
        torso.addOrReplaceChild("d43", CubeListBuilder.create()
            .texOffs(65, 145).addBox(-0.4f, 0.0f, -0.4f, 0.8f, 2.4698f, 0.8f),
            PartPose.offsetAndRotation(4.4f, -9.0f, -4.0f, -0.5074f, 0.0f, -1.3371f));
        torso.addOrReplaceChild("d44", CubeListBuilder.create()
            .texOffs(70, 145).addBox(-0.4f, 0.0f, -0.4f, 0.8f, 2.9614f, 0.8f),
            PartPose.offsetAndRotation(6.5f, -8.5f, -5.2f, 0.204f, 0.0f, -2.3318f));
        torso.addOrReplaceChild("d45", CubeListBuilder.create()
            .texOffs(289, 145).addBox(-1.2f, -0.6f, -0.4971f, 2.4f, 1.2f, 0.9941f)
            .texOffs(387, 139).addBox(-0.4971f, -0.6f, -1.2f, 0.9941f, 1.2f, 2.4f),
            PartPose.offsetAndRotation(8.0f, -15.0f, -1.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d46", CubeListBuilder.create()
                .texOffs(297, 145).addBox(-1.2f, -0.6f, -0.4971f, 2.4f, 1.2f, 0.9941f)
                .texOffs(395, 139).addBox(-0.4971f, -0.6f, -1.2f, 0.9941f, 1.2f, 2.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));

        // ---- right arm ----
        PartDefinition ra = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
            .texOffs(138, 0).addBox(-11.0f, -5.3f, -6.0f, 14.0f, 6.6f, 14.0f)
            .texOffs(56, 0).addBox(-6.8f, -9.5f, -6.0f, 5.6f, 15.0f, 14.0f)
            .texOffs(262, 108).addBox(-7.22f, -5.72f, -6.6f, 6.44f, 7.44f, 0.6f)
            .texOffs(467, 126).addBox(-8.75f, -9.8f, -6.7f, 9.5f, 1.6f, 2.6f)
            .texOffs(132, 52).addBox(-11.5f, -6.0f, -3.0f, 1.2f, 8.0f, 8.0f)
            .texOffs(0, 118).addBox(-9.75f, -11.7f, -0.3817f, 11.5f, 2.2f, 4.7635f)
            .texOffs(294, 52).addBox(-6.3817f, -11.7f, -3.75f, 4.7635f, 2.2f, 11.5f)
            .texOffs(363, 126).addBox(-8.3f, -13.0f, 0.2189f, 8.6f, 1.4f, 3.5622f)
            .texOffs(106, 96).addBox(-5.7811f, -13.0f, -2.3f, 3.5622f, 1.4f, 8.6f)
            .texOffs(171, 139).addBox(-7.1f, -14.1f, 0.7159f, 6.2f, 1.2f, 2.5681f)
            .texOffs(308, 108).addBox(-5.2841f, -14.1f, -1.1f, 2.5681f, 1.2f, 6.2f)
            .texOffs(415, 145).addBox(-5.5f, -14.55f, 1.3787f, 3.0f, 0.5f, 1.2426f)
            .texOffs(331, 139).addBox(-4.6213f, -14.55f, 0.5f, 1.2426f, 0.5f, 3.0f),
            PartPose.offsetAndRotation(-10.5f, -14.0f, -1.5f, 0.12f, 0.3f, -0.1f));
        // Four equal boxes, 5.9397 square and 14 deep. Their centres sit about 4.33 from the
        // pivot, a quarter turn apart (e.g. 1.3435 + 2.9699 = 4.3134 and -2.6163 + 2.9699 =
        // 0.3536). The 45° roll about z sets them diagonally around the part's z axis.
        ra.addOrReplaceChild("d47", CubeListBuilder.create()
            .texOffs(386, 0).addBox(1.3435f, -2.6163f, -7.0f, 5.9397f, 5.9397f, 14.0f)
            .texOffs(427, 0).addBox(-3.3234f, -7.2832f, -7.0f, 5.9397f, 5.9397f, 14.0f)
            .texOffs(468, 0).addBox(-2.6163f, 1.3435f, -7.0f, 5.9397f, 5.9397f, 14.0f)
            .texOffs(0, 31).addBox(-7.2832f, -3.3234f, -7.0f, 5.9397f, 5.9397f, 14.0f),
            PartPose.offsetAndRotation(-4.0f, -2.0f, 1.0f, 0.0f, 0.0f, 0.7854f));
        // d48 to d51 are the 45° partners of right_arm's stacked crossed pairs. For the first, the
        // centre is x -9.75 + 5.75 = -4.0, y -11.7 + 1.1 = -10.6, z -0.3817 + 2.3817 = 2.0, which
        // is this pivot. The later ones sit at y -12.3, -13.5 and -14.3 as the pairs narrow toward
        // the top.
        ra.addOrReplaceChild("d48", CubeListBuilder.create()
            .texOffs(34, 118).addBox(-5.75f, -1.1f, -2.3817f, 11.5f, 2.2f, 4.7635f)
            .texOffs(328, 52).addBox(-2.3817f, -1.1f, -5.75f, 4.7635f, 2.2f, 11.5f),
            PartPose.offsetAndRotation(-4.0f, -10.6f, 2.0f, 0.0f, 0.7854f, 0.0f));
        ra.addOrReplaceChild("d49", CubeListBuilder.create()
            .texOffs(389, 126).addBox(-4.3f, -0.7f, -1.7811f, 8.6f, 1.4f, 3.5622f)
            .texOffs(132, 96).addBox(-1.7811f, -0.7f, -4.3f, 3.5622f, 1.4f, 8.6f),
            PartPose.offsetAndRotation(-4.0f, -12.3f, 2.0f, 0.0f, 0.7854f, 0.0f));
        ra.addOrReplaceChild("d50", CubeListBuilder.create()
            .texOffs(190, 139).addBox(-3.1f, -0.6f, -1.2841f, 6.2f, 1.2f, 2.5681f)
            .texOffs(327, 108).addBox(-1.2841f, -0.6f, -3.1f, 2.5681f, 1.2f, 6.2f),
            PartPose.offsetAndRotation(-4.0f, -13.5f, 2.0f, 0.0f, 0.7854f, 0.0f));
        ra.addOrReplaceChild("d51", CubeListBuilder.create()
            .texOffs(425, 145).addBox(-1.5f, -0.25f, -0.6213f, 3.0f, 0.5f, 1.2426f)
            .texOffs(341, 139).addBox(-0.6213f, -0.25f, -1.5f, 1.2426f, 0.5f, 3.0f),
            PartPose.offsetAndRotation(-4.0f, -14.3f, 2.0f, 0.0f, 0.7854f, 0.0f));
        // The rolled-ring construction again, at x 3.6 on the side of right_arm toward the
        // centreline. d80/d81 use x -3.6 on the left arm.
        ra.addOrReplaceChild("d52", CubeListBuilder.create()
            .texOffs(360, 133).addBox(-3.0f, -1.2f, -1.2426f, 6.0f, 2.4f, 2.4853f)
            .texOffs(190, 108).addBox(-1.2426f, -1.2f, -3.0f, 2.4853f, 2.4f, 6.0f),
            PartPose.offsetAndRotation(3.6f, 0.0f, 1.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d53", CubeListBuilder.create()
                .texOffs(378, 133).addBox(-3.0f, -1.2f, -1.2426f, 6.0f, 2.4f, 2.4853f)
                .texOffs(208, 108).addBox(-1.2426f, -1.2f, -3.0f, 2.4853f, 2.4f, 6.0f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // right_upper hangs from (-4, 5.2, 0.5) in right_arm space, pitched -0.72. Its rings
        // repeat every 1.35 units (y 0.4, 1.75, 3.1 ...) and alternate 9.4 and 8.0 wide. d55 to
        // d60 add each ring's 45° partner at the ring centre, e.g. 0.4 + 0.4 = 0.8 for d55.
        PartDefinition rau = ra.addOrReplaceChild("right_upper", CubeListBuilder.create()
            .texOffs(0, 96).addBox(-2.9f, 0.0f, -1.2012f, 5.8f, 8.0f, 2.4024f)
            .texOffs(56, 69).addBox(-1.2012f, 0.0f, -2.9f, 2.4024f, 8.0f, 5.8f)
            .texOffs(27, 126).addBox(-4.7f, 0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(0, 84).addBox(-1.9468f, 0.4f, -4.7f, 3.8936f, 0.8f, 9.4f)
            .texOffs(26, 133).addBox(-4.0f, 1.75f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(366, 96).addBox(-1.6569f, 1.75f, -4.0f, 3.3137f, 0.8f, 8.0f)
            .texOffs(55, 126).addBox(-4.7f, 3.1f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(28, 84).addBox(-1.9468f, 3.1f, -4.7f, 3.8936f, 0.8f, 9.4f)
            .texOffs(50, 133).addBox(-4.0f, 4.45f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(390, 96).addBox(-1.6569f, 4.45f, -4.0f, 3.3137f, 0.8f, 8.0f)
            .texOffs(83, 126).addBox(-4.7f, 5.8f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(56, 84).addBox(-1.9468f, 5.8f, -4.7f, 3.8936f, 0.8f, 9.4f)
            .texOffs(74, 133).addBox(-4.0f, 7.15f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(414, 96).addBox(-1.6569f, 7.15f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(-4.0f, 5.2f, 0.5f, -0.72f, 0.0f, 0.1f));
        // Centred on the 8-tall core pair (0 + 8 / 2 = 4) rather than on a ring.
        rau.addOrReplaceChild("d54", CubeListBuilder.create()
            .texOffs(18, 96).addBox(-2.9f, -4.0f, -1.2012f, 5.8f, 8.0f, 2.4024f)
            .texOffs(74, 69).addBox(-1.2012f, -4.0f, -2.9f, 2.4024f, 8.0f, 5.8f),
            PartPose.offsetAndRotation(0.0f, 4.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rau.addOrReplaceChild("d55", CubeListBuilder.create()
            .texOffs(111, 126).addBox(-4.7f, -0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(84, 84).addBox(-1.9468f, -0.4f, -4.7f, 3.8936f, 0.8f, 9.4f),
            PartPose.offsetAndRotation(0.0f, 0.8f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rau.addOrReplaceChild("d56", CubeListBuilder.create()
            .texOffs(98, 133).addBox(-4.0f, -0.4f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(438, 96).addBox(-1.6569f, -0.4f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(0.0f, 2.15f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rau.addOrReplaceChild("d57", CubeListBuilder.create()
            .texOffs(139, 126).addBox(-4.7f, -0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(112, 84).addBox(-1.9468f, -0.4f, -4.7f, 3.8936f, 0.8f, 9.4f),
            PartPose.offsetAndRotation(0.0f, 3.5f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rau.addOrReplaceChild("d58", CubeListBuilder.create()
            .texOffs(122, 133).addBox(-4.0f, -0.4f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(462, 96).addBox(-1.6569f, -0.4f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(0.0f, 4.85f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rau.addOrReplaceChild("d59", CubeListBuilder.create()
            .texOffs(167, 126).addBox(-4.7f, -0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(140, 84).addBox(-1.9468f, -0.4f, -4.7f, 3.8936f, 0.8f, 9.4f),
            PartPose.offsetAndRotation(0.0f, 6.2f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rau.addOrReplaceChild("d60", CubeListBuilder.create()
            .texOffs(146, 133).addBox(-4.0f, -0.4f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(486, 96).addBox(-1.6569f, -0.4f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(0.0f, 7.55f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // The forearm pivot at y 8.2 sits just past the end of the 8-long upper core, and
        // setupAnim's fore rotations turn about this point. The 21-long core runs down its y axis
        // to where the hand attaches.
        PartDefinition raf = rau.addOrReplaceChild("right_fore", CubeListBuilder.create()
            .texOffs(252, 0).addBox(-6.75f, 4.6f, -4.5f, 13.5f, 11.8f, 9.0f)
            .texOffs(0, 0).addBox(-2.15f, 0.0f, -4.5f, 4.3f, 21.0f, 9.0f)
            .texOffs(180, 69).addBox(-2.61f, 4.14f, -5.0f, 5.22f, 12.72f, 0.5f)
            .texOffs(249, 31).addBox(-7.3f, 4.5f, -2.5f, 14.6f, 12.0f, 5.0f),
            PartPose.offsetAndRotation(0.0f, 8.2f, -0.5f, -0.1f, 0.3f, -0.1f));
        // Same four-box layout as d47, scaled to 6.5054 and centred at y 10.5 on the forearm.
        raf.addOrReplaceChild("d61", CubeListBuilder.create()
            .texOffs(365, 31).addBox(2.4395f, -0.601f, -4.5f, 6.5054f, 6.5054f, 9.0f)
            .texOffs(398, 31).addBox(-5.9043f, -8.9449f, -4.5f, 6.5054f, 6.5054f, 9.0f)
            .texOffs(431, 31).addBox(-0.601f, 2.4395f, -4.5f, 6.5054f, 6.5054f, 9.0f)
            .texOffs(464, 31).addBox(-8.9449f, -5.9043f, -4.5f, 6.5054f, 6.5054f, 9.0f),
            PartPose.offsetAndRotation(0.0f, 10.5f, 0.0f, 0.0f, 0.0f, 0.7854f));
        // d62/d63 and d64/d65 put small rolled rings at y 5 and y 16, at x -7.7, just beyond the
        // 7.3 half-width of the forearm's widest box.
        raf.addOrReplaceChild("d62", CubeListBuilder.create()
            .texOffs(185, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
            .texOffs(13, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
            PartPose.offsetAndRotation(-7.7f, 5.0f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d63", CubeListBuilder.create()
                .texOffs(196, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
                .texOffs(24, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        raf.addOrReplaceChild("d64", CubeListBuilder.create()
            .texOffs(207, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
            .texOffs(35, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
            PartPose.offsetAndRotation(-7.7f, 16.0f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d65", CubeListBuilder.create()
                .texOffs(218, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
                .texOffs(46, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // Rolled π/2 about z, so the pair's 9-long axis runs along x across the forearm at y 0.6.
        raf.addOrReplaceChild("d66", CubeListBuilder.create()
            .texOffs(413, 69).addBox(-3.25f, -4.5f, -1.3462f, 6.5f, 9.0f, 2.6924f)
            .texOffs(172, 52).addBox(-1.3462f, -4.5f, -3.25f, 2.6924f, 9.0f, 6.5f),
            PartPose.offsetAndRotation(0.0f, 0.6f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d67", CubeListBuilder.create()
                .texOffs(433, 69).addBox(-3.25f, -4.5f, -1.3462f, 6.5f, 9.0f, 2.6924f)
                .texOffs(192, 52).addBox(-1.3462f, -4.5f, -3.25f, 2.6924f, 9.0f, 6.5f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // The hand pivot at y 20.6 is 0.4 short of the end of the 21-long core, and the hand is
        // pitched 0.4. The fingers and thumb hang from it.
        PartDefinition rah = raf.addOrReplaceChild("right_hand", CubeListBuilder.create()
            .texOffs(345, 69).addBox(-4.6f, -1.0f, -3.8f, 9.2f, 4.0f, 7.2f)
            .texOffs(121, 139).addBox(-5.0f, 1.6f, -4.6f, 10.0f, 1.8f, 2.0f),
            PartPose.offsetAndRotation(0.0f, 20.6f, -0.6f, 0.4f, 0.0f, 0.0f));
        // Three segments nest as finger0, d68, d69. Each starts at the previous one's tip (4.2,
        // then 3.4, down its y axis) with its own bend (0.95, then 0.55), so an xRot added to
        // finger0 by curlFingers swings the whole finger. finger0 and finger2 splay by zRot -0.12
        // and 0.12.
        rah.addOrReplaceChild("right_finger0", CubeListBuilder.create()
            .texOffs(136, 118).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 4.2f, 2.3f),
            PartPose.offsetAndRotation(-3.1f, 2.8f, -3.6f, -0.55f, 0.0f, -0.12f))
            .addOrReplaceChild("d68", CubeListBuilder.create()
                .texOffs(483, 118).addBox(-0.95f, 0.0f, -0.95f, 1.9f, 3.4f, 1.9f),
                PartPose.offsetAndRotation(0.0f, 4.2f, 0.0f, 0.95f, 0.0f, 0.0f))
            .addOrReplaceChild("d69", CubeListBuilder.create()
                .texOffs(449, 139).addBox(-0.6f, 0.0f, -0.75f, 1.2f, 2.6f, 1.2f),
                PartPose.offsetAndRotation(0.0f, 3.4f, 0.0f, 0.55f, 0.0f, 0.0f));
        rah.addOrReplaceChild("right_finger1", CubeListBuilder.create()
            .texOffs(147, 118).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 4.2f, 2.3f),
            PartPose.offsetAndRotation(0.0f, 2.8f, -3.6f, -0.55f, 0.0f, 0.0f))
            .addOrReplaceChild("d70", CubeListBuilder.create()
                .texOffs(492, 118).addBox(-0.95f, 0.0f, -0.95f, 1.9f, 3.4f, 1.9f),
                PartPose.offsetAndRotation(0.0f, 4.2f, 0.0f, 0.95f, 0.0f, 0.0f))
            .addOrReplaceChild("d71", CubeListBuilder.create()
                .texOffs(455, 139).addBox(-0.6f, 0.0f, -0.75f, 1.2f, 2.6f, 1.2f),
                PartPose.offsetAndRotation(0.0f, 3.4f, 0.0f, 0.55f, 0.0f, 0.0f));
        rah.addOrReplaceChild("right_finger2", CubeListBuilder.create()
            .texOffs(158, 118).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 4.2f, 2.3f),
            PartPose.offsetAndRotation(3.1f, 2.8f, -3.6f, -0.55f, 0.0f, 0.12f))
            .addOrReplaceChild("d72", CubeListBuilder.create()
                .texOffs(501, 118).addBox(-0.95f, 0.0f, -0.95f, 1.9f, 3.4f, 1.9f),
                PartPose.offsetAndRotation(0.0f, 4.2f, 0.0f, 0.95f, 0.0f, 0.0f))
            .addOrReplaceChild("d73", CubeListBuilder.create()
                .texOffs(461, 139).addBox(-0.6f, 0.0f, -0.75f, 1.2f, 2.6f, 1.2f),
                PartPose.offsetAndRotation(0.0f, 3.4f, 0.0f, 0.55f, 0.0f, 0.0f));
        // The thumb sits at x 4.4 with zRot 0.7. It is not in rightFingers, so no animation step
        // moves it.
        rah.addOrReplaceChild("right_thumb", CubeListBuilder.create()
            .texOffs(463, 118).addBox(-1.1f, 0.0f, -1.1f, 2.2f, 3.6f, 2.2f),
            PartPose.offsetAndRotation(4.4f, 2.2f, -1.0f, -0.2f, 0.0f, 0.7f))
            .addOrReplaceChild("d74", CubeListBuilder.create()
                .texOffs(435, 139).addBox(-0.7f, 0.0f, -0.8f, 1.4f, 2.6f, 1.4f),
                PartPose.offsetAndRotation(0.0f, 3.6f, 0.0f, 0.6f, 0.0f, 0.0f));

        // ---- left arm (mirrored) ----
        PartDefinition la = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
            .texOffs(195, 0).addBox(-3.0f, -5.3f, -6.0f, 14.0f, 6.6f, 14.0f)
            .texOffs(97, 0).addBox(1.2f, -9.5f, -6.0f, 5.6f, 15.0f, 14.0f)
            .texOffs(278, 108).addBox(0.78f, -5.72f, -6.6f, 6.44f, 7.44f, 0.6f)
            .texOffs(0, 133).addBox(-0.75f, -9.8f, -6.7f, 9.5f, 1.6f, 2.6f)
            .texOffs(152, 52).addBox(10.3f, -6.0f, -3.0f, 1.2f, 8.0f, 8.0f)
            .texOffs(68, 118).addBox(-1.75f, -11.7f, -0.3817f, 11.5f, 2.2f, 4.7635f)
            .texOffs(362, 52).addBox(1.6183f, -11.7f, -3.75f, 4.7635f, 2.2f, 11.5f)
            .texOffs(415, 126).addBox(-0.3f, -13.0f, 0.2189f, 8.6f, 1.4f, 3.5622f)
            .texOffs(158, 96).addBox(2.2189f, -13.0f, -2.3f, 3.5622f, 1.4f, 8.6f)
            .texOffs(209, 139).addBox(0.9f, -14.1f, 0.7159f, 6.2f, 1.2f, 2.5681f)
            .texOffs(346, 108).addBox(2.7159f, -14.1f, -1.1f, 2.5681f, 1.2f, 6.2f)
            .texOffs(435, 145).addBox(2.5f, -14.55f, 1.3787f, 3.0f, 0.5f, 1.2426f)
            .texOffs(351, 139).addBox(3.3787f, -14.55f, 0.5f, 1.2426f, 0.5f, 3.0f),
            PartPose.offsetAndRotation(10.5f, -14.0f, -1.5f, 0.12f, -0.3f, 0.1f));
        // Copies d47's boxes unchanged and moves only the pivot to x 4. The rest of the left arm
        // repeats the right with x offsets, yRot and zRot negated and new texture offsets.
        la.addOrReplaceChild("d75", CubeListBuilder.create()
            .texOffs(41, 31).addBox(1.3435f, -2.6163f, -7.0f, 5.9397f, 5.9397f, 14.0f)
            .texOffs(82, 31).addBox(-3.3234f, -7.2832f, -7.0f, 5.9397f, 5.9397f, 14.0f)
            .texOffs(123, 31).addBox(-2.6163f, 1.3435f, -7.0f, 5.9397f, 5.9397f, 14.0f)
            .texOffs(164, 31).addBox(-7.2832f, -3.3234f, -7.0f, 5.9397f, 5.9397f, 14.0f),
            PartPose.offsetAndRotation(4.0f, -2.0f, 1.0f, 0.0f, 0.0f, 0.7854f));
        la.addOrReplaceChild("d76", CubeListBuilder.create()
            .texOffs(102, 118).addBox(-5.75f, -1.1f, -2.3817f, 11.5f, 2.2f, 4.7635f)
            .texOffs(396, 52).addBox(-2.3817f, -1.1f, -5.75f, 4.7635f, 2.2f, 11.5f),
            PartPose.offsetAndRotation(4.0f, -10.6f, 2.0f, 0.0f, 0.7854f, 0.0f));
        la.addOrReplaceChild("d77", CubeListBuilder.create()
            .texOffs(441, 126).addBox(-4.3f, -0.7f, -1.7811f, 8.6f, 1.4f, 3.5622f)
            .texOffs(184, 96).addBox(-1.7811f, -0.7f, -4.3f, 3.5622f, 1.4f, 8.6f),
            PartPose.offsetAndRotation(4.0f, -12.3f, 2.0f, 0.0f, 0.7854f, 0.0f));
        la.addOrReplaceChild("d78", CubeListBuilder.create()
            .texOffs(228, 139).addBox(-3.1f, -0.6f, -1.2841f, 6.2f, 1.2f, 2.5681f)
            .texOffs(365, 108).addBox(-1.2841f, -0.6f, -3.1f, 2.5681f, 1.2f, 6.2f),
            PartPose.offsetAndRotation(4.0f, -13.5f, 2.0f, 0.0f, 0.7854f, 0.0f));
        la.addOrReplaceChild("d79", CubeListBuilder.create()
            .texOffs(445, 145).addBox(-1.5f, -0.25f, -0.6213f, 3.0f, 0.5f, 1.2426f)
            .texOffs(361, 139).addBox(-0.6213f, -0.25f, -1.5f, 1.2426f, 0.5f, 3.0f),
            PartPose.offsetAndRotation(4.0f, -14.3f, 2.0f, 0.0f, 0.7854f, 0.0f));
        la.addOrReplaceChild("d80", CubeListBuilder.create()
            .texOffs(396, 133).addBox(-3.0f, -1.2f, -1.2426f, 6.0f, 2.4f, 2.4853f)
            .texOffs(226, 108).addBox(-1.2426f, -1.2f, -3.0f, 2.4853f, 2.4f, 6.0f),
            PartPose.offsetAndRotation(-3.6f, 0.0f, 1.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d81", CubeListBuilder.create()
                .texOffs(414, 133).addBox(-3.0f, -1.2f, -1.2426f, 6.0f, 2.4f, 2.4853f)
                .texOffs(244, 108).addBox(-1.2426f, -1.2f, -3.0f, 2.4853f, 2.4f, 6.0f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // Mirrors right_upper with zRot -0.1 instead of 0.1; the rings and their partners d82 to
        // d88 keep the same coordinates.
        PartDefinition lau = la.addOrReplaceChild("left_upper", CubeListBuilder.create()
            .texOffs(36, 96).addBox(-2.9f, 0.0f, -1.2012f, 5.8f, 8.0f, 2.4024f)
            .texOffs(92, 69).addBox(-1.2012f, 0.0f, -2.9f, 2.4024f, 8.0f, 5.8f)
            .texOffs(195, 126).addBox(-4.7f, 0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(168, 84).addBox(-1.9468f, 0.4f, -4.7f, 3.8936f, 0.8f, 9.4f)
            .texOffs(170, 133).addBox(-4.0f, 1.75f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(0, 108).addBox(-1.6569f, 1.75f, -4.0f, 3.3137f, 0.8f, 8.0f)
            .texOffs(223, 126).addBox(-4.7f, 3.1f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(196, 84).addBox(-1.9468f, 3.1f, -4.7f, 3.8936f, 0.8f, 9.4f)
            .texOffs(194, 133).addBox(-4.0f, 4.45f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(24, 108).addBox(-1.6569f, 4.45f, -4.0f, 3.3137f, 0.8f, 8.0f)
            .texOffs(251, 126).addBox(-4.7f, 5.8f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(224, 84).addBox(-1.9468f, 5.8f, -4.7f, 3.8936f, 0.8f, 9.4f)
            .texOffs(218, 133).addBox(-4.0f, 7.15f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(48, 108).addBox(-1.6569f, 7.15f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(4.0f, 5.2f, 0.5f, -0.72f, 0.0f, -0.1f));
        lau.addOrReplaceChild("d82", CubeListBuilder.create()
            .texOffs(54, 96).addBox(-2.9f, -4.0f, -1.2012f, 5.8f, 8.0f, 2.4024f)
            .texOffs(110, 69).addBox(-1.2012f, -4.0f, -2.9f, 2.4024f, 8.0f, 5.8f),
            PartPose.offsetAndRotation(0.0f, 4.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        lau.addOrReplaceChild("d83", CubeListBuilder.create()
            .texOffs(279, 126).addBox(-4.7f, -0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(252, 84).addBox(-1.9468f, -0.4f, -4.7f, 3.8936f, 0.8f, 9.4f),
            PartPose.offsetAndRotation(0.0f, 0.8f, 0.0f, 0.0f, 0.7854f, 0.0f));
        lau.addOrReplaceChild("d84", CubeListBuilder.create()
            .texOffs(242, 133).addBox(-4.0f, -0.4f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(72, 108).addBox(-1.6569f, -0.4f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(0.0f, 2.15f, 0.0f, 0.0f, 0.7854f, 0.0f));
        lau.addOrReplaceChild("d85", CubeListBuilder.create()
            .texOffs(307, 126).addBox(-4.7f, -0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(280, 84).addBox(-1.9468f, -0.4f, -4.7f, 3.8936f, 0.8f, 9.4f),
            PartPose.offsetAndRotation(0.0f, 3.5f, 0.0f, 0.0f, 0.7854f, 0.0f));
        lau.addOrReplaceChild("d86", CubeListBuilder.create()
            .texOffs(266, 133).addBox(-4.0f, -0.4f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(96, 108).addBox(-1.6569f, -0.4f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(0.0f, 4.85f, 0.0f, 0.0f, 0.7854f, 0.0f));
        lau.addOrReplaceChild("d87", CubeListBuilder.create()
            .texOffs(335, 126).addBox(-4.7f, -0.4f, -1.9468f, 9.4f, 0.8f, 3.8936f)
            .texOffs(308, 84).addBox(-1.9468f, -0.4f, -4.7f, 3.8936f, 0.8f, 9.4f),
            PartPose.offsetAndRotation(0.0f, 6.2f, 0.0f, 0.0f, 0.7854f, 0.0f));
        lau.addOrReplaceChild("d88", CubeListBuilder.create()
            .texOffs(290, 133).addBox(-4.0f, -0.4f, -1.6569f, 8.0f, 0.8f, 3.3137f)
            .texOffs(120, 108).addBox(-1.6569f, -0.4f, -4.0f, 3.3137f, 0.8f, 8.0f),
            PartPose.offsetAndRotation(0.0f, 7.55f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // yRot -0.3 and zRot 0.1 mirror the right forearm's 0.3 and -0.1.
        PartDefinition laf = lau.addOrReplaceChild("left_fore", CubeListBuilder.create()
            .texOffs(298, 0).addBox(-6.75f, 4.6f, -4.5f, 13.5f, 11.8f, 9.0f)
            .texOffs(28, 0).addBox(-2.15f, 0.0f, -4.5f, 4.3f, 21.0f, 9.0f)
            .texOffs(193, 69).addBox(-2.61f, 4.14f, -5.0f, 5.22f, 12.72f, 0.5f)
            .texOffs(290, 31).addBox(-7.3f, 4.5f, -2.5f, 14.6f, 12.0f, 5.0f),
            PartPose.offsetAndRotation(0.0f, 8.2f, -0.5f, -0.1f, -0.3f, 0.1f));
        laf.addOrReplaceChild("d89", CubeListBuilder.create()
            .texOffs(0, 52).addBox(2.4395f, -0.601f, -4.5f, 6.5054f, 6.5054f, 9.0f)
            .texOffs(33, 52).addBox(-5.9043f, -8.9449f, -4.5f, 6.5054f, 6.5054f, 9.0f)
            .texOffs(66, 52).addBox(-0.601f, 2.4395f, -4.5f, 6.5054f, 6.5054f, 9.0f)
            .texOffs(99, 52).addBox(-8.9449f, -5.9043f, -4.5f, 6.5054f, 6.5054f, 9.0f),
            PartPose.offsetAndRotation(0.0f, 10.5f, 0.0f, 0.0f, 0.0f, 0.7854f));
        laf.addOrReplaceChild("d90", CubeListBuilder.create()
            .texOffs(229, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
            .texOffs(57, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
            PartPose.offsetAndRotation(7.7f, 5.0f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d91", CubeListBuilder.create()
                .texOffs(240, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
                .texOffs(68, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        laf.addOrReplaceChild("d92", CubeListBuilder.create()
            .texOffs(251, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
            .texOffs(79, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
            PartPose.offsetAndRotation(7.7f, 16.0f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d93", CubeListBuilder.create()
                .texOffs(262, 145).addBox(-1.7f, -0.5f, -0.7042f, 3.4f, 1.0f, 1.4083f)
                .texOffs(90, 139).addBox(-0.7042f, -0.5f, -1.7f, 1.4083f, 1.0f, 3.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        laf.addOrReplaceChild("d94", CubeListBuilder.create()
            .texOffs(453, 69).addBox(-3.25f, -4.5f, -1.3462f, 6.5f, 9.0f, 2.6924f)
            .texOffs(212, 52).addBox(-1.3462f, -4.5f, -3.25f, 2.6924f, 9.0f, 6.5f),
            PartPose.offsetAndRotation(0.0f, 0.6f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d95", CubeListBuilder.create()
                .texOffs(473, 69).addBox(-3.25f, -4.5f, -1.3462f, 6.5f, 9.0f, 2.6924f)
                .texOffs(232, 52).addBox(-1.3462f, -4.5f, -3.25f, 2.6924f, 9.0f, 6.5f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        PartDefinition lah = laf.addOrReplaceChild("left_hand", CubeListBuilder.create()
            .texOffs(379, 69).addBox(-4.6f, -1.0f, -3.8f, 9.2f, 4.0f, 7.2f)
            .texOffs(146, 139).addBox(-5.0f, 1.6f, -4.6f, 10.0f, 1.8f, 2.0f),
            PartPose.offsetAndRotation(0.0f, 20.6f, -0.6f, 0.4f, 0.0f, 0.0f));
        // The left fingers reuse the right fingers' offsets unchanged, finger0 at x -3.1 and
        // finger2 at 3.1. Index 0 therefore sits toward -x on both hands.
        lah.addOrReplaceChild("left_finger0", CubeListBuilder.create()
            .texOffs(169, 118).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 4.2f, 2.3f),
            PartPose.offsetAndRotation(-3.1f, 2.8f, -3.6f, -0.55f, 0.0f, -0.12f))
            .addOrReplaceChild("d96", CubeListBuilder.create()
                .texOffs(0, 126).addBox(-0.95f, 0.0f, -0.95f, 1.9f, 3.4f, 1.9f),
                PartPose.offsetAndRotation(0.0f, 4.2f, 0.0f, 0.95f, 0.0f, 0.0f))
            .addOrReplaceChild("d97", CubeListBuilder.create()
                .texOffs(467, 139).addBox(-0.6f, 0.0f, -0.75f, 1.2f, 2.6f, 1.2f),
                PartPose.offsetAndRotation(0.0f, 3.4f, 0.0f, 0.55f, 0.0f, 0.0f));
        lah.addOrReplaceChild("left_finger1", CubeListBuilder.create()
            .texOffs(180, 118).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 4.2f, 2.3f),
            PartPose.offsetAndRotation(0.0f, 2.8f, -3.6f, -0.55f, 0.0f, 0.0f))
            .addOrReplaceChild("d98", CubeListBuilder.create()
                .texOffs(9, 126).addBox(-0.95f, 0.0f, -0.95f, 1.9f, 3.4f, 1.9f),
                PartPose.offsetAndRotation(0.0f, 4.2f, 0.0f, 0.95f, 0.0f, 0.0f))
            .addOrReplaceChild("d99", CubeListBuilder.create()
                .texOffs(473, 139).addBox(-0.6f, 0.0f, -0.75f, 1.2f, 2.6f, 1.2f),
                PartPose.offsetAndRotation(0.0f, 3.4f, 0.0f, 0.55f, 0.0f, 0.0f));
        lah.addOrReplaceChild("left_finger2", CubeListBuilder.create()
            .texOffs(191, 118).addBox(-1.15f, 0.0f, -1.15f, 2.3f, 4.2f, 2.3f),
            PartPose.offsetAndRotation(3.1f, 2.8f, -3.6f, -0.55f, 0.0f, 0.12f))
            .addOrReplaceChild("d100", CubeListBuilder.create()
                .texOffs(18, 126).addBox(-0.95f, 0.0f, -0.95f, 1.9f, 3.4f, 1.9f),
                PartPose.offsetAndRotation(0.0f, 4.2f, 0.0f, 0.95f, 0.0f, 0.0f))
            .addOrReplaceChild("d101", CubeListBuilder.create()
                .texOffs(479, 139).addBox(-0.6f, 0.0f, -0.75f, 1.2f, 2.6f, 1.2f),
                PartPose.offsetAndRotation(0.0f, 3.4f, 0.0f, 0.55f, 0.0f, 0.0f));
        // The left thumb mirrors the right at x -4.4 with zRot -0.7, and it is likewise absent
        // from leftFingers.
        lah.addOrReplaceChild("left_thumb", CubeListBuilder.create()
            .texOffs(473, 118).addBox(-1.1f, 0.0f, -1.1f, 2.2f, 3.6f, 2.2f),
            PartPose.offsetAndRotation(-4.4f, 2.2f, -1.0f, -0.2f, 0.0f, -0.7f))
            .addOrReplaceChild("d102", CubeListBuilder.create()
                .texOffs(442, 139).addBox(-0.7f, 0.0f, -0.8f, 1.4f, 2.6f, 1.4f),
                PartPose.offsetAndRotation(0.0f, 3.6f, 0.0f, 0.6f, 0.0f, 0.0f));

        // ---- right leg ----
        PartDefinition rl = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
            .texOffs(252, 52).addBox(-2.5f, -1.0f, -2.5f, 5.0f, 10.0f, 5.0f)
            .texOffs(462, 52).addBox(-4.7f, 0.55f, -4.2f, 7.4f, 6.1f, 7.2f)
            .texOffs(205, 31).addBox(-2.5f, -1.65f, -4.2f, 3.0f, 10.5f, 7.2f)
            .texOffs(202, 118).addBox(-2.72f, 0.33f, -4.6f, 3.44f, 6.54f, 0.4f),
            PartPose.offsetAndRotation(-5.0f, 7.0f, 6.5f, -0.8f, 0.12f, 0.28f));
        // Same four-box layout as the arm pieces, scaled to 3.1113 and 7.2 deep, at (-1, 3.6,
        // -0.6) on the right leg.
        rl.addOrReplaceChild("d103", CubeListBuilder.create()
            .texOffs(336, 84).addBox(1.6617f, -0.4596f, -3.6f, 3.1113f, 3.1113f, 7.2f)
            .texOffs(358, 84).addBox(-2.6517f, -4.773f, -3.6f, 3.1113f, 3.1113f, 7.2f)
            .texOffs(380, 84).addBox(-0.4596f, 1.6617f, -3.6f, 3.1113f, 3.1113f, 7.2f)
            .texOffs(402, 84).addBox(-4.773f, -2.6517f, -3.6f, 3.1113f, 3.1113f, 7.2f),
            PartPose.offsetAndRotation(-1.0f, 3.6f, -0.6f, 0.0f, 0.0f, 0.7854f));
        // Two rolled rings pitched π/2 so their axis points along z: this one at z -4.9, and
        // d106/d107 at z -5.3 with a smaller width (2.4 against 4.2).
        rl.addOrReplaceChild("d104", CubeListBuilder.create()
            .texOffs(133, 145).addBox(-2.1f, -0.35f, -0.8698f, 4.2f, 0.7f, 1.7397f)
            .texOffs(466, 133).addBox(-0.8698f, -0.35f, -2.1f, 1.7397f, 0.7f, 4.2f),
            PartPose.offsetAndRotation(-1.0f, 3.6f, -4.9f, 1.5708f, 0.0f, 0.0f))
            .addOrReplaceChild("d105", CubeListBuilder.create()
                .texOffs(146, 145).addBox(-2.1f, -0.35f, -0.8698f, 4.2f, 0.7f, 1.7397f)
                .texOffs(479, 133).addBox(-0.8698f, -0.35f, -2.1f, 1.7397f, 0.7f, 4.2f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        rl.addOrReplaceChild("d106", CubeListBuilder.create()
            .texOffs(455, 145).addBox(-1.2f, -0.4f, -0.4971f, 2.4f, 0.8f, 0.9941f)
            .texOffs(403, 139).addBox(-0.4971f, -0.4f, -1.2f, 0.9941f, 0.8f, 2.4f),
            PartPose.offsetAndRotation(-1.0f, 3.6f, -5.3f, 1.5708f, 0.0f, 0.0f))
            .addOrReplaceChild("d107", CubeListBuilder.create()
                .texOffs(463, 145).addBox(-1.2f, -0.4f, -0.4971f, 2.4f, 0.8f, 0.9941f)
                .texOffs(411, 139).addBox(-0.4971f, -0.4f, -1.2f, 0.9941f, 0.8f, 2.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // The shin pivot at y 9.2 is near the bottom of the leg core (y -1 to 9). It is pitched
        // 1.45 inside a leg pitched -0.8, giving a bent knee at rest, and the shin increments in
        // setupAnim add to that bend.
        PartDefinition rs = rl.addOrReplaceChild("right_shin", CubeListBuilder.create()
            .texOffs(146, 69).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 10.0f, 4.0f)
            .texOffs(72, 96).addBox(-2.9f, 0.6f, -3.7f, 5.8f, 8.6f, 2.0f)
            .texOffs(144, 108).addBox(-3.1f, -2.6f, -4.1f, 6.2f, 4.4f, 4.4f),
            PartPose.offsetAndRotation(0.0f, 9.2f, 0.0f, 1.45f, 0.0f, -0.1f));
        // A rod 7.0257 long running down the shin's +z face at z 2.2.
        rs.addOrReplaceChild("d108", CubeListBuilder.create()
            .texOffs(294, 108).addBox(-0.7f, 0.0f, -0.7f, 1.4f, 7.0257f, 1.4f),
            PartPose.offsetAndRotation(0.0f, 1.5f, 2.2f, -0.0855f, 0.0f, 0.0f));
        // The foot pivot at y 10 is the end of the shin's 10-long core, and the foot is pitched
        // -0.6. Its front boxes reach z -9.2 and a block sits behind at z 2.8 to 5.4.
        PartDefinition rof = rs.addOrReplaceChild("right_foot", CubeListBuilder.create()
            .texOffs(206, 69).addBox(-3.6f, -1.0f, -6.4f, 7.2f, 3.2f, 9.4f)
            .texOffs(333, 118).addBox(-3.8f, -0.4f, -9.2f, 3.5f, 2.6f, 3.4f)
            .texOffs(348, 118).addBox(0.3f, -0.4f, -9.2f, 3.5f, 2.6f, 3.4f)
            .texOffs(432, 133).addBox(-2.6f, -0.2f, 2.8f, 5.2f, 2.4f, 2.6f),
            PartPose.offsetAndRotation(0.0f, 10.0f, 0.0f, -0.6f, 0.0f, 0.0f));
        // A rolled ring at y -0.4 lying along x across the top of the foot, with d110 as its 45°
        // copy.
        rof.addOrReplaceChild("d109", CubeListBuilder.create()
            .texOffs(384, 108).addBox(-1.8f, -3.2f, -0.7456f, 3.6f, 6.4f, 1.4912f)
            .texOffs(296, 96).addBox(-0.7456f, -3.2f, -1.8f, 1.4912f, 6.4f, 3.6f),
            PartPose.offsetAndRotation(0.0f, -0.4f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d110", CubeListBuilder.create()
                .texOffs(396, 108).addBox(-1.8f, -3.2f, -0.7456f, 3.6f, 6.4f, 1.4912f)
                .texOffs(308, 96).addBox(-0.7456f, -3.2f, -1.8f, 1.4912f, 6.4f, 3.6f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));

        // ---- left leg (mirrored) ----
        PartDefinition ll = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
            .texOffs(273, 52).addBox(-2.5f, -1.0f, -2.5f, 5.0f, 10.0f, 5.0f)
            .texOffs(0, 69).addBox(-2.7f, 0.55f, -4.2f, 7.4f, 6.1f, 7.2f)
            .texOffs(227, 31).addBox(-0.5f, -1.65f, -4.2f, 3.0f, 10.5f, 7.2f)
            .texOffs(211, 118).addBox(-0.72f, 0.33f, -4.6f, 3.44f, 6.54f, 0.4f),
            PartPose.offsetAndRotation(5.0f, 7.0f, 6.5f, -0.8f, -0.12f, -0.28f));
        // The left leg mirrors the right: pivot x 5, yRot -0.12, zRot -0.28. Its boxes are
        // reflected, e.g. the 7.4-wide box spans -2.7..4.7 against -4.7..2.7.
        ll.addOrReplaceChild("d111", CubeListBuilder.create()
            .texOffs(424, 84).addBox(1.6617f, -0.4596f, -3.6f, 3.1113f, 3.1113f, 7.2f)
            .texOffs(446, 84).addBox(-2.6517f, -4.773f, -3.6f, 3.1113f, 3.1113f, 7.2f)
            .texOffs(468, 84).addBox(-0.4596f, 1.6617f, -3.6f, 3.1113f, 3.1113f, 7.2f)
            .texOffs(490, 84).addBox(-4.773f, -2.6517f, -3.6f, 3.1113f, 3.1113f, 7.2f),
            PartPose.offsetAndRotation(1.0f, 3.6f, -0.6f, 0.0f, 0.0f, 0.7854f));
        ll.addOrReplaceChild("d112", CubeListBuilder.create()
            .texOffs(159, 145).addBox(-2.1f, -0.35f, -0.8698f, 4.2f, 0.7f, 1.7397f)
            .texOffs(492, 133).addBox(-0.8698f, -0.35f, -2.1f, 1.7397f, 0.7f, 4.2f),
            PartPose.offsetAndRotation(1.0f, 3.6f, -4.9f, 1.5708f, 0.0f, 0.0f))
            .addOrReplaceChild("d113", CubeListBuilder.create()
                .texOffs(172, 145).addBox(-2.1f, -0.35f, -0.8698f, 4.2f, 0.7f, 1.7397f)
                .texOffs(0, 139).addBox(-0.8698f, -0.35f, -2.1f, 1.7397f, 0.7f, 4.2f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        ll.addOrReplaceChild("d114", CubeListBuilder.create()
            .texOffs(471, 145).addBox(-1.2f, -0.4f, -0.4971f, 2.4f, 0.8f, 0.9941f)
            .texOffs(419, 139).addBox(-0.4971f, -0.4f, -1.2f, 0.9941f, 0.8f, 2.4f),
            PartPose.offsetAndRotation(1.0f, 3.6f, -5.3f, 1.5708f, 0.0f, 0.0f))
            .addOrReplaceChild("d115", CubeListBuilder.create()
                .texOffs(479, 145).addBox(-1.2f, -0.4f, -0.4971f, 2.4f, 0.8f, 0.9941f)
                .texOffs(427, 139).addBox(-0.4971f, -0.4f, -1.2f, 0.9941f, 0.8f, 2.4f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));
        // zRot 0.1 mirrors the right shin's -0.1; the rest of the shin chain matches the right
        // side.
        PartDefinition ls = ll.addOrReplaceChild("left_shin", CubeListBuilder.create()
            .texOffs(163, 69).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 10.0f, 4.0f)
            .texOffs(89, 96).addBox(-2.9f, 0.6f, -3.7f, 5.8f, 8.6f, 2.0f)
            .texOffs(167, 108).addBox(-3.1f, -2.6f, -4.1f, 6.2f, 4.4f, 4.4f),
            PartPose.offsetAndRotation(0.0f, 9.2f, 0.0f, 1.45f, 0.0f, 0.1f));
        ls.addOrReplaceChild("d116", CubeListBuilder.create()
            .texOffs(301, 108).addBox(-0.7f, 0.0f, -0.7f, 1.4f, 7.0257f, 1.4f),
            PartPose.offsetAndRotation(0.0f, 1.5f, 2.2f, -0.0855f, 0.0f, 0.0f));
        PartDefinition lof = ls.addOrReplaceChild("left_foot", CubeListBuilder.create()
            .texOffs(241, 69).addBox(-3.6f, -1.0f, -6.4f, 7.2f, 3.2f, 9.4f)
            .texOffs(363, 118).addBox(-3.8f, -0.4f, -9.2f, 3.5f, 2.6f, 3.4f)
            .texOffs(378, 118).addBox(0.3f, -0.4f, -9.2f, 3.5f, 2.6f, 3.4f)
            .texOffs(449, 133).addBox(-2.6f, -0.2f, 2.8f, 5.2f, 2.4f, 2.6f),
            PartPose.offsetAndRotation(0.0f, 10.0f, 0.0f, -0.6f, 0.0f, 0.0f));
        lof.addOrReplaceChild("d117", CubeListBuilder.create()
            .texOffs(408, 108).addBox(-1.8f, -3.2f, -0.7456f, 3.6f, 6.4f, 1.4912f)
            .texOffs(320, 96).addBox(-0.7456f, -3.2f, -1.8f, 1.4912f, 6.4f, 3.6f),
            PartPose.offsetAndRotation(0.0f, -0.4f, 0.0f, 0.0f, 0.0f, 1.5708f))
            .addOrReplaceChild("d118", CubeListBuilder.create()
                .texOffs(420, 108).addBox(-1.8f, -3.2f, -0.7456f, 3.6f, 6.4f, 1.4912f)
                .texOffs(332, 96).addBox(-0.7456f, -3.2f, -1.8f, 1.4912f, 6.4f, 3.6f),
                PartPose.offsetAndRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.7854f, 0.0f));

        // Returns the unbaked layer. Every texOffs above is a pixel position in this 512 by 160
        // space, which is used to turn them into texture coordinates.
        return LayerDefinition.create(mesh, 512, 160);
    }

    /**
     * HierarchicalModel draws by rendering this part and its descendants.
     */
    public ModelPart root() {
        return root;
    }

    /**
     * A quadratic ease-out: t is clamped to 0..1, then the result is 1 - (1 - t)². It starts fast
     * and flattens at the end, e.g. t 0.5 gives 0.75, t 0.8 gives 0.96, and any t ≥ 1 gives 1.
     */
    private static float easeOut(float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        return 1.0f - (1.0f - t) * (1.0f - t);
    }

    /** Swing a part's origin around the torso pivot by the torso's extra pitch, and pitch it along. */
    private static void followTorso(ModelPart chained, ModelPart torso, float xRot) {
        // Rotates the offset from the torso pivot to the chained pivot in the y–z plane by xRot,
        // the same rotation a child of the torso would get. Example in the broken pose: torso at
        // (y 8.5, z 6) and arm at (-11.5, -1.5) give offsets -20 and -7.5. With xRot 0.35 (cos
        // 0.9394, sin 0.3429) the arm moves to y ≈ -7.72, z ≈ -7.90. Because the current torso.y
        // and torso.z are read, any lift has to be applied to both parts first.
        float oy = chained.y - torso.y;
        float oz = chained.z - torso.z;
        float cosX = Mth.cos(xRot);
        float sinX = Mth.sin(xRot);
        chained.y = torso.y + oy * cosX - oz * sinX;
        chained.z = torso.z + oy * sinX + oz * cosX;
        chained.xRot += xRot;
    }

    /**
     * Adds xRot to each finger's first segment, and the nested segments follow. Positive values
     * add to the segments' own positive bends, negative ones work against them. Calls within one
     * frame add up, e.g. walk plus punch.
     */
    private void curlFingers(ModelPart[] fingers, float xRot) {
        for (ModelPart finger : fingers) {
            finger.xRot += xRot;
        }
    }

    /**
     * Broken replaces every other motion. Otherwise exactly one of flying or walking applies, and
     * then each timed effect runs while its normalised time is in [0, 1), so the effects can
     * overlap and add.
     */
    @Override
    public void setupAnim(CyberSkeletonEntity e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Every call starts from the baked pose, so the += and -= steps below are offsets from
        // rest and never pile up across frames.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Positive y is down in model space, so the 2.5 lift drops the torso, pelvis, legs and
        // arms together. The torso then pitches 0.35, and followTorso carries both arm pivots
        // along before the arm, knee and finger offsets are added. Because the timed effects sit
        // in the other branch, a broken model ignores the landing, punch, slam and crush starts.
        if (e.isBroken()) {
            float lift = 2.5f;
            float slump = 0.35f;
            torso.y += lift;
            pelvis.y += lift;
            rightLeg.y += lift;
            leftLeg.y += lift;
            rightArm.y += lift;
            leftArm.y += lift;
            torso.xRot += slump;
            // The angle passed equals the torso's added pitch, so each arm pivot ends where it
            // would sit if it were parented to the torso.
            followTorso(rightArm, torso, slump);
            followTorso(leftArm, torso, slump);
            rightArm.zRot -= 0.08f;
            leftArm.zRot += 0.08f;
            rightFore.xRot -= 0.2f;
            leftFore.xRot -= 0.2f;
            // Legs pitching -0.3 while the shins gain 0.45 deepens the knee bend.
            rightLeg.xRot -= 0.3f;
            leftLeg.xRot -= 0.3f;
            rightShin.xRot += 0.45f;
            leftShin.xRot += 0.45f;
            curlFingers(rightFingers, 0.5f);
            curlFingers(leftFingers, 0.5f);
        } else {
            // sin(age × 0.07) × 0.4 repeats every 2π / 0.07 ≈ 89.8 ticks with ±0.4 amplitude; the
            // walking step adds it.
            float bob = Mth.sin(ageInTicks * 0.07f) * 0.4f;

            // Flying pose. The hover repeats every 2π / 0.12 ≈ 52.4 ticks at ±1.2 and moves the
            // torso, pelvis, arms and legs by the same amount, so they stay aligned with each
            // other.
            if (e.isFlying()) {
                // hovering: bob up and down with the legs bent and the arms drawn in
                float hover = Mth.sin(ageInTicks * 0.12f) * 1.2f;
                // Capped at 1, so at most the legs gain 0.3 more pitch, the upper arms 0.25 more
                // and the torso 0.15. The right and left legs and shins get different fixed
                // offsets (0.55 / 0.45, 0.25 / 0.35).
                float thrust = Math.min(limbSwingAmount, 1.0f);
                torso.y += hover;
                pelvis.y += hover;
                rightArm.y += hover;
                leftArm.y += hover;
                rightLeg.y += hover;
                leftLeg.y += hover;
                rightLeg.xRot += 0.55f + thrust * 0.3f;
                leftLeg.xRot += 0.45f + thrust * 0.3f;
                rightShin.xRot += 0.25f;
                leftShin.xRot += 0.35f;
                rightFoot.xRot += 0.5f;
                leftFoot.xRot += 0.5f;
                rightUpper.xRot -= 0.35f + thrust * 0.25f;
                leftUpper.xRot -= 0.35f + thrust * 0.25f;
                rightFore.xRot -= 0.25f;
                leftFore.xRot -= 0.25f;
                torso.xRot += thrust * 0.15f;
                // The fingers open by 0.45 with a ±0.08 flutter whose period is 2π / 0.2 ≈ 31.4
                // ticks; the left hand runs 1 rad later in phase.
                curlFingers(rightFingers, -0.45f + Mth.sin(ageInTicks * 0.2f) * 0.08f);
                curlFingers(leftFingers, -0.45f + Mth.sin(ageInTicks * 0.2f + 1.0f) * 0.08f);
            } else {
                // walking: alternating leg and arm swing plus a step bob
                float walkAmount = Math.min(limbSwingAmount, 1.0f);
                // Scaling by 0.36 gives a swing cycle of 2π / 0.36 ≈ 17.5 units of limbSwing.
                // swing = cos(angle) × walkAmount lies in [-1, 1] and drives opposite legs and
                // arms in counter-phase. Example with swing 0.8: right leg +0.4, left leg -0.4,
                // left shin +0.32, right shin 0, right arm -0.24, left arm +0.24, right forearm
                // +0.16, right fingers +0.28.
                float angle = limbSwing * 0.36f;
                float swing = Mth.cos(angle) * walkAmount;
                rightLeg.xRot += swing * 0.5f;
                leftLeg.xRot -= swing * 0.5f;
                // Each shin bends only while max(0, ±swing) is positive for its side. The forearms
                // and fingers use the same clamp, so on each of those pairs only one side flexes
                // at a time.
                rightShin.xRot += Math.max(0.0f, -swing) * 0.4f;
                leftShin.xRot += Math.max(0.0f, swing) * 0.4f;
                rightArm.xRot -= swing * 0.3f;
                leftArm.xRot += swing * 0.3f;
                rightFore.xRot += Math.max(0.0f, swing) * 0.2f;
                leftFore.xRot += Math.max(0.0f, -swing) * 0.2f;
                curlFingers(rightFingers, Math.max(0.0f, swing) * 0.35f);
                curlFingers(leftFingers, Math.max(0.0f, -swing) * 0.35f);
                // |sin(angle)| peaks twice per swing cycle, adding up to 1.6 on top of bob. The
                // pelvis takes 60% of it and the legs none, so the upper body rides over the hips.
                float step = bob + Math.abs(Mth.sin(angle)) * walkAmount * 1.6f;
                torso.y += step;
                pelvis.y += step * 0.6f;
                rightArm.y += step;
                leftArm.y += step;
                // A side sway of up to ±0.05 rad that follows the same sine and changes sign each
                // half cycle.
                torso.zRot += Mth.sin(angle) * walkAmount * 0.05f;
            }

            // landing dip
            float landT = (ageInTicks - e.getLandStart()) / 9.0f;
            // landT runs from 0 to 1 over 9 ticks after the entity's land start. A start in the
            // future, or one more than 9 ticks old, falls outside [0, 1) and skips the block. dip
            // = sin(landT × π) peaks at 4.5 ticks, where the torso drops 3.5 and each shin bends
            // 0.6 more.
            if (landT >= 0.0f && landT < 1.0f) {
                float dip = Mth.sin(landT * Mth.PI);
                torso.y += dip * 3.5f;
                pelvis.y += dip * 3.0f;
                rightArm.y += dip * 3.0f;
                leftArm.y += dip * 3.0f;
                rightLeg.xRot -= dip * 0.35f;
                leftLeg.xRot -= dip * 0.35f;
                rightShin.xRot += dip * 0.6f;
                leftShin.xRot += dip * 0.6f;
            }

            // one-arm punch: wind up, strike, recover
            float punchT = (ageInTicks - e.getPunchStart()) / 11.0f;
            // A punch over 11 ticks on the side chosen by isPunchLeft. curve eases from 0 to -0.5
            // by 30%, eases up to 1.25 by 50%, then eases back to 0; the pieces meet at -0.5 and
            // 1.25, so there are no jumps. Example at punchT 0.4: easeOut(0.5) = 0.75 and curve =
            // -0.5 + 0.75 × 1.75 = 0.8125, so the arm and the upper arm each lose 0.447 rad.
            if (punchT >= 0.0f && punchT < 1.0f) {
                boolean left = e.isPunchLeft();
                ModelPart active = left ? leftArm : rightArm;
                ModelPart activeUpper = left ? leftUpper : rightUpper;
                ModelPart activeFore = left ? leftFore : rightFore;
                // The torso twist reverses with the side: yRot gains +curve × 0.18 for a left
                // punch and -curve × 0.18 for a right one.
                float sign = left ? 1.0f : -1.0f;
                float curve;
                if (punchT < 0.3f) {
                    curve = -0.5f * easeOut(punchT / 0.3f);
                } else if (punchT < 0.5f) {
                    curve = Mth.lerp(easeOut((punchT - 0.3f) / 0.2f), -0.5f, 1.25f);
                } else {
                    curve = 1.25f * (1.0f - easeOut((punchT - 0.5f) / 0.5f));
                }
                // During wind-up the negative curve turns these into positive rotations of up to
                // +0.275, pulling the arm back. The forearm, the arm's y and the fingers take only
                // the positive part, so they move only during the strike and recovery.
                active.xRot -= curve * 0.55f;
                activeUpper.xRot -= curve * 0.55f;
                activeFore.xRot -= Math.max(0.0f, curve) * 0.35f;
                active.y -= Math.max(0.0f, curve) * 2.0f;
                curlFingers(left ? leftFingers : rightFingers, Math.max(0.0f, curve) * 0.6f);
                torso.yRot += sign * curve * 0.18f;
            }

            // slam: both arms raised and brought down, then the body recovers
            float slamT = (ageInTicks - e.getSlamStart()) / 14.0f;
            // A slam over 14 ticks. strike eases from 0 to 1 over the first 7 ticks, falls
            // linearly to 0 between 50% and 60%, then stays 0. recover is a sine hump over the
            // second half, peaking at 75%. Example at slamT 0.55: strike 0.5 and recover ≈ 0.309,
            // so each arm loses 0.8 rad and its net y drops by 2.5 - 0.927, while the torso pitch
            // nets -0.125 + 0.093.
            if (slamT >= 0.0f && slamT < 1.0f) {
                float strike = slamT < 0.5f ? easeOut(slamT / 0.5f)
                    : slamT < 0.6f ? 1.0f - (slamT - 0.5f) / 0.1f : 0.0f;
                float recover = slamT >= 0.5f
                    ? Mth.sin(Mth.clamp((slamT - 0.5f) / 0.5f, 0.0f, 1.0f) * Mth.PI) : 0.0f;
                rightArm.xRot -= strike * 1.6f;
                leftArm.xRot -= strike * 1.6f;
                rightUpper.xRot -= strike * 0.8f;
                leftUpper.xRot -= strike * 0.8f;
                rightArm.y -= strike * 5.0f;
                leftArm.y -= strike * 5.0f;
                torso.xRot -= strike * 0.25f;
                torso.xRot += recover * 0.3f;
                torso.y += recover * 2.5f;
                rightArm.y += recover * 3.0f;
                leftArm.y += recover * 3.0f;
                curlFingers(rightFingers, strike * 0.6f);
                curlFingers(leftFingers, strike * 0.6f);
            }

            // crush: arms close in and tighten, then relax
            float crushT = (ageInTicks - e.getCrushStart()) / 18.0f;
            // A crush over 18 ticks. close eases to 1 by 35%, then eases down to 0.4 at the end
            // rather than 0, so the arms keep that share until the window closes and the next
            // reset returns them. tighten stays 0 until 35%, rises on a quarter sine to 1 at 75%
            // and holds there. Example at crushT 0.75: close = 1 - easeOut(0.615) × 0.6 ≈ 0.489
            // and tighten is 1, so each upper arm's xRot gains 0.5 - 0.440 ≈ 0.06.
            if (crushT >= 0.0f && crushT < 1.0f) {
                float close = crushT < 0.35f ? easeOut(crushT / 0.35f)
                    : 1.0f - easeOut((crushT - 0.35f) / 0.65f) * 0.6f;
                float tighten = crushT < 0.35f ? 0.0f
                    : Mth.sin(Mth.clamp((crushT - 0.35f) / 0.4f, 0.0f, 1.0f) * Mth.PI * 0.5f);
                rightUpper.xRot -= close * 0.9f - tighten * 0.5f;
                leftUpper.xRot -= close * 0.9f - tighten * 0.5f;
                rightFore.xRot -= close * 0.4f;
                leftFore.xRot -= close * 0.4f;
                rightArm.y -= close * 2.0f;
                leftArm.y -= close * 2.0f;
                // The negative curl opens the fingers by up to 0.7 rad while the arms close.
                curlFingers(rightFingers, -0.7f * close);
                curlFingers(leftFingers, -0.7f * close);
                torso.xRot += tighten * 0.15f;
            }
        }
    }
}
