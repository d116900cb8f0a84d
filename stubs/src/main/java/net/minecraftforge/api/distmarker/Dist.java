package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's {@code Dist}: the physical side. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
