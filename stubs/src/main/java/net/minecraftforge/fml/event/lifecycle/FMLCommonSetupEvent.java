package net.minecraftforge.fml.event.lifecycle;

/** Stand-in for Forge's {@code FMLCommonSetupEvent}. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
