package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Scales damage dealt to players by non-player mobs according to the world difficulty. */
@EventBusSubscriber(modid = "sandevistan")
public final class DifficultyScale {
    private DifficultyScale() {}

    /**
     * Peaceful shares Easy's factor. HARD, and any other value, keeps full damage. Example: 10
     * damage on Normal becomes 7.5.
     */
    public static float factor(Difficulty diff) {
        return switch (diff) {
            case PEACEFUL, EASY -> 0.4f;
            case NORMAL -> 0.75f;  // slightly softened vs vanilla
            default -> 1.0f;       // HARD
        };
    }

    /**
     * Lowest priority plus the cancel check: the factor applies to the amount left by earlier
     * handlers, and cancelled damage is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void scale(LivingIncomingDamageEvent e) {
        if (e.isCanceled()) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (p.level().isClientSide || p.isCreative()) return;
        // Only scale damage from LIVING entities (mobs). Non-living sources
        // (fall, fire, cactus, drowning) stay vanilla.
        if (!(e.getSource().getEntity() instanceof LivingEntity atk)) return;
        if (atk instanceof Player) return; // PvP untouched
        var diff = p.level().getDifficulty();
        float orig = e.getAmount();
        float out = orig * factor(diff);
        // On Easy/Peaceful a single hit deals at most half max health.
        if (diff == Difficulty.EASY || diff == Difficulty.PEACEFUL)
            out = Math.min(out, p.getMaxHealth() * 0.5f);
        e.setAmount(out);
    }
}
