package net.minecraft.client.resources.sounds;

/** Stand-in for Minecraft's {@code TickableSoundInstance}: a playing sound updated each tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
