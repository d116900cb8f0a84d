/*
 * Keeps track, on the server, of which players are aiming down the AIAS sights, and slows their
 * movement while they do. setScoped stores a short deadline per player UUID that each scope signal
 * renews. tick, run for each player, adds or removes a transient speed modifier depending on
 * whether that deadline is still ahead and the player is alive and holding the AIAS. clear removes
 * both the entry and the modifier at once.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AiasScopeAbility {
    private static final ResourceLocation MOVEMENT_SPEED_ID = ResourceLocation.fromNamespaceAndPath(
            "sandevistan",
            "aias_scope_movement_speed"
    );
    /**
     * The operation multiplies the final total by 1 - 0.24, so a base speed of 0.1 becomes 0.076
     * while scoped.
     */
    private static final AttributeModifier SCOPE_MOVEMENT = new AttributeModifier(
            MOVEMENT_SPEED_ID,
            -0.24D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
    );
    /**
     * If the scope signal is not repeated within 12 ticks, the entry expires and the slowdown ends
     * on the next tick.
     */
    private static final long SIGNAL_GRACE_TICKS = 12L;
    /**
     * The map is static and keyed by player UUID, so it is shared across all levels, and an entry
     * outlives its player until tick or clear removes it.
     */
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();

    private AiasScopeAbility() {
    }

    public static void setScoped(ServerPlayer player, boolean scoped) {
        // Any signal that fails these checks, including an explicit unscope, removes the entry
        // straight away instead of waiting for it to expire.
        if (scoped && player.isAlive() && player.getMainHandItem().is(SandevistanMod.AIAS.get())) {
            ACTIVE_UNTIL.put(player.getUUID(), player.level().getGameTime() + SIGNAL_GRACE_TICKS);
        } else {
            ACTIVE_UNTIL.remove(player.getUUID());
        }
    }

    public static void tick(ServerPlayer player) {
        // A missing entry defaults to 0, which is never later than the current game time, so
        // unknown players count as not scoped.
        boolean scoped = ACTIVE_UNTIL.getOrDefault(player.getUUID(), 0L) > player.level().getGameTime()
                && player.isAlive()
                && player.getMainHandItem().is(SandevistanMod.AIAS.get());
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) {
            return;
        }
        if (scoped) {
            // Vanilla rejects adding a second modifier with an id that is already present, so this
            // check makes the add run only once per scoping.
            if (!movement.hasModifier(MOVEMENT_SPEED_ID)) {
                movement.addTransientModifier(SCOPE_MOVEMENT);
            }
        } else {
            // Removing the entry here also drops expired deadlines, so stale UUIDs do not pile up
            // in the map.
            ACTIVE_UNTIL.remove(player.getUUID());
            movement.removeModifier(MOVEMENT_SPEED_ID);
        }
    }

    public static void clear(ServerPlayer player) {
        ACTIVE_UNTIL.remove(player.getUUID());
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOVEMENT_SPEED_ID);
        }
    }
}
