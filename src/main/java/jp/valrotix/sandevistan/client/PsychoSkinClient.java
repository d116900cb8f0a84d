/*
 * Catches living-entity renders and re-skins a cyberpsycho whose custom name is a translatable key
 * under PREFIX. It cancels the normal render and draws the entity through one lazily built
 * SkinRenderer on the player model. The texture path comes from the key's suffix and is cached per
 * style. The drawing flag lets any nested Pre event from that inner render pass through instead of
 * recursing.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Re-skins cyberpsychos whose custom name is a
 * {@code psycho.sandevistan.<style>} translation key: the normal render is
 * cancelled and the entity is drawn on the player model with
 * {@code textures/entity/psycho/<style>.png}.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
public final class PsychoSkinClient {
    private static final String PREFIX = "psycho.sandevistan.";
    /**
     * Style to texture; it grows by one entry per distinct style seen.
     */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    private PsychoSkinClient() {}

    /** The skin style for an entity, or null when it has none. */
    static String id(CyberpsychoEntity psycho) {
        Component name = psycho.getCustomName();
        // Example: key psycho.sandevistan.punk yields punk. Literal names, other keys, or no name
        // yield null.
        return name != null && name.getContents() instanceof TranslatableContents tc
            && tc.getKey().startsWith(PREFIX)
            ? tc.getKey().substring(PREFIX.length())
            : null;
    }

    /** Cached texture location for a skin style. */
    static ResourceLocation texture(String id) {
        // Each style builds its location once and reuses it afterward.
        return TEX.computeIfAbsent(id, k -> ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/psycho/" + k + ".png"));
    }

    /** Player-model renderer that draws a cyberpsycho with its style skin. */
    static final class SkinRenderer extends HumanoidMobRenderer<CyberpsychoEntity, PlayerModel<CyberpsychoEntity>> {
        SkinRenderer(EntityRendererProvider.Context context) {
            // A wide-armed player model baked from the player layer, with a 0.5 shadow radius.
            super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        }

        @Override
        public ResourceLocation getTextureLocation(CyberpsychoEntity entity) {
            String id = PsychoSkinClient.id(entity);
            // Falls back to the alex_example texture when the name carries no style.
            return id == null ? PsychoSkinClient.texture("alex_example") : PsychoSkinClient.texture(id);
        }
    }

    private static SkinRenderer renderer;

    private static SkinRenderer renderer() {
        // Built on first use from the client's dispatcher, renderers, resources and models, then
        // reused.
        if (renderer == null) {
            Minecraft mc = Minecraft.getInstance();
            renderer = new SkinRenderer(new EntityRendererProvider.Context(
                mc.getEntityRenderDispatcher(), mc.getItemRenderer(), mc.getBlockRenderer(),
                mc.getEntityRenderDispatcher().getItemInHandRenderer(),
                mc.getResourceManager(), mc.getEntityModels(), mc.font));
        }
        return renderer;
    }

    private static boolean drawing;

    @SubscribeEvent
    public static void render(RenderLivingEvent.Pre<?, ?> event) {
        // Skips nested calls, non-cyberpsychos, and cyberpsychos without a style.
        if (drawing || !(event.getEntity() instanceof CyberpsychoEntity psycho) || id(psycho) == null) return;
        // Cancelling stops the entity's own renderer from also drawing it.
        event.setCanceled(true);
        drawing = true;
        try {
            PoseStack pose = event.getPoseStack();
            // Body yaw is interpolated, e.g. yRotO 10, yRot 20 and partial tick 0.5 give 15.
            float yaw = Mth.lerp(event.getPartialTick(), psycho.yRotO, psycho.getYRot());
            renderer().render(psycho, yaw, event.getPartialTick(), pose, event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            // Reset in finally so an exception cannot leave every later psycho skipped.
            drawing = false;
        }
    }
}
