package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** Stand-in for Minecraft's {@code Goal}: a mob behaviour with neutral defaults except {@link #canUse}. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() {}

    public void stop() {}

    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {}

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    protected int adjustedTickDelay(int ticks) { return ticks; }

    /** Stand-in for Minecraft's {@code Goal.Flag}. */
    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
