package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Stand-in for Minecraft's {@code Brain}: memories, activities and their behaviours are held as
 * given; the behaviours are not run (nothing here moves a mob).
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Map<Activity, List<? extends Pair<Integer, ? extends BehaviorControl<? super E>>>> activities =
            new LinkedHashMap<>();
    private Set<Activity> coreActivities = Set.of();
    private Activity defaultActivity = Activity.IDLE;
    private Activity activeActivity;

    public static <E extends LivingEntity> Provider<E> provider() { return new Provider<>(); }

    /**
     * Any memory type is stored here, where Minecraft's brain only keeps the types its provider
     * lists.
     */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type); else memories.put(type, value);
    }

    public void addActivity(Activity activity, ImmutableList<? extends Pair<Integer, ? extends BehaviorControl<? super E>>> tasks) {
        activities.put(activity, tasks);
    }

    public void setCoreActivities(Set<Activity> activities) { coreActivities = Set.copyOf(activities); }

    public void setDefaultActivity(Activity activity) { defaultActivity = activity; }

    public void useDefaultActivity() { activeActivity = defaultActivity; }

    public void tick(ServerLevel level, E entity) {}

    public void stopAll(ServerLevel level, E entity) {}

    public Brain<E> copyWithoutBehaviors() {
        Brain<E> b = new Brain<>();
        b.memories.putAll(memories);
        return b;
    }

    /** Stand-in for Minecraft's {@code Brain.Provider}. */
    public static final class Provider<E extends LivingEntity> {
        /**
         * Ignores the saved data, so the brain starts with no memories, where Minecraft's provider
         * reads them back.
         */
        public Brain<E> makeBrain(Dynamic<?> dynamic) { return new Brain<>(); }
    }
}
