package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for Minecraft's {@code AdvancementProgress}: which criteria of one advancement are done. */
public class AdvancementProgress {
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());
    private final Set<String> done = new LinkedHashSet<>();

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        done.retainAll(requirements.names());
    }

    public boolean isDone() { return requirements.test(done::contains); }

    /** Marks a criterion done; false when it is unknown or already done. */
    public boolean grantProgress(String criterion) {
        return requirements.names().contains(criterion) && done.add(criterion);
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> rest = new ArrayList<>(requirements.names());
        rest.removeAll(done);
        return rest;
    }
}
