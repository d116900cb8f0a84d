package net.minecraft.world.entity.ai.behavior;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code RunOne}: weighted choice among behaviours (kept, not run). */
public class RunOne<E extends LivingEntity> implements BehaviorControl<E> {
    private final List<Pair<? extends BehaviorControl<? super E>, Integer>> entries;

    public RunOne(List<Pair<? extends BehaviorControl<? super E>, Integer>> entries) { this.entries = List.copyOf(entries); }
}
