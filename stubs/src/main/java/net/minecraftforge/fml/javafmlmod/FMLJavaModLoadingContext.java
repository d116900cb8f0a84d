package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * Stand-in for Forge's {@code FMLJavaModLoadingContext}: a mod's container and its own mod bus.
 * Making one adds the mod to {@link ModList}.
 */
public class FMLJavaModLoadingContext {
    private final ModContainer container;
    private final IEventBus modEventBus = new EventBus();

    public FMLJavaModLoadingContext(String modId) {
        this.container = new ModContainer(modId);
        ModList.get().add(container);
    }

    public IEventBus getModEventBus() { return modEventBus; }
    public ModContainer getContainer() { return container; }
}
