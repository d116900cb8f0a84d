/*
 * Poses the tower's human mobs on the standard player model. The vanilla walk and look pose is
 * computed first, then the first matching entity type overwrites chosen limbs, and the rest of the
 * pose stays as computed. Each branch ends by copying the limbs onto the sleeve and trouser
 * overlay parts so the outer layer follows them. Mob types matching none of the branches keep the
 * vanilla pose unchanged.
 */
package jp.valrotix.arasakatower.client;

import jp.valrotix.arasakatower.ArasakaSoldierEntity;
import jp.valrotix.arasakatower.BladeOperativeEntity;
import jp.valrotix.arasakatower.NetrunnerEntity;
import jp.valrotix.arasakatower.YorinobuEntity;
import jp.valrotix.sandevistan.norris.JamesNorrisEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class TowerHumanModel<T extends Mob> extends PlayerModel<T> {

    public TowerHumanModel(ModelPart root) {
        // false selects the wide-arm player layout.
        super(root, false);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Fixed seated pose
        if (entity instanceof YorinobuEntity) {
            // Radian values: -1.4137167 is 81 degrees, 0.31415927 is 18 and 0.07853982 is 4.5,
            // mirrored on each side so the legs splay evenly.
            rightLeg.xRot = -1.4137167F;
            rightLeg.yRot = 0.31415927F;
            rightLeg.zRot = 0.07853982F;
            leftLeg.xRot = -1.4137167F;
            leftLeg.yRot = -0.31415927F;
            leftLeg.zRot = -0.07853982F;
            rightArm.xRot = -0.75F;
            rightArm.yRot = 0.0F;
            rightArm.zRot = 0.1F;
            leftArm.xRot = -0.75F;
            leftArm.yRot = 0.0F;
            leftArm.zRot = -0.1F;
            copySleeves();
            // Returning early keeps the aiming branches below from changing the seated arms.
            return;
        }

        // Shared arm sway of ±0.03 radians, with a period of about 94 ticks.
        float idleSwing = Mth.sin(ageInTicks * 0.067F) * 0.03F;
        if (entity instanceof JamesNorrisEntity norris) {
            // With one weapon the left arm turns further in (0.45 against -0.12), so both hands
            // meet on the same grip.
            if (!norris.dualWield()) {
                // Requiring attackTime <= 0 lets a melee swing computed by the vanilla pose show
                // instead of the aim.
                if (entity.isAggressive() && attackTime <= 0.0F) {
                    rightArm.xRot = -1.45F + head.xRot + idleSwing;
                    rightArm.yRot = -0.12F + head.yRot;
                    rightArm.zRot = 0.0F;
                    leftArm.xRot = -1.50F + head.xRot + idleSwing;
                    leftArm.yRot = 0.45F + head.yRot;
                    leftArm.zRot = 0.0F;
                }
                copySleeves();
                return;
            }

            // With two weapons the arms aim symmetrically at ±0.18, and their sway runs in
            // opposite directions.
            if (entity.isAggressive() && attackTime <= 0.0F) {
                rightArm.xRot = -1.45F + head.xRot + idleSwing;
                rightArm.yRot = -0.18F + head.yRot;
                rightArm.zRot = 0.0F;
                leftArm.xRot = -1.45F + head.xRot - idleSwing;
                leftArm.yRot = 0.18F + head.yRot;
                leftArm.zRot = 0.0F;
            }
            copySleeves();
            return;
        }

        if (entity instanceof BladeOperativeEntity) {
            if (entity.isAggressive() && attackTime <= 0.0F) {
                rightArm.xRot = -1.05F + idleSwing;
                rightArm.yRot = -0.35F;
                rightArm.zRot = 0.1F;
                leftArm.xRot = -1.20F - idleSwing;
                leftArm.yRot = 0.4F;
                leftArm.zRot = -0.1F;
            }
            copySleeves();
            return;
        }

        if (entity instanceof NetrunnerEntity) {
            // leftArm.yRot is not set here, so it keeps the vanilla value.
            if (entity.isAggressive() && attackTime <= 0.0F) {
                rightArm.xRot = -0.55F + idleSwing;
                rightArm.yRot = -0.2F;
                rightArm.zRot = 0.25F;
                leftArm.xRot = -0.30F;
                leftArm.zRot = -0.15F;
            }
            copySleeves();
            return;
        }

        if (entity instanceof ArasakaSoldierEntity) {
            // Unlike the other types, soldiers ignore attackTime: they always aim when aggressive
            // and hold a low ready pose otherwise.
            if (entity.isAggressive()) {
                rightArm.xRot = -1.45F + head.xRot + idleSwing;
                rightArm.yRot = -0.12F + head.yRot;
                rightArm.zRot = 0.0F;
                leftArm.xRot = -1.50F + head.xRot + idleSwing;
                leftArm.yRot = 0.58F + head.yRot;
                leftArm.zRot = 0.0F;
            } else {
                rightArm.xRot = -0.62F + idleSwing;
                rightArm.yRot = -0.32F;
                rightArm.zRot = 0.06F;
                leftArm.xRot = -0.98F + idleSwing;
                leftArm.yRot = 0.86F;
                leftArm.zRot = -0.12F;
            }
            copySleeves();
        }
    }

    /**
     * The overlay parts are separate parts of the player model, so each one has to be copied from
     * its limb after the limbs change.
     */
    private void copySleeves() {
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
    }
}
