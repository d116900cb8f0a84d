package net.minecraft.util.profiling;

/** Stand-in for Minecraft's {@code ProfilerFiller}: the stand-in profiles nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
