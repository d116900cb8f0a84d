package net.minecraft.world.entity;

import java.util.UUID;

/** Stand-in for Minecraft's {@code NeutralMob}: a mob that turns hostile when provoked. */
public interface NeutralMob {
    void setPersistentAngerTarget(UUID target);

    void startPersistentAngerTimer();
}
