/*
 * Forwards Forge mod-bus registration and lifecycle events to a ShimBus so that listeners written
 * against the NeoForge-style API receive them. A single call to register attaches one Forge
 * listener per event type at normal priority, none of which receives cancelled events. Each
 * listener wraps the incoming Forge event and posts the wrapper at once. Common setup has no Forge
 * counterpart for payload registration, so it produces two shim events in a fixed order.
 */
package jp.valrotix.nf.shim;

import jp.valrotix.nf.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;

import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

final class ModBridge {

    private ModBridge() {
    }

    /**
     * Call once per mod bus; each call adds another full set of Forge listeners, so calling it
     * twice would post every event twice.
     */
    static void register(IEventBus fml, ShimBus shim) {
        // Each Forge mod-bus event is wrapped in its NeoForge-style counterpart and posted on the shim bus
        fml.addListener(EventPriority.NORMAL, false, RegisterEvent.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.registries.RegisterEvent(e)));
        fml.addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent(e)));
        fml.addListener(EventPriority.NORMAL, false, EntityAttributeModificationEvent.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.event.entity.EntityAttributeModificationEvent(e)));
        fml.addListener(EventPriority.NORMAL, false, BuildCreativeModeTabContentsEvent.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent(e)));
        fml.addListener(EventPriority.NORMAL, false, SpawnPlacementRegisterEvent.class,
                e -> shim.post(new RegisterSpawnPlacementsEvent(e)));

        fml.addListener(EventPriority.NORMAL, false, FMLCommonSetupEvent.class, e -> {
            // Built with no arguments and posted before the setup wrapper, so payload types are
            // registered before shim common-setup listeners run.
            shim.post(new RegisterPayloadHandlersEvent());
            shim.post(new jp.valrotix.nf.fml.event.lifecycle.FMLCommonSetupEvent(e));
        });
    }
}
