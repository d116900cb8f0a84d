package net.minecraftforge.fml.config;

import java.util.Locale;

import net.minecraftforge.fml.ModContainer;

/** Stand-in for Forge's {@code ModConfig}: a spec registered for a mod under a file name. */
public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String fileName;

    /**
     * The container is ignored here, unlike Forge, whose config keeps it and reports its mod id.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    public Type getType() { return type; }
    public IConfigSpec<?> getSpec() { return spec; }
    public String getFileName() { return fileName; }
}
