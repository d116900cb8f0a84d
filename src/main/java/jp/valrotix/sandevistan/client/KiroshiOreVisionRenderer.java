/*
 * Once beginScan opens a one-minute window, the client tick refreshes two shared lists (nearby
 * dropped items every 5 ticks and ore blocks every 20), and the world render outlines them through
 * terrain. active() gates both handlers: it requires the same player instance that started the
 * scan, alive, with Kiroshi installed, before the deadline. When it fails, the tick clears the
 * lists and the scan owner, so the next beginScan starts fresh.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/** キロシの透視: スキャン中は周辺の鉱石ブロックと落ちているアイテムを枠で表示する。 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class KiroshiOreVisionRenderer {
    private static final int RANGE = 20;
    /**
     * Caps on what each scan keeps, which bound the boxes drawn each frame.
     */
    private static final int MAX_ORES = 512;
    private static final int MAX_DROPPED_ITEMS = 128;
    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    private static final int SCAN_TICKS = 20 * 60;
    /**
     * The line type with depth testing switched off after its own state setup, which switches it
     * back on when the batch is drawn, so the boxes show through terrain.
     */
    private static final RenderType LINES_THROUGH_TERRAIN = new RenderType("sandevistan_kiroshi_lines",
            DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 256, false, false,
            () -> { RenderType.lines().setupRenderState(); RenderSystem.disableDepthTest(); },
            () -> { RenderSystem.enableDepthTest(); RenderType.lines().clearRenderState(); }) {};
    /**
     * Filled by the tick handler and drawn by the render handler.
     */
    private static final List<BlockPos> ORES = new ArrayList<>();
    private static final List<ItemEntity> DROPPED_ITEMS = new ArrayList<>();
    private static int nextOreScanTick;
    private static int nextItemScanTick;
    private static int scanUntilTick;
    private static LocalPlayer scanPlayer;

    private KiroshiOreVisionRenderer() {
    }

    public static void beginScan(LocalPlayer player) {
        if (player == null || !player.isAlive() || !CyberwareData.clientInstalled(player, CyberwareData.Type.KIROSHI)) return;
        // A call during a running scan for the same player changes nothing, so repeated calls
        // don't extend the deadline.
        if (player != scanPlayer || player.tickCount >= scanUntilTick) {
            scanPlayer = player;
            scanUntilTick = player.tickCount + SCAN_TICKS;
            // Setting both next-scan ticks to now makes the first tick after starting scan at
            // once.
            nextOreScanTick = player.tickCount;
            nextItemScanTick = player.tickCount;
        }

    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!active(player) || mc.level == null) {
            ORES.clear();
            DROPPED_ITEMS.clear();
            scanPlayer = null;
            return;
        }
        if (player.tickCount >= nextItemScanTick) {
            nextItemScanTick = player.tickCount + 5;
            DROPPED_ITEMS.clear();
            List<ItemEntity> items = mc.level.getEntitiesOfClass(ItemEntity.class,
                    player.getBoundingBox().inflate(RANGE), item -> item.isAlive() && !item.getItem().isEmpty());
            // Nearest first, so the cap keeps the 128 closest items.
            items.sort(Comparator.comparingDouble(player::distanceToSqr));
            for (int i = 0; i < items.size() && i < MAX_DROPPED_ITEMS; i++) {
                DROPPED_ITEMS.add(items.get(i));
            }
        }
        if (player.tickCount < nextOreScanTick) return;
        nextOreScanTick = player.tickCount + 20;
        ORES.clear();
        BlockPos center = player.blockPosition();
        // Y is clamped to the world's build height, so no position outside it is queried.
        int minY = Math.max(mc.level.getMinBuildHeight(), center.getY() - RANGE);
        int maxY = Math.min(mc.level.getMaxBuildHeight() - 1, center.getY() + RANGE);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = center.getX() - RANGE; x <= center.getX() + RANGE; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - RANGE; z <= center.getZ() + RANGE; z++) {
                    p.set(x, y, z);
                    // The corners of the cube are skipped, leaving a sphere of radius 20: a block
                    // at offset (12, 12, 12) has squared distance 432, which is over 400, so it is
                    // ignored.
                    if (p.distSqr(center) > RANGE * RANGE) continue;
                    BlockState state = mc.level.getBlockState(p);
                    String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
                    // Blocks match when their registry path contains the substring; once 512 are
                    // kept, the rest are skipped in x, then y, then z order, not by distance.
                    if (path.contains("ore") && ORES.size() < MAX_ORES) ORES.add(p.immutable());
                }
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs at the after-entities stage only, and empty lists skip all buffer work.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || (ORES.isEmpty() && DROPPED_ITEMS.isEmpty())) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!active(player)) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(LINES_THROUGH_TERRAIN);
        for (BlockPos pos : ORES) {
            // Positions are offset by the camera position, and each box spans one full block.
            double minX = pos.getX() - cam.x;
            double minY = pos.getY() - cam.y;
            double minZ = pos.getZ() - cam.z;
            LevelRenderer.renderLineBox(pose, lines, minX, minY, minZ, minX + 1, minY + 1, minZ + 1,
                    0.10f, 0.95f, 1.0f, 0.90f);
        }
        for (ItemEntity item : DROPPED_ITEMS) {
            // Items picked up or despawned since the last item scan, up to 5 ticks ago, are
            // skipped.
            if (!item.isAlive() || item.getItem().isEmpty()) continue;
            // Inflating by 0.08 keeps the outline slightly outside the item's own box.
            AABB box = item.getBoundingBox().inflate(0.08);
            LevelRenderer.renderLineBox(pose, lines, box.minX - cam.x, box.minY - cam.y, box.minZ - cam.z,
                    box.maxX - cam.x, box.maxY - cam.y, box.maxZ - cam.z, 1.0f, 0.82f, 0.15f, 0.95f);
        }
        // Flushing here draws the lines, with depth testing off while they draw.
        buffers.endBatch(LINES_THROUGH_TERRAIN);
    }

    private static boolean active(LocalPlayer player) {
        // Compares by identity, so a different LocalPlayer instance stays inactive until beginScan
        // is called for it.
        return player != null && player == scanPlayer && player.isAlive()
                && CyberwareData.clientInstalled(player, CyberwareData.Type.KIROSHI)
                && player.tickCount < scanUntilTick;
    }
}
