/*
 * Renders thrown knives and, while a throwing knife is being charged, previews where it will land.
 * A mod-bus nested class registers the knife renderer. The game-bus handler aimArc runs once per
 * frame after translucent blocks. It steps a simplified projectile from the player's eye until a
 * block or living entity is hit or 120 steps pass, then draws the path as coloured lines with a
 * cross at the end. The renderer orients the knife item by its interpolated rotation and adds a
 * spin. That spin comes from distance travelled and is kept in a weak map keyed by entity, so an
 * entry goes away once its knife is garbage collected.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.sandevistan.throwing.KnifeRegistry;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Client rendering of the throwing-knife throw system: the thrown knife is oriented by its
 * rotation and spins while in flight, and while the charge button is held the predicted
 * flight arc is drawn in the world — green within 15 blocks, yellow out to 30, red beyond.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class KnifeClient {

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The constructor reference serves as the renderer provider, so each renderer gets the
            // context it needs for the item renderer.
            event.registerEntityRenderer(KnifeRegistry.THROWN_KNIFE, ThrownKnifeRenderer::new);
        }
    }

    private KnifeClient() {
    }

    /* ------------------------------------------------------------------ aim arc */

    @SubscribeEvent
    public static void aimArc(RenderLevelStageEvent event) {
        // The event fires for many stages per frame; without this check the arc would be drawn
        // several times each frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // The preview exists only while the use button is held with a ThrowingKnifeItem, so
        // releasing or switching items hides it at once.
        if (player == null || minecraft.level == null
                || !player.isUsingItem()
                || !(player.getUseItem().getItem() instanceof ThrowingKnifeItem)) {
            return;
        }

        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 eye = player.getEyePosition(partialTicks);
        Vec3 look = player.getViewVector(partialTicks);
        // The simulated start sits 0.1 blocks below the eye.
        Vec3 position = eye.add(0, -0.1, 0);
        // The launch velocity is the look direction scaled by a speed that depends on how long the
        // item has been charged, plus the player's own motion; vertical motion is left out while
        // standing on the ground.
        Vec3 speed = look.scale(ThrowingKnifeItem.speedFor(player.getTicksUsingItem()))
                .add(player.getDeltaMovement().x, player.onGround() ? 0 : player.getDeltaMovement().y,
                        player.getDeltaMovement().z);

        // simulate the arc (simplified projectile integration)
        List<Vec3> points = new ArrayList<>();
        points.add(position);
        // Each iteration advances one step of the current velocity, and at most MAX_STEPS segments
        // are produced.
        for (int i = 0; i < MAX_STEPS; i++) {
            Vec3 next = position.add(speed);
            // The segment is traced against block colliders with fluids ignored; on a hit the
            // segment end is pulled back to the hit point.
            BlockHitResult block = minecraft.level.clip(new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (block.getType() != HitResult.Type.MISS) {
                next = block.getLocation();
            }
            // Living, alive entities other than the player within 0.3 blocks of the segment's box
            // are searched for, and an entity hit ends the arc at its hit point before the block
            // check.
            EntityHitResult entity = ProjectileUtil.getEntityHitResult(minecraft.level, player,
                    position, next, new AABB(position, next).inflate(0.3),
                    e -> e instanceof LivingEntity && e != player && e.isAlive());
            if (entity != null) {
                points.add(entity.getLocation());
                break;
            }
            points.add(next);
            // A block hit ends the arc only after its clipped point has been added.
            if (block.getType() != HitResult.Type.MISS) {
                break;
            }
            position = next;
            // Drag applies before gravity: a velocity of (0, 0, 1.5) becomes (0, -0.05, 1.485).
            speed = speed.scale(DRAG).add(0, -GRAVITY, 0);
        }
        // The list always holds at least the start point; if no hit occurs within 120 steps, the
        // last point lies in mid-air.
        Vec3 impact = points.get(points.size() - 1);
        // Range is the straight-line distance from the eye, not the arc length.
        double range = impact.distanceTo(eye);
        // For example, a range of 20 falls in the second band and gives (1, 0.9, 0.2), yellow; 40
        // gives (1, 0.3, 0.25), red.
        float r = range <= 15 ? 0.3f : range <= 30 ? 1f : 1f;
        float g = range <= 15 ? 1f : range <= 30 ? 0.9f : 0.3f;
        float b = range <= 15 ? 0.4f : range <= 30 ? 0.2f : 0.25f;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Shifting by the negative camera position turns world coordinates into the
        // camera-relative space the pose stack expects.
        pose.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose last = pose.last();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The lines render type takes vertex pairs whose normal gives the line direction, so each
        // segment writes its direction into both ends.
        VertexConsumer consumer = buffers.getBuffer(RenderType.lines());

        // arc polyline with fading alpha
        for (int i = 1; i < points.size(); i++) {
            Vec3 from = points.get(i - 1);
            Vec3 to = points.get(i);
            Vec3 dir = to.subtract(from).normalize();
            // Alpha ramps from 0.25 on the first segment to 1 from the fourth on, so the line
            // fades in near the player.
            float alpha = Math.min(1f, i / 4f);
            consumer.addVertex(last, (float) from.x, (float) from.y, (float) from.z)
                    .setColor(r, g, b, alpha).setNormal(last, (float) dir.x, (float) dir.y, (float) dir.z);
            consumer.addVertex(last, (float) to.x, (float) to.y, (float) to.z)
                    .setColor(r, g, b, alpha).setNormal(last, (float) dir.x, (float) dir.y, (float) dir.z);
        }
        // impact cross
        float size = 0.25f;
        // The cross is two horizontal segments, each 0.5 blocks long, along x and z through the
        // impact point.
        consumer.addVertex(last, (float) impact.x - size, (float) impact.y, (float) impact.z)
                .setColor(r, g, b, 1f).setNormal(last, 1, 0, 0);
        consumer.addVertex(last, (float) impact.x + size, (float) impact.y, (float) impact.z)
                .setColor(r, g, b, 1f).setNormal(last, 1, 0, 0);
        consumer.addVertex(last, (float) impact.x, (float) impact.y, (float) impact.z - size)
                .setColor(r, g, b, 1f).setNormal(last, 0, 0, 1);
        consumer.addVertex(last, (float) impact.x, (float) impact.y, (float) impact.z + size)
                .setColor(r, g, b, 1f).setNormal(last, 0, 0, 1);

        pose.popPose();
        // Flushing the line batch here draws the arc within this stage.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Per-step gravity and a multiplicative drag factor, used only by the arc simulation.
     */
    private static final double GRAVITY = 0.05;
    private static final double DRAG = 0.99;
    private static final int MAX_STEPS = 120;

    /* ------------------------------------------------------------------ knife entity */

    /** Renders the knife item flying with spin. */
    public static final class ThrownKnifeRenderer extends EntityRenderer<ThrownKnifeEntity> {
        /**
         * Item renderer taken from the provider context, used to draw the knife's item stack.
         */
        private final ItemRenderer items;

        /**
         * Client-side spin accumulator per knife. The rotation is integrated from the
         * actual distance travelled between frames rather than from a per-tick rate, so
         * it stays smooth regardless of partial-tick timing.
         */
        private static final Map<ThrownKnifeEntity, double[]> SPIN = new WeakHashMap<>();
        /**
         * For example, moving 0.5 blocks between two frames adds 27.5 degrees.
         */
        private static final double SPIN_PER_BLOCK = 55.0; // degrees per block travelled

        /**
         * The knife's render position is interpolated and compared with the position stored at the
         * previous call. The first call stores the current position with zero spin, so it adds
         * nothing. A jump of 8 blocks or more adds no spin, but the stored position still updates,
         * so spinning resumes from the new place. The running total grows without bound, and only
         * the returned value is wrapped to 0–360.
         */
        private static float spinFor(ThrownKnifeEntity knife, float partialTick) {
            double x = Mth.lerp(partialTick, knife.xo, knife.getX());
            double y = Mth.lerp(partialTick, knife.yo, knife.getY());
            double z = Mth.lerp(partialTick, knife.zo, knife.getZ());
            double[] state = SPIN.computeIfAbsent(knife, k -> new double[]{x, y, z, 0.0});
            double distance = Math.sqrt((x - state[0]) * (x - state[0])
                    + (y - state[1]) * (y - state[1]) + (z - state[2]) * (z - state[2]));
            if (distance < 8.0) { // ignore large position jumps
                state[3] += distance * SPIN_PER_BLOCK;
            }
            state[0] = x;
            state[1] = y;
            state[2] = z;
            return (float) (state[3] % 360.0);
        }

        public ThrownKnifeRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.items = context.getItemRenderer();
        }

        @Override
        public void render(ThrownKnifeEntity knife, float yaw, float partialTick,
                           PoseStack pose, MultiBufferSource buffer, int light) {
            pose.pushPose();
            // The interpolated yaw minus 90 degrees turns the item, then the interpolated pitch
            // tilts it about Z.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, knife.yRotO, knife.getYRot()) - 90f));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, knife.xRotO, knife.getXRot())));
            // Spin about Z while in flight; a stuck knife or one that has already struck stops rotating.
            if (!knife.stuck() && !knife.dealtDamage()) {
                // The spin angle is negated, and because it is skipped for stuck or struck knives,
                // their stored angle stops advancing.
                pose.mulPose(Axis.ZP.rotationDegrees(-spinFor(knife, partialTick)));
            }
            // A fixed -45 degree turn about Z is applied last, after any spin.
            pose.mulPose(Axis.ZP.rotationDegrees(-45f));

            // The knife's own stack is drawn in the ground display context, with the entity id
            // passed as the seed.
            this.items.renderStatic(knife.knife(), ItemDisplayContext.GROUND,
                    light, OverlayTexture.NO_OVERLAY, pose, buffer, knife.level(), knife.getId());
            pose.popPose();
            // The base renderer is called after popPose, so none of the knife rotations affect
            // what it draws.
            super.render(knife, yaw, partialTick, pose, buffer, light);
        }

        @Override
        public ResourceLocation getTextureLocation(ThrownKnifeEntity entity) {
            // Returns the block atlas.
            return InventoryMenu.BLOCK_ATLAS;
        }
    }
}
