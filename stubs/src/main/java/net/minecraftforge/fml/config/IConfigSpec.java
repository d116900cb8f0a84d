package net.minecraftforge.fml.config;

/** Stand-in for Forge's {@code IConfigSpec}: marks a config specification. */
public interface IConfigSpec<T extends IConfigSpec<T>> {
}
