/*
 * Gives a timed scan. toggle starts a 1200-tick window, grants night vision and makes living
 * hostile mobs nearby glow. tick ends the window when it runs out, the player dies or the implant
 * is removed. Window end times and the players who got night vision from this class are kept in a
 * static map and set keyed by UUID, and tick must run each tick for the window to close.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class KiroshiAbility {
    private static final double HIGHLIGHT_RANGE = 20.0D;
    private static final int EFFECT_TICKS = 1200;
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
    /**
     * Players whose current night vision was added here; only they lose it on expiry, so night
     * vision from another source is left in place.
     */
    private static final Set<UUID> OWNED_NIGHT_VISION = new HashSet<>();

    private KiroshiAbility() {
    }

    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!player.isAlive() || !isEquipped(player)) {
            ACTIVE_UNTIL.remove(id);
            clearNightVision(player);
            return;
        }
        Long until = ACTIVE_UNTIL.get(id);
        if (until != null && player.level().getGameTime() >= until) {
            ACTIVE_UNTIL.remove(id);
            clearNightVision(player);
        }
    }

    public static void toggle(ServerPlayer player) {
        if (!isEquipped(player) || !player.isAlive()) {
            return;
        }
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        Long until = ACTIVE_UNTIL.get(id);
        // An active window is neither turned off nor restarted; the player only gets a message.
        if (until != null && now < until) {
            player.displayClientMessage(Component.translatable("message.sandevistan.kiroshi_already_active"), true);
            return;
        }
        ACTIVE_UNTIL.put(id, now + EFFECT_TICKS);
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.KIROSHI, 1.0F);
        if (!player.isAlive()) {
            return;
        }
        MobEffectInstance current = player.getEffect(MobEffects.NIGHT_VISION);
        // An existing effect with at least 1200 ticks left is kept and not marked as owned, so a
        // later clear won't strip it; a shorter or missing effect is replaced and owned.
        if (current == null || current.getDuration() < EFFECT_TICKS) {
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, EFFECT_TICKS, 0, false, false, true));
            OWNED_NIGHT_VISION.add(id);
        }
        // The bounding box is grown by 20 blocks on every axis, so the search area is a box, not a
        // sphere; the glow is never removed here and simply runs out.
        player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(HIGHLIGHT_RANGE), entity -> entity.isAlive() && entity instanceof Enemy)
                .forEach(entity -> entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, EFFECT_TICKS, 0, false, false, false)));
        player.displayClientMessage(Component.translatable("message.sandevistan.kiroshi_enabled"), true);
    }

    public static void clear(ServerPlayer player) {
        ACTIVE_UNTIL.remove(player.getUUID());
        clearNightVision(player);
    }

    public static boolean isActive(ServerPlayer player) {
        Long until = ACTIVE_UNTIL.get(player.getUUID());
        return until != null && player.isAlive() && player.level().getGameTime() < until;
    }

    private static void clearNightVision(ServerPlayer player) {
        if (OWNED_NIGHT_VISION.remove(player.getUUID())) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    private static boolean isEquipped(ServerPlayer player) {
        return CyberwareData.installed(player, CyberwareData.Type.KIROSHI);
    }

}
