package jp.valrotix.nf.fml;

import jp.valrotix.nf.shim.ShimBus;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * NeoForge-style container over a Forge container.
 */
public class ModContainer {

    /**
     * Both getModId and getNamespace return modId, so the namespace always equals the mod id.
     */
    private final String modId;
    private final net.minecraftforge.fml.ModContainer forge;
    /**
     * Each container holds its own bus, and getEventBus returns this same instance every time.
     */
    private final ShimBus modBus;

    public ModContainer(String modId, net.minecraftforge.fml.ModContainer forge, ShimBus modBus) {
        this.modId = modId;
        this.forge = forge;
        this.modBus = modBus;
    }

    public String getModId() {
        return modId;
    }

    /** Same as the mod id. */
    public String getNamespace() {
        return modId;
    }

    /** The mod-scoped bus. */
    public ShimBus getEventBus() {
        return modBus;
    }

    /** The underlying Forge container. */
    public net.minecraftforge.fml.ModContainer forge() {
        return forge;
    }

    /** Registers a config with an explicit file name. */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        // The Forge container, not this wrapper, is passed to ModConfig, so the config belongs to
        // that Forge mod.
        forge.addConfig(new ModConfig(type, spec, forge, fileName));
    }

    /** Registers a config under Forge's default file-name scheme. */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        forge.addConfig(new ModConfig(type, spec, forge));
    }
}
