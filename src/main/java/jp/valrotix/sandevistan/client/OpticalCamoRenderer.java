/*
 * Suppresses client rendering of camouflaged entities by cancelling Pre render events. Players are
 * skipped when they have Invisibility and client-side cyberware data shows Optical Camo installed;
 * cyberpsychos are skipped when they have Invisibility and carry Optical Camo as source cyberware.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.api.distmarker.Dist;

/** Complete client-side invisibility for invisible players and cyberpsychos with Optical Camo. */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class OpticalCamoRenderer {
    private OpticalCamoRenderer() {}

    @SubscribeEvent
    public static void hideCamouflagedPlayer(RenderPlayerEvent.Pre event) {
        // Both conditions must hold, so Invisibility alone or the implant alone leaves the normal
        // render path untouched.
        if (event.getEntity().hasEffect(MobEffects.INVISIBILITY)
                && CyberwareData.clientInstalled(event.getEntity(), CyberwareData.Type.OPTICAL_CAMO)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hideCamouflagedCyberpsycho(RenderLivingEvent.Pre event) {
        // The pattern binding only matches CyberpsychoEntity instances, so every other living
        // entity passes through.
        if (event.getEntity() instanceof CyberpsychoEntity p
                && (p.hasEffect(MobEffects.INVISIBILITY)
                && p.hasSourceCyberware(CyberwareData.Type.OPTICAL_CAMO))) {
            event.setCanceled(true);
        }
    }
}
