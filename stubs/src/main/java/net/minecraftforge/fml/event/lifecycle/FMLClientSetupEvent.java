package net.minecraftforge.fml.event.lifecycle;

/** Stand-in for Forge's {@code FMLClientSetupEvent}. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
