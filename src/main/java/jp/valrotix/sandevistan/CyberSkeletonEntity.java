/*
 * A rideable, player-steered mech whose moves run on the server and whose client copy only records
 * animation start ticks. The seated player's requests arrive in handleRiderAction, which checks
 * cooldowns and either acts at once or books a pending punch, slam or gravity well. tick() then
 * counts those timers down and fires the impacts through shockwave, flatten and crushCars, all of
 * which pick victims with targets(). The broken, flying and six gun-slot values are synced entity
 * data. A lethal hit sets broken instead of killing, and mobInteract reverses it with iron.
 */
package jp.valrotix.sandevistan;

import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.MechCrushPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * プレイヤーが搭乗して操縦する大型のメカ。
 * <ul>
 *   <li>デカい / 硬い / 致命傷を受けると壊れる。
 *       壊れると座れず、鉄インゴットを {@value #REPAIR_IRON} 個消費して修理する。</li>
 *   <li>落下ダメージなし、パンチ {@value #AVERAGE_DAMAGE} (±15%)。地形にハマったら押し出される。</li>
 *   <li>右クリックで搭乗（搭乗者からのダメージは受けない）。</li>
 *   <li>銃を持って右クリックすると最大 6 挺まで肩に装着し、トリガー入力で一斉射撃。</li>
 *   <li>飛行モードの切替が可能。</li>
 *   <li>クールダウン付きの技: パンチ / 地面叩きつけ / 溜め跳躍 / 空中グラビティダイブ /
 *       グラビティウェル / 走行中の轢き殺し。</li>
 * </ul>
 */
public final class CyberSkeletonEntity extends PathfinderMob {
	public static final float RENDER_SCALE = 1.6f;

	// 搭乗者からの操作種別
	public static final int ACTION_SLAM = 1;
	public static final int ACTION_PUNCH = 2;
	public static final int ACTION_LEAP = 3;
	public static final int ACTION_FLIGHT = 4;
	public static final int ACTION_CRUSH = 5;
	public static final int ACTION_MAGNET = 6;
	/**
	 * A nonzero param means the trigger is pressed and zero means released. handleRiderAction
	 * stores it in gunTrigger before any cooldown check.
	 */
	public static final int ACTION_TRIGGER = 7;
	/**
	 * Sizes both DATA_GUNS and gunCooldown. mobInteract reports slots 0 to 2 as the right shoulder
	 * and 3 to 5 as the left.
	 */
	public static final int GUN_SLOTS = 6;

	/**
	 * Used three ways: as the attack attribute, as the centre of rollDamage, and as the health
	 * restored by one iron ingot on a damaged but unbroken mech.
	 */
	private static final float AVERAGE_DAMAGE = 400.0f;
	/**
	 * Returned for every pose. Its 4.2 width gives the 2.1 half-width that shockwave, the dismount
	 * offset and the crush reach add to their radii.
	 */
	private static final EntityDimensions SIZE = EntityDimensions.scalable(4.2f, 5.0f)
			.withEyeHeight(4f);
	private static final double EYE_HEIGHT = 3.41;
	/**
	 * How far ahead of the mech's centre, along its body yaw, the rider's seat is placed.
	 */
	private static final double EYE_FORWARD = 0.52;
	/**
	 * Ingots needed to repair a broken mech. A non-creative player holding fewer is refused and
	 * keeps the whole stack.
	 */
	private static final int REPAIR_IRON = 10;

	// entityEvent（クライアント演出トリガ）
	private static final byte EV_PUNCH_RIGHT = 100;
	/**
	 * Sent with broadcastEntityEvent. The client's handleEntityEvent turns each id into a start
	 * tick, and any id not listed there goes to the superclass.
	 */
	private static final byte EV_PUNCH_LEFT = 101;
	private static final byte EV_SLAM = 102;
	/**
	 * Sent on every landing from a charged leap or a gravity dive, big or small.
	 */
	private static final byte EV_LAND = 103;
	private static final byte EV_CRUSH = 104; // グラビティウェル

	/**
	 * Synced so that clients also stop offering the seat and stop reading rider input. Saved under
	 * MechBroken.
	 */
	private static final EntityDataAccessor<Boolean> DATA_BROKEN =
			SynchedEntityData.defineId(CyberSkeletonEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Always changed through setFlying, which keeps the no-gravity flag matched to it.
	 */
	private static final EntityDataAccessor<Boolean> DATA_FLYING =
			SynchedEntityData.defineId(CyberSkeletonEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * One item-stack accessor per shoulder slot. They are created in a fixed order in the static
	 * block, and defineSynchedData must define each one before getGun or setGun can read or write
	 * it.
	 */
	@SuppressWarnings("unchecked")
	private static final EntityDataAccessor<ItemStack>[] DATA_GUNS = new EntityDataAccessor[GUN_SLOTS];
	static {
		for (int i = 0; i < GUN_SLOTS; i++) {
			DATA_GUNS[i] = SynchedEntityData.defineId(CyberSkeletonEntity.class, EntityDataSerializers.ITEM_STACK);
		}
	}
	/**
	 * Server-only ticks left before each slot may fire again. Lowered by one per tick, refilled
	 * with whatever MechGuns.fire returns, and not saved.
	 */
	private final int[] gunCooldown = new int[GUN_SLOTS];
	/**
	 * Fire is repeated every tick while this stays true. tick() clears it as soon as there is no
	 * unbroken ServerPlayer seated.
	 */
	private boolean gunTrigger;
	/**
	 * Set to 20 after each magnet use and counted down in tick().
	 */
	private int magnetCooldown;

	// --- 大技クールダウン ---
	private int actionCooldown;
	/**
	 * Kept apart from actionCooldown, so a well can be placed while a punch or slam is still
	 * cooling down. startCrush sets it to 60.
	 */
	private int crushCooldown;
	/**
	 * Flipped on every punch, so the arms alternate right, left, right.
	 */
	private boolean nextPunchLeft;

	// --- 技の予約（サーバ側。予約 tick に達したら発動） ---
	private int pendingPunch = -1;
	/**
	 * Each pending counter is -1 when idle, or the number of ticks left before tick() fires the
	 * booked impact. The rider stored beside it is the player the damage is credited to.
	 */
	private boolean pendingPunchLeft;
	private net.minecraft.server.level.ServerPlayer pendingPunchRider;
	private int pendingSlam = -1;
	private net.minecraft.server.level.ServerPlayer pendingSlamRider;
	private int pendingCrush = -1;
	private net.minecraft.server.level.ServerPlayer pendingCrushRider;

	// --- グラビティウェル（サーバ状態） ---
	private static final int WELL_TICKS = 26;
	/**
	 * Radius of the visual rings and the base for the pull range, which reaches 2 blocks further
	 * out.
	 */
	private static final double WELL_RADIUS = 5.5;
	/**
	 * -1 means no active well. Otherwise it counts down from WELL_TICKS, and the impact fires when
	 * it drops below zero.
	 */
	private int wellTicks = -1;
	/**
	 * The ground point under the rider's aim, fixed when the well is placed.
	 */
	private net.minecraft.world.phys.Vec3 wellCenter;
	/**
	 * The well is cancelled as soon as this player is no longer seated on the mech.
	 */
	private net.minecraft.server.level.ServerPlayer wellRider;
	/**
	 * Removed in endWell, so it disappears whether the well fires or is cancelled.
	 */
	private net.minecraft.world.entity.Entity wellText; // 警告テキスト
	/**
	 * Position in the previous server tick. It is null until the first tickTrample call, so no
	 * trample happens on that tick.
	 */
	private net.minecraft.world.phys.Vec3 lastPos; // 轢き殺し判定用
	/**
	 * Entity id mapped to the last tickCount during which that target is immune to another trample
	 * hit.
	 */
	private final java.util.Map<Integer, Integer> trampled = new java.util.HashMap<>();

	// --- 跳躍（サーバ状態） ---
	private int leapState; // 0=なし 1=踏み切り 2=空中
	/**
	 * Counts grounded ticks after take-off is requested. After 11 of them the leap is dropped.
	 */
	private int leapTimer;
	/**
	 * Leap strength from 0 to 1, later read by landingShockwave. A dive sets it to 1.
	 */
	private float leapPower;
	private boolean diving; // ダイブ中（着弾で大爆発）

	// --- ローカルエフェクトタイマー（クライアントの handleEntityEvent が開始、アニメ側が参照） ---
	private boolean clientAscend; // 飛行中の上昇入力
	/**
	 * -1000 means the move started long ago, so nothing plays until the matching entity event
	 * arrives. These timers are only written on the client.
	 */
	private int punchStart = -1000;
	private boolean punchLeft;
	private int slamStart = -1000;
	private int landStart = -1000;
	private int crushStart = -1000;

	/**
	 * Persistence stops the mob from despawning. refreshDimensions applies SIZE straight away.
	 */
	public CyberSkeletonEntity(EntityType<? extends CyberSkeletonEntity> type, Level level) {
		super(type, level);
		setPersistenceRequired();
		refreshDimensions();
	}

	/**
	 * The armour value never drops below 120, even if the attribute is lowered.
	 */
	@Override
	public int getArmorValue() {
		return Math.max(super.getArmorValue(), (int) ARMOR);
	}

	// 装甲値。
	public static final double ARMOR = 120.0;

	/**
	 * Attributes for a 2400-health, 120-armour body with full knockback resistance and a 2.6-block
	 * step height.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 2400.0)
				.add(Attributes.ATTACK_DAMAGE, AVERAGE_DAMAGE)
				.add(Attributes.ARMOR, ARMOR)
				.add(Attributes.ARMOR_TOUGHNESS, 12.0)
				.add(Attributes.MOVEMENT_SPEED, 0.34)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.STEP_HEIGHT, 2.6);
	}

	/**
	 * Every accessor must be given a default here, including each of the six gun slots, or reading
	 * it later fails.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_BROKEN, false);
		builder.define(DATA_FLYING, false);
		for (EntityDataAccessor<ItemStack> accessor : DATA_GUNS) {
			builder.define(accessor, ItemStack.EMPTY);
		}
	}

	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		return SIZE;
	}

	/**
	 * With no goals the mech never moves or attacks unless it has a rider.
	 */
	@Override
	protected void registerGoals() {
		// ゴールなし。自ら移動・攻撃しない（搭乗者が操縦する）。
	}

	public boolean isBroken() {
		return entityData.get(DATA_BROKEN);
	}

	private void setBroken(boolean broken) {
		entityData.set(DATA_BROKEN, broken);
	}

	public boolean isFlying() {
		return entityData.get(DATA_FLYING);
	}

	/**
	 * Gravity is switched together with the flag, so the flying branch of travel is not pulled
	 * down by vanilla gravity.
	 */
	private void setFlying(boolean flying) {
		entityData.set(DATA_FLYING, flying);
		setNoGravity(flying);
	}

	/**
	 * The slot must be 0 to 5, or the array lookup throws.
	 */
	public ItemStack getGun(int slot) {
		return entityData.get(DATA_GUNS[slot]);
	}

	void setGun(int slot, ItemStack stack) {
		entityData.set(DATA_GUNS[slot], stack);
	}

	/**
	 * Counts non-empty slots. Used for the "n of 6" messages and for deciding between unmounting a
	 * gun and packing up.
	 */
	public int gunCount() {
		int count = 0;
		for (int i = 0; i < GUN_SLOTS; i++) {
			if (!getGun(i).isEmpty()) count++;
		}
		return count;
	}

	// 装着優先度：1,4 → 2,5 → 3,6。
	private static final int[] MOUNT_ORDER = {0, 3, 1, 4, 2, 5};

	/** 次の優先スロットに装着し、スロットを返す（なければ -1）。 */
	public int mountGun(ItemStack stack) {
		// Walks MOUNT_ORDER, so the first three guns go to slots 0, 3 and 1. A single copied item
		// is stored, and the caller is left to shrink its own stack. Returns -1 when all six slots
		// are full, without changing anything.
		for (int slot : MOUNT_ORDER) {
			if (getGun(slot).isEmpty()) {
				setGun(slot, stack.copyWithCount(1));
				gunCooldown[slot] = 10; // 装着直後は少し待ってから撃てる
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Read only by the flying branch of travel, as an extra upward push.
	 */
	public void setClientAscend(boolean ascend) {
		clientAscend = ascend;
	}

	/** 平均 {@value #AVERAGE_DAMAGE} ±15% のダメージロール。 */
	private float rollDamage() {
		// The multiplier runs from 0.85 to 1.15. A roll of 0.5 gives 400 × 1.0 = 400, so the full
		// range is 340 to 460.
		return AVERAGE_DAMAGE * (0.85f + random.nextFloat() * 0.3f);
	}

	/**
	 * Returns null while broken, so vanilla stops applying rider steering as soon as the mech
	 * breaks.
	 */
	@Override
	public LivingEntity getControllingPassenger() {
		return !isBroken() && getFirstPassenger() instanceof Player player ? player : null;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Exactly one player may sit, and none while broken.
		return !isBroken() && getPassengers().isEmpty() && passenger instanceof Player;
	}

	@Override
	public boolean canSprint() {
		// 常にダッシュ可能。
		return true;
	}

	@Override
	protected void tickRidden(Player player, Vec3 travelVector) {
		super.tickRidden(player, travelVector);
		// The body turns toward the rider's yaw by at most 14 degrees a tick on foot and 24 when
		// flying. A 90-degree turn therefore takes 7 ticks walking and 4 ticks flying.
		float newYaw = Mth.approachDegrees(getYRot(), player.getYRot(), isFlying() ? 24.0F : 14.0F);
		setYRot(newYaw);
		// Pitch is forced to 0, so the body never tilts with the rider's view.
		setXRot(0.0F);
		yBodyRot = newYaw;
		yHeadRot = newYaw;
	}

	@Override
	protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
		// Zero input while broken keeps the mech still even if a player is briefly still seated.
		if (isBroken()) return Vec3.ZERO;
		// 左右移動と後退は半速。
		float strafe = player.xxa * 0.5f;
		// Backward input is halved and forward is not: zza -1 becomes -0.5, while +1 stays 1.
		float forward = player.zza < 0.0f ? player.zza * 0.5f : player.zza;
		return new Vec3(strafe, 0.0, forward);
	}

	@Override
	protected float getRiddenSpeed(Player player) {
		float speed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
		// Sprinting multiplies the speed, so 0.34 becomes about 0.49.
		return player.isSprinting() ? speed * 1.45f : speed;
	}

	@Override
	public void travel(Vec3 travelVector) {
		// Flying steering only runs on the side that controls the entity; otherwise vanilla travel
		// with no gravity applies.
		if (isFlying() && getControllingPassenger() instanceof Player player && isControlledByLocalInstance()) {
			Vec3 look = player.getLookAngle();
			Vec3 forward = Vec3.directionFromRotation(0f, player.getYRot());
			// A horizontal vector perpendicular to forward, scaled by strafe input.
			Vec3 right = new Vec3(forward.z, 0, -forward.x);
			double speed = player.isSprinting() ? 1.25 : 0.75;
			// The look vector includes pitch, so pressing forward while looking up climbs and
			// looking down descends.
			Vec3 dv = look.scale(player.zza).add(right.scale(player.xxa * 0.7)).scale(speed);
			if (clientAscend) dv = dv.add(0, 0.65, 0);
			// Mixes 84% of the old velocity with 16% of the wanted one. From rest with a sprint
			// speed of 1.25, the first tick gives 0.2 and later ticks approach 1.25.
			dv = getDeltaMovement().scale(0.84).add(dv.scale(0.16));
			setDeltaMovement(dv);
			move(net.minecraft.world.entity.MoverType.SELF, dv);
			// Clears fall distance so a long flight does not count as a fall when it ends.
			resetFallDistance();
			calculateEntityAnimation(false);
			return;
		}
		super.travel(travelVector);
	}

	@Override
	public Vec3 getPassengerRidingPosition(Entity passenger) {
		// 胴体上部の少し前に座らせる。本体の向きに合わせて搭乗者もついてくる。
		Vec3 forward = Vec3.directionFromRotation(0f, yBodyRot);
		// The seat sits 2.39 above the feet and EYE_FORWARD ahead along the body yaw, so it swings
		// with the body as it turns.
		return position().add(0, 2.39, 0).add(forward.scale(EYE_FORWARD));
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
		// 降車地点は本体の横の地面。空きがなければ既定の処理に任せる。
		Vec3 side = Vec3.directionFromRotation(0f, yBodyRot + 90f).scale(getBbWidth() * 0.5 + 0.8);
		Vec3 spot = position().add(side);
		// Tests the rider's standing box at that spot and falls back to vanilla if it collides.
		if (level().noCollision(rider, rider.getDimensions(Pose.STANDING).makeBoundingBox(spot))) {
			return spot;
		}
		return super.getDismountLocationForPassenger(rider);
	}

	// ブロックに埋まったら、空いている方向（上を優先）へ押し戻す。
	private static final double[][] PUSH_DIRS = {
			{0, 1, 0},
			{1, 0, 0},
			{-1, 0, 0},
			{0, 0, 1},
			{0, 0, -1},
			{0.7071, 0, 0.7071},
			{-0.7071, 0, 0.7071},
			{0.7071, 0, -0.7071},
			{-0.7071, 0, -0.7071},
	};

	/**
	 * Tries offsets from 0.25 to 3.0 in steps of 0.25, testing all nine directions at each
	 * distance, so the shortest free move wins and straight up wins ties. If nothing up to 3
	 * blocks is free, the mech stays where it is.
	 */
	private void pushOutOfBlocks() {
		AABB box = getBoundingBox();
		if (level().noCollision(box)) return;
		for (double dist = 0.25; dist <= 3.0; dist += 0.25) {
			for (double[] dir : PUSH_DIRS) {
				AABB moved = box.move(dir[0] * dist, dir[1] * dist, dir[2] * dist);
				if (level().noCollision(moved)) {
					setPos(getX() + dir[0] * dist, getY() + dir[1] * dist, getZ() + dir[2] * dist);
					// After an upward push, any downward velocity is dropped so the mech does not
					// sink straight back in.
					if (dir[1] > 0) {
						setDeltaMovement(getDeltaMovement().x, Math.max(0, getDeltaMovement().y), getDeltaMovement().z);
					}
					return;
				}
			}
		}
	}

	@Override
	public void tick() {
		// Everything after this check is server logic. The client's copy only animates from synced
		// data and entity events.
		super.tick();
		if (level().isClientSide) return;

		// 地形に埋まっていたら押し出す。
		pushOutOfBlocks();

		if (actionCooldown > 0) actionCooldown--;
		if (crushCooldown > 0) crushCooldown--;
		if (magnetCooldown > 0) magnetCooldown--;
		// 銃の発射と各スロットの連射クールダウン（サーバ主導。クールダウンはスロット別）。
		for (int i = 0; i < GUN_SLOTS; i++) {
			if (gunCooldown[i] > 0) gunCooldown[i]--;
		}
		// Every loaded slot whose cooldown has run out fires in the same tick. The slots are
		// staggered only by the cooldowns that MechGuns.fire returns.
		if (gunTrigger) {
			if (getFirstPassenger() instanceof net.minecraft.server.level.ServerPlayer gunner && !isBroken()) {
				for (int i = 0; i < GUN_SLOTS; i++) {
					ItemStack gun = getGun(i);
					if (!gun.isEmpty() && gunCooldown[i] <= 0) {
						gunCooldown[i] = MechGuns.fire(this, gunner, i, gun);
					}
				}
			} else {
				gunTrigger = false; // 搭乗者がいなくなったら無効化
			}
		}
		// 技の予約を消化。
		if (pendingPunch >= 0 && pendingPunch-- == 0) {
			punchImpact(pendingPunchRider, pendingPunchLeft);
			pendingPunchRider = null;
		}
		if (pendingSlam >= 0 && pendingSlam-- == 0) {
			slamImpact(pendingSlamRider);
			pendingSlamRider = null;
		}
		// Runs before the leap logic, so a well can finish in the same tick that the mech lands.
		if (wellTicks >= 0) tickWell();
		tickTrample();

		boolean grounded = onGround();
		// 跳躍: 地面を離れたら空中状態へ、離れないまま 10 tick 経ったら取り消し。空中から着地で衝撃波。
		if (leapState == 1) {
			if (!grounded) {
				leapState = 2;
			} else if (++leapTimer > 10) {
				leapState = 0;
				diving = false;
			}
		} else if (leapState == 2 && grounded) {
			leapState = 0;
			landingShockwave();
		}

		if (isFlying()) {
			resetFallDistance();
			// Flight is dropped as soon as there is no controlling rider, which also happens when
			// the mech breaks.
			if (getControllingPassenger() == null) {
				setFlying(false);
			} else if (tickCount % 3 == 0 && level() instanceof ServerLevel serverLevel) {
				// 飛行中の足元の光。
				serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL,
						getX(), getY() + 0.2, getZ(), 6, 1.2, 0.1, 1.2, 0.02);
			}
		}

		// Any passenger is thrown off every tick while broken, in case one got seated.
		if (isBroken()) {
			if (isVehicle()) ejectPassengers();
			// 壊れている間は煙と火花を出す。
			if (tickCount % 6 == 0) particles(ParticleTypes.LARGE_SMOKE, 4, 0.9, 0.02, 3.0);
			if (tickCount % 17 == 0) particles(ParticleTypes.ELECTRIC_SPARK, 10, 1.2, 0.15, 2.6);
		}

		// Without a controller, horizontal motion is zeroed each tick while vertical motion is
		// kept, so the mech can still fall but not drift.
		if (getControllingPassenger() == null) {
			setDeltaMovement(0, getDeltaMovement().y, 0);
			getNavigation().stop();
		}
	}

	// --- 搭乗者からの操作 ---

	public void handleRiderAction(net.minecraft.server.level.ServerPlayer rider, int action, int param) {
		// Only the current first passenger of an unbroken mech can issue actions.
		if (isBroken() || getFirstPassenger() != rider) return;
		if (action == ACTION_FLIGHT) {
			toggleFlight();
			return;
		}
		if (action == ACTION_TRIGGER) {
			gunTrigger = param != 0;
			return;
		}
		if (action == ACTION_MAGNET) {
			if (magnetCooldown <= 0) {
				MechGuns.magnet(this, rider);
				magnetCooldown = 20;
			}
			return;
		}
		if (action == ACTION_CRUSH) {
			if (crushCooldown <= 0) startCrush(rider);
			return;
		}
		// Flight, trigger, magnet and crush have already returned, so only leap, slam and punch
		// share actionCooldown.
		if (actionCooldown > 0) return;
		switch (action) {
			case ACTION_LEAP -> chargedLeap(rider, param);
			case ACTION_SLAM -> {
				// 地上では地面叩きつけ、空中や飛行中は高速落下して叩きつける。
				if (isFlying() || !onGround()) {
					gravityDive(rider);
				} else {
					startGroundPound(rider);
				}
			}
			case ACTION_PUNCH -> startPunch(rider);
			default -> {
			}
		}
	}

	/** 速度変更を即座にクライアントへ同期する。 */
	private void pushMotionToClients() {
		// Sends the new velocity to tracking clients right away, so a leap, dive or lift-off shows
		// without waiting for the next regular motion update.
		hasImpulse = true;
		if (level() instanceof ServerLevel serverLevel) {
			serverLevel.getChunkSource()
					.broadcast(this, new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(this));
		}
	}

	/**
	 * Switching flight on cancels any leap or dive and gives an upward kick of 0.7.
	 */
	private void toggleFlight() {
		if (isFlying()) {
			setFlying(false);
			playSound(SoundEvents.BEACON_DEACTIVATE, 1.4f, 0.6f);
		} else {
			setFlying(true);
			leapState = 0;
			diving = false;
			setDeltaMovement(getDeltaMovement().add(0, 0.7, 0));
			pushMotionToClients();
			playSound(SoundEvents.BEACON_ACTIVATE, 1.4f, 0.6f);
			playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 1.6f);
			if (level() instanceof ServerLevel serverLevel) {
				serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL,
						getX(), getY() + 0.3, getZ(), 80, 2.0, 0.2, 2.0, 0.1);
			}
		}
	}

	// 右腕→左腕の交互。クールダウン中は出ない。
	public static final int PUNCH_TICKS = 11;
	public static final int SLAM_TICKS = 14;
	public static final int CRUSH_TICKS = 18;

	private void startPunch(net.minecraft.server.level.ServerPlayer rider) {
		actionCooldown = 10;
		boolean left = nextPunchLeft;
		nextPunchLeft = !nextPunchLeft;
		// 攻撃判定＋エフェクトはインパクト tick に。
		pendingPunch = PUNCH_TICKS - 7; // 0.2 秒後にインパクト
		pendingPunchLeft = left;
		pendingPunchRider = rider;
		// The event is broadcast now and the hit lands later, so the client's swing animation runs
		// ahead of the impact.
		level().broadcastEntityEvent(this, left ? EV_PUNCH_LEFT : EV_PUNCH_RIGHT);
		playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.6f, 0.5f);
	}

	/** パンチのインパクト（予約 tick で発火）。 */
	private void punchImpact(net.minecraft.server.level.ServerPlayer rider, boolean left) {
		// Stops a booked punch if the mech broke or no rider was recorded.
		if (rider == null || isBroken()) return;
		Vec3 forward = Vec3.directionFromRotation(0f, getYRot());
		// 打ち出す腕の側へ横にずらした位置が着弾点。
		Vec3 side = new Vec3(-forward.z, 0, forward.x).scale(left ? 1.3 : -1.3);
		// The strike centre is 3.6 ahead, 1.3 to the side and 1.6 up. The hit box around it is 4.8
		// by 4.0 by 4.8.
		Vec3 impact = position().add(forward.scale(3.6)).add(side).add(0, 1.6, 0);
		AABB hit = new AABB(impact, impact).inflate(2.4, 2.0, 2.4);
		boolean hitAny = false;
		for (LivingEntity target : targets(hit, rider)) {
			// hitAny counts only hits that hurt accepted. Knockback and the 0.4 lift still apply
			// to targets that took no damage.
			if (target.hurt(damageSources().playerAttack(rider), rollDamage())) hitAny = true;
			target.knockback(2.6, -forward.x, -forward.z);
			target.setDeltaMovement(target.getDeltaMovement().add(0, 0.4, 0));
			target.hasImpulse = true;
		}
		if (level() instanceof ServerLevel serverLevel) {
			// 命中したときは爆発、外れたら控えめに。
			serverLevel.sendParticles(hitAny ? ParticleTypes.EXPLOSION : ParticleTypes.CRIT,
					impact.x, impact.y, impact.z, hitAny ? 2 : 8, 0.3, 0.3, 0.3, 0.05);
		}
		if (hitAny) playSound(SoundEvents.ANVIL_LAND, 0.9f, 0.5f);
	}

	private void startGroundPound(net.minecraft.server.level.ServerPlayer rider) {
		// SLAM_TICKS - 7 books the impact at 7, so it lands on the eighth tick after the input.
		// Cooldown is 34 ticks.
		actionCooldown = 34;
		pendingSlam = SLAM_TICKS - 7;
		pendingSlamRider = rider;
		level().broadcastEntityEvent(this, EV_SLAM);
		playSound(SoundEvents.IRON_GOLEM_REPAIR, 1.2f, 0.45f);
	}

	/** 地面叩きつけのインパクト（予約 tick で発火）。 */
	private void slamImpact(net.minecraft.server.level.ServerPlayer rider) {
		if (isBroken()) return;
		// Reach 7, knockback 0.9, and targets within 3 plus the half-width are flattened instead
		// of thrown.
		shockwave(rider, 7.0, 0.9, 3.0);
		if (level() instanceof ServerLevel serverLevel) {
			// The visual impact point is 2.6 ahead of the mech, while the damage stays centred on
			// the mech itself.
			Vec3 slam = position().add(Vec3.directionFromRotation(0f, getYRot()).scale(2.6));
			MechFx.impact(serverLevel, slam, 4.0, MechFx.RED, false);
			MechFx.crater(serverLevel, slam, 3.2, 1);
			MechFx.shake(serverLevel, slam, 0.8f, 10, 24);
		}
		playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.8f);
		playSound(SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
	}

	/** 溜め跳躍。溜め量で高さと前進量が変わり、着地で衝撃波（溜めが少ないと小さい）。 */
	private void chargedLeap(net.minecraft.server.level.ServerPlayer rider, int charge) {
		// Ignored in the air or while flying, and no cooldown is spent then.
		if (!onGround() || isFlying()) return;
		actionCooldown = 10;
		// A charge of 10 gives power 0.5: upward 1.125, and 0.7 forward if the rider holds
		// forward. A charge of 30 is clamped to 1.0: 1.5 up and 1.1 forward. Negative charges act
		// as 0.
		float power = Mth.clamp(charge, 0, 20) / 20f;
		Vec3 forward = Vec3.directionFromRotation(0f, getYRot());
		double upSpeed = 0.75 + 0.75 * power;
		double fwdSpeed = rider.zza > 0 ? 0.3 + 0.8 * power : 0;
		setDeltaMovement(forward.x * fwdSpeed, upSpeed, forward.z * fwdSpeed);
		// State 1 waits for take-off. tick() moves it to 2 once the mech leaves the ground.
		leapState = 1;
		leapTimer = 0;
		leapPower = power;
		diving = false;
		pushMotionToClients();
		playSound(SoundEvents.PISTON_EXTEND, 1.3f, 0.4f);
	}

	/** グラビティダイブ。急降下して着弾で大爆発。 */
	private void gravityDive(net.minecraft.server.level.ServerPlayer rider) {
		actionCooldown = 20;
		if (isFlying()) setFlying(false);
		Vec3 look = rider.getLookAngle();
		// Keeps a small horizontal drift along the rider's look and drops hard at -2.6 per tick.
		setDeltaMovement(look.x * 0.4, -2.6, look.z * 0.4);
		// Going straight to state 2 means the next grounded tick fires landingShockwave with
		// diving set.
		leapState = 2;
		leapPower = 1.0f;
		diving = true;
		pushMotionToClients();
		level().broadcastEntityEvent(this, EV_SLAM); // 地面叩きアニメを流用
		playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.2f, 0.8f);
	}

	/** 着地インパクト。ダイブなら大爆発、跳躍なら溜めに応じた着地衝撃。 */
	private void landingShockwave() {
		// With no seated ServerPlayer, the rider is null and shockwave credits its damage to the
		// mech itself.
		net.minecraft.server.level.ServerPlayer rider =
				getFirstPassenger() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
		level().broadcastEntityEvent(this, EV_LAND);
		if (diving) {
			diving = false;
			shockwave(rider, 8.0, 1.0, 4.5);
			if (level() instanceof ServerLevel s) {
				MechFx.impact(s, position(), 6.0, MechFx.RED, true);
				MechFx.crater(s, position(), 4.6, 2);
				MechFx.shake(s, position(), 1.4f, 16, 40);
			}
			playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.4f, 0.6f);
			playSound(SoundEvents.WARDEN_SONIC_BOOM, 1.8f, 0.6f);
		} else {
			// The radius scales from 3.5 to 7 and knockback from 0.5 to 0.9 as leapPower goes from
			// 0 to 1. A crush radius of 0 still flattens targets within the 2.1 half-width but
			// skips crushCars.
			shockwave(rider, 3.5 + 3.5 * leapPower, 0.5 + 0.4 * leapPower, 0);
			// The wave and shake only play for leaps charged past half power.
			if (level() instanceof ServerLevel s && leapPower > 0.5f) {
				MechFx.wave(s, position(), 4.0 + 4.0 * leapPower, MechFx.RED, 10);
				MechFx.shake(s, position(), 0.5f * leapPower, 8, 20);
			}
			playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8f + 0.6f * leapPower, 1.3f);
		}
	}

	/**
	 * Collects candidates in a box, then keeps only those within radius plus half-width
	 * horizontally, so radius 7 reaches 9.1. Every kept target takes rolled damage. Those near the
	 * centre are flattened, and the rest are pushed outward with an upward push of 0.8 times the
	 * knockback.
	 */
	private void shockwave(net.minecraft.server.level.ServerPlayer rider, double radius, double knockback, double crushRadius) {
		for (LivingEntity target : targets(getBoundingBox().inflate(radius, 2.0, radius), rider)) {
			double dx = target.getX() - getX();
			double dz = target.getZ() - getZ();
			double dist = Math.sqrt(dx * dx + dz * dz);
			if (dist > radius + getBbWidth() * 0.5) continue;
			target.hurt(rider != null ? damageSources().playerAttack(rider) : damageSources().mobAttack(this),
					rollDamage());
			if (dist <= crushRadius + getBbWidth() * 0.5) {
				flatten(target); // 中心付近は吹き飛ばさずに潰す
			} else {
				// A floor of 0.5 on the distance avoids dividing by zero for a target right at the
				// centre.
				double d = Math.max(0.5, dist);
				target.setDeltaMovement(target.getDeltaMovement().add(dx / d * knockback, knockback * 0.8, dz / d * knockback));
				target.hasImpulse = true;
			}
		}
		// 潰し範囲内のパトカーも潰す。
		if (crushRadius > 0) crushCars(position(), crushRadius + getBbWidth() * 0.5);
		if (level() instanceof ServerLevel serverLevel) {
			// 足元のブロックの破片を周囲に撒く。
			BlockState ground = getBlockStateOn();
			// Debris from the block underfoot is spread on 32 points of a ring at 0.6 times the
			// radius.
			if (!ground.isAir()) {
				for (int i = 0; i < 32; i++) {
					double ang = i / 32.0 * Math.PI * 2;
					serverLevel.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, ground),
							getX() + Math.cos(ang) * radius * 0.6, getY() + 0.1, getZ() + Math.sin(ang) * radius * 0.6,
							5, 0.4, 0.1, 0.4, 0.15);
				}
			}
			serverLevel.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 4, radius * 0.3, 0.1, radius * 0.3, 0);
			serverLevel.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.2, getZ(), 40, radius * 0.4, 0.05, radius * 0.4, 0.14);
		}
	}

	/** 照準先の地面にグラビティウェルを設置。周囲を引き寄せ、時間切れで範囲内を潰し車両も壊す。 */
	private void startCrush(net.minecraft.server.level.ServerPlayer rider) {
		// Only one well may exist. A second request returns without starting the cooldown.
		if (wellTicks >= 0) return;
		if (!(level() instanceof ServerLevel serverLevel)) return;
		Vec3 eye = rider.getEyePosition();
		Vec3 look = rider.getLookAngle();
		// Casts up to 40 blocks along the rider's view, against block colliders only and ignoring
		// fluids.
		net.minecraft.world.level.ClipContext ctx = new net.minecraft.world.level.ClipContext(
				eye, eye.add(look.scale(40.0)),
				net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, rider);
		net.minecraft.world.phys.BlockHitResult hit = serverLevel.clip(ctx);
		Vec3 target;
		if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
			target = hit.getLocation();
		} else {
			// 何にも当たらなければ 20 m 先の地表へ。
			Vec3 far = eye.add(look.scale(20.0));
			// With no block hit, the target is the surface height 20 blocks ahead, ignoring
			// leaves.
			int height = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(far.x),
					Mth.floor(far.z));
			target = new Vec3(far.x, height, far.z);
		}
		// 足元が置き換え可能なブロックなら、最大 6 段下の床まで下ろす。
		net.minecraft.core.BlockPos col = net.minecraft.core.BlockPos.containing(target);
		// Drops through up to six replaceable blocks. Aiming at y=70 above a solid block at y=67
		// lowers the column to 69, then 68, then stops, so the centre sits on top of the floor.
		for (int i = 0; i < 6; i++) {
			net.minecraft.core.BlockPos below = col.below();
			if (!serverLevel.getBlockState(below).canBeReplaced()) break;
			col = below;
		}
		wellCenter = new Vec3(target.x, col.getY(), target.z);
		wellTicks = WELL_TICKS;
		wellRider = rider;
		// The cooldown starts at placement, so its 60 ticks overlap the well's own run.
		crushCooldown = 60;
		// ウェルの上空に警告テキスト。
		wellText = MechFx.warningText(serverLevel, wellCenter.add(0, 3.4, 0), "lang:text.sandevistan.action_warning", "#FF3030", 2.6f, 30);
		MechFx.warningText(serverLevel, wellCenter.add(0, 2.5, 0), "lang:text.sandevistan.gravity_well", "#FFB0B0", 1.3f, 30);
		level().broadcastEntityEvent(this, EV_CRUSH);
		serverLevel.playSound(null, wellCenter.x, wellCenter.y, wellCenter.z, SoundEvents.WARDEN_SONIC_CHARGE, getSoundSource(), 2.0f, 0.7f);
		serverLevel.playSound(null, wellCenter.x, wellCenter.y, wellCenter.z, SoundEvents.BEACON_ACTIVATE, getSoundSource(), 2.0f, 0.5f);
		playSound(SoundEvents.BEACON_POWER_SELECT, 1.5f, 0.6f);
	}

	/**
	 * Each call draws the rings, pulls targets in and lowers the counter. Starting from 26, the
	 * pull runs 27 times (age 0 to 26) before the impact fires.
	 */
	private void tickWell() {
		if (!(level() instanceof ServerLevel serverLevel) || wellCenter == null) {
			wellTicks = -1;
			return;
		}
		net.minecraft.world.phys.Vec3 center = wellCenter;
		// Breaking, or the rider leaving the seat, cancels the well with no impact.
		if (isBroken() || wellRider == null || !hasPassenger(wellRider)) {
			endWell();
			return;
		}
		int age = WELL_TICKS - wellTicks;
		double prog = age / (double) WELL_TICKS;
		MechFx.ring(serverLevel, center, WELL_RADIUS, MechFx.RED, 2.4f, 64, 0.05);
		// This ring shrinks from 6.0 at the start to 0.5 at the end, showing how much time is
		// left.
		MechFx.ring(serverLevel, center, WELL_RADIUS * (1.0 - prog) + 0.5, MechFx.RED, 2.0f, 40, 0.6);
		MechFx.ring(serverLevel, center, WELL_RADIUS * 0.55 * (1.0 - prog) + 0.3, MechFx.WHITE, 1.4f, 24, 0.2);
		double spin = age * 0.35;
		for (int i = 0; i < 8; i++) {
			double ang = spin + i / 8.0 * Math.PI * 2;
			// The flame orbit tightens from 0.95 to 0.35 times WELL_RADIUS.
			double r = WELL_RADIUS * (0.35 + 0.6 * (1.0 - prog));
			serverLevel.sendParticles(ParticleTypes.FLAME,
					center.x + Math.cos(ang) * r, center.y + 0.2, center.z + Math.sin(ang) * r,
					1, 0.0, 0.05, 0.0, 0.01);
			// 外周の縦赤線（3 tick ごと）
			if (age % 3 == 0) {
				for (int h = 0; h < 6; h++) {
					serverLevel.sendParticles(new net.minecraft.core.particles.DustParticleOptions(MechFx.RED, 1.8f),
							center.x + Math.cos(ang) * WELL_RADIUS, center.y + 0.3 + h * 0.55 + (age % 6) * 0.08,
							center.z + Math.sin(ang) * WELL_RADIUS, 1, 0.03, 0.05, 0.03, 0);
				}
			}
		}
		serverLevel.sendParticles(new net.minecraft.core.particles.DustParticleOptions(MechFx.RED, 3.0f),
				center.x, center.y + 1.5 + 2.0 * (1.0 - prog), center.z, 4, 0.3, 0.6, 0.3, 0);
		if (age % 6 == 0) serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_AMBIENT, getSoundSource(), 1.5f, 0.6f + (float) prog);

		// 範囲内の相手を中心へ引き寄せる。
		for (LivingEntity target : targets(new AABB(center, center).inflate(WELL_RADIUS + 2, 4, WELL_RADIUS + 2), wellRider)) {
			net.minecraft.world.phys.Vec3 d = center.subtract(target.position());
			double dist = Math.sqrt(d.x * d.x + d.z * d.z);
			if (dist > WELL_RADIUS + 2.0) continue;
			// The pull speed is dist × 0.08, capped at 0.45. At 3 blocks it is 0.24, and from
			// 5.625 blocks out it is the full cap.
			net.minecraft.world.phys.Vec3 pull = new net.minecraft.world.phys.Vec3(d.x, 0, d.z).normalize().scale(Math.min(0.45, dist * 0.08));
			// Halving the target's own velocity each tick stops it from running out, and the 0.05
			// lift keeps it from dragging on the ground.
			target.setDeltaMovement(target.getDeltaMovement().scale(0.5).add(pull).add(0, 0.05, 0));
			target.hasImpulse = true;
			// hurtMarked makes the server resend this velocity to a pulled player.
			target.hurtMarked = true;
		}

		wellTicks--;
		if (wellTicks < 0) wellImpact(serverLevel, center);
	}

	/**
	 * The impact radius of 6 is a little wider than WELL_RADIUS. Police cars are crushed out to 7.
	 */
	private void wellImpact(ServerLevel serverLevel, net.minecraft.world.phys.Vec3 center) {
		net.minecraft.server.level.ServerPlayer rider = wellRider;
		double radius = 6.0;
		AABB zone = new AABB(center, center).inflate(radius, 4, radius);
		int hits = 0;
		for (LivingEntity target : targets(zone, rider)) {
			double dx = target.getX() - center.x;
			double dz = target.getZ() - center.z;
			// The counter only rises for targets inside the radius, so at most 16 of them take
			// damage and are flattened.
			if (Math.sqrt(dx * dx + dz * dz) > radius || hits++ >= 16) continue;
			target.invulnerableTime = 0; // 無敵時間を無視して確実にダメージを通す
			target.hurt(damageSources().playerAttack(rider), rollDamage());
			flatten(target);
			net.minecraft.world.phys.Vec3 pos = target.position().add(0, 0.2, 0);
			serverLevel.sendParticles(GunRegistry.BLOOD_DROP, pos.x, pos.y + 0.6, pos.z, 30, 0.6, 0.3, 0.6, 0.25);
			serverLevel.sendParticles(new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.55f, 0f, 0.02f), 2.5f), pos.x, pos.y, pos.z, 25, 0.9, 0.05, 0.9, 0);
			serverLevel.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SLIME_SQUISH, getSoundSource(), 1.4f, 0.5f);
		}
		crushCars(center, radius + 1.0);
		MechFx.impact(serverLevel, center, 5.5, MechFx.RED, true);
		MechFx.wave(serverLevel, center, radius * 1.75, MechFx.RED, 14);
		MechFx.crater(serverLevel, center, 4.5, 2);
		MechFx.shake(serverLevel, center, 1.2f, 14, 36);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, getSoundSource(), 3.0f, 0.6f);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), getSoundSource(), 3.0f, 0.5f);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND, getSoundSource(), 2.0f, 0.4f);
		endWell();
	}

	/**
	 * Resets every well field. It runs after an impact, on a cancel, and when the mech breaks.
	 */
	private void endWell() {
		wellTicks = -1;
		wellRider = null;
		wellCenter = null;
		if (wellText != null) {
			wellText.discard();
			wellText = null;
		}
	}

	/** 巨体でぶつかって轢く（動いている時だけ）。 */
	private void tickTrample() {
		// Horizontal movement since the last tick decides whether to trample.
		net.minecraft.world.phys.Vec3 cur = position();
		net.minecraft.world.phys.Vec3 prev = lastPos;
		lastPos = cur;
		// lastPos is updated before this early return, so time spent broken or unridden never
		// shows up later as one large move.
		if (prev == null || isBroken() || !(getFirstPassenger() instanceof net.minecraft.server.level.ServerPlayer rider)) return;
		net.minecraft.world.phys.Vec3 move = cur.subtract(prev);
		double speed = Math.sqrt(move.x * move.x + move.z * move.z);
		// Expired immunities are dropped. An entry set at tick t is removed from tick t+13, so a
		// target can be trampled again then.
		trampled.entrySet().removeIf(e -> e.getValue() < tickCount);
		// Trampling needs at least 0.06 blocks per tick of horizontal movement, or a fall faster
		// than 0.3 per tick.
		if (speed < 0.06 && move.y > -0.3) return; // ほぼ止まっていて落下もしていなければ轢かない
		// When the mech only falls, knockback follows its facing instead of its movement
		// direction.
		net.minecraft.world.phys.Vec3 heading = speed > 0.0001
				? new net.minecraft.world.phys.Vec3(move.x / speed, 0, move.z / speed)
				: net.minecraft.world.phys.Vec3.directionFromRotation(0f, getYRot());
		// The mech's own box is grown by 0.35, so a target just touching it counts.
		for (LivingEntity target : targets(getBoundingBox().inflate(0.35), rider)) {
			if (trampled.containsKey(target.getId())) continue;
			trampled.put(target.getId(), tickCount + 12);
			target.invulnerableTime = 0; // 無敵時間を無視して確実にダメージを通す
			// A fixed 25 damage, not a rolled amount.
			target.hurt(damageSources().playerAttack(rider), 25f);
			target.knockback(1.6, -heading.x, -heading.z);
			target.setDeltaMovement(target.getDeltaMovement().add(0, 0.35, 0));
			target.hasImpulse = true;
			if (level() instanceof ServerLevel serverLevel) {
				// 轢いたときの血しぶきエフェクト。
				serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
						target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 10, 0.3, 0.3, 0.3, 0.3);
				serverLevel.sendParticles(GunRegistry.BLOOD_DROP,
						target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 8, 0.2, 0.2, 0.2, 0.15);
			}
			playSound(SoundEvents.ANVIL_LAND, 0.6f, 0.7f);
		}
	}

	/** 範囲内のパトカーを潰す（Y無視の水平距離）。 */
	private void crushCars(net.minecraft.world.phys.Vec3 center, double radius) {
		// Uses the horizontal distance against radius plus the car's half-width. The search box is
		// 2 blocks wider and 4 tall so that edge cars are found.
		AABB box = new AABB(center, center).inflate(radius + 2, 4, radius + 2);
		for (PoliceCarEntity car : level().getEntitiesOfClass(PoliceCarEntity.class, box, c -> !c.isRemoved())) {
			double dx = car.getX() - center.x;
			double dz = car.getZ() - center.z;
			if (Math.sqrt(dx * dx + dz * dz) > radius + car.getBbWidth() * 0.5) continue;
			car.crush();
		}
	}

	/** 叩きつけで潰す: 下向きに押し付け、鈍化を付け、追跡中のプレイヤーへ潰れ演出を送る。 */
	private void flatten(LivingEntity target) {
		// A downward velocity of 3 plus Slowness at amplifier 6 for 60 ticks, with no ambient flag
		// and no particles. The payload carries the target's id and 70.
		target.setDeltaMovement(0, -3.0, 0);
		target.hasImpulse = true;
		target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 6, false, false));
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(
				target, new MechCrushPayload(target.getId(), 70));
	}

	/**
	 * Skips dead entities, the mech itself, the rider, anything seated on this mech, and any other
	 * mech the rider sits on.
	 */
	private List<LivingEntity> targets(AABB box, Entity rider) {
		return level().getEntitiesOfClass(LivingEntity.class, box,
				e -> e.isAlive() && e != this && e != rider && !hasPassenger(e)
						&& !(e instanceof CyberSkeletonEntity other && other.hasPassenger(rider)));
	}

	/**
	 * Spreads particles around a point height blocks above the feet. The vertical spread is fixed
	 * at 0.3.
	 */
	private void particles(net.minecraft.core.particles.ParticleOptions particle, int count, double spread, double speed, double height) {
		if (level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(particle, getX(), getY() + height, getZ(), count, spread, 0.3, spread, speed);
		}
	}

	// --- クライアント演出トリガ（broadcastEntityEvent で配信） ---

	@Override
	public void handleEntityEvent(byte eventId) {
		// Each event only stores the current tickCount. Animation compares later ticks against
		// these stored ticks.
		switch (eventId) {
			case EV_PUNCH_RIGHT, EV_PUNCH_LEFT -> {
				punchStart = tickCount;
				punchLeft = eventId == EV_PUNCH_LEFT;
			}
			case EV_SLAM -> slamStart = tickCount;
			case EV_LAND -> landStart = tickCount;
			case EV_CRUSH -> crushStart = tickCount;
			default -> super.handleEntityEvent(eventId);
		}
	}

	public int getPunchStart() {
		return punchStart;
	}

	public boolean isPunchLeft() {
		return punchLeft;
	}

	public int getSlamStart() {
		return slamStart;
	}

	public int getLandStart() {
		return landStart;
	}

	public int getCrushStart() {
		return crushStart;
	}

	// --- ダメージ挙動: 搭乗者からは無敵、致命傷で死なずに壊れる、壊れている間は無敵 ---

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage that bypasses invulnerability, such as falling out of the world, skips every rule
		// below, including the broken-state immunity.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
		var actor = source.getEntity();
		if (actor != null && hasPassenger(actor)) return false; // 搭乗者からのダメージなし
		if (isBroken()) return false;
		// A lethal blow never kills. Health is left at 1, the mech breaks, and every queued strike
		// and the well are cancelled so nothing fires while broken. This happens on the server
		// only. A blow is lethal by what is left of it after hurt immunity and armour.
		float dealt = invulnerableTime > 10 ? amount - lastHurt : amount;
		// Armour and toughness are applied the same way vanilla does, so 120 armour shrinks big
		// hits before the lethal test.
		if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) dealt = CombatRules.getDamageAfterAbsorb(this, dealt, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
		if (!level().isClientSide && dealt >= getHealth()) {
			setHealth(1f);
			setBroken(true);
			setFlying(false);
			ejectPassengers();
			setDeltaMovement(Vec3.ZERO);
			leapState = 0;
			pendingPunch = -1;
			pendingSlam = -1;
			pendingCrush = -1;
			endWell();
			playSound(SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.7f);
			particles(ParticleTypes.EXPLOSION, 3, 1.0, 0, 2.5);
			return true;
		}
		// Non-lethal hits take the normal path, including hurt sounds and the immunity window.
		return super.hurt(source, amount);
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
		return false; // 高所から落ちても無傷
	}

	// --- 右クリック: 鉄=修理 / 銃=肩へ装着 / 空手+Shift=銃の取り外しまたは収納 / 空手=搭乗 ---

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Checked in order: broken repair, partial repair with iron, gun mounting, sneak with an
		// empty hand, then boarding. The first match ends the interaction.
		ItemStack held = player.getItemInHand(hand);
		boolean client = level().isClientSide;
		if (isBroken()) {
			// While broken, anything but iron is consumed without effect, so the item's own use
			// does not run.
			if (!held.is(Items.IRON_INGOT)) return InteractionResult.CONSUME;
			if (!client) {
				// 壊れた状態からの全快には鉄 10 個必要。
				boolean creative = player.getAbilities().instabuild;
				// Creative mode skips both the ingot check and the ingot cost.
				if (!creative && held.getCount() < REPAIR_IRON) {
					player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.cyber_skeleton_repair_needs_iron"), true);
					return InteractionResult.CONSUME;
				}
				if (!creative) held.shrink(REPAIR_IRON);
				setBroken(false);
				setHealth(getMaxHealth());
				playSound(SoundEvents.IRON_GOLEM_REPAIR, 1f, 0.8f);
				particles(ParticleTypes.ELECTRIC_SPARK, 24, 1.4, 0.1, 2.5);
				player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.cyber_skeleton_fully_repaired"), true);
			}
			return InteractionResult.sidedSuccess(client);
		}
		// 体力が減っていれば鉄インゴット 1 個で一部修復。
		if (held.is(Items.IRON_INGOT) && getHealth() < getMaxHealth()) {
			if (!client) {
				// 400 of 2400 health, so six ingots refill a mech at 1 health.
				heal(AVERAGE_DAMAGE); // 1 個 = 平均攻撃力ぶん回復
				if (!player.getAbilities().instabuild) held.shrink(1);
				playSound(SoundEvents.IRON_GOLEM_REPAIR, 1f, 1.0f);
			}
			return InteractionResult.sidedSuccess(client);
		}
		// Not offered to the seated rider, so aiming a held gun from the seat never mounts it.
		if (!hasPassenger(player) && MechGuns.isMountable(held)) {
			if (!client) {
				int slot = mountGun(held);
				if (slot < 0) {
					player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.cyber_skeleton_guns_full"), true);
				} else {
					// The held gun is only used up after a slot was free. With all slots full, the
					// player keeps it.
					if (!player.getAbilities().instabuild) held.shrink(1);
					playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.2f, 0.7f);
					playSound(SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.8f);
					player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
							slot < 3 ? "message.sandevistan.cyber_skeleton_gun_right" : "message.sandevistan.cyber_skeleton_gun_left",
							gunCount(), GUN_SLOTS), true);
				}
			}
			return InteractionResult.sidedSuccess(client);
		}
		if (player.isSecondaryUseActive()) {
			// Unmounting and packing need an empty hand and an empty seat. Any other sneak-click
			// passes.
			if (held.isEmpty() && !isVehicle()) {
				if (!client) {
					// 銃を載せているなら銃を 1 挺外す。載せていなければ梱包。
					if (gunCount() > 0) {
						unmountLastGun(player);
					} else {
						packUp(player);
					}
				}
				return InteractionResult.sidedSuccess(client);
			}
			return InteractionResult.PASS;
		}
		// An empty seat lets the clicking player board; an occupied one passes.
		if (!isVehicle()) {
			if (!client) {
				player.startRiding(this);
				playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.2f, 0.6f);
				particles(ParticleTypes.ELECTRIC_SPARK, 16, 0.8, 0.1, 3.2);
			}
			return InteractionResult.sidedSuccess(client);
		}
		return InteractionResult.PASS;
	}

	// 取り外しは装着優先度の逆順。
	private static final int[] UNMOUNT_ORDER = {5, 2, 4, 1, 3, 0};

	/** 装着済みの銃を 1 挺外してプレイヤーに返す（入らなければドロップ）。 */
	private void unmountLastGun(Player player) {
		// Takes out the gun in the last-filled slot first. With slots 0, 3 and 1 filled, slot 1
		// comes out.
		for (int slot : UNMOUNT_ORDER) {
			ItemStack mounted = getGun(slot);
			if (mounted.isEmpty()) continue;
			setGun(slot, ItemStack.EMPTY);
			// The gun goes to the inventory, or is dropped at the player's feet if it does not
			// fit.
			if (!player.getInventory().add(mounted)) player.drop(mounted, false);
			playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.2f, 1.2f);
			player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
					"message.sandevistan.cyber_skeleton_gun_removed", gunCount(), GUN_SLOTS), true);
			return;
		}
	}

	/**
	 * 梱包: 体力と搭載銃を配備アイテム（{@link CyberSkeletonDeployItem}）に保存してインベントリへ入れ、本体を消す。
	 * 所持枠が無ければドロップ。鉄は消費しない。
	 */
	private void packUp(Player player) {
		// Health and mounted guns go into the item before discard(), so redeploying can restore
		// both.
		ItemStack packed = new ItemStack(SandevistanMod.CYBER_SKELETON_DEPLOYER.get());
		CyberSkeletonDeployItem.storeHealth(packed, getHealth(), getMaxHealth());
		CyberSkeletonDeployItem.storeGuns(packed, this, registryAccess());
		if (!player.getInventory().add(packed)) player.drop(packed, false);
		playSound(SoundEvents.PISTON_CONTRACT, 1.2f, 0.5f);
		particles(ParticleTypes.ELECTRIC_SPARK, 20, 1.4, 0.1, 2.0);
		player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.cyber_skeleton_packed"), true);
		discard();
	}

	// --- 永続化 ---

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		// Only loaded slots are written, each with its index, so gaps between slots survive a
		// reload. Flying is not saved.
		super.addAdditionalSaveData(tag);
		tag.putBoolean("MechBroken", isBroken());
		ListTag guns = new ListTag();
		for (int slot = 0; slot < GUN_SLOTS; slot++) {
			ItemStack stack = getGun(slot);
			CompoundTag entry = new CompoundTag();
			entry.putInt("Slot", slot);
			if (!stack.isEmpty()) {
				entry.put("Item", stack.save(registryAccess()));
				guns.add(entry);
			}
		}
		tag.put("MechGuns", guns);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		setBroken(tag.getBoolean("MechBroken"));
		// Flight is always off after loading, which also turns gravity back on.
		setFlying(false);
		loadGuns(tag.getList("MechGuns", Tag.TAG_COMPOUND));
	}

	/** スロット単位の NBT から搭載銃を復元。 */
	void loadGuns(ListTag list) {
		// Entries with an index outside 0 to 5 are skipped. A stack that fails to parse becomes
		// empty, and slots missing from the list keep their current value.
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.getCompound(i);
			int slot = entry.getInt("Slot");
			if (slot < 0 || slot >= GUN_SLOTS) continue;
			setGun(slot, net.minecraft.world.item.ItemStack.parse(registryAccess(), entry.getCompound("Item")).orElse(
					net.minecraft.world.item.ItemStack.EMPTY));
		}
	}

	@Override
	public boolean isPushable() {
		// The mech cannot be shoved by other entities.
		return false;
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		// Every step plays a low-pitched iron golem step, whatever block is underfoot.
		playSound(SoundEvents.IRON_GOLEM_STEP, 1.8f, 0.5f);
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.IRON_GOLEM_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.IRON_GOLEM_DEATH;
	}
}
