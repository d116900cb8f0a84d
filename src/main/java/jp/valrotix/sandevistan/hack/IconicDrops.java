package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Monsters of this mod and the tower mod killed by a player occasionally drop a level-5 quick
 * hack chip; bosses drop one far more often.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class IconicDrops {
    private IconicDrops() {}

    /** Hacks excluded from random drops. */
    private static final List<String> CRAFT_ONLY = List.of("militech_canto");

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Drops are rolled only on the server, and dead players never drop chips.
        if (entity.level().isClientSide || entity instanceof Player) {
            return;
        }
        // The killer must be a player; this is the source's causing entity, not the direct one.
        if (!(event.getSource().getEntity() instanceof Player)) {
            return;
        }
        String ns = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace();
        if (!"sandevistan".equals(ns) && !"arasakatower".equals(ns)) {
            return; // only this mod's and the tower mod's monsters drop chips
        }
        // That is a 25% chance for bosses and 1.5% for everything else.
        float chance = HackEffects.isBoss(entity) ? 0.25f : 0.015f;
        if (entity.getRandom().nextFloat() < chance) {
            List<String> candidates = new ArrayList<>();
            for (String id : QuickhackTables.ids()) {
                if (!CRAFT_ONLY.contains(id) && QuickhackTables.available(id, QuickhackTables.ICONIC)) {
                    candidates.add(id);
                }
            }
            if (!candidates.isEmpty()) {
                // Sorting makes the pick depend only on the entity's random, not on the iteration
                // order of ids().
                Collections.sort(candidates); // deterministic pick order
                String pick = candidates.get(entity.getRandom().nextInt(candidates.size()));
                // The chip is always level 5, matching the availability check above.
                entity.spawnAtLocation(ChipItem.create(pick, QuickhackTables.ICONIC));
            }
        }
    }
}
