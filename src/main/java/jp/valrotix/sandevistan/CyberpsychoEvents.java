/*
 * Registers attribute sets for the mod's mob types on the mod event bus and installs spawn
 * placement rules for the two cyberpsycho types and Adam Smasher. Each placement puts the mob on
 * the ground at the top motion-blocking, non-leaf block. The predicates first require the vanilla
 * monster check that ignores light level. After that, only natural and chunk-generation spawns are
 * limited; spawns from any other source pass.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent;
import jp.valrotix.nf.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class CyberpsychoEvents {
    private CyberpsychoEvents() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // The hallucination gets the plain vanilla monster attribute set instead of a builder of
        // its own.
        event.put(SandevistanMod.HALLUCINATION.get(), Monster.createMonsterAttributes().build());
        event.put(SandevistanMod.CYBERPSYCHO.get(), CyberpsychoEntity.createAttributes().build());
        // The optical camo variant reuses the plain cyberpsycho attributes, so a change to
        // CyberpsychoEntity.createAttributes affects both types.
        event.put(SandevistanMod.OPTICAL_CAMO_CYBERPSYCHO.get(), CyberpsychoEntity.createAttributes().build());
        event.put(SandevistanMod.ADAM_SMASHER.get(), AdamSmasherEntity.createAdamSmasherAttributes().build());
        event.put(SandevistanMod.RIPPERDOC.get(), RipperdocEntity.createAttributes().build());
        event.put(SandevistanMod.NCPD.get(), NcpdEntity.createAttributes().build());
        event.put(SandevistanMod.MAX_TAC.get(), MaxTacEntity.createAttributes().build());
        event.put(SandevistanMod.CYBER_SKELETON.get(), CyberSkeletonEntity.createAttributes().build());
    }

    @SubscribeEvent
    public static void registerSpawnPlacement(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the type, so the predicates below
        // are the only rules applied to these types.
        event.register(
                SandevistanMod.CYBERPSYCHO.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CyberpsychoEvents::checkRareCyberpsychoSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
                SandevistanMod.OPTICAL_CAMO_CYBERPSYCHO.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CyberpsychoEvents::checkRareCyberpsychoSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
                SandevistanMod.ADAM_SMASHER.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CyberpsychoEvents::checkAdamSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    /**
     * After the base monster check, natural and chunk-generation spawns succeed one time in ten,
     * since nextInt(10) returns 0 with a chance of 1/10. Every other spawn type passes.
     */
    private static <T extends Monster> boolean checkRareCyberpsychoSpawnRules(
            EntityType<T> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos pos,
            RandomSource random
    ) {
        if (!Monster.checkAnyLightMonsterSpawnRules(type, level, spawnType, pos, random)) {
            return false;
        }
        return (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION)
                || random.nextInt(10) == 0;
    }

    /**
     * This uses the same base check as the cyberpsycho rule, but natural and chunk-generation
     * spawns are gated by AdamNaturalSpawnData instead of by chance. level.getLevel() supplies the
     * server level whose data is consulted.
     */
    private static boolean checkAdamSpawnRules(
            EntityType<AdamSmasherEntity> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos pos,
            RandomSource random
    ) {
        if (!Monster.checkAnyLightMonsterSpawnRules(type, level, spawnType, pos, random)) {
            return false;
        }
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        return AdamNaturalSpawnData.get(level.getLevel()).canNaturalSpawn();
    }
}
