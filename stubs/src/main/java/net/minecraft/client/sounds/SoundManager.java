package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Stand-in for Minecraft's {@code SoundManager}: hands sounds to its engine. */
public class SoundManager {
    /** Stand-in plumbing: readable by the host. */
    public final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void tick() {
        soundEngine.tick();
    }
}
