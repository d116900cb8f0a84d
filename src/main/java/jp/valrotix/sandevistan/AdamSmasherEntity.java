/*
 * Implements a boss mob whose combat is driven server-side by one state machine in tickAdam, not
 * by attack goals. Each tick it handles expiry, the boss bar, regeneration, taming and targeting,
 * then runs the first active behaviour in a fixed priority: lava escape, missile burst, beam
 * burst, Sandevistan dash, missed-punch pause, approach punch, jump slam, melee windup, post-dash
 * attack, ranged windup, combo gap, and finally a new attack choice. Lethal damage leaves an
 * untamed one knocked down at 1 health instead of dead. A player can then spend iron ingots to
 * repair and tame it, after which it follows, waits, heals and attacks what its owner points at.
 * Knockdown, taming, waiting, aiming and the owner and command-target UUIDs are kept in
 * synchronized entity data and saved to NBT.
 */
package jp.valrotix.sandevistan;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class AdamSmasherEntity extends CyberpsychoEntity {
	/**
	 * Untamed lifetime: 20 * 60 * 30 = 36000 game ticks, thirty minutes at the normal 20 ticks per
	 * second. Only untamed ones are discarded when it runs out, but the stored expiry time is
	 * saved and reloaded either way.
	 */
	private static final long LIFETIME_TICKS = 20 * 60 * 30L;
	private static final double ADAM_COMMAND_RANGE = 1024.0;
	/**
	 * Squared ranges are compared with distanceToSqr, so no square root is taken; 48 * 48 = 2304
	 * lets players within 48 blocks see the boss bar, and 32 * 32 is the owner distance that
	 * allows a follow teleport.
	 */
	private static final double BOSS_BAR_RANGE_SQR = 48.0 * 48.0;
	private static final double OWNER_TELEPORT_DISTANCE_SQR = 32.0 * 32.0;
	/**
	 * NBT keys written by addAdditionalSaveData and read back by readAdditionalSaveData.
	 */
	private static final String EXPIRY_GAME_TIME_KEY = "AdamSmasherExpiryGameTime";
	private static final String KNOCKED_DOWN_KEY = "AdamSmasherKnockedDown";
	private static final String KNOCKDOWN_ANIM_TICKS_KEY = "AdamSmasherKnockdownAnimTicks";
	private static final String TAMED_KEY = "AdamSmasherTamed";
	private static final String WAITING_KEY = "AdamSmasherWaiting";
	private static final String OWNER_KEY = "AdamSmasherOwner";
	private static final String COMMAND_TARGET_KEY = "AdamSmasherCommandTarget";
	private static final String NATURAL_SPAWN_KEY = "AdamSmasherNaturalSpawn";
	/**
	 * The current*CooldownTicks helpers derive the real cooldowns from these bases outside the
	 * high-tempo phase: missile 100 / 2 = 50 ticks, beam 70 / 2 = 35 and jump 80 / 4 = 20.
	 */
	private static final int JUMP_CHARGE_COOLDOWN = 80;
	private static final int MISSILE_COOLDOWN = 100;
	private static final double LONG_RANGE_DISTANCE_SQR = 18.0 * 18.0;
	/**
	 * Eight missiles per burst, placed on a 4 by 2 grid of launch points in fireNextBurstMissile.
	 * Because each shot is followed by one idle tick, a missile leaves every second tick, the
	 * spacing this interval names.
	 */
	private static final int MISSILE_BURST_COUNT = 8;
	private static final int MISSILE_BURST_INTERVAL = 2;
	private static final int BEAM_COOLDOWN = 70;
	/**
	 * A beam burst fires 5 + nextInt(1 + 1) shots, so 5 or 6. fireNextBeamShot waits 11 idle ticks
	 * after each shot, giving 12 ticks between shots. Beam targets must be within 80 blocks, 6400
	 * squared.
	 */
	private static final int BEAM_BURST_MIN_COUNT = 5;
	private static final int BEAM_BURST_EXTRA_RANDOM_SHOTS = 1;
	private static final int BEAM_BURST_INTERVAL = 12;
	private static final double BEAM_TARGET_RANGE_SQR = 80.0 * 80.0;
	/**
	 * Jump windup lasts 30 ticks and a melee windup 20 before the blow lands or misses.
	 */
	private static final int JUMP_WINDUP_TICKS = 30;
	private static final int MELEE_CHARGE_TICKS = 20;
	/**
	 * Every 600 ticks, 30 seconds, queueSandevistanApproachChain may queue 1 or 2 Sandevistan
	 * dashes, but only while the target is between 10 and 64 blocks away.
	 */
	private static final long SANDEVISTAN_APPROACH_CHAIN_INTERVAL_TICKS = 20 * 30L;
	private static final int SANDEVISTAN_APPROACH_CHAIN_MIN_BURSTS = 1;
	private static final int SANDEVISTAN_APPROACH_CHAIN_EXTRA_RANDOM_BURSTS = 1;
	private static final double SANDEVISTAN_APPROACH_START_MIN_DISTANCE_SQR = 10.0 * 10.0;
	private static final double SANDEVISTAN_APPROACH_START_MAX_DISTANCE_SQR = 64.0 * 64.0;
	/**
	 * An ingot from the owner heals 20. Out of combat, 10 health returns every 20 ticks once 100
	 * ticks have passed since damage was last taken. Close-range choices try a punch first on 75
	 * percent of rolls.
	 */
	private static final float IRON_INGOT_HEAL_AMOUNT = 20.0f;
	private static final int PASSIVE_REGEN_DELAY_TICKS = 20 * 5;
	private static final int PASSIVE_REGEN_INTERVAL_TICKS = 20;
	private static final float PASSIVE_REGEN_AMOUNT = 10.0f;
	private static final int GORILLA_PUNCH_PREFERENCE_PERCENT = 75;
	/**
	 * Synchronized so client copies read the same values through the public getters; each needs a
	 * default in defineSynchedData. The plain fields below are not synchronized.
	 */
	private static final EntityDataAccessor<Boolean> KNOCKED_DOWN =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> KNOCKDOWN_ANIM_TICKS =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> TAMED =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> ORDERED_TO_SIT =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> HAND_MISSILE_AIMING =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.OPTIONAL_UUID);
	private static final EntityDataAccessor<Optional<UUID>> COMMAND_TARGET_UUID =
			SynchedEntityData.defineId(AdamSmasherEntity.class, EntityDataSerializers.OPTIONAL_UUID);

	/**
	 * Cooldowns in ticks, counted down once per server tick in tickAdam; zero means the attack may
	 * start again.
	 */
	private int jumpChargeCooldown;
	private int missileCooldown;
	/**
	 * Missile burst state: shots left, idle ticks before the next shot, position in the launch
	 * grid, and the entity every shot homes on.
	 */
	private int missileBurstRemaining;
	private int missileBurstDelay;
	private int missileBurstIndex;
	private LivingEntity missileBurstTarget;
	/**
	 * Beam burst state. The target is kept as a UUID and looked up again each tick, so a target
	 * that unloads ends the burst.
	 */
	private int beamCooldown;
	private int beamBurstRemaining;
	private int beamBurstDelay;
	private java.util.UUID beamBurstTargetUuid;
	/**
	 * Melee windup: ticks left, whether the blow is the heavy kind, and the UUID of the entity it
	 * is aimed at.
	 */
	private int meleeChargeTicks;
	private boolean meleeChargeHeavy;
	private java.util.UUID meleeChargeTargetUuid;
	private int chargingTicks;
	/**
	 * lavaEscapeTicks is 0 when idle and counts up from 1 during an escape; lavaEscapeCooldown is
	 * set to 30 at each start so a new escape cannot begin at once.
	 */
	private int lavaEscapeTicks;
	private int lavaEscapeCooldown;
	private Vec3 lavaEscapeTarget;
	/**
	 * Jump slam state. jumpAttackStartY is reset at takeoff so the ascent measures climb from the
	 * launch height.
	 */
	private JumpAttackPhase jumpAttackPhase = JumpAttackPhase.NONE;
	private double jumpAttackStartY;
	private int jumpAttackTicks;
	private java.util.UUID jumpAttackTargetUuid;
	private int rangedChargeTicks;
	private boolean chargeHit;
	/**
	 * The attack fired when rangedChargeTicks reaches zero. handMissileTargetUuid pins the
	 * hand-missile target for the whole windup.
	 */
	private RangedAttack queuedRangedAttack = RangedAttack.NONE;
	private java.util.UUID handMissileTargetUuid;
	/**
	 * -1 means not yet set; tickAdam fills it in from the game time if it is still unset.
	 */
	private long expiryGameTime = -1L;
	/**
	 * naturallySpawned marks natural or chunk-generation spawns; the checked flag stops tickAdam
	 * claiming the spawn a second time.
	 */
	private boolean naturallySpawned;
	private boolean naturalSpawnRegistrationChecked;
	/**
	 * Sandevistan state: the previous tick's activity for edge detection, the post-dash attack
	 * window, the time of the next approach chain, dashes still queued, whether the running dash
	 * came from the chain, and the punch that must follow it.
	 */
	private boolean sandevistanWasActive;
	private int postSandevistanAttackTicks;
	private long nextSandevistanApproachChainGameTime = -1L;
	private int sandevistanApproachBurstsRemaining;
	private boolean sandevistanApproachBurstActive;
	private boolean sandevistanApproachPunchPending;
	private boolean sandevistanApproachPunchAttempt;
	private int sandevistanApproachMissedPunchPauseTicks;
	/**
	 * lastDamageGameTime delays regeneration. retaliationTargetUuid holds the last living attacker
	 * of an untamed one and overrides normal targeting while that attacker lives.
	 */
	private long lastDamageGameTime;
	private java.util.UUID retaliationTargetUuid;
	/**
	 * Strafe side, +1 or -1, and a counter that flips it after 24 strafe steps.
	 */
	private int combatStrafeDirection = 1;
	private int combatStrafeSwitchTicks;
	/**
	 * Combo state: the last attack started, which most choosers refuse to repeat next; idle ticks
	 * between attacks; attacks started so far, which picks where the close rotation starts; and
	 * the combo length of 4 or 5.
	 */
	private ComboAttack lastComboAttack = ComboAttack.NONE;
	private int comboAttackDelayTicks;
	private int comboStep;
	private int comboLength;
	/**
	 * Rotation tried at close range, starting at comboStep modulo 5 and wrapping. With comboStep 7
	 * it starts at index 2: BEAM, PHASE_MISSILE, JUMP_SLAM, QUICK_MELEE, HEAVY_MELEE.
	 */
	private static final ComboAttack[] CLOSE_PRESSURE_ORDER = new ComboAttack[] {
			ComboAttack.QUICK_MELEE,
			ComboAttack.HEAVY_MELEE,
			ComboAttack.BEAM,
			ComboAttack.PHASE_MISSILE,
			ComboAttack.JUMP_SLAM
	};
	private static final ComboAttack[] FAR_PRESSURE_ORDER = new ComboAttack[] {
			ComboAttack.PHASE_MISSILE,
			ComboAttack.JUMP_SLAM,
			ComboAttack.BEAM,
			ComboAttack.HEAVY_MELEE,
			ComboAttack.QUICK_MELEE
	};
	/**
	 * The same five attacks, but startRandomAttackAfterMissedApproachPunch begins at a random
	 * index.
	 */
	private static final ComboAttack[] APPROACH_MISS_FOLLOWUP_ORDER = new ComboAttack[] {
			ComboAttack.QUICK_MELEE,
			ComboAttack.HEAVY_MELEE,
			ComboAttack.BEAM,
			ComboAttack.PHASE_MISSILE,
			ComboAttack.JUMP_SLAM
	};

	/**
	 * One red progress bar per entity. Players are added and removed by distance in tickAdam and
	 * startSeenByPlayer, and all of them are removed when it is tamed, knocked down or expires.
	 */
	private final ServerBossEvent bossEvent = new ServerBossEvent(
			Component.translatable("entity.sandevistan.adam_smasher"),
			BossEvent.BossBarColor.RED,
			BossEvent.BossBarOverlay.PROGRESS
	);

	/**
	 * A negative path malus bars lava and fire-damage nodes from paths, while 16 only makes nodes
	 * beside fire costly. Expiry and the regen clock start from the current game time on the
	 * server; on the client they keep their defaults.
	 */
	public AdamSmasherEntity(EntityType<? extends AdamSmasherEntity> type, Level level) {
		super(type, level);
		this.setPathfindingMalus(PathType.LAVA, -1.0f);
		this.setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0f);
		this.setPathfindingMalus(PathType.DANGER_FIRE, 16.0f);
		if (!level.isClientSide) {
			this.expiryGameTime = level.getGameTime() + LIFETIME_TICKS;
			this.lastDamageGameTime = level.getGameTime();
		}
	}

	/**
	 * Extends the base cyberpsycho attribute set with six overrides. 1000 max health is the base
	 * for every fraction used below, such as the 50 percent phase switch at 500.
	 */
	public static AttributeSupplier.Builder createAdamSmasherAttributes() {
		return CyberpsychoEntity.createAttributes()
				.add(Attributes.MAX_HEALTH, 1000.0)
				.add(Attributes.MOVEMENT_SPEED, 0.42)
				.add(Attributes.ATTACK_DAMAGE, 24.0)
				.add(Attributes.ARMOR, 30.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
				.add(Attributes.FOLLOW_RANGE, 128.0);
	}

	/**
	 * Super goes first so the parent's synchronized values stay defined. A new entity starts up,
	 * untamed, not waiting, not aiming, with no owner and no command target.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(KNOCKED_DOWN, false);
		builder.define(KNOCKDOWN_ANIM_TICKS, 0);
		builder.define(TAMED, false);
		builder.define(ORDERED_TO_SIT, false);
		builder.define(HAND_MISSILE_AIMING, false);
		builder.define(OWNER_UUID, Optional.empty());
		builder.define(COMMAND_TARGET_UUID, Optional.empty());
	}

	public boolean isKnockedDown() {
		return this.entityData.get(KNOCKED_DOWN);
	}

	public int getKnockdownAnimationTicks() {
		return this.entityData.get(KNOCKDOWN_ANIM_TICKS);
	}

	public boolean isTamed() {
		return this.entityData.get(TAMED);
	}

	public boolean isOrderedToSit() {
		return this.entityData.get(ORDERED_TO_SIT);
	}

	public boolean isHandMissileAiming() {
		return this.entityData.get(HAND_MISSILE_AIMING);
	}

	/**
	 * False when no owner is set, because the empty Optional falls through to orElse(false).
	 */
	public boolean isOwnedBy(Player player) {
		return this.entityData.get(OWNER_UUID).map(player.getUUID()::equals).orElse(false);
	}

	/**
	 * Damage stages out of 1000 health: left arm at 500 or below, missile launcher at 50 or below,
	 * right arm and final collapse only at 1 or below, the health a knockdown leaves. Knockdown
	 * makes all of them true. They gate beams and missiles and pick the smoke in
	 * tickDamageStageEffects.
	 */
	public boolean isLeftArmDestroyed() {
		return this.getHealth() <= this.getMaxHealth() * 0.5f || this.isKnockedDown();
	}

	public boolean isRightArmDestroyed() {
		return this.getHealth() <= 1.0f || this.isKnockedDown();
	}

	public boolean isMissileLauncherDestroyed() {
		return this.getHealth() <= this.getMaxHealth() * 0.05f || this.isKnockedDown();
	}

	public boolean isFinalCollapse() {
		return this.getHealth() <= 1.0f || this.isKnockedDown();
	}

	/**
	 * Always false, so no fall damage is taken, including after the jump slam climbs up to 10
	 * blocks or a lava escape launches it.
	 */
	@Override
	public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
		return false;
	}

	/**
	 * Super is not called, so only these goals are registered: floating, following the owner, idle
	 * looking and retaliation targeting. Every attack starts from tickAdam.
	 */
	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(1, new FloatGoal(this));
		this.goalSelector.addGoal(3, new FollowOwnerGoal());
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0f));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
	}

	/**
	 * Enemy test used when picking and keeping targets. Only other live CyberpsychoEntity
	 * instances that are not AdamSmasherEntity pass, and nothing passes while knocked down or
	 * waiting, so players are never chosen by this test.
	 */
	private boolean isCyberpsychoEnemy(LivingEntity target) {
		return !this.isKnockedDown()
				&& !this.isOrderedToSit()
				&& target != this
				&& target.isAlive()
				&& target instanceof CyberpsychoEntity
				&& !(target instanceof AdamSmasherEntity);
	}

	/**
	 * Returned to the base Sandevistan logic; 100 ticks is five seconds.
	 */
	@Override
	protected int getSandevistanCooldownTicks() {
		return 100;
	}

	@Override
	protected boolean canUseSandevistan() {
		return !this.isKnockedDown() && !this.isOrderedToSit();
	}

	/**
	 * The chain is queued first so its timer runs even when the pause check below refuses. A
	 * queued chain dashes once no approach punch is pending and no attack is in progress.
	 * Otherwise a dash is only a defence: both jump and beam must be cooling down and a projectile
	 * must be heading this way.
	 */
	@Override
	protected boolean shouldActivateSandevistan(LivingEntity target) {
		double distanceSqr = this.distanceToSqr(target);
		boolean chainApproach = this.queueSandevistanApproachChain(target, distanceSqr);
		boolean readySpecialAttack = this.jumpChargeCooldown == 0 || this.beamCooldown == 0;
		boolean incomingRanged = this.hasIncomingRangedThreat();
		boolean noCommittedAttack = this.jumpAttackPhase == JumpAttackPhase.NONE
				&& this.rangedChargeTicks == 0
				&& this.chargingTicks == 0
				&& this.meleeChargeTicks == 0
				&& this.beamBurstRemaining == 0
				&& this.missileBurstRemaining == 0;
		if (this.sandevistanApproachMissedPunchPauseTicks > 0) {
			return false;
		}
		if (chainApproach) {
			return !this.sandevistanApproachPunchPending && noCommittedAttack;
		}
		return !readySpecialAttack && incomingRanged && noCommittedAttack;
	}

	/**
	 * The first call arms the timer 600 ticks ahead, so no chain starts within 30 seconds of the
	 * first check. Once due, with no dashes left and the target 10 to 64 blocks away, it queues 1
	 * + nextInt(2) dashes and re-arms. Example: target 20 blocks away, 400 squared, inside 100 to
	 * 4096.
	 */
	private boolean queueSandevistanApproachChain(LivingEntity target, double distanceSqr) {
		long gameTime = this.level().getGameTime();
		if (this.nextSandevistanApproachChainGameTime < 0L) {
			this.nextSandevistanApproachChainGameTime = gameTime + SANDEVISTAN_APPROACH_CHAIN_INTERVAL_TICKS;
		}
		if (this.sandevistanApproachBurstsRemaining == 0
				&& gameTime >= this.nextSandevistanApproachChainGameTime
				&& target != null
				&& target.isAlive()
				&& distanceSqr >= SANDEVISTAN_APPROACH_START_MIN_DISTANCE_SQR
				&& distanceSqr <= SANDEVISTAN_APPROACH_START_MAX_DISTANCE_SQR) {
			this.sandevistanApproachBurstsRemaining = SANDEVISTAN_APPROACH_CHAIN_MIN_BURSTS
					+ this.getRandom().nextInt(SANDEVISTAN_APPROACH_CHAIN_EXTRA_RANDOM_BURSTS + 1);
			this.nextSandevistanApproachChainGameTime = gameTime + SANDEVISTAN_APPROACH_CHAIN_INTERVAL_TICKS;
		}
		return this.sandevistanApproachBurstsRemaining > 0;
	}

	/**
	 * Looks for any live projectile within 10 blocks not owned by this entity and moving toward
	 * its eyes. Velocity (0.5, 0, 0) against an offset (4, 0, 0) to the eyes gives a dot product
	 * of 2, above 0.02, so it counts; moving away gives a negative dot. Near-zero offsets and
	 * near-still projectiles are skipped.
	 */
	private boolean hasIncomingRangedThreat() {
		AABB area = this.getBoundingBox().inflate(10.0);
		for (Projectile projectile : this.level().getEntitiesOfClass(Projectile.class, area,
				candidate -> candidate.isAlive() && candidate.getOwner() != this)) {
			Vec3 toAdam = this.getEyePosition().subtract(projectile.position());
			Vec3 velocity = projectile.getDeltaMovement();
			if (toAdam.lengthSqr() <= 1.0E-4 || velocity.lengthSqr() <= 1.0E-5) {
				continue;
			}
			if (velocity.dot(toAdam) > 0.02) {
				return true;
			}
		}
		return false;
	}

	/**
	 * super.tick() runs first, so vanilla movement and the base class's tick happen before this
	 * state machine. An untamed one that reaches 1 health or less without dying is knocked down
	 * here as well as in hurt and die.
	 */
	public void tickAdam() {
		super.tick();
		if (!this.level().isClientSide && !this.isTamed() && !this.isKnockedDown() && this.isAlive() && this.getHealth() <= 1.0f) {
			this.enterKnockedDown();
		}
		if (!this.level().isClientSide && this.isKnockedDown()) {
			// The knockdown animation counter climbs one per tick and stops at 24.
			int animTicks = this.entityData.get(KNOCKDOWN_ANIM_TICKS);
			if (animTicks < 24) {
				this.entityData.set(KNOCKDOWN_ANIM_TICKS, animTicks + 1);
			}
		}
		// Everything below changes server state only; the client stops after the shared tick.
		if (this.level().isClientSide) {
			return;
		}
		// On the tick a dash starts, the combo resets and one queued approach dash, if any, is
		// used up and marked as the running dash.
		boolean sandevistanActive = this.isSandevistanActive();
		if (!this.sandevistanWasActive && sandevistanActive) {
			this.lastComboAttack = ComboAttack.NONE;
			this.comboStep = 0;
			this.comboLength = 0;
			this.comboAttackDelayTicks = 0;
			this.sandevistanApproachBurstActive = this.sandevistanApproachBurstsRemaining > 0;
			if (this.sandevistanApproachBurstActive) {
				this.sandevistanApproachBurstsRemaining--;
			}
		}
		// On the tick a dash ends, a chain dash must be followed by the approach punch. Any other
		// dash opens a 60-tick post-dash window, or none if more chain dashes are still queued.
		if (this.sandevistanWasActive && !sandevistanActive) {
			if (this.sandevistanApproachBurstActive) {
				this.sandevistanApproachPunchPending = true;
				this.postSandevistanAttackTicks = 0;
				this.setPose(Pose.STANDING);
				this.sandevistanApproachBurstActive = false;
			} else {
				this.postSandevistanAttackTicks = this.sandevistanApproachBurstsRemaining > 0 ? 0 : 60;
			}
		}
		this.sandevistanWasActive = sandevistanActive;
		// Registration happens before expiry, so a loaded natural spawn is claimed again even on
		// the tick it expires.
		this.registerNaturalSpawnIfNeeded();
		if (this.expiryGameTime < 0L) {
			this.expiryGameTime = this.level().getGameTime() + LIFETIME_TICKS;
		}
		// Expiry removes the boss bar viewers before discarding, since discarding alone leaves
		// them attached.
		if (!this.isTamed() && this.level().getGameTime() >= this.expiryGameTime) {
			this.bossEvent.removeAllPlayers();
			this.discard();
			return;
		}
		// Every 5 ticks each player in the level is added within 48 blocks and removed beyond it.
		// Tamed or knocked-down ones show no bar.
		if (!this.isTamed() && !this.isKnockedDown()) {
			if (this.tickCount % 5 == 0) {
				ServerLevel serverLevel = (ServerLevel) this.level();
				for (ServerPlayer player : serverLevel.players()) {
					boolean shouldSeePlayer = player.distanceToSqr(this) <= BOSS_BAR_RANGE_SQR;
					if (shouldSeePlayer) {
						this.bossEvent.addPlayer(player);
					} else {
						this.bossEvent.removePlayer(player);
					}
				}
			}
		} else {
			this.bossEvent.removeAllPlayers();
		}
		this.tickDamageStageEffects();
		// A knocked-down one only stays put: no regen, targeting or attacks.
		if (this.isKnockedDown()) {
			this.keepKnockedDown();
			return;
		}
		// Example: at 400 health, five seconds after the last hit, 10 is healed every 20 ticks, so
		// full health returns after 60 heals, 1200 ticks.
		if (this.getHealth() < this.getMaxHealth()
				&& this.level().getGameTime() - this.lastDamageGameTime >= PASSIVE_REGEN_DELAY_TICKS
				&& this.tickCount % PASSIVE_REGEN_INTERVAL_TICKS == 0) {
			this.heal(PASSIVE_REGEN_AMOUNT);
		}
		// A waiting tamed one stops here, so its cooldowns do not count down while it waits.
		if (this.isTamed()) {
			this.updateTamedState();
			if (this.isOrderedToSit()) {
				return;
			}
		}
		this.acquireHostileMobTargetIfNeeded();
		// Boss bar progress is refreshed every second tick and its name every 20 ticks.
		if ((this.tickCount & 1) == 0) {
			this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
		}
		if (this.tickCount % 20 == 0) {
			this.bossEvent.setName(this.getDisplayName());
		}
		if (this.jumpChargeCooldown > 0) {
			this.jumpChargeCooldown--;
		}
		if (this.missileCooldown > 0) {
			this.missileCooldown--;
		}
		if (this.beamCooldown > 0) {
			this.beamCooldown--;
		}
		if (this.lavaEscapeCooldown > 0) {
			this.lavaEscapeCooldown--;
		}
		// Once the launcher is destroyed, a running burst and a queued missile salvo are
		// cancelled; a hand missile still charges.
		if (this.isMissileLauncherDestroyed()) {
			this.missileBurstRemaining = 0;
			this.missileBurstDelay = 0;
			this.missileBurstTarget = null;
			if (this.queuedRangedAttack == RangedAttack.MISSILES) {
				this.queuedRangedAttack = RangedAttack.NONE;
				this.rangedChargeTicks = 0;
			}
		}
		// A new escape needs lava, no escape in progress, no escape cooldown, and no jump slam in
		// progress.
		if (this.isInLava() && this.lavaEscapeTicks == 0 && this.lavaEscapeCooldown == 0 && this.jumpAttackPhase == JumpAttackPhase.NONE) {
			this.beginLavaEscape();
		}
		if (this.lavaEscapeTicks > 0) {
			this.tickLavaEscape();
			return;
		}
		// Bursts carry on even when getTarget is cleared, because each keeps its own target.
		if (this.missileBurstRemaining > 0) {
			this.tickMissileBurst();
			return;
		}
		if (this.beamBurstRemaining > 0) {
			this.tickBeamBurst();
			return;
		}
		// With no live target, every pending windup and approach step is dropped and the aiming
		// flag cleared.
		LivingEntity target = this.getTarget();
		if (target == null || !target.isAlive()) {
			this.queuedRangedAttack = RangedAttack.NONE;
			this.rangedChargeTicks = 0;
			this.clearMeleeCharge();
			this.sandevistanApproachPunchPending = false;
			this.sandevistanApproachPunchAttempt = false;
			this.sandevistanApproachMissedPunchPauseTicks = 0;
			this.entityData.set(HAND_MISSILE_AIMING, false);
			return;
		}
		// While the dash runs, windups are cancelled and it keeps closing the gap, every 4 ticks
		// or when the path ends, at 2.05 or 2.35 in the high-tempo phase.
		if (this.isSandevistanActive()) {
			this.queuedRangedAttack = RangedAttack.NONE;
			this.rangedChargeTicks = 0;
			this.clearMeleeCharge();
			this.entityData.set(HAND_MISSILE_AIMING, false);
			this.setPose(Pose.STANDING);
			if ((this.tickCount & 3) == 0 || this.getNavigation().isDone()) {
				SandevistanCombatUtil.closeGap(this, target, this.isHighTempoPhase() ? 2.35 : 2.05);
			}
			return;
		}
		// Frozen in place for the 20-tick pause; the tick that brings it to zero picks the random
		// follow-up.
		if (this.sandevistanApproachMissedPunchPauseTicks > 0) {
			this.getNavigation().stop();
			this.setPose(Pose.STANDING);
			this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
			this.hasImpulse = true;
			this.sandevistanApproachMissedPunchPauseTicks--;
			if (this.sandevistanApproachMissedPunchPauseTicks == 0) {
				this.startRandomAttackAfterMissedApproachPunch(target);
			}
			return;
		}
		// After a chain dash it walks in until within 5 blocks, 25 squared, then starts a quick
		// punch marked as the approach attempt so a miss leads to the pause.
		if (this.sandevistanApproachPunchPending) {
			this.setPose(Pose.STANDING);
			if (this.distanceToSqr(target) <= 25.0) {
				this.getNavigation().stop();
				this.sandevistanApproachPunchPending = false;
				this.sandevistanApproachPunchAttempt = true;
				this.beginMeleeCharge(target, false);
			} else if ((this.tickCount & 3) == 0 || this.getNavigation().isDone()) {
				SandevistanCombatUtil.closeGap(this, target, this.isHighTempoPhase() ? 1.3 : 1.15);
			}
			return;
		}
		if (this.jumpAttackPhase != JumpAttackPhase.NONE) {
			this.tickJumpAttack(target);
			return;
		}
		if (this.meleeChargeTicks > 0) {
			this.tickMeleeCharge(target);
			return;
		}
		// For a live target tryPostSandevistanAttack returns true on every path past its guard, so
		// the window starts an attack on its first tick.
		if (this.postSandevistanAttackTicks > 0) {
			this.postSandevistanAttackTicks--;
			if (this.tryPostSandevistanAttack(target)) {
				this.postSandevistanAttackTicks = 0;
				return;
			}
		}
		// Ranged windup: stops moving, and for the hand missile and beam turns to face the target
		// each tick. The hand missile keeps the target pinned at charge start and aborts if it is
		// gone.
		if (this.rangedChargeTicks > 0) {
			this.getNavigation().stop();
			if (this.queuedRangedAttack == RangedAttack.BEAM
					|| this.queuedRangedAttack == RangedAttack.HAND_MISSILE
					|| this.queuedRangedAttack == RangedAttack.MISSILES) {
				this.setPose(Pose.STANDING);
				this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
				this.hasImpulse = true;
			}
			if (this.queuedRangedAttack == RangedAttack.HAND_MISSILE) {
				target = this.resolveHandMissileTarget(target);
				if (target == null || !target.isAlive()) {
					this.queuedRangedAttack = RangedAttack.NONE;
					this.rangedChargeTicks = 0;
					this.handMissileTargetUuid = null;
					this.entityData.set(HAND_MISSILE_AIMING, false);
					return;
				}
				this.faceHandMissileTarget(target);
			} else if (this.queuedRangedAttack == RangedAttack.BEAM) {
				this.faceHandMissileTarget(target);
			}
			this.rangedChargeTicks--;
			this.showRangedCharge();
			if (this.rangedChargeTicks == 0) {
				if (this.queuedRangedAttack == RangedAttack.HAND_MISSILE) {
					this.faceHandMissileTarget(target);
					this.fireHandMissile(target);
				}
				if (this.queuedRangedAttack == RangedAttack.MISSILES) {
					this.fireMissiles(target);
				}
				if (this.queuedRangedAttack == RangedAttack.BEAM) {
					this.startBeamBurst(target);
				}
				// A started beam burst keeps the aiming flag and pose, since tickBeamBurst runs it
				// over the following ticks.
				boolean beamBurstStarted = this.beamBurstRemaining > 0;
				this.queuedRangedAttack = RangedAttack.NONE;
				this.handMissileTargetUuid = null;
				if (!beamBurstStarted) {
					this.entityData.set(HAND_MISSILE_AIMING, false);
					this.setPose(Pose.STANDING);
				}
			}
			return;
		}
		if (this.chargingTicks > 0) {
			this.chargingTicks--;
			if (!this.chargeHit && this.distanceToSqr(target) < 16.0) {
				this.chargeHit = true;
				boolean hit = target.hurt(this.damageSources().mobAttack(this), 30.0f);
				target.knockback(4.0, this.getX() - target.getX(), this.getZ() - target.getZ());
				if (hit && target.isAlive() && this.beamCooldown == 0 && !this.isRightArmDestroyed() && this.lastComboAttack != ComboAttack.BEAM) {
					this.chargingTicks = 0;
					this.markComboAttack(ComboAttack.BEAM);
					this.beginRangedCharge(target, RangedAttack.BEAM);
					this.rangedChargeTicks = Math.min(this.rangedChargeTicks, this.isHighTempoPhase() ? 5 : 7);
				}
			}
			return;
		}
		// Between attacks it strafes or closes in until the delay ends.
		if (this.comboAttackDelayTicks > 0) {
			this.comboAttackDelayTicks--;
			this.repositionDuringComboGap(target);
			return;
		}
		this.chooseTacticalAttack(target, this.distanceToSqr(target));
	}

	/**
	 * AdamFx receives the ranged-charge and jump state after tickAdam on both sides, since the
	 * client return inside tickAdam does not skip this call.
	 */
	@Override
	public void tick() {
		this.tickAdam();
		AdamFx.tick(this, this.rangedChargeTicks, this.queuedRangedAttack, this.jumpAttackPhase, this.jumpAttackTicks);
	}

	/**
	 * Cancels every windup, then launches 1.32 upward and 0.42 horizontally toward the nearest
	 * safe block, or along the look direction, or along +x if that is flat. The escape counter
	 * starts at 1 and tickLavaEscape steers from then on.
	 */
	private void beginLavaEscape() {
		this.getNavigation().stop();
		this.queuedRangedAttack = RangedAttack.NONE;
		this.rangedChargeTicks = 0;
		this.entityData.set(HAND_MISSILE_AIMING, false);
		this.chargingTicks = 0;
		this.clearMeleeCharge();
		this.lavaEscapeTarget = this.findNearestSafeLavaEscapePosition();
		Vec3 escapeDirection = this.lavaEscapeTarget == null
				? this.getLookAngle().multiply(1.0, 0.0, 1.0)
				: this.lavaEscapeTarget.subtract(this.position()).multiply(1.0, 0.0, 1.0);
		if (escapeDirection.lengthSqr() < 0.0001) {
			escapeDirection = new Vec3(1.0, 0.0, 0.0);
		}
		escapeDirection = escapeDirection.normalize().scale(0.42);
		this.setDeltaMovement(escapeDirection.x, 1.32, escapeDirection.z);
		this.hasImpulse = true;
		this.lavaEscapeTicks = 1;
		this.lavaEscapeCooldown = 30;
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WIND_CHARGE_BURST, this.getSoundSource(), 1.8f, 0.58f);
		if (this.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 0.35, this.getZ(), 12, 0.75, 0.20, 0.75, 0.08);
			serverLevel.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 0.25, this.getZ(), 9, 0.65, 0.15, 0.65, 0.05);
		}
	}

	/**
	 * Searches square rings of radius 3 to 14 around the block position, heights -2 to +4, for
	 * walkable blocks with no fluid there or above. Score is dx² + dz² + 2·|dy|; the first ring
	 * with any hit wins. Example on ring 3: (3, 0, 0) scores 9 and beats (3, 1, 0) at 11 and the
	 * corner (3, 0, 3) at 18.
	 */
	private Vec3 findNearestSafeLavaEscapePosition() {
		BlockPos origin = this.blockPosition();
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		for (int radius = 3; radius <= 14; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
						continue;
					}
					for (int dy = -2; dy <= 4; dy++) {
						BlockPos candidate = origin.offset(dx, dy, dz);
						if (WalkNodeEvaluator.getPathTypeStatic(this, candidate) != PathType.WALKABLE) {
							continue;
						}
						if (!this.level().getFluidState(candidate).isEmpty() || !this.level().getFluidState(candidate.above()).isEmpty()) {
							continue;
						}
						double score = dx * dx + dz * dz + Math.abs(dy) * 2.0;
						if (score < bestScore) {
							bestScore = score;
							best = candidate.immutable();
						}
					}
				}
			}
			if (best != null) {
				break;
			}
		}
		return best == null ? null : Vec3.atBottomCenterOf(best);
	}

	/**
	 * With no safe block found, a point 10 blocks along the horizontal look is used. For escape
	 * ticks up to 16 it keeps rising at least 0.78 and moves 0.48 toward the target; afterwards it
	 * blends 45 percent of the current motion with 55 percent of a 1.75 push toward 0.15 above the
	 * target.
	 */
	private void tickLavaEscape() {
		this.getNavigation().stop();
		this.lavaEscapeTicks++;
		Vec3 target = this.lavaEscapeTarget;
		if (target == null) {
			Vec3 direction = this.getLookAngle().multiply(1.0, 0.0, 1.0);
			if (direction.lengthSqr() < 0.0001) {
				direction = new Vec3(1.0, 0.0, 0.0);
			}
			target = this.position().add(direction.normalize().scale(10.0));
			this.lavaEscapeTarget = target;
		}
		Vec3 toTarget = target.subtract(this.position()).multiply(1.0, 0.0, 1.0);
		if (this.lavaEscapeTicks <= 16) {
			Vec3 horizontal = toTarget.lengthSqr() < 0.0001 ? Vec3.ZERO : toTarget.normalize();
			this.setDeltaMovement(
					horizontal.x * 0.48,
					Math.max(0.78, this.getDeltaMovement().y),
					horizontal.z * 0.48
			);
			this.hasImpulse = true;
		} else {
			Vec3 desired = target.add(0.0, 0.15, 0.0).subtract(this.position());
			if (desired.lengthSqr() > 0.0001) {
				desired = desired.normalize().scale(1.75);
				this.setDeltaMovement(this.getDeltaMovement().scale(0.45).add(desired.scale(0.55)));
				this.hasImpulse = true;
			}
		}
		// && binds before ||, so it ends when out of lava, grounded and past tick 8, or in any
		// case after tick 55.
		if (!this.isInLava() && this.onGround() && this.lavaEscapeTicks > 8 || this.lavaEscapeTicks > 55) {
			this.finishLavaEscape();
		}
	}

	/**
	 * Keeps 35 percent of horizontal speed and drops vertical speed on landing.
	 */
	private void finishLavaEscape() {
		this.lavaEscapeTicks = 0;
		this.lavaEscapeTarget = null;
		this.setDeltaMovement(this.getDeltaMovement().multiply(0.35, 0.0, 0.35));
		this.hasImpulse = true;
		if (this.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.2, this.getZ(), 5, 0.9, 0.25, 0.9, 0.04);
			serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.1, this.getZ(), 26, 1.4, 0.18, 1.4, 0.09);
			serverLevel.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE, this.getSoundSource(), 1.45f, 0.78f);
		}
	}

	/**
	 * Picks the attack after a normal dash by distance: within 5 blocks a heavy punch; beyond 10
	 * blocks the phase missile, with no cooldown check; within 30 blocks a jump slam if ready and
	 * not just used; a beam if allowed; otherwise a ranged fallback, turned into a beam when
	 * missiles are the phase attack but the launcher is gone.
	 */
	private boolean tryPostSandevistanAttack(LivingEntity target) {
		if (target == null
				|| !target.isAlive()
				|| this.isKnockedDown()
				|| this.isOrderedToSit()) {
			return false;
		}
		double distanceSqr = this.distanceToSqr(target);
		this.getLookControl().setLookAt(target, 360.0f, 360.0f);
		if (distanceSqr <= 25.0) {
			this.beginMeleeCharge(target, true);
			return true;
		}
		if (distanceSqr > 100.0) {
			RangedAttack farAttack = this.missileAttackForCurrentPhase();
			if (farAttack != RangedAttack.MISSILES || !this.isMissileLauncherDestroyed()) {
				this.markComboAttack(ComboAttack.PHASE_MISSILE);
				this.beginRangedCharge(target, farAttack);
				return true;
			}
		}
		if (distanceSqr <= 900.0 && this.jumpChargeCooldown == 0 && this.lastComboAttack != ComboAttack.JUMP_SLAM) {
			this.markComboAttack(ComboAttack.JUMP_SLAM);
			this.jumpCharge(target);
			return true;
		}
		if (distanceSqr <= BEAM_TARGET_RANGE_SQR
				&& this.beamCooldown == 0
				&& this.lastComboAttack != ComboAttack.BEAM
				&& !this.isRightArmDestroyed()
				&& this.hasLineOfSight(target)) {
			this.markComboAttack(ComboAttack.BEAM);
			this.beginRangedCharge(target, RangedAttack.BEAM);
			return true;
		}
		RangedAttack fallback = this.missileAttackForCurrentPhase();
		if (fallback == RangedAttack.MISSILES && this.isMissileLauncherDestroyed()) {
			fallback = RangedAttack.BEAM;
		}
		ComboAttack fallbackAttack = fallback == RangedAttack.BEAM ? ComboAttack.BEAM : ComboAttack.PHASE_MISSILE;
		this.markComboAttack(fallbackAttack);
		this.beginRangedCharge(target, fallback);
		return true;
	}

	/**
	 * Starts a new combo of 4, or 5 in the high-tempo phase, once the previous one is used up.
	 * Beyond 10 blocks only the phase missile is tried, otherwise it repositions. Nearer targets
	 * go through the checks below.
	 */
	private void chooseTacticalAttack(LivingEntity target, double distanceSqr) {
		if (target == null || !target.isAlive()) {
			return;
		}
		if (this.comboLength <= 0 || this.comboStep >= this.comboLength) {
			this.comboLength = this.isHighTempoPhase() ? 5 : 4;
			this.comboStep = 0;
		}
		if (distanceSqr > 100.0) {
			if (this.missileCooldown == 0) {
				RangedAttack attack = this.missileAttackForCurrentPhase();
				if (attack != RangedAttack.MISSILES || !this.isMissileLauncherDestroyed()) {
					this.markComboAttack(ComboAttack.PHASE_MISSILE);
					this.beginRangedCharge(target, attack);
					return;
				}
			}
			this.repositionDuringComboGap(target);
			return;
		}
		// closeEnough covers 5 to 30 blocks and canBeam 5 to 80 blocks with line of sight, so
		// inside 5 blocks only the close-range steps below apply.
		boolean closeEnough = distanceSqr > 25.0 && distanceSqr <= 900.0;
		boolean canBeam = distanceSqr > 25.0 && distanceSqr <= BEAM_TARGET_RANGE_SQR && this.beamCooldown == 0 && !this.isRightArmDestroyed() && this.hasLineOfSight(target);
		boolean canJump = closeEnough && this.onGround() && this.jumpChargeCooldown == 0;
		// The jump is preferred right after a beam or when no beam is possible. Example at 8
		// blocks, both ready: after a beam it jumps; after NONE it beams instead, because canBeam
		// holds and the last attack was not a beam.
		if (canJump && this.lastComboAttack != ComboAttack.JUMP_SLAM && (this.lastComboAttack == ComboAttack.BEAM || !canBeam)) {
			this.markComboAttack(ComboAttack.JUMP_SLAM);
			this.jumpCharge(target);
			return;
		}
		if (canBeam && this.lastComboAttack != ComboAttack.BEAM) {
			this.markComboAttack(ComboAttack.BEAM);
			this.beginRangedCharge(target, RangedAttack.BEAM);
			return;
		}
		if (canJump && this.lastComboAttack != ComboAttack.JUMP_SLAM) {
			this.markComboAttack(ComboAttack.JUMP_SLAM);
			this.jumpCharge(target);
			return;
		}
		// Between 5 and 30 blocks with neither attack possible it tries the jump once more, then
		// repositions.
		if (distanceSqr > 25.0) {
			if (this.lastComboAttack != ComboAttack.JUMP_SLAM && this.tryStartComboAttack(ComboAttack.JUMP_SLAM, target, distanceSqr)) {
				return;
			}
			this.repositionDuringComboGap(target);
			return;
		}
		// High-tempo phase only: a 35 percent roll for the phase missile before punches.
		if (this.isHighTempoPhase()
				&& this.missileCooldown == 0
				&& this.lastComboAttack != ComboAttack.PHASE_MISSILE
				&& this.getRandom().nextInt(100) < 35
				&& this.tryStartComboAttack(ComboAttack.PHASE_MISSILE, target, distanceSqr)) {
			return;
		}
		// On 75 percent of rolls a heavy punch is tried first, then a quick one, each skipped if
		// it was the last attack.
		boolean gorillaPunch = this.getRandom().nextInt(100) < GORILLA_PUNCH_PREFERENCE_PERCENT;
		if (gorillaPunch) {
			if (this.lastComboAttack != ComboAttack.HEAVY_MELEE && this.tryStartComboAttack(ComboAttack.HEAVY_MELEE, target, distanceSqr)) {
				return;
			}
			if (this.lastComboAttack != ComboAttack.QUICK_MELEE && this.tryStartComboAttack(ComboAttack.QUICK_MELEE, target, distanceSqr)) {
				return;
			}
		}
		if (this.lastComboAttack != ComboAttack.JUMP_SLAM && this.tryStartComboAttack(ComboAttack.JUMP_SLAM, target, distanceSqr)) {
			return;
		}
		// Last resort: walk the close rotation from comboStep, skipping the last attack; if none
		// can start, reposition.
		ComboAttack[] order = CLOSE_PRESSURE_ORDER;
		int start = this.comboStep % order.length;
		for (int offset = 0; offset < order.length; offset++) {
			ComboAttack candidate = order[(start + offset) % order.length];
			if (candidate != this.lastComboAttack && this.tryStartComboAttack(candidate, target, distanceSqr)) {
				return;
			}
		}
		this.repositionDuringComboGap(target);
	}

	/**
	 * Checks one attack's own range and readiness and starts it. Quick punch within 4 blocks,
	 * heavy within 5, jump within 30 when grounded and off cooldown, phase missile within 50 and
	 * off cooldown, beam within 80 with sight and a working right arm. Returns false without
	 * changing state when a check fails.
	 */
	private boolean tryStartComboAttack(ComboAttack attack, LivingEntity target, double distanceSqr) {
		switch (attack) {
			case QUICK_MELEE -> {
				if (distanceSqr > 16.0) {
					return false;
				}
				this.beginMeleeCharge(target, false);
				return true;
			}
			case HEAVY_MELEE -> {
				if (distanceSqr > 25.0) {
					return false;
				}
				this.beginMeleeCharge(target, true);
				return true;
			}
			case JUMP_SLAM -> {
				if (!this.onGround() || this.jumpChargeCooldown > 0 || distanceSqr > 900.0) {
					return false;
				}
				this.markComboAttack(ComboAttack.JUMP_SLAM);
				this.jumpCharge(target);
				return true;
			}
			case PHASE_MISSILE -> {
				if (this.missileCooldown > 0 || distanceSqr > 2500.0) {
					return false;
				}
				RangedAttack phaseAttack = this.missileAttackForCurrentPhase();
				if (phaseAttack == RangedAttack.MISSILES && this.isMissileLauncherDestroyed()) {
					return false;
				}
				this.markComboAttack(ComboAttack.PHASE_MISSILE);
				this.beginRangedCharge(target, phaseAttack);
				return true;
			}
			case BEAM -> {
				if (this.beamCooldown > 0 || this.isRightArmDestroyed() || !this.hasLineOfSight(target) || distanceSqr > BEAM_TARGET_RANGE_SQR) {
					return false;
				}
				this.markComboAttack(ComboAttack.BEAM);
				this.beginRangedCharge(target, RangedAttack.BEAM);
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	/**
	 * Records the attack for combo tracking, pins the target by UUID, and freezes in place facing
	 * it; tickMeleeCharge resolves the blow 20 ticks later.
	 */
	private void beginMeleeCharge(LivingEntity target, boolean heavy) {
		if (target == null || !target.isAlive()) {
			return;
		}
		ComboAttack attack = heavy ? ComboAttack.HEAVY_MELEE : ComboAttack.QUICK_MELEE;
		this.markComboAttack(attack);
		this.meleeChargeTicks = MELEE_CHARGE_TICKS;
		this.meleeChargeHeavy = heavy;
		this.meleeChargeTargetUuid = target.getUUID();
		this.getNavigation().stop();
		this.getLookControl().setLookAt(target, 360.0f, 360.0f);
		this.setPose(Pose.STANDING);
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
		this.hasImpulse = true;
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_STEP, this.getSoundSource(), 1.15f, heavy ? 0.58f : 0.7f);
	}

	/**
	 * Prefers the pinned entity while it lives in this level, else the live fallback, else null.
	 */
	private LivingEntity resolveMeleeChargeTarget(LivingEntity fallbackTarget) {
		if (this.meleeChargeTargetUuid != null && this.level() instanceof ServerLevel serverLevel) {
			Entity entity = serverLevel.getEntity(this.meleeChargeTargetUuid);
			if (entity instanceof LivingEntity living && living.isAlive()) {
				return living;
			}
		}
		return fallbackTarget != null && fallbackTarget.isAlive() ? fallbackTarget : null;
	}

	/**
	 * Holds still and keeps facing the target each windup tick, then checks range at the end.
	 */
	private void tickMeleeCharge(LivingEntity fallbackTarget) {
		this.getNavigation().stop();
		this.setPose(Pose.STANDING);
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
		this.hasImpulse = true;
		LivingEntity target = this.resolveMeleeChargeTarget(fallbackTarget);
		if (target != null) {
			this.getLookControl().setLookAt(target, 360.0f, 360.0f);
		}
		this.meleeChargeTicks--;
		if (this.meleeChargeTicks > 0) {
			return;
		}

		// Values are copied before clearMeleeCharge wipes them.
		boolean heavy = this.meleeChargeHeavy;
		boolean approachPunch = this.sandevistanApproachPunchAttempt;
		this.sandevistanApproachPunchAttempt = false;
		this.clearMeleeCharge();
		this.setPose(Pose.STANDING);
		if (target == null) {
			if (approachPunch) {
				this.beginMissedApproachPunchPause();
			} else {
				this.scheduleComboDelay();
			}
			return;
		}
		// Reach is checked only when the windup ends: 25 squared, 5 blocks, for heavy and 16, 4
		// blocks, for quick. A target that walked away counts as a miss.
		double range = heavy ? 25.0 : 16.0;
		if (this.distanceToSqr(target) > range) {
			if (approachPunch) {
				this.beginMissedApproachPunchPause();
			} else {
				this.repositionDuringComboGap(target);
				this.scheduleComboDelay();
			}
			return;
		}
		this.performChargedMeleeImpact(target, heavy, approachPunch);
	}

	/**
	 * Heavy blows deal 30 with knockback 3.2, quick ones 24 with 1.45. A landed blow waits for the
	 * combo gap; a missed approach punch goes to the pause; any other miss flips strafe, caps the
	 * jump cooldown at 5 and drops the gap so the next choice comes at once.
	 */
	private void performChargedMeleeImpact(LivingEntity target, boolean heavy, boolean approachPunch) {
		float damage = heavy ? 30.0f : 24.0f;
		float knockback = heavy ? 3.2f : 1.45f;
		boolean hit = target.hurt(this.damageSources().mobAttack(this), damage);
		if (hit && target.isAlive()) {
			target.knockback(knockback, this.getX() - target.getX(), this.getZ() - target.getZ());
		}
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_ATTACK, this.getSoundSource(), heavy ? 1.45f : 1.1f, heavy ? 0.72f : 0.92f);
		if (hit) {
			this.scheduleComboDelay();
		} else if (approachPunch) {
			this.beginMissedApproachPunchPause();
		} else {
			this.combatStrafeDirection *= -1;
			this.strafeCombatTarget(target, 0.78);
			this.jumpChargeCooldown = Math.min(this.jumpChargeCooldown, 5);
			this.comboAttackDelayTicks = 0;
		}
	}

	/**
	 * Cancels every remaining approach dash and freezes for 20 ticks. The pause tick in
	 * tickAdam then picks a random follow-up when the freeze ends.
	 */
	private void beginMissedApproachPunchPause() {
		this.sandevistanApproachBurstsRemaining = 0;
		this.sandevistanApproachBurstActive = false;
		this.sandevistanApproachPunchPending = false;
		this.sandevistanApproachPunchAttempt = false;
		this.sandevistanApproachMissedPunchPauseTicks = 20;
		this.postSandevistanAttackTicks = 0;
		this.comboAttackDelayTicks = 0;
		this.getNavigation().stop();
		this.setPose(Pose.STANDING);
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
		this.hasImpulse = true;
	}

	/**
	 * Farther than 10 blocks it falls back to the normal chooser. Nearer, it tries all five
	 * attacks from a random start, ignoring the last attack, and repositions if none can begin.
	 */
	private void startRandomAttackAfterMissedApproachPunch(LivingEntity target) {
		if (target == null || !target.isAlive()) {
			return;
		}
		double distanceSqr = this.distanceToSqr(target);
		if (distanceSqr > SANDEVISTAN_APPROACH_START_MIN_DISTANCE_SQR) {
			this.chooseTacticalAttack(target, distanceSqr);
			return;
		}
		int start = this.getRandom().nextInt(APPROACH_MISS_FOLLOWUP_ORDER.length);
		for (int offset = 0; offset < APPROACH_MISS_FOLLOWUP_ORDER.length; offset++) {
			ComboAttack candidate = APPROACH_MISS_FOLLOWUP_ORDER[(start + offset) % APPROACH_MISS_FOLLOWUP_ORDER.length];
			if (this.tryStartComboAttack(candidate, target, distanceSqr)) {
				return;
			}
		}
		this.repositionDuringComboGap(target);
	}

	private void clearMeleeCharge() {
		this.meleeChargeTicks = 0;
		this.meleeChargeHeavy = false;
		this.meleeChargeTargetUuid = null;
	}

	/**
	 * Each started attack advances comboStep, which moves the start of the close rotation and ends
	 * a combo when it reaches comboLength.
	 */
	private void markComboAttack(ComboAttack attack) {
		this.lastComboAttack = attack;
		this.comboStep++;
	}

	/**
	 * High-tempo gap is 1 or 2 ticks, otherwise 2 to 4.
	 */
	private void scheduleComboDelay() {
		this.comboAttackDelayTicks = this.isHighTempoPhase() ? 1 + this.getRandom().nextInt(2) : 2 + this.getRandom().nextInt(3);
	}

	/**
	 * True at half health or below, 500 of 1000.
	 */
	private boolean isHighTempoPhase() {
		return this.getHealth() <= this.getMaxHealth() * 0.5f;
	}

	/**
	 * Missile salvos charge for 30 ticks; hand missiles and beams for 40.
	 */
	private int currentRangedChargeTicks(RangedAttack attack) {
		return attack == RangedAttack.MISSILES ? 30 : 40;
	}

	/**
	 * High-tempo cooldowns are missile 30, beam 20 and jump 15 ticks; otherwise 50, 35 and 20.
	 */
	private int currentMissileCooldownTicks() {
		return this.isHighTempoPhase() ? 30 : MISSILE_COOLDOWN / 2;
	}

	private int currentBeamCooldownTicks() {
		return this.isHighTempoPhase() ? 20 : BEAM_COOLDOWN / 2;
	}

	private int currentJumpCooldownTicks() {
		return this.isHighTempoPhase() ? 15 : JUMP_CHARGE_COOLDOWN / 4;
	}

	/**
	 * Within 12 blocks it circles the target; farther out it closes in every 3 ticks or when the
	 * path ends.
	 */
	private void repositionDuringComboGap(LivingEntity target) {
		if (target == null || !target.isAlive()) {
			return;
		}
		double distanceSqr = this.distanceToSqr(target);
		if (distanceSqr <= 12.0 * 12.0) {
			this.strafeCombatTarget(target, this.isHighTempoPhase() ? 0.68 : 0.58);
		} else if (this.tickCount % 3 == 0 || this.getNavigation().isDone()) {
			SandevistanCombatUtil.closeGap(this, target, this.isHighTempoPhase() ? 2.1 : 1.8);
		}
	}

	/**
	 * Acts on even ticks only. Strafe runs at right angles to the target, plus -0.48 inward when
	 * under 5 blocks or +0.30 toward it beyond 9. Example: target 3 blocks along +x, speed 0.58,
	 * direction +1: forward (1, 0, 0), strafe (0, 0, 1), result (-0.48, y, 0.58). After 24 such
	 * steps the side flips.
	 */
	private void strafeCombatTarget(LivingEntity target, double speed) {
		if (target == null || !target.isAlive()) {
			return;
		}
		if ((this.tickCount & 1) != 0) {
			return;
		}
		Vec3 toTarget = target.position().subtract(this.position());
		Vec3 horizontal = new Vec3(toTarget.x, 0.0, toTarget.z);
		if (horizontal.lengthSqr() < 1.0E-6) {
			return;
		}
		double distance = Math.sqrt(horizontal.lengthSqr());
		Vec3 forward = horizontal.normalize();
		Vec3 strafe = new Vec3(-forward.z, 0.0, forward.x).scale(this.combatStrafeDirection);
		double radial = distance < 5.0 ? -0.48 : distance > 9.0 ? 0.30 : 0.0;
		Vec3 desired = strafe.scale(speed).add(forward.scale(radial));
		Vec3 current = this.getDeltaMovement();
		this.setDeltaMovement(desired.x, current.y, desired.z);
		this.hasImpulse = true;
		this.getLookControl().setLookAt(target, 360.0f, 360.0f);
		this.combatStrafeSwitchTicks++;
		if (this.combatStrafeSwitchTicks >= 24) {
			this.combatStrafeSwitchTicks = 0;
			this.combatStrafeDirection *= -1;
		}
	}

	/**
	 * At exactly 500 health it still picks the hand missile, even though the high-tempo phase has
	 * begun.
	 */
	private RangedAttack missileAttackForCurrentPhase() {
		return this.getHealth() >= this.getMaxHealth() * 0.5f
				? RangedAttack.HAND_MISSILE
				: RangedAttack.MISSILES;
	}

	private RangedAttack chooseRangedAttack(boolean canBeam, boolean canMissile, RangedAttack phaseMissile) {
		if (canBeam && canMissile) {
			return this.getRandom().nextBoolean() ? RangedAttack.BEAM : phaseMissile;
		}
		return canBeam ? RangedAttack.BEAM : phaseMissile;
	}

	private void backstepAndCharge(LivingEntity target, RangedAttack attack) {
		Vec3 away = this.position().subtract(target.position());
		Vec3 horizontal = new Vec3(away.x, 0.0, away.z);
		if (horizontal.lengthSqr() > 0.0001) {
			horizontal = horizontal.normalize();
			this.setDeltaMovement(horizontal.x * 0.48, 0.16, horizontal.z * 0.48);
			this.hasImpulse = true;
		}
		this.beginRangedCharge(target, attack);
	}

	/**
	 * Sets up the windup that tickAdam counts down and fires. The aiming flag is on for the hand
	 * missile and beam, but not for the salvo. Only the hand missile pins its target by UUID.
	 */
	private void beginRangedCharge(LivingEntity target, RangedAttack attack) {
		this.queuedRangedAttack = attack;
		this.rangedChargeTicks = this.currentRangedChargeTicks(attack);
		this.handMissileTargetUuid = attack == RangedAttack.HAND_MISSILE && target != null ? target.getUUID() : null;
		this.entityData.set(HAND_MISSILE_AIMING, attack == RangedAttack.HAND_MISSILE || attack == RangedAttack.BEAM);
		this.getNavigation().stop();
		if (attack == RangedAttack.BEAM || attack == RangedAttack.HAND_MISSILE || attack == RangedAttack.MISSILES) {
			this.setPose(Pose.STANDING);
			this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
			this.hasImpulse = true;
		}
		if ((attack == RangedAttack.HAND_MISSILE || attack == RangedAttack.BEAM) && target != null) {
			this.faceHandMissileTarget(target);
		}
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_POWER_SELECT, this.getSoundSource(), 1.25f,
				attack == RangedAttack.BEAM ? 0.55f : attack == RangedAttack.HAND_MISSILE ? 1.25f : 0.75f);
	}

	/**
	 * Prefers the pinned hand-missile target while it is alive, else the live fallback, else null.
	 */
	private LivingEntity resolveHandMissileTarget(LivingEntity fallbackTarget) {
		if (this.handMissileTargetUuid != null && this.level() instanceof ServerLevel serverLevel) {
			Entity entity = serverLevel.getEntity(this.handMissileTargetUuid);
			if (entity instanceof LivingEntity living && living.isAlive()) {
				return living;
			}
		}
		return fallbackTarget != null && fallbackTarget.isAlive() ? fallbackTarget : null;
	}

	/**
	 * Turns body, head and yaw at once to the target's eyes. Yaw is atan2(dz, dx) in degrees minus
	 * 90: a target straight along +z gives 90 - 90 = 0, one along +x gives -90. Skipped when the
	 * target is almost directly above or below.
	 */
	private void faceHandMissileTarget(LivingEntity target) {
		if (target == null) {
			return;
		}
		Vec3 aimPos = target.getEyePosition();
		double dx = aimPos.x - this.getX();
		double dz = aimPos.z - this.getZ();
		if (dx * dx + dz * dz < 1.0E-8) {
			return;
		}
		float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		this.setYRot(yaw);
		this.yBodyRot = yaw;
		this.setYHeadRot(yaw);
		this.getLookControl().setLookAt(target, 360.0f, 360.0f);
	}

	private void showRangedCharge() {
		// No server-side charge effect.
	}

	/**
	 * Starts the 30-tick windup in place and sets the jump cooldown now, so it runs down during
	 * the jump itself.
	 */
	private void jumpCharge(LivingEntity target) {
		this.getNavigation().stop();
		this.jumpAttackPhase = JumpAttackPhase.WINDUP;
		this.jumpAttackStartY = this.getY();
		this.jumpAttackTicks = 0;
		this.jumpAttackTargetUuid = target.getUUID();
		this.setPose(Pose.STANDING);
		this.setDeltaMovement(0.0, 0.0, 0.0);
		this.hasImpulse = true;
		this.jumpChargeCooldown = this.currentJumpCooldownTicks();
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_STEP, this.getSoundSource(), 1.35f, 0.58f);
	}

	/**
	 * The target pinned at the start is preferred while alive; otherwise the current target passed
	 * in is used.
	 */
	private void tickJumpAttack(LivingEntity fallbackTarget) {
		this.getNavigation().stop();
		this.jumpAttackTicks++;
		LivingEntity target = fallbackTarget;
		if (this.jumpAttackTargetUuid != null && this.level() instanceof ServerLevel serverLevel) {
			Entity entity = serverLevel.getEntity(this.jumpAttackTargetUuid);
			if (entity instanceof LivingEntity living && living.isAlive()) {
				target = living;
			}
		}
		if (this.jumpAttackPhase == JumpAttackPhase.WINDUP) {
			this.setPose(Pose.STANDING);
			this.setDeltaMovement(0.0, 0.0, 0.0);
			this.hasImpulse = true;
			if (target != null) {
				this.getLookControl().setLookAt(target, 360.0f, 360.0f);
			}
			if ((this.jumpAttackTicks & 3) == 0 && this.level() instanceof ServerLevel serverLevel) {
				serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.08, this.getZ(), 4, 0.42, 0.03, 0.42, 0.01);
			}
			if (this.jumpAttackTicks >= JUMP_WINDUP_TICKS) {
				this.setPose(Pose.STANDING);
				this.jumpAttackPhase = JumpAttackPhase.ASCEND;
				this.jumpAttackTicks = 0;
				this.jumpAttackStartY = this.getY();
				this.setDeltaMovement(0.0, 1.18, 0.0);
				this.hasImpulse = true;
				this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_ATTACK, this.getSoundSource(), 1.5f, 0.65f);
			}
			return;
		}
		// Climbs at least 0.72 per tick until 10 blocks above launch or after 16 ticks, 11 in the
		// high-tempo phase, then stops dead to hover.
		if (this.jumpAttackPhase == JumpAttackPhase.ASCEND) {
			double climbed = this.getY() - this.jumpAttackStartY;
			int neededTicks = this.isHighTempoPhase() ? 11 : 16;
			if (climbed < 10.0 && this.jumpAttackTicks < neededTicks) {
				this.setDeltaMovement(0.0, Math.max(0.72, this.getDeltaMovement().y), 0.0);
				this.hasImpulse = true;
				return;
			}
			this.jumpAttackPhase = JumpAttackPhase.HOVER;
			this.jumpAttackTicks = 0;
			this.setDeltaMovement(Vec3.ZERO);
			this.hasImpulse = true;
			return;
		}
		// After 4 or 8 still ticks it dives at 2.15 toward 0.15 above the target's feet, straight
		// down if already on top of it.
		if (this.jumpAttackPhase == JumpAttackPhase.HOVER) {
			this.setDeltaMovement(Vec3.ZERO);
			this.hasImpulse = true;
			int hoverTicks = this.isHighTempoPhase() ? 4 : 8;
			if (this.jumpAttackTicks >= hoverTicks) {
				this.jumpAttackPhase = JumpAttackPhase.DIVE;
				this.jumpAttackTicks = 0;
				Vec3 dive = target.position().add(0.0, 0.15, 0.0).subtract(this.position());
				if (dive.lengthSqr() < 1.0E-6) {
					dive = new Vec3(0.0, -1.0, 0.0);
				} else {
					dive = dive.normalize();
				}
				this.setDeltaMovement(dive.scale(2.15));
				this.hasImpulse = true;
				this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WIND_CHARGE_BURST, this.getSoundSource(), 1.4f, 0.72f);
			}
			return;
		}
		// Each dive tick steers by blending 72 percent of the current motion with 28 percent of a
		// fresh 2.15 push. It lands on ground contact, when at or below 0.5 above the target
		// within 4 blocks, or after 40 dive ticks.
		if (this.jumpAttackPhase == JumpAttackPhase.DIVE) {
			Vec3 dive = target.position().add(0.0, 0.15, 0.0).subtract(this.position());
			if (dive.lengthSqr() > 1.0E-6) {
				Vec3 desired = dive.normalize().scale(2.15);
				this.setDeltaMovement(this.getDeltaMovement().scale(0.72).add(desired.scale(0.28)));
				this.hasImpulse = true;
			}
			if (this.onGround() || this.getY() <= target.getY() + 0.5 && this.distanceToSqr(target) < 16.0 || this.jumpAttackTicks > 40) {
				this.finishJumpSlam(target);
			}
		}
	}

	/**
	 * Everything living and not allied within 1.5 blocks sideways and 0.75 up or down of the box
	 * takes 24 damage and knockback 3. Horizontal speed drops to a quarter.
	 */
	private void finishJumpSlam(LivingEntity target) {
		this.jumpAttackPhase = JumpAttackPhase.NONE;
		this.jumpAttackTicks = 0;
		this.jumpAttackTargetUuid = null;
		this.setPose(Pose.STANDING);
		this.setDeltaMovement(this.getDeltaMovement().multiply(0.25, 0.0, 0.25));
		this.hasImpulse = true;
		if (this.level() instanceof ServerLevel serverLevel) {
			AABB area = this.getBoundingBox().inflate(1.5, 0.75, 1.5);
			for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class, area,
					candidate -> candidate != this && candidate.isAlive() && !this.isAlliedTo(candidate))) {
				entity.hurt(this.damageSources().mobAttack(this), 24.0f);
				entity.knockback(3.0, this.getX() - entity.getX(), this.getZ() - entity.getZ());
			}
			serverLevel.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.2, this.getZ(), 4, 1.5, 0.35, 1.5, 0.08);
			serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.1, this.getZ(), 22, 2.2, 0.25, 2.2, 0.12);
			serverLevel.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE, this.getSoundSource(), 1.8f, 0.72f);
			this.scheduleComboDelay();
		}
	}

	/**
	 * Fires one homing missile from a point offset from its position and yaw, aimed at the
	 * target's eyes, then starts the missile cooldown and the combo gap.
	 */
	private void fireHandMissile(LivingEntity target) {
		target = this.resolveHandMissileTarget(target);
		if (target == null || !target.isAlive()) {
			return;
		}
		this.faceHandMissileTarget(target);
		Vec3 spawn = this.localToWorld(-0.82, 1.72, 0.92);
		Vec3 direction = target.getEyePosition().subtract(spawn);
		if (direction.lengthSqr() < 1.0E-4) {
			direction = this.getLookAngle();
		}
		direction = direction.normalize();
		AdamHomingMissileEntity missile = new AdamHomingMissileEntity(this.level(), this, target, direction, true);
		missile.setPos(spawn.x, spawn.y, spawn.z);
		this.level().addFreshEntity(missile);
		this.missileCooldown = this.currentMissileCooldownTicks();
		this.level().playSound(null, spawn.x, spawn.y, spawn.z, SoundEvents.FIRECHARGE_USE, this.getSoundSource(), 1.0f, 1.55f);
		this.scheduleComboDelay();
	}

	/**
	 * Starts the 8-missile burst and fires the first shot in the same tick; the cooldown starts
	 * here, not when the burst ends.
	 */
	private void fireMissiles(LivingEntity target) {
		if (this.isMissileLauncherDestroyed()) {
			return;
		}
		if (target == null || !target.isAlive()) {
			return;
		}
		this.missileBurstTarget = target;
		this.missileBurstRemaining = MISSILE_BURST_COUNT;
		this.missileBurstIndex = 0;
		this.missileBurstDelay = 0;
		this.missileCooldown = this.currentMissileCooldownTicks();
		this.fireNextBurstMissile();
	}

	/**
	 * Cancels the burst when the launcher breaks or the target dies; otherwise waits out the
	 * one-tick delay and fires.
	 */
	private void tickMissileBurst() {
		if (this.isMissileLauncherDestroyed()) {
			this.missileBurstRemaining = 0;
			this.missileBurstDelay = 0;
			this.missileBurstTarget = null;
			return;
		}
		if (this.missileBurstRemaining <= 0) {
			return;
		}
		if (this.missileBurstTarget == null || !this.missileBurstTarget.isAlive()) {
			this.missileBurstRemaining = 0;
			this.missileBurstTarget = null;
			return;
		}
		if (this.missileBurstDelay > 0) {
			this.missileBurstDelay--;
			return;
		}
		this.fireNextBurstMissile();
	}

	/**
	 * Launch points form a grid: column = index % 4 gives local x 0.455, 0.565, 0.675, 0.785, and
	 * row = index / 4 gives height 2.53 for the first four and 2.31 for the rest. The sound pitch
	 * rises 0.025 per shot.
	 */
	private void fireNextBurstMissile() {
		if (this.isMissileLauncherDestroyed()) {
			this.missileBurstRemaining = 0;
			this.missileBurstTarget = null;
			return;
		}
		LivingEntity target = this.missileBurstTarget;
		if (target == null || !target.isAlive() || this.missileBurstRemaining <= 0) {
			this.missileBurstRemaining = 0;
			this.missileBurstTarget = null;
			return;
		}

		int index = this.missileBurstIndex;
		int column = index % 4;
		int row = index / 4;
		double localX = 0.62 + (column - 1.5) * 0.11;
		double localY = 2.42 + (row == 0 ? 0.11 : -0.11);
		Vec3 spawn = this.localToWorld(localX, localY, 0.90);
		Vec3 selectedTarget = target.getEyePosition();
		Vec3 direction = selectedTarget.subtract(spawn);
		if (direction.lengthSqr() < 1.0E-4) {
			direction = this.getLookAngle();
		}
		direction = direction.normalize();

		AdamHomingMissileEntity missile = new AdamHomingMissileEntity(this.level(), this, target, direction);
		missile.setPos(spawn.x, spawn.y, spawn.z);
		this.level().addFreshEntity(missile);
		this.level().playSound(null, spawn.x, spawn.y, spawn.z, SoundEvents.FIRECHARGE_USE, this.getSoundSource(), 0.72f, 1.05f + index * 0.025f);

		this.missileBurstIndex++;
		this.missileBurstRemaining--;
		this.missileBurstDelay = 1;
		if (this.missileBurstRemaining <= 0) {
			this.missileBurstTarget = null;
			this.missileBurstDelay = 0;
			this.scheduleComboDelay();
		}
	}

	/**
	 * Refuses without a live target or with a broken right arm, clearing the aim flag. Otherwise
	 * it rolls the shot count, starts the beam cooldown and fires the first shot at once.
	 */
	private void startBeamBurst(LivingEntity target) {
		if (target == null || !target.isAlive() || this.isRightArmDestroyed()) {
			this.entityData.set(HAND_MISSILE_AIMING, false);
			return;
		}
		this.beamBurstTargetUuid = target.getUUID();
		this.beamBurstRemaining = BEAM_BURST_MIN_COUNT + this.getRandom().nextInt(BEAM_BURST_EXTRA_RANDOM_SHOTS + 1);
		this.beamBurstDelay = 0;
		this.beamCooldown = this.currentBeamCooldownTicks();
		this.entityData.set(HAND_MISSILE_AIMING, true);
		this.getNavigation().stop();
		this.setPose(Pose.STANDING);
		this.faceHandMissileTarget(target);
		this.fireNextBeamShot();
	}

	/**
	 * Stands still and tracks the target between shots; ends the burst when the target is gone or
	 * the right arm breaks.
	 */
	private void tickBeamBurst() {
		LivingEntity target = this.resolveBeamBurstTarget();
		if (target == null || !target.isAlive() || this.isRightArmDestroyed()) {
			this.finishBeamBurst();
			return;
		}
		this.getNavigation().stop();
		this.setPose(Pose.STANDING);
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
		this.hasImpulse = true;
		this.faceHandMissileTarget(target);
		if (this.beamBurstDelay > 0) {
			this.beamBurstDelay--;
			return;
		}
		this.fireNextBeamShot();
	}

	/**
	 * Returns the pinned beam target without a life check; both callers check isAlive themselves.
	 */
	private LivingEntity resolveBeamBurstTarget() {
		if (this.beamBurstTargetUuid != null && this.level() instanceof ServerLevel serverLevel) {
			Entity entity = serverLevel.getEntity(this.beamBurstTargetUuid);
			if (entity instanceof LivingEntity living) {
				return living;
			}
		}
		return null;
	}

	/**
	 * Spawns one beam cube aimed at the target's eyes from the same offset as the hand missile.
	 * Pitch is 1.15 + (5 - remaining) * 0.025, so the first of six shots plays at 1.125.
	 */
	private void fireNextBeamShot() {
		LivingEntity target = this.resolveBeamBurstTarget();
		if (target == null || !target.isAlive() || this.beamBurstRemaining <= 0) {
			this.finishBeamBurst();
			return;
		}

		this.faceHandMissileTarget(target);
		Vec3 spawn = this.localToWorld(-0.82, 1.72, 0.92);
		Vec3 direction = target.getEyePosition().subtract(spawn);
		if (direction.lengthSqr() < 1.0E-6) {
			direction = this.getLookAngle();
		}
		direction = direction.normalize();

		ServerLevel serverLevel = (ServerLevel) this.level();
		AdamBeamCubeEntity cube = new AdamBeamCubeEntity(serverLevel, this, direction);
		cube.setPos(spawn.x, spawn.y, spawn.z);
		serverLevel.addFreshEntity(cube);
		this.level().playSound(null, spawn.x, spawn.y, spawn.z, SoundEvents.GUARDIAN_ATTACK, this.getSoundSource(), 1.25f, 1.15f + (BEAM_BURST_MIN_COUNT - this.beamBurstRemaining) * 0.025f);

		this.beamBurstRemaining--;
		this.beamBurstDelay = 11;
		if (this.beamBurstRemaining <= 0) {
			this.finishBeamBurst();
		}
	}

	/**
	 * The combo gap is scheduled only when a burst was running: remaining shots or a pinned
	 * target, which is still set when the last shot ends it.
	 */
	private void finishBeamBurst() {
		boolean burstStarted = this.beamBurstRemaining > 0 || this.beamBurstTargetUuid != null;
		this.beamBurstRemaining = 0;
		this.beamBurstDelay = 0;
		this.beamBurstTargetUuid = null;
		this.entityData.set(HAND_MISSILE_AIMING, false);
		this.setPose(Pose.STANDING);
		if (burstStarted) {
			this.scheduleComboDelay();
		}
	}

	/**
	 * Makes a struck mob target this entity and treat it as its last attacker; neutral mobs also
	 * get persistent anger toward it.
	 */
	public void provokeHitMob(Entity target) {
		if (!(target instanceof Mob mob) || mob == this || !mob.isAlive()) {
			return;
		}
		mob.setLastHurtByMob(this);
		mob.setTarget(this);
		if (mob instanceof NeutralMob neutralMob) {
			neutralMob.setPersistentAngerTarget(this.getUUID());
			neutralMob.startPersistentAngerTimer();
		}
	}

	/**
	 * No melee while knocked down or waiting; a landed hit adds knockback 2 on top of the normal
	 * attack.
	 */
	@Override
	public boolean doHurtTarget(Entity target) {
		if (this.isKnockedDown() || this.isOrderedToSit()) {
			return false;
		}
		boolean hit = super.doHurtTarget(target);
		if (hit) {
			if (target instanceof LivingEntity livingTarget) {
				livingTarget.knockback(2.0, this.getX() - livingTarget.getX(), this.getZ() - livingTarget.getZ());
			}
		}
		return hit;
	}

	/**
	 * Always true, so it is never despawned by distance; the lifetime in tickAdam is what removes
	 * untamed ones.
	 */
	@Override
	public boolean isPersistenceRequired() {
		return true;
	}

	/**
	 * Only natural and chunk-generation spawns claim their UUID in AdamNaturalSpawnData; setting
	 * the checked flag here keeps tickAdam from claiming again.
	 */
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData) {
		SpawnGroupData groupData = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
		this.naturallySpawned = spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
		this.naturalSpawnRegistrationChecked = true;
		if (this.naturallySpawned) {
			AdamNaturalSpawnData.get(level.getLevel()).claim(this.getUUID());
		}
		return groupData;
	}

	/**
	 * The claim is released only for removal reasons that destroy the entity, so unloading keeps
	 * it.
	 */
	@Override
	public void remove(Entity.RemovalReason removalReason) {
		if (!this.level().isClientSide && this.naturallySpawned && removalReason.shouldDestroy() && this.level() instanceof ServerLevel serverLevel) {
			AdamNaturalSpawnData.get(serverLevel).release(this.getUUID());
		}
		super.remove(removalReason);
	}

	/**
	 * An untamed one that would die is knocked down at 1 health instead. Tamed or already
	 * knocked-down ones die normally.
	 */
	@Override
	public void die(DamageSource source) {
		if (!this.level().isClientSide && !this.isTamed() && !this.isKnockedDown()) {
			this.enterKnockedDown();
			return;
		}
		super.die(source);
	}

	/**
	 * Damage it causes to itself, or from its own homing missiles, is ignored. While knocked down
	 * any positive hit kills it outright, calling super.die so the knockdown override above is
	 * skipped.
	 */
	@Override
	public boolean hurt(DamageSource source, float amount) {
		Entity sourceEntity = source.getDirectEntity();
		if (source.getEntity() == this || (sourceEntity instanceof AdamHomingMissileEntity missile && missile.getOwner() == this)) {
			return false;
		}
		if (!this.level().isClientSide && this.isKnockedDown() && amount > 0.0f) {
			this.setHealth(0.0f);
			super.die(source);
			return true;
		}
		// A hit that lands restarts the regen delay. For untamed ones it also locks on to a live
		// attacker in the same level as retaliation target, drops the combo gap, flips strafe and
		// caps the jump cooldown at 5.
		boolean damaged = super.hurt(source, amount);
		if (!this.level().isClientSide && damaged) {
			this.lastDamageGameTime = this.level().getGameTime();
			if (!this.isTamed() && source.getEntity() instanceof LivingEntity hurtBy && hurtBy != this && hurtBy.isAlive() && hurtBy.level() == this.level()) {
				this.retaliationTargetUuid = hurtBy.getUUID();
				this.setTarget(hurtBy);
				this.comboAttackDelayTicks = 0;
				this.getNavigation().stop();
				this.getLookControl().setLookAt(hurtBy, 360.0f, 360.0f);
				this.combatStrafeDirection *= -1;
				this.strafeCombatTarget(hurtBy, 0.90);
				this.jumpChargeCooldown = Math.min(this.jumpChargeCooldown, 5);
			}
		}
		if (!this.level().isClientSide && damaged && !this.isTamed() && !this.isKnockedDown()) {
			Entity attacker = source.getEntity();
			if (attacker instanceof LivingEntity hurtBy && hurtBy != this && hurtBy.isAlive() && hurtBy.level() == this.level()) {
				this.setLastHurtByMob(hurtBy);
				this.setTarget(hurtBy);
				this.getNavigation().stop();
			}
		}
		// A hit that leaves 1 health or less knocks it down without going through die.
		if (!this.level().isClientSide && damaged && !this.isTamed() && !this.isKnockedDown() && this.isAlive() && this.getHealth() <= 1.0f) {
			this.enterKnockedDown();
		}
		return damaged;
	}

	/**
	 * The client just reports success. A knocked-down one can be repaired and tamed by any player
	 * with 10 iron ingots, free in creative. The owner heals it 20 per ingot below full health,
	 * and with any other item toggles waiting.
	 */
	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (this.level().isClientSide) {
			return InteractionResult.SUCCESS;
		}
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		if (this.isKnockedDown()) {
			ItemStack heldItem = player.getItemInHand(hand);
			if (!heldItem.is(Items.IRON_INGOT)) {
				serverPlayer.displayClientMessage(Component.translatable("message.sandevistan.adam_repair_hint"), true);
				return InteractionResult.CONSUME;
			}
			if (!serverPlayer.getAbilities().instabuild && heldItem.getCount() < 10) {
				serverPlayer.displayClientMessage(Component.translatable("message.sandevistan.adam_repair_needs_iron"), true);
				return InteractionResult.CONSUME;
			}
			if (!serverPlayer.getAbilities().instabuild) {
				heldItem.shrink(10);
			}
			this.repairAndTame(serverPlayer);
			return InteractionResult.CONSUME;
		}
		if (!this.isTamed() || !this.isOwnedBy(serverPlayer)) {
			return InteractionResult.PASS;
		}
		ItemStack heldItem = player.getItemInHand(hand);
		if (heldItem.is(Items.IRON_INGOT)) {
			if (this.getHealth() >= this.getMaxHealth()) {
				serverPlayer.displayClientMessage(Component.translatable("message.sandevistan.adam_already_repaired"), true);
				return InteractionResult.CONSUME;
			}
			if (!serverPlayer.getAbilities().instabuild) {
				heldItem.shrink(1);
			}
			this.heal(IRON_INGOT_HEAL_AMOUNT);
			this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_REPAIR, this.getSoundSource(), 0.9f, 1.15f);
			if (this.level() instanceof ServerLevel serverLevel) {
				serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 8, 0.38, 0.50, 0.38, 0.04);
			}
			serverPlayer.displayClientMessage(Component.translatable("message.sandevistan.adam_healed"), true);
			return InteractionResult.CONSUME;
		}
		this.setOrderedToSit(!this.isOrderedToSit());
		serverPlayer.displayClientMessage(Component.translatable(this.isOrderedToSit() ? "message.sandevistan.adam_waiting" : "message.sandevistan.adam_following"), true);
		return InteractionResult.CONSUME;
	}

	/**
	 * Only the owner of a tamed, active one can command it. The target's UUID is stored so
	 * updateTamedState keeps it as the target until it dies.
	 */
	public boolean commandAttack(ServerPlayer owner, LivingEntity target) {
		if (!this.isTamed() || !this.isOwnedBy(owner) || this.isKnockedDown() || this.isOrderedToSit() || target == this || !target.isAlive()) {
			return false;
		}
		this.entityData.set(COMMAND_TARGET_UUID, Optional.of(target.getUUID()));
		this.setTarget(target);
		this.getNavigation().moveTo(target, 1.15);
		return true;
	}

	/**
	 * Looks up the entity by network id in the owner's level and commands every owned tamed one in
	 * that level; the message reports whether any accepted.
	 */
	public static void commandOwnedAdams(ServerPlayer owner, int targetEntityId) {
		Entity entity = ((ServerLevel) owner.level()).getEntity(targetEntityId);
		if (!(entity instanceof LivingEntity target) || !isValidRemoteCommandTarget(owner, target)) {
			owner.displayClientMessage(Component.translatable("message.sandevistan.adam_no_target"), true);
			return;
		}
		int commanded = 0;
		for (Entity candidate : ((ServerLevel) owner.level()).getAllEntities()) {
			if (candidate instanceof AdamSmasherEntity adam && adam.isTamed() && adam.isOwnedBy(owner) && adam.commandAttack(owner, target)) {
				commanded++;
			}
		}
		owner.displayClientMessage(Component.translatable(commanded > 0 ? "message.sandevistan.adam_commanded" : "message.sandevistan.adam_no_companion"), true);
	}

	/**
	 * The target must lie on the owner's view ray before it hits a block, within 1024 blocks. The
	 * ray is tested against the target's box grown by 0.75 on each side.
	 */
	private static boolean isValidRemoteCommandTarget(ServerPlayer owner, LivingEntity target) {
		if (!target.isAlive() || !target.isPickable() || target.level() != owner.level() || target == owner) {
			return false;
		}
		Vec3 eye = owner.getEyePosition();
		Vec3 look = owner.getViewVector(1.0f);
		Vec3 reachEnd = eye.add(look.scale(ADAM_COMMAND_RANGE));
		HitResult blockHit = owner.pick(ADAM_COMMAND_RANGE, 1.0f, false);
		Vec3 traceEnd = blockHit.getLocation();
		if (eye.distanceToSqr(traceEnd) > ADAM_COMMAND_RANGE * ADAM_COMMAND_RANGE) {
			traceEnd = reachEnd;
		}
		return target.getBoundingBox().inflate(0.75).clip(eye, traceEnd).isPresent();
	}

	/**
	 * The expiry time is written only when set. Booleans are always written and UUIDs only when
	 * present.
	 */
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (this.expiryGameTime >= 0) {
			tag.putLong(EXPIRY_GAME_TIME_KEY, this.expiryGameTime);
		}
		tag.putBoolean(KNOCKED_DOWN_KEY, this.isKnockedDown());
		tag.putInt(KNOCKDOWN_ANIM_TICKS_KEY, this.entityData.get(KNOCKDOWN_ANIM_TICKS));
		tag.putBoolean(TAMED_KEY, this.isTamed());
		tag.putBoolean(WAITING_KEY, this.isOrderedToSit());
		tag.putBoolean(NATURAL_SPAWN_KEY, this.naturallySpawned);
		this.entityData.get(OWNER_UUID).ifPresent(uuid -> tag.putUUID(OWNER_KEY, uuid));
		this.entityData.get(COMMAND_TARGET_UUID).ifPresent(uuid -> tag.putUUID(COMMAND_TARGET_KEY, uuid));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Old data without an expiry gets a fresh 30-minute lifetime from the load time.
		this.expiryGameTime = tag.contains(EXPIRY_GAME_TIME_KEY, Tag.TAG_LONG)
				? tag.getLong(EXPIRY_GAME_TIME_KEY)
				: this.level().getGameTime() + LIFETIME_TICKS;
		this.entityData.set(KNOCKED_DOWN, tag.getBoolean(KNOCKED_DOWN_KEY));
		// The animation counter is clamped to 0..24. Data without it shows a knocked-down one at
		// the final frame, 24.
		this.entityData.set(KNOCKDOWN_ANIM_TICKS, tag.contains(KNOCKDOWN_ANIM_TICKS_KEY, Tag.TAG_INT)
				? Math.min(24, Math.max(0, tag.getInt(KNOCKDOWN_ANIM_TICKS_KEY)))
				: tag.getBoolean(KNOCKED_DOWN_KEY) ? 24 : 0);
		this.entityData.set(TAMED, tag.getBoolean(TAMED_KEY));
		this.entityData.set(ORDERED_TO_SIT, tag.getBoolean(WAITING_KEY));
		this.naturallySpawned = tag.getBoolean(NATURAL_SPAWN_KEY);
		// Cleared so the first server tick re-claims a natural spawn.
		this.naturalSpawnRegistrationChecked = false;
		this.entityData.set(OWNER_UUID, tag.hasUUID(OWNER_KEY) ? Optional.of(tag.getUUID(OWNER_KEY)) : Optional.empty());
		this.entityData.set(COMMAND_TARGET_UUID, tag.hasUUID(COMMAND_TARGET_KEY) ? Optional.of(tag.getUUID(COMMAND_TARGET_KEY)) : Optional.empty());
		// Knocked-down or waiting ones load with AI off and sitting, matching enterKnockedDown and
		// setOrderedToSit.
		boolean blocked = this.isKnockedDown() || this.isOrderedToSit();
		this.setNoAi(blocked);
		this.setPose(blocked ? Pose.SITTING : Pose.STANDING);
	}

	/**
	 * Newly tracking players see the bar at once within 48 blocks instead of waiting for the
	 * 5-tick refresh.
	 */
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		if (!this.isTamed() && !this.isKnockedDown() && player.distanceToSqr(this) <= BOSS_BAR_RANGE_SQR) {
			this.bossEvent.addPlayer(player);
		}
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossEvent.removePlayer(player);
	}

	/**
	 * Tamed ones treat their owner, and tamed ones with the same owner, as allies before
	 * PsychoFrenzy.ally has its say. Other entities pass the base class's answer through the same
	 * call.
	 */
	@Override
	public boolean isAlliedTo(Entity entity) {
		if (this.isTamed() && entity instanceof Player player && this.isOwnedBy(player)) {
			return PsychoFrenzy.ally(1, this, entity) != 0;
		}
		if (this.isTamed() && entity instanceof AdamSmasherEntity adam && adam.isTamed()
				&& this.entityData.get(OWNER_UUID).equals(adam.entityData.get(OWNER_UUID))) {
			return PsychoFrenzy.ally(1, this, entity) != 0;
		}
		return PsychoFrenzy.ally(super.isAlliedTo(entity) ? 1 : 0, this, entity) != 0;
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return SoundEvents.IRON_GOLEM_REPAIR;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.IRON_GOLEM_DAMAGE;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.IRON_GOLEM_DEATH;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		this.playSound(SoundEvents.IRON_GOLEM_STEP, 0.45f, 1.0f);
	}

	/**
	 * Clears every attack, dash, burst and jump state, sets health to 1, drops the target and
	 * turns AI off. Waiting orders and command targets are also cleared, so after a repair it
	 * follows by default.
	 */
	private void enterKnockedDown() {
		this.entityData.set(KNOCKED_DOWN, true);
		this.entityData.set(KNOCKDOWN_ANIM_TICKS, 0);
		this.entityData.set(ORDERED_TO_SIT, false);
		this.entityData.set(COMMAND_TARGET_UUID, Optional.empty());
		this.entityData.set(HAND_MISSILE_AIMING, false);
		this.retaliationTargetUuid = null;
		this.setHealth(1.0f);
		this.queuedRangedAttack = RangedAttack.NONE;
		this.rangedChargeTicks = 0;
		this.chargingTicks = 0;
		this.clearMeleeCharge();
		this.missileBurstRemaining = 0;
		this.missileBurstDelay = 0;
		this.missileBurstTarget = null;
		this.beamBurstRemaining = 0;
		this.beamBurstDelay = 0;
		this.beamBurstTargetUuid = null;
		this.jumpAttackPhase = JumpAttackPhase.NONE;
		this.jumpAttackTicks = 0;
		this.jumpAttackTargetUuid = null;
		this.sandevistanApproachBurstActive = false;
		this.sandevistanApproachPunchPending = false;
		this.sandevistanApproachPunchAttempt = false;
		this.sandevistanApproachMissedPunchPauseTicks = 0;
		this.lavaEscapeTicks = 0;
		this.setTarget(null);
		this.getNavigation().stop();
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
		this.setNoAi(true);
		this.setPose(Pose.SITTING);
		this.bossEvent.removeAllPlayers();
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_DAMAGE, this.getSoundSource(), 1.5f, 0.65f);
		if (this.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + this.getBbHeight() * 0.45, this.getZ(), 14, 0.55, 0.45, 0.55, 0.02);
		}
	}

	/**
	 * Runs each tick while knocked down, so nothing restarts movement or targeting.
	 */
	private void keepKnockedDown() {
		this.setTarget(null);
		this.getNavigation().stop();
		Vec3 movement = this.getDeltaMovement();
		this.setDeltaMovement(0.0, movement.y, 0.0);
		this.setPose(Pose.SITTING);
	}

	/**
	 * Only the most severe stage applies. Final collapse smokes from three points with red dust
	 * every 5 ticks, a destroyed launcher from two points, and a destroyed left arm from one.
	 */
	private void tickDamageStageEffects() {
		if (!(this.level() instanceof ServerLevel serverLevel)) {
			return;
		}
		if (this.isFinalCollapse()) {
			if (this.tickCount % 5 == 0) {
				this.emitBrokenJointSmoke(serverLevel, -0.72, 2.05, 0.02, true, 4);
				this.emitBrokenJointSmoke(serverLevel, 0.72, 2.05, 0.02, true, 4);
				this.emitBrokenJointSmoke(serverLevel, 0.62, 2.38, 0.10, true, 3);
			}
			return;
		}
		if (this.isMissileLauncherDestroyed()) {
			if (this.tickCount % 5 == 0) {
				this.emitBrokenJointSmoke(serverLevel, 0.72, 2.05, 0.02, false, 3);
				this.emitBrokenJointSmoke(serverLevel, 0.62, 2.38, 0.10, false, 4);
			}
			return;
		}
		if (this.isLeftArmDestroyed()) {
			if (this.tickCount % 5 == 0) {
				this.emitBrokenJointSmoke(serverLevel, 0.72, 2.05, 0.02, false, 3);
			}
		}
	}

	/**
	 * Gray smoke at a body-relative point, with half as many small puffs but at least one; the red
	 * dust is added only for the final collapse.
	 */
	private void emitBrokenJointSmoke(ServerLevel serverLevel, double localX, double localY, double localZ, boolean brokenBiomech, int amount) {
		Vec3 pos = this.localToWorld(localX, localY, localZ);
		serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, amount, 0.16, 0.22, 0.16, 0.035);
		serverLevel.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, Math.max(1, amount / 2), 0.20, 0.26, 0.20, 0.04);
		if (brokenBiomech) {
			DustParticleOptions redSmoke = new DustParticleOptions(new Vector3f(0.90f, 0.015f, 0.015f), 1.65f);
			serverLevel.sendParticles(redSmoke, pos.x, pos.y, pos.z, amount, 0.18, 0.24, 0.18, 0.055);
		}
	}

	/**
	 * Rotates a local offset by yaw. At yaw 0 the first argument maps to +x and the third to +z;
	 * at yaw 90 the third maps to -x. Example at yaw 0: (-0.82, 1.72, 0.92) becomes (x - 0.82, y +
	 * 1.72, z + 0.92).
	 */
	private Vec3 localToWorld(double right, double up, double forward) {
		double yawRadians = Math.toRadians(this.getYRot());
		double cos = Math.cos(yawRadians);
		double sin = Math.sin(yawRadians);
		double xOffset = right * cos - forward * sin;
		double zOffset = right * sin + forward * cos;
		return new Vec3(this.getX() + xOffset, this.getY() + up, this.getZ() + zOffset);
	}

	/**
	 * Restores full health, clears the knockdown, sets the owner to the repairing player and turns
	 * AI back on, standing and following.
	 */
	private void repairAndTame(ServerPlayer owner) {
		this.entityData.set(KNOCKED_DOWN, false);
		this.entityData.set(KNOCKDOWN_ANIM_TICKS, 0);
		this.entityData.set(TAMED, true);
		this.entityData.set(ORDERED_TO_SIT, false);
		this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
		this.entityData.set(COMMAND_TARGET_UUID, Optional.empty());
		this.entityData.set(HAND_MISSILE_AIMING, false);
		this.setNoAi(false);
		this.setPose(Pose.STANDING);
		this.setTarget(null);
		this.setHealth(this.getMaxHealth());
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.IRON_GOLEM_REPAIR, this.getSoundSource(), 1.8f, 1.15f);
		if (this.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(), 24, 0.65, 0.75, 0.65, 0.08);
			serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getY() + this.getBbHeight() * 0.65, this.getZ(), 10, 0.45, 0.55, 0.45, 0.02);
		}
		owner.displayClientMessage(Component.translatable("message.sandevistan.adam_repaired"), true);
	}

	/**
	 * Clears target and aim, and turns AI off while waiting.
	 */
	private void setOrderedToSit(boolean sitting) {
		this.entityData.set(ORDERED_TO_SIT, sitting);
		this.entityData.set(HAND_MISSILE_AIMING, false);
		this.setTarget(null);
		this.getNavigation().stop();
		this.setNoAi(sitting);
		this.setPose(sitting ? Pose.SITTING : Pose.STANDING);
	}

	/**
	 * Every 10 ticks, with no command, an owner 32 blocks or more away makes it drop its target
	 * and try to teleport near them. A live command target stays the target; otherwise the command
	 * is cleared and a target failing isCyberpsychoEnemy is dropped.
	 */
	private void updateTamedState() {
		if (this.isOrderedToSit()) {
			this.setTarget(null);
			this.getNavigation().stop();
			return;
		}
		Optional<java.util.UUID> commandTarget = this.entityData.get(COMMAND_TARGET_UUID);
		if (commandTarget.isEmpty() && this.tickCount % 10 == 0) {
			ServerPlayer owner = this.getOwner();
			if (owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == this.level() && this.distanceToSqr(owner) >= OWNER_TELEPORT_DISTANCE_SQR) {
				this.setTarget(null);
				this.getNavigation().stop();
				if (this.tryTeleportNearOwner(owner)) {
					return;
				}
			}
		}
		Entity commanded = commandTarget.isPresent() && this.level() instanceof ServerLevel serverLevel
				? serverLevel.getEntity(commandTarget.get())
				: null;
		if (commanded instanceof LivingEntity living && living.isAlive() && living != this) {
			this.setTarget(living);
		} else {
			this.entityData.set(COMMAND_TARGET_UUID, Optional.empty());
			LivingEntity current = this.getTarget();
			if (current != null && !this.isCyberpsychoEnemy(current)) {
				this.setTarget(null);
			}
		}
	}

	/**
	 * Tamed ones with a command target keep it. An untamed one chases a live retaliation target
	 * first. Otherwise a valid current target is kept, or on even ticks the nearest enemy within
	 * 128 blocks is taken, opening with the phase missile if it is more than 10 blocks away or
	 * walking to it at 1.7 or 1.95.
	 */
	private void acquireHostileMobTargetIfNeeded() {
		if (this.isKnockedDown() || this.isOrderedToSit()) {
			return;
		}
		if (this.isTamed() && this.entityData.get(COMMAND_TARGET_UUID).isPresent()) {
			return;
		}
		if (!this.isTamed() && this.retaliationTargetUuid != null && this.level() instanceof ServerLevel serverLevel) {
			Entity retaliator = serverLevel.getEntity(this.retaliationTargetUuid);
			if (retaliator instanceof LivingEntity living && living != this && living.isAlive() && living.level() == this.level()) {
				if (this.getTarget() != living) {
					this.setTarget(living);
					this.comboAttackDelayTicks = 0;
				}
				return;
			}
			this.retaliationTargetUuid = null;
		}
		LivingEntity current = this.getTarget();
		if (current != null && this.isCyberpsychoEnemy(current)) {
			return;
		}
		if (current != null) {
			this.setTarget(null);
		}
		if ((this.tickCount & 1) != 0) {
			return;
		}
		CyberpsychoEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (CyberpsychoEntity candidate : this.level().getEntitiesOfClass(CyberpsychoEntity.class,
				this.getBoundingBox().inflate(128.0),
				this::isCyberpsychoEnemy)) {
			double distance = this.distanceToSqr(candidate);
			if (distance < closestDistance) {
				closest = candidate;
				closestDistance = distance;
			}
		}
		if (closest != null) {
			this.setTarget(closest);
			this.comboAttackDelayTicks = 0;
			this.getLookControl().setLookAt(closest, 360.0f, 360.0f);
			double distanceSqr = this.distanceToSqr(closest);
			if (distanceSqr > 100.0 && this.lastComboAttack != ComboAttack.PHASE_MISSILE && this.tryStartComboAttack(ComboAttack.PHASE_MISSILE, closest, distanceSqr)) {
				return;
			}
			this.getNavigation().moveTo(closest, this.isHighTempoPhase() ? 1.95 : 1.7);
		}
	}

	private static boolean isNeutralParty(Entity entity) {
		return entity instanceof Player
				|| entity instanceof NcpdEntity
				|| entity instanceof MaxTacEntity
				|| entity instanceof AdamSmasherEntity;
	}

	/**
	 * Null unless the owner is online and in this level.
	 */
	private ServerPlayer getOwner() {
		Optional<java.util.UUID> ownerUuid = this.entityData.get(OWNER_UUID);
		if (ownerUuid.isEmpty() || !(this.level() instanceof ServerLevel serverLevel)) {
			return null;
		}
		ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(ownerUuid.get());
		return owner != null && owner.level() == this.level() ? owner : null;
	}

	private void registerNaturalSpawnIfNeeded() {
		if (this.naturalSpawnRegistrationChecked || !this.naturallySpawned || !(this.level() instanceof ServerLevel serverLevel)) {
			return;
		}
		this.naturalSpawnRegistrationChecked = true;
		AdamNaturalSpawnData.get(serverLevel).claim(this.getUUID());
	}

	/**
	 * Teleport needs no target, no command, no ride and an owner at least 32 blocks away. Up to 24
	 * random offsets from -4 to 4 on each axis are tried, with those where both |x| and |z| are
	 * under 3 skipped. Each is then tried at one height from -1 to +1.
	 */
	private boolean tryTeleportNearOwner(ServerPlayer owner) {
		if (!this.isTamed() || this.isOrderedToSit() || this.getTarget() != null || this.entityData.get(COMMAND_TARGET_UUID).isPresent()
				|| owner == null || !owner.isAlive() || owner.isSpectator() || owner.level() != this.level() || this.isPassenger()
				|| this.distanceToSqr(owner) < OWNER_TELEPORT_DISTANCE_SQR) {
			return false;
		}
		BlockPos base = owner.blockPosition();
		for (int attempt = 0; attempt < 24; attempt++) {
			int offsetX = this.getRandom().nextInt(9) - 4;
			int offsetZ = this.getRandom().nextInt(9) - 4;
			if (Math.abs(offsetX) < 3 && Math.abs(offsetZ) < 3) {
				continue;
			}
			BlockPos candidate = base.offset(offsetX, this.getRandom().nextInt(3) - 1, offsetZ);
			if (this.teleportToSafeFollowPosition(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The spot must be walkable, not above leaves, and free for the entity's box moved there. On
	 * success speed and fall distance reset.
	 */
	private boolean teleportToSafeFollowPosition(BlockPos pos) {
		if (WalkNodeEvaluator.getPathTypeStatic(this, pos) != PathType.WALKABLE) {
			return false;
		}
		if (this.level().getBlockState(pos.below()).getBlock() instanceof LeavesBlock) {
			return false;
		}
		double x = pos.getX() + 0.5;
		double y = pos.getY();
		double z = pos.getZ() + 0.5;
		AABB targetBox = this.getBoundingBox().move(x - this.getX(), y - this.getY(), z - this.getZ());
		if (!this.level().noCollision(this, targetBox)) {
			return false;
		}
		this.moveTo(x, y, z, this.getYRot(), this.getXRot());
		this.setDeltaMovement(Vec3.ZERO);
		this.resetFallDistance();
		this.getNavigation().stop();
		return true;
	}

	/**
	 * The ranged attack being charged; NONE when nothing is queued.
	 */
	private enum RangedAttack {
		NONE,
		HAND_MISSILE,
		MISSILES,
		BEAM
	}

	/**
	 * Jump slam phases in order WINDUP, ASCEND, HOVER, DIVE, then back to NONE when finishJumpSlam
	 * lands.
	 */
	private enum JumpAttackPhase {
		NONE,
		WINDUP,
		ASCEND,
		HOVER,
		DIVE
	}

	/**
	 * Attack kinds tracked for combos; PHASE_MISSILE is whichever missile attack
	 * missileAttackForCurrentPhase picks.
	 */
	private enum ComboAttack {
		NONE,
		QUICK_MELEE,
		HEAVY_MELEE,
		JUMP_SLAM,
		PHASE_MISSILE,
		BEAM
	}

	/**
	 * Movement-only goal that walks a tamed, active one toward its owner while it has no target or
	 * command. It starts beyond 4 blocks and keeps going until within 3 blocks.
	 */
	private final class FollowOwnerGoal extends Goal {
		private ServerPlayer owner;
		private int recalculatePathTicks;

		private FollowOwnerGoal() {
			this.setFlags(EnumSet.of(Goal.Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			this.owner = AdamSmasherEntity.this.getOwner();
			return AdamSmasherEntity.this.isTamed()
					&& !AdamSmasherEntity.this.isOrderedToSit()
					&& this.owner != null
					&& AdamSmasherEntity.this.getTarget() == null
					&& AdamSmasherEntity.this.entityData.get(COMMAND_TARGET_UUID).isEmpty()
					&& AdamSmasherEntity.this.distanceToSqr(this.owner) > 16.0;
		}

		@Override
		public boolean canContinueToUse() {
			return AdamSmasherEntity.this.isTamed()
					&& !AdamSmasherEntity.this.isOrderedToSit()
					&& this.owner != null
					&& this.owner.isAlive()
					&& this.owner.level() == AdamSmasherEntity.this.level()
					&& AdamSmasherEntity.this.getTarget() == null
					&& AdamSmasherEntity.this.entityData.get(COMMAND_TARGET_UUID).isEmpty()
					&& AdamSmasherEntity.this.distanceToSqr(this.owner) > 9.0;
		}

		@Override
		public void start() {
			this.recalculatePathTicks = 0;
		}

		@Override
		public void stop() {
			this.owner = null;
			AdamSmasherEntity.this.getNavigation().stop();
		}

		@Override
		public void tick() {
			if (this.owner == null || !AdamSmasherEntity.this.isTamed() || AdamSmasherEntity.this.isOrderedToSit()
					|| AdamSmasherEntity.this.getTarget() != null || AdamSmasherEntity.this.entityData.get(COMMAND_TARGET_UUID).isPresent()
					|| !this.owner.isAlive() || this.owner.level() != AdamSmasherEntity.this.level()) {
				return;
			}
			// Every 10 ticks it first tries a teleport, which needs 32 blocks, and otherwise
			// re-paths toward the owner at speed 1.15.
			if (--this.recalculatePathTicks <= 0) {
				this.recalculatePathTicks = 10;
				if (AdamSmasherEntity.this.tryTeleportNearOwner(this.owner)) {
					return;
				}
				AdamSmasherEntity.this.getNavigation().moveTo(this.owner, 1.15);
			}
		}
	}
}
