package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Stand-in for Forge's {@code PacketDistributor}: server-to-client targets. */
public final class PacketDistributor<T> {
    /**
     * Only four targets here; Forge's distributor has more, such as NEAR and DIMENSION.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>();
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>();
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketTarget with(T argument) { return new PacketTarget(this, argument); }
    public PacketTarget noArg() { return new PacketTarget(this, null); }

    /** A distributor with its argument. */
    public record PacketTarget(PacketDistributor<?> distributor, Object argument) {}
}
