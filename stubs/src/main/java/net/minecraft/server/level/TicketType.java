package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's {@code TicketType}: a reason to keep chunks loaded (everything stays loaded here). */
public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal");
    private final String name;

    private TicketType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
