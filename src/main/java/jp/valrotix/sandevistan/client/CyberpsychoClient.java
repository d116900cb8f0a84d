/*
 * Sets up client visuals on the mod event bus. It registers a renderer for each mod entity type, a
 * tint handler for six spawn eggs, and model layer definitions, including AdamSmasherModel.LAYER,
 * which the afterimage renderer bakes.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterColorHandlersEvent;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.api.distmarker.Dist;

/**
 * MOD bus, because renderer, colour-handler and layer registration events are posted there rather
 * than on the game bus.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class CyberpsychoClient {
    private CyberpsychoClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SandevistanMod.CYBERPSYCHO.get(), CyberpsychoRenderer::new);
        event.registerEntityRenderer(SandevistanMod.OPTICAL_CAMO_CYBERPSYCHO.get(), OpticalCyberpsychoRenderer::new);
        event.registerEntityRenderer(SandevistanMod.ADAM_SMASHER.get(), AdamSmasherRenderer::new);
        // The homing missile is drawn as a flat item sprite at scale 0.28 with full-bright
        // lighting.
        event.registerEntityRenderer(SandevistanMod.ADAM_HOMING_MISSILE.get(),
                context -> new ThrownItemRenderer<>(context, 0.28F, true));
        // Ripperdoc and NCPD share CyberHumanRenderer and differ only in the string passed to it.
        event.registerEntityRenderer(SandevistanMod.RIPPERDOC.get(),
                context -> new CyberHumanRenderer<>(context, "ripperdoc", 0.5F));
        event.registerEntityRenderer(SandevistanMod.NCPD.get(),
                context -> new CyberHumanRenderer<>(context, "ncpd", 0.5F));
        event.registerEntityRenderer(SandevistanMod.MAX_TAC.get(), MaxTacRenderer::new);
        event.registerEntityRenderer(SandevistanMod.CYBER_SKELETON.get(), CyberSkeletonRenderer::new);
    }

    @SubscribeEvent
    public static void registerSpawnEggColors(RegisterColorHandlersEvent.Item event) {
        // One lambda serves every listed egg; ORing in 0xFF000000 makes the egg colour for the
        // tint index fully opaque, and non-egg stacks get plain white.
        event.register((stack, tintIndex) -> {
                    var item = stack.getItem();
                    return item instanceof SpawnEggItem egg
                                    ? 0xFF000000 | egg.getColor(tintIndex)
                                    : 0xFFFFFFFF;
                },
                SandevistanMod.CYBERPSYCHO_SPAWN_EGG.get(),
                SandevistanMod.OPTICAL_CAMO_CYBERPSYCHO_SPAWN_EGG.get(),
                SandevistanMod.ADAM_SMASHER_SPAWN_EGG.get(),
                SandevistanMod.RIPPERDOC_SPAWN_EGG.get(),
                SandevistanMod.NCPD_SPAWN_EGG.get(),
                SandevistanMod.MAX_TAC_SPAWN_EGG.get());
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each model layer is registered with its createBodyLayer factory.
        event.registerLayerDefinition(CyberpsychoModel.LAYER, CyberpsychoModel::createBodyLayer);
        event.registerLayerDefinition(AdamSmasherModel.LAYER, AdamSmasherModel::createBodyLayer);
        event.registerLayerDefinition(CyberSkeletonModel.LAYER, CyberSkeletonModel::createBodyLayer);
        event.registerLayerDefinition(MaxTacModel.LAYER, MaxTacModel::createBodyLayer);
    }
}
