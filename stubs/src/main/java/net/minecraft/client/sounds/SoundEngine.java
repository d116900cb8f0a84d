package net.minecraft.client.sounds;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.valrotix.sandevistan.client.SlowMo;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.util.Mth;

/** Stand-in for Minecraft's {@code SoundEngine}: the sounds playing and the pitch each plays at; no audio. */
public class SoundEngine {
    /** Playing sounds with their pitch, in start order. */
    public final Map<SoundInstance, Float> playing = new LinkedHashMap<>();

    public void play(SoundInstance sound) {
        playing.put(sound, calculatePitch(sound));
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Ticks the tickable sounds and drops the finished ones (non-looping ones end after a tick). */
    public void tick() {
        playing.keySet().removeIf(s -> {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                return t.isStopped();
            }
            return !s.isLooping();
        });
    }

    private float calculatePitch(SoundInstance sound) {
        float pitch = Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
        // The project's SlowSoundMixin scales this return value; the stand-in cannot weave it,
        // so it calls the same hook here.
        float amount = SlowMo.pitch(sound);
        return amount != 1.0F ? pitch * amount : pitch;
    }
}
