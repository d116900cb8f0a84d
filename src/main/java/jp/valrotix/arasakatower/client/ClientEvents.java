/*
 * Wires client-only events through two subscribers. The game-bus subscriber advances the fade
 * overlay once per client tick. The mod-bus subscriber registers the tower entity renderers, the
 * mech model layer and a full-screen GUI layer. The tick handler and the GUI layer both work on
 * FadeOverlay's shared state: one counts its ticks forward, the other draws from them. Without the
 * first, a started fade would never switch off; without the second, it would never be drawn.
 */
package jp.valrotix.arasakatower.client;

import jp.valrotix.arasakatower.ArasakaTowerMod;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterGuiLayersEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

public final class ClientEvents {
    private ClientEvents() {
    }

    @EventBusSubscriber(value = Dist.CLIENT, modid = "arasakatower")
    public static final class GameBus {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // Runs after each client tick; without this call an active fade would never expire.
            FadeOverlay.clientTick();
        }
    }

    @EventBusSubscriber(value = Dist.CLIENT, modid = "arasakatower", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private static ResourceLocation tex(String n) {
            // Builds arasakatower:textures/entity/<n>.png, so callers pass only the bare file
            // name.
            return ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/" + n + ".png");
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            ResourceLocation soldier = ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/arasaka_soldier.png");
            ResourceLocation yori = ResourceLocation.fromNamespaceAndPath("arasakatower", "textures/entity/yorinobu.png");
            event.registerEntityRenderer(ArasakaTowerMod.SOLDIER.get(), renderer -> new TowerHumanRenderer<>(renderer, soldier));
            event.registerEntityRenderer(ArasakaTowerMod.YORINOBU.get(), renderer -> new TowerHumanRenderer<>(renderer, yori));
            // The heavy variant uses the same human renderer with an extra 1.15f argument.
            event.registerEntityRenderer(ArasakaTowerMod.HEAVY.get(),
                    renderer -> new TowerHumanRenderer<>(renderer, tex("arasaka_heavy"), 1.15f));
            event.registerEntityRenderer(ArasakaTowerMod.SNIPER.get(),
                    renderer -> new TowerHumanRenderer<>(renderer, tex("arasaka_sniper")));
            event.registerEntityRenderer(ArasakaTowerMod.NETRUNNER.get(),
                    renderer -> new TowerHumanRenderer<>(renderer, tex("arasaka_netrunner")));
            // ブレード: ゴリラアーム
            event.registerEntityRenderer(ArasakaTowerMod.BLADE.get(),
                    renderer -> new TowerHumanRenderer<>(renderer, tex("arasaka_blade")).withGorillaArms());
            // メック: 専用レンダラー
            event.registerEntityRenderer(ArasakaTowerMod.MECH.get(), MechRenderer::new);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // Registers the mech model's layer definition under MechModel.LAYER, built by
            // MechModel::createLayer.
            event.registerLayerDefinition(MechModel.LAYER, MechModel::createLayer);
        }

        @SubscribeEvent
        public static void guiLayers(RegisterGuiLayersEvent event) {
            // Registered above every other GUI layer, so the fade covers the HUD as well.
            event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("arasakatower", "fade"), FadeOverlay::render);
        }
    }
}
