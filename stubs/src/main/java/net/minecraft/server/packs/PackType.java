package net.minecraft.server.packs;

/** Stand-in for Minecraft's {@code PackType}: which resource root a manager reads. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() { return directory; }
}
