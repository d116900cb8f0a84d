/*
 * Client rendering for the James Norris entity: renderer registration, a knee-blade layer, a
 * back-mounted-guns layer and a trail of afterimage ghosts. The renderer draws the base humanoid
 * model, and the two layers attach extra geometry to the body and leg parts each frame. The client
 * tick handler captures ghosts: while a nearby Norris has sandevistan active, it stores a pose
 * snapshot, position and yaw each time the entity has moved far enough. The level-stage handler
 * then draws every stored ghost with one shared model after the entities. Ghost capture and ghost
 * drawing both use that same lazily created model, reposing it for each snapshot.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.sandevistan.norris.JamesNorrisEntity;
import jp.valrotix.sandevistan.norris.NorrisRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class NorrisClient {
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/james_norris.png");

    private NorrisClient() {
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(NorrisRegistry.JAMES_NORRIS, NorrisRenderer::new);
        }
    }

    public static final class NorrisRenderer extends HumanoidMobRenderer<JamesNorrisEntity, NorrisModel> {
        public NorrisRenderer(EntityRendererProvider.Context context) {
            super(context, NorrisModel.create(), 0.7f);
            this.addLayer(new KneeBladeLayer(this));
            this.addLayer(new BackGunsLayer(this, context.getItemRenderer()));
        }

        @Override
        public ResourceLocation getTextureLocation(JamesNorrisEntity entity) {
            return TEXTURE;
        }
    }

    // ----- knee blades: one blade per leg, extending with the knee-blade timer -----

    private static final ResourceLocation BLADE_TEX =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/norris_knee_blade.png");
    private static final ResourceLocation GORILLA_TEX =
            ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/gorilla_arms.png");
    /**
     * Model scale used when drawing ghosts, applied on top of the axis flip.
     */
    private static final float SCALE = 1.3f;
    /**
     * Lazily built and shared by both legs of every knee-blade layer.
     */
    private static ModelPart blade;

    private static ModelPart blade() {
        if (blade == null) {
            // A single 1x2x11-pixel cube that extends from the pivot along negative Z, cut from a
            // 32x32 texture, with all six faces.
            ModelPart.Cube cube = new ModelPart.Cube(0, 0,
                    -0.5f, -1f, -11f,
                    1f, 2f, 11f,
                    0f, 0f, 0f,
                    false,
                    32f, 32f,
                    EnumSet.allOf(Direction.class));
            blade = new ModelPart(List.of(cube), Map.of());
        }
        return blade;
    }

    static final class KneeBladeLayer
            extends RenderLayer<JamesNorrisEntity, NorrisModel> {
        KneeBladeLayer(RenderLayerParent<JamesNorrisEntity, NorrisModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           JamesNorrisEntity norris, float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            int tick = norris.kneeBladeTicks();
            if (tick <= 0) {
                return;
            }
            // The first term grows as 16 - tick grows and the second falls as tick nears zero, so
            // the blade extends and retracts over three ticks at each end. With tick 15 and
            // partial 0.5 this gives 0.5; with tick 1 it gives 1/3.
            float prog = Math.min((16 - tick + partialTick) / 3f, tick / 3f);
            prog = Math.min(prog, 1f);
            VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(BLADE_TEX));
            for (ModelPart leg : new ModelPart[]{this.getParentModel().rightLeg, this.getParentModel().leftLeg}) {
                pose.pushPose();
                // Follows the leg's current pivot and rotation, so the blade moves with the leg
                // animation.
                leg.translateAndRotate(pose);
                // move to the front of the leg
                pose.translate(0f, 0.5625f, -0.20625f);
                pose.mulPose(Axis.XP.rotationDegrees(55f));
                // Only the blade's length along Z is scaled. The 0.05 floor keeps it from
                // collapsing to zero.
                pose.scale(1f, 1f, Math.max(0.05f, prog));
                blade().render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }

    // ----- afterimage ghosts left behind a moving Norris while sandevistan is active -----

    private record Ghost(Vec3 pos, float yaw, long seq, int[] age, Map<String, PartPose> pose, boolean dual) {
    }

    /**
     * Ghost lifetime in ticks; the tick handler removes a ghost when its age reaches this value.
     */
    private static final int LIFE = 32;
    /**
     * Minimum distance in blocks a Norris must move before another ghost is captured; it is
     * compared as a squared distance.
     */
    private static final double STEP = 0.75;
    /**
     * Per-Norris share of the ghost cap; the total allowed is this times the number of tracked
     * entities.
     */
    private static final int PER_NORRIS = 10;
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Last capture position of each Norris; weak keys let removed entities drop out without
     * explicit cleanup.
     */
    private static final Map<JamesNorrisEntity, Vec3> LAST = new WeakHashMap<>();
    /**
     * Capture counter that gives each ghost a steadily advancing colour.
     */
    private static long seq;
    /**
     * One model shared by capture and rendering; each use overwrites its part poses.
     */
    private static NorrisModel ghostModel;

    private static NorrisModel model() {
        if (ghostModel == null) {
            ghostModel = NorrisModel.create();
        }
        return ghostModel;
    }

    /** The seven humanoid model parts, keyed by name. */
    private static Map<String, ModelPart> parts(NorrisModel m) {
        java.util.LinkedHashMap<String, ModelPart> map = new java.util.LinkedHashMap<>();
        map.put("head", m.head);
        map.put("hat", m.hat);
        map.put("body", m.body);
        map.put("right_arm", m.rightArm);
        map.put("left_arm", m.leftArm);
        map.put("right_leg", m.rightLeg);
        map.put("left_leg", m.leftLeg);
        return map;
    }

    /** Replay the current animation onto the shared ghost model and capture its part poses. */
    private static Map<String, PartPose> snapshot(JamesNorrisEntity norris) {
        NorrisModel m = model();
        // A fixed partial tick of 1 is used for the attack animation and model setup.
        float f = 1f;
        float headYaw = norris.getYHeadRot() - norris.yBodyRot;
        m.young = false;
        m.crouching = false;
        m.attackTime = norris.getAttackAnim(f);
        m.riding = false;
        m.prepareMobModel(norris, norris.walkAnimation.position(), norris.walkAnimation.speed(), f);
        m.setupAnim(norris, norris.walkAnimation.position(), norris.walkAnimation.speed(), norris.tickCount, headYaw, norris.getXRot());

        Map<String, PartPose> out = new HashMap<>();
        for (Map.Entry<String, ModelPart> e : parts(m).entrySet()) {
            // storePose takes a PartPose of each part's current transform for later replay through
            // loadPose.
            out.put(e.getKey(), e.getValue().storePose());
        }
        return out;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Ghosts are cleared when no world is loaded.
            GHOSTS.clear();
            LAST.clear();
            return;
        }

        for (java.util.Iterator<Ghost> it = GHOSTS.iterator(); it.hasNext(); ) {
            Ghost g = it.next();
            // Ages every ghost by one tick and drops it once it reaches LIFE.
            if (++g.age()[0] >= LIFE) {
                it.remove();
            }
        }

        for (JamesNorrisEntity norris : mc.level.getEntitiesOfClass(
                JamesNorrisEntity.class, mc.player.getBoundingBox().inflate(64))) {
            if (!norris.sandevistan() || !norris.isAlive()) {
                // Forgets the last position, so the first tick after reactivation captures a ghost
                // at once.
                LAST.remove(norris);
                continue;
            }
            Vec3 pos = norris.position();
            Vec3 last = LAST.get(norris);
            // A ghost is captured on first sight or once the entity has moved at least STEP from
            // the previous capture.
            if (last != null && !(pos.distanceToSqr(last) >= STEP * STEP)) {
                continue;
            }
            LAST.put(norris, pos);
            // A hard cap of 40 drops the oldest ghost first.
            if (GHOSTS.size() >= 40) {
                GHOSTS.remove(0);
            }
            GHOSTS.add(new Ghost(pos, norris.yBodyRot, seq++, new int[]{0}, snapshot(norris), norris.dualWield()));
            // The cap scales with tracked entities. With one Norris in LAST it is 10, so older
            // ghosts are dropped from the front of the list.
            int cap = PER_NORRIS * Math.max(1, LAST.size());
            while (GHOSTS.size() > cap) {
                GHOSTS.remove(0);
            }
        }
    }

    /** Smooth cyclic cyan → green → yellow → red → cyan, keyed to capture seq. */
    private static int gradient(long index) {
        int[][] stops = {{0x46, 0xDC, 0xFF}, {0x28, 0xFF, 0x5A}, {0xFF, 0xEB, 0x2D}, {0xFF, 0x37, 0x2D}, {0x46, 0xDC, 0xFF}};
        // index mod 48 maps onto four segments of 12 captures each. For index 18, t is 1.5, so i
        // is 1 and f is 0.5, which gives the midpoint of the second and third stops, roughly 148,
        // 245, 68.
        float t = (index % 48) / 48f * 4f;
        // Keeps i + 1 within the five stops. The fifth stop repeats the first, so the colour loops
        // without a jump.
        int i = Math.min(3, (int) t);
        float f = t - i;
        int r = Math.round(stops[i][0] + (stops[i + 1][0] - stops[i][0]) * f);
        int g = Math.round(stops[i][1] + (stops[i + 1][1] - stops[i][1]) * f);
        int b = Math.round(stops[i][2] + (stops[i + 1][2] - stops[i][2]) * f);
        return (r << 16) | (g << 8) | b;
    }

    /** Shotgun and AIAS carried on the back, hidden while dual-wielding. */
    static final class BackGunsLayer extends RenderLayer<JamesNorrisEntity, NorrisModel> {
        private final net.minecraft.client.renderer.entity.ItemRenderer items;
        private ItemStack shotgun = ItemStack.EMPTY;
        private ItemStack aias = ItemStack.EMPTY;

        BackGunsLayer(RenderLayerParent<JamesNorrisEntity, NorrisModel> parent,
                      net.minecraft.client.renderer.entity.ItemRenderer items) {
            super(parent);
            this.items = items;
        }

        private static ItemStack stack(String id) {
            return new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("sandevistan", id)));
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, JamesNorrisEntity norris,
                          float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                          float netHeadYaw, float headPitch) {
            if (norris.dualWield()) {
                return;
            }
            // Both stacks are built on the first render with an empty shotgun stack and reused
            // afterward.
            if (shotgun.isEmpty()) {
                shotgun = stack("db2_testera");
                aias = stack("aias");
            }
            // i = 0 draws the shotgun at scale 0.5 on one side with a -18 degree tilt, and i = 1
            // draws the AIAS at 0.42, mirrored.
            for (int i = 0; i < 2; i++) {
                boolean side = i == 0;
                ItemStack weapon = side ? shotgun : aias;
                float s = side ? 0.5f : 0.42f;
                pose.pushPose();
                this.getParentModel().body.translateAndRotate(pose);
                pose.translate(side ? -0.2f : 0.2f, 0.06f, 0.3f);
                pose.mulPose(Axis.ZP.rotationDegrees(side ? -18f : 18f));
                // The matrix's columns are (0,0,1), (1,0,0) and (0,1,0), so it sends X to Z, Y to
                // X and Z to Y.
                pose.mulPose(new org.joml.Quaternionf().setFromNormalized(
                        new org.joml.Matrix3f(0, 0, 1f, 1f, 0, 0, 0, 1f, 0)));
                pose.scale(s, s, s);
                if (side) {
                    pose.translate(0f, 0.303f, -0.094f);
                } else {
                    pose.translate(-0.008f, 0.055f, 0.0125f);
                }
                // Seeding with id + i gives each gun on each entity its own seed.
                items.renderStatic(weapon, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, pose, buffers,
                        norris.level(), norris.getId() + i);
                pose.popPose();
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs once per frame at the after-entities stage, and only when ghosts exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || GHOSTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        NorrisModel model = model();
        Map<String, ModelPart> parts = parts(model);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // all ghosts share one translucent buffer
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));

        for (Ghost g : GHOSTS) {
            float progress = g.age()[0] / (float) LIFE;
            // Alpha falls off quadratically with age: 170 when new, 42 at age 16, and about 5 at
            // age 26, which the check below skips.
            int distAlpha = (int) (170 * (1f - progress) * (1f - progress));
            // Ghosts are also hidden for their first two ticks.
            if (distAlpha < 8 || g.age()[0] < 2) {
                continue;
            }
            int color = (distAlpha << 24) | gradient(g.seq());
            for (Map.Entry<String, ModelPart> e : parts.entrySet()) {
                PartPose part = g.pose().get(e.getKey());
                // Parts without a stored pose keep whatever pose the shared model had last.
                if (part != null) {
                    e.getValue().loadPose(part);
                }
            }
            pose.pushPose();
            // Positions are made relative to the camera because the level pose stack is
            // camera-relative.
            pose.translate(g.pos().x - camera.x, g.pos().y - camera.y + 1.9512999284267425, g.pos().z - camera.z);
            pose.mulPose(Axis.YP.rotationDegrees(180f - g.yaw()));
            // The negative X and Y scale turns model space, whose Y points down, into world
            // orientation, as living-entity renderers do.
            pose.scale(-SCALE, -SCALE, SCALE);
            // 0xF000F0 draws at full brightness. color carries the fade alpha in its top byte over
            // the gradient RGB.
            model.renderToBuffer(pose, buffer, 0xF000F0, OverlayTexture.NO_OVERLAY, color);
            pose.popPose();
        }
        // flush ghosts now so later geometry doesn't paint over them
        buffers.endBatch(RenderType.entityTranslucent(TEXTURE));
    }
}
