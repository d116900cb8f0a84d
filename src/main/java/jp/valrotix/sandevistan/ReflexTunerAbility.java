/*
 * Reflex tuner state lives in two per-player game-tick maps: ACTIVE_UNTIL marks an active effect
 * and COOLDOWN_UNTIL a cooldown end. Deactivation releases the player's time-dilation sources and
 * strips the self-slow attribute modifiers. It notifies the quantum tuner only when an active
 * entry was actually removed. The cooldown helpers shrink a pending cooldown by a fraction or by a
 * tick count, but never move it before the current time.
 */
package jp.valrotix.sandevistan;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ReflexTunerAbility {
    public static final int DURATION_TICKS = 90;
    public static final int COOLDOWN_TICKS = 700;
    private static final double TIME_SCALE = 0.60;
    private static final double RANGE = 100.0;
    private static final ResourceLocation MOVEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "reflex_tuner_self_movement");
    private static final ResourceLocation ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "reflex_tuner_self_attack");
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    private ReflexTunerAbility() {
    }

    public static void tick(ServerPlayer player) {
        // An active entry is ended on the player's next tick.
        if (ACTIVE_UNTIL.containsKey(player.getUUID())) {
            deactivate(player);
        }
    }

    public static void deactivate(ServerPlayer player) {
        // Source release and modifier cleanup run even when there is no entry, so repeated calls
        // still clean up; only the call that removed an entry notifies the quantum tuner.
        boolean wasActive = ACTIVE_UNTIL.remove(player.getUUID()) != null;
        TimeDilationManager.releaseSource(sourceId(player));
        WorldTimeDilation.releaseSource(player);
        removeSelfSlow(player);
        if (wasActive) {
            QuantumTunerAbility.onOtherCyberwareCompleted(player, CyberwareData.Type.REFLEX_TUNER);
        }
    }

    public static boolean hasAnyActive() {
        // True while any player at all has an active entry, not just a given one.
        return !ACTIVE_UNTIL.isEmpty();
    }

    public static void reduceCooldownFraction(ServerPlayer player, double fraction) {
        long now = player.level().getGameTime();
        // With no entry the default is now, which leaves nothing to reduce; e.g. 400 ticks left
        // with a fraction of 0.5 leave 200, and fractions of 1 or more end the cooldown at now.
        long until = COOLDOWN_UNTIL.getOrDefault(player.getUUID(), now);
        long remaining = until - now;
        if (remaining > 0) {
            COOLDOWN_UNTIL.put(player.getUUID(), now + (long) (remaining * Math.max(0.0, 1.0 - fraction)));
        }
    }

    public static void reduceCooldownTicks(ServerPlayer player, long ticks) {
        long now = player.level().getGameTime();
        long until = COOLDOWN_UNTIL.getOrDefault(player.getUUID(), now);
        if (until > now) {
            // Clamps both ways: negative ticks count as 0, and e.g. 300 ticks left cut by 500 stop
            // at now rather than in the past.
            COOLDOWN_UNTIL.put(player.getUUID(), Math.max(now, until - Math.max(0L, ticks)));
        }
    }

    private static UUID sourceId(ServerPlayer player) {
        // A name-based UUID built from a fixed prefix plus the player's UUID, so a given player
        // always maps to the same time-dilation source id.
        return UUID.nameUUIDFromBytes(("sandevistan:reflex_tuner:" + player.getUUID()).getBytes(StandardCharsets.UTF_8));
    }

    private static void applySelfSlow(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            // Removing by id first keeps a repeated call from stacking a second modifier; -0.40
            // with ADD_MULTIPLIED_TOTAL scales the final value by 0.6.
            movement.removeModifier(MOVEMENT_ID);
            movement.addTransientModifier(new AttributeModifier(MOVEMENT_ID, -0.40, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attack != null) {
            attack.removeModifier(ATTACK_ID);
            attack.addTransientModifier(new AttributeModifier(ATTACK_ID, -0.40, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeSelfSlow(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOVEMENT_ID);
        }
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attack != null) {
            attack.removeModifier(ATTACK_ID);
        }
    }
}
