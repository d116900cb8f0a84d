package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.ModConfig;

/** Stand-in for Forge's {@code ModContainer}: a mod id and the configs registered for it. */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
    public void addConfig(ModConfig config) { configs.add(config); }
    public List<ModConfig> getConfigs() { return configs; }
}
