/*
 * Checks the client's rendering setup after startup. It checks that every entity type outside the
 * "minecraft" namespace has a renderer in the dispatcher's map and that the listed model layers
 * bake. It checks that a severed limb is hidden only while one render call runs, and that each
 * player skin's renderer carries the mods' layers. All tests act on one shared Host. The
 * reflective layers() helper both removes the probe layer afterwards and reads the player
 * renderers' layer lists.
 */
package jp.valrotix.sandevistan.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.valrotix.arasakatower.client.MechModel;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** The renderers, model layers and player layers both mods register at the client's start. */
class RenderersTest {
    /**
     * Shared by every test here, so anything a test adds to its level or to a renderer has to be
     * taken out again.
     */
    private final standin.Host host = standin.Host.shared();

    @Test
    void everyModEntityTypeHasABuiltRenderer() {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        List<ResourceLocation> missing = new ArrayList<>();
        int types = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only ids outside the "minecraft" namespace are counted and checked.
            if (id.getNamespace().equals("minecraft")) continue;
            types++;
            if (dispatcher.renderers.get(type) == null) missing.add(id);
        }
        // The missing list would also be empty if the loop saw no mod types, so this count makes
        // an empty or partial registry fail.
        assertTrue(types > 20, "mod entity types: " + types);
        assertEquals(List.of(), missing, "types without a renderer built from its provider");
    }

    @Test
    void everyModelLayerBakesFromItsDefinition() {
        for (ModelLayerLocation layer : List.of(CyberpsychoModel.LAYER, AdamSmasherModel.LAYER,
                CyberSkeletonModel.LAYER, MaxTacModel.LAYER, MechModel.LAYER)) {
            // bakeLayer must neither throw nor return null; the layer's name labels the failure.
            assertNotNull(assertDoesNotThrow(() -> Minecraft.getInstance().getEntityModels().bakeLayer(layer)), layer.toString());
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aSeveredLimbAndItsOverlayShowAgainAfterTheDraw() throws Exception {
        // Every non-digit of the command's reply is removed and the rest is parsed as the id, so
        // the parse relies on the reply holding no other digits.
        int id = Integer.parseInt(host.run("spawn sandevistan:civilian 5 0 5").replaceAll("\\D+", ""));
        LivingEntity civilian = (LivingEntity) host.level.getEntity(id);
        LivingEntityRenderer renderer = (LivingEntityRenderer) Minecraft.getInstance().getEntityRenderDispatcher().renderers.get(civilian.getType());
        List<Boolean> drawn = new ArrayList<>();
        // This layer runs inside renderer.render along with the renderer's other layers, recording
        // whether the right sleeve is visible at that moment.
        RenderLayer probe = new RenderLayer(renderer) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int light, Entity e, float a, float b, float c, float d, float f, float g) {
                drawn.add(((PlayerModel<?>) renderer.getModel()).rightSleeve.visible);
            }
        };
        renderer.addLayer(probe);
        // Marks the civilian's limbs severed under the mask 1 | 4 = 5 (bits 0 and 2) before the
        // draw.
        GoreClient.sever(id, 1 | 4);
        // The entity is drawn with yaw 0, partial tick 1 and packed light 0xF000F0, which runs
        // every layer once.
        renderer.render(civilian, 0.0F, 1.0F, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0);
        PlayerModel<?> model = (PlayerModel<?>) renderer.getModel();
        // A single false entry means the probe ran exactly once and saw the sleeve hidden.
        assertEquals(List.of(false), drawn, "hidden while drawn");
        // Once render has returned, the arm, sleeve and pants must all be visible again, so the
        // hiding lasts only for the draw.
        assertTrue(model.rightArm.visible && model.rightSleeve.visible && model.rightPants.visible, "shown again");
        // The renderer outlives this test, so the probe is taken back out of its private layer
        // list; otherwise later renders would keep running it.
        civilian.discard();
        ((List<?>) layers().get(renderer)).remove(probe);
    }

    /**
     * Opens LivingEntityRenderer's private layers field, so the same Field can read any renderer's
     * list.
     */
    private static Field layers() throws NoSuchFieldException {
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        return layers;
    }

    @Test
    void playerRenderersGetTheModsLayers() throws Exception {
        Field layers = layers();
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            List<?> added = (List<?>) layers.get(Minecraft.getInstance().getEntityRenderDispatcher().getSkinMap().get(skin));
            List<String> kinds = added.stream().map(l -> l.getClass().getName()).toList();
            // startsWith also matches nested and anonymous classes, whose names add a "$" suffix
            // to the outer class name.
            assertTrue(kinds.stream().anyMatch(k -> k.startsWith(GorillaArmsRenderer.class.getName())), kinds.toString());
            assertTrue(kinds.stream().anyMatch(k -> k.startsWith(LauncherClient.class.getName())), kinds.toString());
        }
    }
}
