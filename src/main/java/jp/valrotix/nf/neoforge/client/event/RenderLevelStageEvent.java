/*
 * Adapts Forge's per-stage level render event for listeners that expect a PoseStack and a stage
 * object of this project's own. The constructor takes the stage as a separate argument, so the
 * caller must convert it first, for example with Stage.of. Most getters forward to the wrapped
 * event. getPoseStack builds and caches a PoseStack seeded from Forge's model-view matrix, and
 * getPartialTick reads the client's global timer instead of the event.
 */
package jp.valrotix.nf.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends ForgeBacked {

    private final net.minecraftforge.client.event.RenderLevelStageEvent forge;
    private final Stage stage;
    /**
     * Created lazily by getPoseStack and reused afterwards, so it stays null until first
     * requested.
     */
    private PoseStack poseStack;

    public RenderLevelStageEvent(net.minecraftforge.client.event.RenderLevelStageEvent forge, Stage stage) {
        super(forge);
        this.forge = forge;
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public LevelRenderer getLevelRenderer() {
        return forge.getLevelRenderer();
    }

    public PoseStack getPoseStack() {
        // Built once per event. Later calls return the same stack, so pushes and pops made by one
        // listener stay visible to the next.
        if (poseStack == null) {
            poseStack = new PoseStack();
            // A new PoseStack's top pose starts as identity, so multiplying it by the Forge matrix
            // leaves it equal to that matrix. The multiply changes the local pose, not Forge's
            // matrix.
            poseStack.last().pose().mul(forge.getPoseStack());
        }
        return poseStack;
    }

    /**
     * Returns the Forge matrix object itself, the one getPoseStack was seeded from. Transforms
     * applied to the returned PoseStack do not affect it.
     */
    public Matrix4f getModelViewMatrix() {
        return forge.getPoseStack();
    }

    public Matrix4f getProjectionMatrix() {
        return forge.getProjectionMatrix();
    }

    public int getRenderTick() {
        return forge.getRenderTick();
    }

    /**
     * Ignores the wrapped event and returns the client-wide timer from Minecraft.getInstance().
     */
    public DeltaTracker getPartialTick() {
        return Minecraft.getInstance().getTimer();
    }

    public Camera getCamera() {
        return forge.getCamera();
    }

    public Frustum getFrustum() {
        return forge.getFrustum();
    }

    /**
     * A closed set of stage constants: the private constructor means only the eleven instances
     * below exist, so stages can be compared with ==.
     */
    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_SOLID_BLOCKS = new Stage("after_solid_blocks");
        public static final Stage AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS = new Stage("after_cutout_mipped_blocks_blocks");
        public static final Stage AFTER_CUTOUT_BLOCKS = new Stage("after_cutout_blocks");
        public static final Stage AFTER_ENTITIES = new Stage("after_entities");
        public static final Stage AFTER_BLOCK_ENTITIES = new Stage("after_block_entities");
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");
        public static final Stage AFTER_TRIPWIRE_BLOCKS = new Stage("after_tripwire_blocks");
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        public static final Stage AFTER_WEATHER = new Stage("after_weather");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        /**
         * Compares the argument by reference against each Forge constant in turn. For example,
         * Forge's AFTER_PARTICLES returns this class's AFTER_PARTICLES. A null argument also ends
         * up returning null, which callers must handle.
         */
        public static Stage of(net.minecraftforge.client.event.RenderLevelStageEvent.Stage forgeStage) {
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) return AFTER_SKY;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return AFTER_SOLID_BLOCKS;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) return AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return AFTER_CUTOUT_BLOCKS;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) return AFTER_ENTITIES;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return AFTER_BLOCK_ENTITIES;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return AFTER_TRANSLUCENT_BLOCKS;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) return AFTER_TRIPWIRE_BLOCKS;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES) return AFTER_PARTICLES;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER) return AFTER_WEATHER;
            if (forgeStage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL) return AFTER_LEVEL;
            return null; // Unknown/unsupported stage
        }

        /**
         * Returns the lower-case name given at construction, for example after_sky.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
