package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's {@code GameEvent}: a named happening that vibrations would report (nobody listens here). */
public record GameEvent(String name) {
    public static final Holder<GameEvent> ENTITY_DAMAGE = Holder.direct(new GameEvent("entity_damage"));
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place"));
}
