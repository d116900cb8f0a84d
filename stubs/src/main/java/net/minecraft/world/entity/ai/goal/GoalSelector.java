package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Minecraft's {@code GoalSelector}: each tick stops running goals that can't continue,
 * starts usable goals whose flags are free (or held by a lower-priority interruptable goal), then
 * ticks the running ones.
 */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.running) w.getGoal().stop();
            return true;
        });
    }

    /**
     * Gives an unmodifiable copy; Minecraft's returns its live goal set.
     */
    public Set<WrappedGoal> getAvailableGoals() { return Set.copyOf(goals); }

    /**
     * Has no disabled-flag checks, which Minecraft's selector applies before starting goals.
     */
    public void tick() {
        for (WrappedGoal w : List.copyOf(goals)) {
            if (w.running && !w.getGoal().canContinueToUse()) stop(w);
        }
        for (WrappedGoal w : List.copyOf(goals)) {
            if (w.running || !goals.contains(w)) continue;
            List<WrappedGoal> conflicts = new ArrayList<>();
            boolean blocked = false;
            for (WrappedGoal r : goals) {
                if (!r.running || Collections.disjoint(r.getGoal().getFlags(), w.getGoal().getFlags())) continue;
                if (r.canBeReplacedBy(w)) conflicts.add(r); else blocked = true;
            }
            if (blocked || !w.getGoal().canUse()) continue;
            conflicts.forEach(this::stop);
            w.running = true;
            w.getGoal().start();
        }
        for (WrappedGoal w : List.copyOf(goals)) if (w.running) w.getGoal().tick();
    }

    private void stop(WrappedGoal w) {
        w.running = false;
        w.getGoal().stop();
    }
}
