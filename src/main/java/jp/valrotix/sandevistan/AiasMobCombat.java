/*
 * Lets server-side mobs holding the AIAS fire it at their targets, and decides which MaxTac mobs
 * get one when they join a level. On join, MaxTac mobs are grouped into per-level summon batches:
 * the first three in a batch get the gun, and the rest lose any Lexington they hold. Each tick, a
 * mob marked with HAS_AIAS fires a round when its target is valid and both its cooldown and reload
 * have passed. Shot timing, rounds fired and reload deadline are kept in the mob's persistent data
 * and compared against the level's game time.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class AiasMobCombat {
    /**
     * Every tag key below reads as false or 0 when absent, so a mob that has just been equipped
     * can fire on its first eligible tick.
     */
    static final String HAS_AIAS = "sandevistan.has_aias";
    private static final String NEXT_SHOT = "sandevistan.aias_next_shot";
    private static final String SHOTS_IN_MAGAZINE = "sandevistan.aias_shots_in_magazine";
    private static final String RELOADING_UNTIL = "sandevistan.aias_reloading_until";
    /**
     * Squared so it can be compared directly with distanceToSqr without a square root: 4096 means
     * 64 blocks.
     */
    private static final double RANGE_SQR = 64.0 * 64.0;
    /**
     * Besides being the MaxTac fire delay, this value is also the window in which MaxTac joins
     * count as one summon batch.
     */
    private static final long MAX_TAC_SHOT_INTERVAL_TICKS = 10L;
    private static final long CYBERPSYCHO_SHOT_INTERVAL_TICKS = 20L;
    /**
     * Holds one open batch per server level, which is replaced rather than cleared when a new
     * group starts.
     */
    private static final Map<ServerLevel, SummonBatch> SUMMON_BATCHES = new HashMap<>();

    private AiasMobCombat() {
    }

    @SubscribeEvent
    public static void equipOnJoin(EntityJoinLevelEvent event) {
        // Only mobs on the server side are considered; players and other entities are ignored.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (mob instanceof MaxTacEntity maxTac) {
            configureMaxTac(maxTac);
        }
    }

    @SubscribeEvent
    public static void fire(EntityTickEvent.Post event) {
        // Firing needs the HAS_AIAS flag and the AIAS in the main hand, so a mob that drops or
        // swaps the gun stops shooting even though the flag is still set.
        if (event.getEntity().level().isClientSide
                || !(event.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level)
                || !mob.getPersistentData().getBoolean(HAS_AIAS)
                || !mob.getMainHandItem().is(SandevistanMod.AIAS.get())) {
            return;
        }
        LivingEntity target = mob.getTarget();
        // Each condition ends the tick without touching the cooldown or magazine, so an
        // out-of-range or hidden target costs no ammo.
        if (target == null || !target.isAlive() || mob.isAlliedTo(target)
                || mob.distanceToSqr(target) > RANGE_SQR || !mob.hasLineOfSight(target)) {
            return;
        }
        long now = level.getGameTime();
        // The reload and shot deadlines are absolute game times, so a mob in an unloaded chunk
        // comes back ready once those times have passed.
        if (mob.getPersistentData().getLong(RELOADING_UNTIL) > now
                || mob.getPersistentData().getLong(NEXT_SHOT) > now) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        Vec3 origin = mob.getEyePosition();
        Vec3 direction = target.getEyePosition().subtract(origin);
        // Without this guard, a target whose eye sits almost exactly at the mob's eye would give a
        // zero vector to normalize.
        if (direction.lengthSqr() < 0.001) {
            return;
        }
        AiasRoundEntity round = new AiasRoundEntity(level, mob, direction, AiasAbility.DAMAGE);
        // The round is placed 0.55 blocks ahead of the eye along the aim line so that it starts
        // outside the shooter's own hitbox.
        round.setPos(origin.add(direction.normalize().scale(0.55)));
        level.addFreshEntity(round);
        GunMuzzleFlash.show(level, round.position());
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), GunSounds.AIAS_FIRE,
                SoundSource.HOSTILE, 1.0F, 0.68F);
        // Any mob that is not a MaxTac uses the slower 20-tick interval.
        long shotInterval = mob instanceof MaxTacEntity ? MAX_TAC_SHOT_INTERVAL_TICKS : CYBERPSYCHO_SHOT_INTERVAL_TICKS;
        mob.getPersistentData().putLong(NEXT_SHOT, now + shotInterval);
        // The counter counts up toward the magazine size. On the shot that reaches it, the counter
        // goes back to zero and reloading starts, so the last round and the reload share one tick
        // and the next shot waits for whichever deadline is later.
        int shots = mob.getPersistentData().getInt(SHOTS_IN_MAGAZINE) + 1;
        if (shots >= AiasAbility.MAGAZINE_SIZE) {
            mob.getPersistentData().putInt(SHOTS_IN_MAGAZINE, 0);
            mob.getPersistentData().putLong(RELOADING_UNTIL, now + AiasAbility.RELOAD_TICKS);
        } else {
            mob.getPersistentData().putInt(SHOTS_IN_MAGAZINE, shots);
        }
    }

    private static void configureMaxTac(MaxTacEntity maxTac) {
        CompoundTag data = maxTac.getPersistentData();
        // This flag stops the roll from happening again when the same entity joins a level a
        // second time, because it is stored in persistent data together with the result.
        if (data.getBoolean("sandevistan.aias_roll_done")) {
            return;
        }

        ServerLevel level = (ServerLevel) maxTac.level();
        long now = level.getGameTime();
        SummonBatch batch = SUMMON_BATCHES.get(level);
        // A new batch starts when none exists, when more than 10 ticks have passed since the last
        // join, or when this MaxTac is more than 24 blocks from where the batch began. For
        // example, five that join together within those limits get the gun, gun, gun, none, none.
        if (batch == null || now - batch.lastJoinTick > MAX_TAC_SHOT_INTERVAL_TICKS
                || maxTac.distanceToSqr(batch.originX, batch.originY, batch.originZ) > 24.0 * 24.0) {
            batch = new SummonBatch(maxTac.getX(), maxTac.getY(), maxTac.getZ(), now);
            SUMMON_BATCHES.put(level, batch);
        }

        boolean hasAias = batch.assigned < 3;
        batch.assigned++;
        // Each join pushes the batch's time window forward, so a steady stream of joins 10 or
        // fewer ticks apart stays one batch.
        batch.lastJoinTick = now;
        data.putBoolean("sandevistan.aias_roll_done", true);
        data.putBoolean(HAS_AIAS, hasAias);
        if (hasAias) {
            equipAias(maxTac);
        } else {
            // Only a Lexington is removed, so an unarmed MaxTac or one holding another item is
            // left as it is.
            clearHandgun(maxTac);
        }
    }

    private static void equipAias(Mob mob) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(SandevistanMod.AIAS.get()));
        // A drop chance of zero means that killing an equipped mob never yields the gun.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    private static void clearHandgun(Mob mob) {
        if (mob.getMainHandItem().is(SandevistanMod.LEXINGTON.get())) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /**
     * The origin is fixed at the first member's position, while lastJoinTick and assigned change
     * with each join.
     */
    private static final class SummonBatch {
        private final double originX;
        private final double originY;
        private final double originZ;
        private long lastJoinTick;
        private int assigned;

        private SummonBatch(double x, double y, double z, long joinTick) {
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            this.lastJoinTick = joinTick;
        }
    }
}
