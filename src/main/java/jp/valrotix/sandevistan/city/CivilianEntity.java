package jp.valrotix.sandevistan.city;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import jp.valrotix.sandevistan.extra.ExtraEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.DoNothing;
import net.minecraft.world.entity.ai.behavior.InteractWithDoor;
import net.minecraft.world.entity.ai.behavior.LookAtTargetSink;
import net.minecraft.world.entity.ai.behavior.MoveToTargetSink;
import net.minecraft.world.entity.ai.behavior.RandomStroll;
import net.minecraft.world.entity.ai.behavior.RunOne;
import net.minecraft.world.entity.ai.behavior.SetEntityLookTarget;
import net.minecraft.world.entity.ai.behavior.Swim;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Ambient city pedestrian. Reuses the Villager model but has no profession, no
 * trades and no breeding, and a neutral behaviour (wander, watch, occasionally
 * stand still) in place of the villager routine. Thinks less often when far from
 * players and runs away from nearby armed players.
 */
public class CivilianEntity extends Villager {

    /** Number of distinct looks. */
    public static final int VARIANTS = 100;
    /**
     * Synced so clients can pick the texture. Values read from it are in 0..VARIANTS-1 because
     * setLook wraps every write.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(CivilianEntity.class, EntityDataSerializers.INT);
    /**
     * Counts down every server tick and is not saved, so a new or freshly loaded civilian scans
     * for threats on its first tick.
     */
    private int fleeCd;

    public CivilianEntity(EntityType<? extends Villager> type, Level level) {
        // Villager's constructor runs defineSynchedData, so VARIANT is registered before setLook
        // below uses it.
        super(type, level);
        // The server picks a random look; natural spawns re-roll it in finalizeSpawn.
        if (!level.isClientSide) setLook(level.random.nextInt(VARIANTS));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(VARIANT, 0);
    }

    public int getLook() { return entityData.get(VARIANT); }
    /**
     * floorMod keeps the stored value in 0..99 for any input, negatives included: -1 becomes 99
     * and 250 becomes 50.
     */
    public void setLook(int variant) { entityData.set(VARIANT, Math.floorMod(variant, VARIANTS)); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("CivVariant", getLook());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without the key keep the look rolled in the constructor.
        if (tag.contains("CivVariant")) setLook(tag.getInt("CivVariant"));
    }

    /** Ensure every freshly spawned pedestrian gets a random look. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        // Rolled after super, so this look is the one that stays.
        setLook(level.getRandom().nextInt(VARIANTS));
        return data;
    }

    /** Display name in place of the villager's profession name. */
    protected Component getTypeName() {
        return Component.translatable("entity.sandevistan.civilian");
    }

    /** No profession, ever. */
    @Override
    public void setVillagerData(VillagerData data) {
        // Whatever profession the caller passes is replaced with NONE before it is stored.
        super.setVillagerData(data.setProfession(VillagerProfession.NONE));
    }

    /** Neutral ambient brain: always swim, wander/look/stand-still. No work, no idling cycles. */
    @Override
    protected Brain<?> makeBrain(Dynamic<?> dynamic) {
        Brain<Villager> brain = brainProvider().makeBrain(dynamic);
        // CORE behaviours run whatever the active activity: swimming, opening doors, turning to
        // look targets and walking to the current walk target.
        brain.addActivity(Activity.CORE, ImmutableList.of(
                Pair.of(0, new Swim(0.8F)),
                Pair.of(0, InteractWithDoor.create()),
                Pair.of(0, new LookAtTargetSink(45, 90)),
                Pair.of(1, new MoveToTargetSink())
        ));
        // RunOne picks by weight 3:1:2, so half the picks stroll, a sixth watch a player within 6
        // blocks and a third stand still for 40 to 100 ticks.
        brain.addActivity(Activity.IDLE, ImmutableList.of(
                Pair.of(2, new RunOne<>(ImmutableList.of(
                        Pair.of(RandomStroll.stroll(0.5F), 3),
                        Pair.of(SetEntityLookTarget.create(EntityType.PLAYER, 6.0F), 1),
                        Pair.of(new DoNothing(40, 100), 2)
                )))
        ));
        brain.setCoreActivities(ImmutableSet.of(Activity.CORE));
        brain.setDefaultActivity(Activity.IDLE);
        // Switches to IDLE now instead of waiting for a later activity update.
        brain.useDefaultActivity();
        return brain;
    }

    /** Rebuilds the brain with the neutral behaviours instead of the villager ones. */
    public void refreshBrain(ServerLevel level) {
        Brain<Villager> brain = getBrain();
        // Running behaviours are stopped first so none keep acting on this entity after the swap.
        brain.stopAll(level, this);
        this.brain = brain.copyWithoutBehaviors();
        installFreshBrain();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void installFreshBrain() {
        // The replacement brain is built from an empty tag, so it starts with no stored memories.
        this.brain = makeBrain(new Dynamic<>(NbtOps.INSTANCE, new CompoundTag()));
    }

    /**
     * Never despawns for distance, even with no player nearby.
     */
    @Override
    public boolean removeWhenFarAway(double dist) { return false; }

    @Override   // no breeding — civilians are ambience, not a reproducing population
    public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    @Override
    public boolean canBreed() { return false; }

    /**
     * Distance-throttled brain: every tick within 24 blocks of a player, every 3rd tick
     * within 64, every 8th beyond. Every 5 ticks, flees from an armed player within 10 blocks.
     */
    @Override
    protected void customServerAiStep() {
        // Players beyond 64 blocks are not found, which puts the civilian in the slowest tier.
        Player nearest = this.level().getNearestPlayer(this, 64.0D);
        double dsq = nearest == null ? 1e9 : nearest.distanceToSqr(this);
        // 576 is 24 squared and 4096 is 64 squared, so the tiers compare squared distances without
        // a square root.
        int step = dsq < 576.0D ? 1 : (dsq < 4096.0D ? 3 : 8);
        // Adding the entity id staggers throttled civilians across ticks: with step 3, ids 4 and 5
        // think on different ticks.
        if (step == 1 || (this.tickCount + this.getId()) % step == 0) super.customServerAiStep();

        // The threat scan runs once every 5 ticks, and the countdown continues even on ticks where
        // the brain step above was skipped.
        if (--fleeCd > 0) return;
        fleeCd = 5;
        // Only visible, non-spectator players count, and only when ExtraEvents.weapon accepts the
        // item in either hand.
        Player threat = level().getNearestPlayer(getX(), getY(), getZ(), 10.0D,
                e -> e instanceof Player p && !p.isSpectator() && !p.isInvisible()
                        && (ExtraEvents.weapon(p.getMainHandItem()) || ExtraEvents.weapon(p.getOffhandItem())));
        if (threat == null) return;
        // Picks a land spot up to 14 blocks across and 6 vertically away from the threat. When
        // none is found the result is null and the civilian stays put.
        Vec3 away = LandRandomPos.getPosAway(this, 14, 6, threat.position());
        if (away == null) return;
        // The walk target memory lets MoveToTargetSink keep heading to the same spot. 0.9 is
        // faster than the 0.5 stroll speed.
        getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(away, 0.9F, 1));
        getNavigation().moveTo(away.x, away.y, away.z, 0.9D);
        // About one flee in eight plays the refusal sound, at a raised pitch.
        if (random.nextInt(8) == 0)
            playSound(SoundEvents.VILLAGER_NO, 1.0F, 1.2F);
    }
}
