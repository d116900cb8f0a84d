package net.minecraft.world;

/** Stand-in for Minecraft's {@code DifficultyInstance}: holds the base difficulty. */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
    }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return base.getId(); }
}
