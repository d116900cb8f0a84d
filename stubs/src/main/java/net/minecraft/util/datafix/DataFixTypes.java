package net.minecraft.util.datafix;

/** Stand-in for Minecraft's {@code DataFixTypes}: names the kind of saved data; no fixing is done. */
public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
