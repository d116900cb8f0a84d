package net.minecraft.network;

/** Stand-in for Minecraft's {@code Connection}: the in-process connection of one player. */
public class Connection {
    /** Stand-in plumbing: the server-side player of this connection, set by the host. */
    public net.minecraft.server.level.ServerPlayer serverPlayer;
}
