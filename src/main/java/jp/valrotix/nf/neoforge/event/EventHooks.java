/*
 * Static hooks for mob spawn finalization and for entity ticks. Spawn finalization is handed
 * straight to Forge's event factory, and its SpawnGroupData result is returned to the caller. The
 * tick hooks post a pre or post entity tick event on the project's game bus.
 */
package jp.valrotix.nf.neoforge.event;

import jp.valrotix.nf.neoforge.common.NeoForge;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.ForgeEventFactory;

/** NeoForge {@code EventHooks}, delegating to {@link ForgeEventFactory}. */
public final class EventHooks {
    private EventHooks() {}

    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level,
            DifficultyInstance difficulty, MobSpawnType spawnReason, SpawnGroupData spawnGroupData) {
        return ForgeEventFactory.onFinalizeSpawn(mob, level, difficulty, spawnReason, spawnGroupData);
    }

    /** Posts {@link EntityTickEvent.Pre} and returns it; a canceled one means skip the tick. */
    public static EntityTickEvent.Pre fireEntityTickPre(Entity entity) {
        return NeoForge.GAME.post(new EntityTickEvent.Pre(entity));
    }

    public static void fireEntityTickPost(Entity entity) {
        // The posted event is not returned, so the result of handling it is not passed back to the
        // caller.
        NeoForge.GAME.post(new EntityTickEvent.Post(entity));
    }
}
