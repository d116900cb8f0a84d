package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import jp.valrotix.sandevistan.PoliceCarRegistry;
import jp.valrotix.sandevistan.extra.Cars;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The shared car models: a plain body (hull and cabin) and four wheels per model index, built
 * once on first use. Indices 0 to 23 are the {@link Cars} catalogue, 24 the NCPD car and 25 the
 * armored van. Models are in entity model space (y down, ground at y 0, front toward -z), and
 * every renderer draws them at 2x, so 8 model units make one block.
 */
public final class CarModels {
    private CarModels() {}

    /**
     * Texture ids, "textures/entity/car/&lt;id&gt;.png": the catalogue in its order, then the NCPD
     * car and the van under their entity ids.
     */
    public static final String[] IDS = ids();
    /** Every car sheet is 128x128; the hull, cabin and wheel UVs below stay inside it. */
    static final int TEX_SIZE = 128;
    /** Model units per block at the renderers' 2x scale. */
    private static final float UNITS_PER_BLOCK = 8.0F;
    /** Wheel parts in the "wheels" child of each root; left is +x, front is -z. */
    private static final String[] WHEELS = {"front_left", "front_right", "rear_left", "rear_right"};
    /** Baked roots with a "body" and a "wheels" child, one per index. */
    private static final ModelPart[] ROOTS = new ModelPart[IDS.length];

    private static String[] ids() {
        String[] ids = Arrays.copyOf(Cars.IDS, Cars.IDS.length + 2);
        ids[Cars.IDS.length] = PoliceCarRegistry.POLICE_CAR_ID.getPath();
        ids[Cars.IDS.length + 1] = PoliceCarRegistry.ARMORED_VAN_ID.getPath();
        return ids;
    }

    /**
     * {width, length, wheel radius, hull height, cabin height, cabin length, cabin centre z}, sized
     * to each entity's box: street car 2.6 x 1.6, NCPD car 2.4 x 1.9, van 3.0 x 2.5 blocks.
     */
    private static float[] dims(int index) {
        if (index == Cars.IDS.length) return new float[] {18, 38, 2.5F, 6.5F, 7, 20, 2};
        if (index == Cars.IDS.length + 1) return new float[] {22, 40, 3, 7, 11, 30, 4};
        // Two-seaters get a short cabin.
        return new float[] {18, 36, 2.5F, 6, 5, Cars.SEATS[index] > 2 ? 18 : 12, 2};
    }

    private static ModelPart root(int index) {
        if (ROOTS[index] == null) {
            float[] d = dims(index);
            float w = d[0], l = d[1], r = d[2], cabin = d[4], cabinLength = d[5];
            // The hull starts one unit below the axles, its top at y = -(r - 1 + hull).
            float top = 1 - r - d[3];
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            root.addOrReplaceChild("body", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-w / 2, top, -l / 2, w, d[3], l)
                    .texOffs(0, 48).addBox(1 - w / 2, top - cabin, d[6] - cabinLength / 2, w - 2, cabin, cabinLength),
                    PartPose.ZERO);
            PartDefinition wheels = root.addOrReplaceChild("wheels", CubeListBuilder.create(), PartPose.ZERO);
            // Each wheel's outer edge sits r + 2 units in from the body's end; it pivots on its axle.
            float axle = l / 2 - 2 * r - 2;
            for (int i = 0; i < WHEELS.length; i++) {
                wheels.addOrReplaceChild(WHEELS[i],
                        CubeListBuilder.create().texOffs(0, 96).addBox(-1.5F, -r, -r, 3, 2 * r, 2 * r),
                        PartPose.offset(i % 2 == 0 ? w / 2 : -w / 2, -r, i < 2 ? -axle : axle));
            }
            ROOTS[index] = LayerDefinition.create(mesh, TEX_SIZE, TEX_SIZE).bakeRoot();
        }
        return ROOTS[index];
    }

    /** The body (hull and cabin, no wheels) of car {@code index}. */
    public static ModelPart model(int index) {
        return root(index).getChild("body");
    }

    /**
     * Draws the four wheels of car {@code index} in the body's pose, each turned {@code wheelSpin}
     * radians about its axle; a growing angle rolls the car forward.
     */
    public static void renderWheels(int index, float wheelSpin, PoseStack pose, VertexConsumer buffer,
            int light, int overlay) {
        ModelPart wheels = root(index).getChild("wheels");
        for (String name : WHEELS) wheels.getChild(name).xRot = wheelSpin;
        wheels.render(pose, buffer, light, overlay);
    }

    /** Wheel radius of car {@code index} in blocks, as drawn at 2x. */
    public static float wheelRadius(int index) {
        return dims(index)[2] / UNITS_PER_BLOCK;
    }
}
