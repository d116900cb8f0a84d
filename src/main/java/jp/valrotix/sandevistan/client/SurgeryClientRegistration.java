/*
 * Client-only mod-bus registrations: the surgery menu type opens a SurgeryScreen, and the
 * hallucination entity is drawn by HallucinationRenderer. Both run when the mod loading events
 * fire, so the registry objects they fetch must already be registered by then.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterMenuScreensEvent;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SurgeryClientRegistration {
    private SurgeryClientRegistration() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(SandevistanMod.SURGERY_MENU.get(),
                (menu, inventory, title) -> new SurgeryScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SandevistanMod.HALLUCINATION.get(), HallucinationRenderer::new);
    }
}
