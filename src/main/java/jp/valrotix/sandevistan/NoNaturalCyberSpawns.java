/*
 * Fails spawn-placement checks for the CYBERPSYCHO, OPTICAL_CAMO_CYBERPSYCHO and ADAM_SMASHER
 * entity types when the spawn is natural or comes from chunk generation. Spawns of any other type,
 * and all other entity types, keep their normal result.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.MobSpawnEvent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;

@EventBusSubscriber(modid = "sandevistan")
public final class NoNaturalCyberSpawns {
    private NoNaturalCyberSpawns() {}

    @SubscribeEvent
    public static void denyNaturalSpawns(MobSpawnEvent.SpawnPlacementCheck event) {
        MobSpawnType type = event.getSpawnType();
        // Every other spawn type returns here and leaves the default placement result in place.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION) return;
        EntityType<?> entityType = event.getEntityType();
        if (entityType == SandevistanMod.CYBERPSYCHO.get()
                || entityType == SandevistanMod.OPTICAL_CAMO_CYBERPSYCHO.get()
                || entityType == SandevistanMod.ADAM_SMASHER.get()) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }
}
