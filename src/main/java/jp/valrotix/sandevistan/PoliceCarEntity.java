/*
 * Runs a police car entity that chases a player whose UUID it is given. It chases only while an
 * NCPD entity sits in its first seat: on the server it steers along a path built by that
 * passenger's navigation, then parks and unloads only the NCPD riders. A player in the first seat
 * drives it through drive() instead, and a short-lived remote input can drive it with no riders at
 * all; both of these skip the chase. Accumulated damage and the crush start tick are synced data.
 * hurt() adds damage until wreck() explodes and discards the car, while crush() flattens it so
 * that tick() drops it and wrecks it CRUSHED_TICKS later. settle() supplies gravity, ground
 * friction and the actual move for every non-crushed branch that moves the car.
 */
package jp.valrotix.sandevistan;

import java.util.List;
import java.util.UUID;

import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * NCPDが呼ぶパトカー。犯罪者の元へ運転して到着すると停車し、警官を降ろす。
 * プレイヤーが乗ると運転できる。
 */
public class PoliceCarEntity extends Entity {

    /** NCPDが乗っていない状態がこのtickを超えたら消える */
    private static final int EMPTY_TICKS_BEFORE_LEAVE = 40;
    /** 壁に当たり続けてこのtickを超えたら到着扱いにする */
    private static final int BLOCKED_TICKS_BEFORE_ARRIVE = 60;
    /** 最大追跡時間。これを超えたら到着扱いにする */
    private static final int MAX_DRIVE_TICKS = 900;
    /** 停車後このtickを超えて誰も乗っていなければ消える */
    private static final int PARKED_TICKS_BEFORE_LEAVE = 20 * 120;

    /** 追跡対象の犯罪者。nullなら追跡しない */
    private UUID offender;
    /**
     * Counts consecutive chase ticks with no NCPD in the first seat and goes back to 0 once one is
     * there; past EMPTY_TICKS_BEFORE_LEAVE the car is discarded.
     */
    private int emptyTicks;
    /**
     * Rises on each tick with a horizontal collision and falls by one on each free tick; its value
     * also chooses between backing up and detouring, and arrive() resets it.
     */
    private int blockedTicks;
    /**
     * Counts ticks since arrive() set it to 0.
     */
    private int parkedTicks;
    /** 追跡経路 */
    private net.minecraft.world.level.pathfinder.Path path;
    /**
     * Counts chase ticks with an NCPD driver; past MAX_DRIVE_TICKS (900 ticks, 45 seconds at 20
     * ticks per second) the car arrives wherever it is.
     */
    private int driveTicks;
    /**
     * Set by arrive(); once true the chase stops and NCPD entities can no longer board, and the
     * flag is saved to NBT.
     */
    private boolean parked;
    /** 運転中の現在の車速 */
    private float playerSpeed;

    /**
     * Accumulated damage, synced so clients can draw cracks and smoke; 0 is intact and reaching
     * maxHealth() wrecks the car.
     */
    private static final EntityDataAccessor<Float> DAMAGE =
        SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.FLOAT);
    /** 踏み潰された開始tick。-1=健在 */
    private static final EntityDataAccessor<Integer> CRUSHED_AT =
        SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.INT);
    /** ぺしゃんこになってから爆発するまで */
    public static final int CRUSHED_TICKS = 100;
    /** クライアント側で潰れを受信した時点の自分のtick。-1=健在 */
    private int clientCrushedAt = -1;
    /**
     * Base durability that hpScale() divides by: a subtype returning maxHealth() 2000 gets scale
     * 2, so a hit of 10 counts as 20, and it still takes the same 100 such hits as the base car.
     */
    public static final float HP = 1000f;

    /**
     * Set once by wreck(); hurt() refuses damage while it is set, so the car's own explosion
     * cannot start a second wreck.
     */
    private boolean wrecking;

    /** 遠隔操作の入力とその有効期限 */
    private float remoteFwd;
    private float remoteStrafe;
    /**
     * Last tick the remote input is valid; the starting -1 is below any tickCount, so the car is
     * not remote controlled until remote() is called.
     */
    private int remoteUntil = -1;

    public PoliceCarEntity(EntityType<? extends PoliceCarEntity> type, Level level) {
        super(type, level);
        // Keeps block collision on, so move() in settle() and the crushed branch stops at terrain.
        this.noPhysics = false;
    }

    // ---- 種別差分フック (サブクラスが上書きする) ----
    public int seats() { return 4; }
    /** 到着移動の速度 (1tickあたりブロック) */
    protected double cruiseSpeed() { return 0.42; }
    /** 到着判定距離 */
    protected double arriveDistance() { return 10.0; }
    /** 座席の左右・前後・高さのオフセット */
    protected double seatSide() { return 0.55; }
    protected double seatFront() { return 0.55; }
    protected double seatRear() { return -0.55; }
    protected double seatHeight() { return 0.45; }
    /** 乗客操作時の前進最大速度 */
    protected float playerTopSpeed() { return 0.55f; }

    /**
     * A non-null id starts the server chase in tick(); with null the car only settles in place.
     */
    public void setOffender(UUID id) { this.offender = id; }
    public UUID offender() { return offender; }
    public boolean parked() { return parked; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // CRUSHED_AT starts at -1, which every crush check reads as intact.
        b.define(DAMAGE, 0f);
        b.define(CRUSHED_AT, -1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client records its own tickCount when the crush arrives, because its tickCount for
        // this entity can differ from the server tick stored in CRUSHED_AT.
        if (CRUSHED_AT.equals(key) && level().isClientSide) {
            clientCrushedAt = entityData.get(CRUSHED_AT) >= 0 ? tickCount : -1;
        }
    }

    /** 踏み潰された状態か。 */
    public boolean crushed() { return entityData.get(CRUSHED_AT) >= 0; }

    /** 潰れ度0..1 (ぺしゃんこへ滑らかに沈む). クライアントでの見た目用。 partialTickつきで補間 */
    public float crushAmount(float partial) {
        int at = level().isClientSide ? clientCrushedAt : entityData.get(CRUSHED_AT);
        if (at < 0) return 0f;
        // The car sinks fully over three ticks: one tick after the crush, with partial 0.5, the
        // result is (1 + 0.5) / 3 = 0.5.
        return net.minecraft.util.Mth.clamp((tickCount - at + partial) / 3f, 0f, 1f);
    }

    /** HPに関係なく即座にぺしゃんこにする. サーバ側。 */
    public void crush() {
        // Runs only on the server and only once, since a crushed or removed car returns here.
        if (level().isClientSide || crushed() || isRemoved()) return;
        ejectPassengers();
        // Stores the server tickCount; tick() wrecks the car once tickCount is CRUSHED_TICKS past
        // this value.
        entityData.set(CRUSHED_AT, tickCount);
        // Fills the crack display to 99% without setting damage to maxHealth(), the value that
        // makes hurt() and hackWreck() call wreck().
        entityData.set(DAMAGE, maxHealth() * 0.99f);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Drops the offender so the car is no longer tied to a chase and no offender is written to
        // the save.
        offender = null;
        net.minecraft.server.level.ServerLevel sl = (net.minecraft.server.level.ServerLevel) level();
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, getX(), getY() + 0.4, getZ(),
            3, 1.0, 0.1, 1.0, 0.0);
        sl.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
            net.minecraft.sounds.SoundSource.NEUTRAL, 1.6f, 0.5f);
        sl.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
            net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.4f);
    }

    /** 耐久値。既定はHP。 */
    public float maxHealth() { return HP; }
    /** 基準HPに対するこの車種の倍率 (1.0=基準). 受けたダメージにこれを掛ける。 */
    protected float hpScale() { return maxHealth() / HP; }

    /** 耐久を全快にする。 */
    public void repair() { entityData.set(DAMAGE, 0f); }

    /** 現在の累積ダメージ (0=健在, maxHealth()で破壊)。 ヒビ表示の進行度に使う。 */
    public float damageTaken() { return entityData.get(DAMAGE); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignores hits on the client, on a removed car and during wrecking.
        if (level().isClientSide || isRemoved() || wrecking) return false;
        if (isInvulnerableTo(source)) return false;
        // 落下・壁埋まり・溺死は受けない。
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.IN_WALL)
            || source.is(DamageTypeTags.IS_DROWNING)) return false;
        // 乗客からの攻撃は受けない。
        if (source.getEntity() != null && hasPassenger(source.getEntity())) return false;

        // A hit from a creative-mode player sets damage straight to maxHealth().
        boolean creative = source.getEntity() instanceof net.minecraft.world.entity.player.Player p
            && p.getAbilities().instabuild;
        // gearheadパークを持つ運転手なら被ダメを軽減する。
        if (getControllingPassenger() instanceof ServerPlayer gp
            && ProgressAttachments.get(gp).hasPerk("gearhead")) amount *= 0.75f;

        // The gearhead perk cuts the hit first, then the scale is applied: a hit of 8 against a
        // gearhead driver on the base car becomes 6 × 1.0 = 6 damage.
        float scaledAmount = amount * hpScale();
        // クリエイティブなら一撃で壊す。
        float next = creative ? maxHealth() : damageTaken() + scaledAmount;
        entityData.set(DAMAGE, next);
        markHurt();
        gameEvent(GameEvent.ENTITY_DAMAGE, source.getEntity());

        ServerLevel sl = (ServerLevel) level();
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
            getX(), getY() + getBbHeight() * 0.6, getZ(), 6, 0.6, 0.3, 0.6, 0.1);
        sl.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
            net.minecraft.sounds.SoundSource.NEUTRAL, 0.35f, 1.6f);
        // The damage is already synced before wreck() runs, so the wreck sees the full value.
        if (next >= maxHealth()) wreck(sl);
        return true;
    }

    /** 遠隔操作の入力を受け取る。 */
    public void remote(float forward, float strafe) {
        this.remoteFwd = forward;
        this.remoteStrafe = strafe;
        // Input lasts six ticks and has to be refreshed: a call at tickCount 100 keeps
        // remoteControlled() true through tick 106.
        this.remoteUntil = tickCount + 6;
    }

    /** 遠隔操作中か。 */
    public boolean remoteControlled() { return remoteUntil >= tickCount; }

    /** 遠隔ハックで爆破: 即座にダメージを満タンにして爆発させる。 */
    public void hackWreck() {
        if (level().isClientSide || isRemoved()) return;
        // Bypasses hurt(), so damage filters, passenger immunity and the gearhead reduction do not
        // apply.
        entityData.set(DAMAGE, maxHealth());
        wreck((ServerLevel) level());
    }

    /** HPが尽きた: 乗っている人を降ろし、派手に爆発させて消える。 */
    private void wreck(ServerLevel sl) {
        // Guards against re-entry, for example from the explosion below damaging this same car.
        if (wrecking) return;
        wrecking = true;
        ejectPassengers();
        // NONE makes the blast break no blocks, though it still damages entities nearby.
        sl.explode(this, getX(), getY() + 0.5, getZ(), 2.0f,
            net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
            getX(), getY() + 1.0, getZ(), 30, 1.0, 0.6, 1.0, 0.05);
        // 鉄インゴットを2〜4個落とす
        spawnAtLocation(new net.minecraft.world.item.ItemStack(
            net.minecraft.world.item.Items.IRON_INGOT, 2 + random.nextInt(3)));
        // Removes the car after the loot is spawned at its position.
        discard();
    }

    @Override
    public boolean canAddPassenger(Entity passenger) {
        // A crushed car takes no riders, and a full car accepts no one.
        if (crushed()) return false;
        if (getPassengers().size() >= seats()) return false;
        // プレイヤーは常に乗れる。NCPD警官は停車前だけ乗れる。
        return passenger instanceof Player
            || (!parked && passenger instanceof NcpdEntity);
    }

    /** 先頭の乗客がプレイヤーならその人が運転する */
    public LivingEntity getControllingPassenger() {
        // Only a player in the first seat drives; an NCPD first passenger gives null here, which
        // leaves the chase logic in tick() in charge.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        // Sneaking players pass, so sneak-use can reach other interactions.
        if (player.isSecondaryUseActive()) return net.minecraft.world.InteractionResult.PASS;
        if (getPassengers().size() >= seats()) return net.minecraft.world.InteractionResult.PASS;
        // A player boarding on the server clears the offender, so the car stops chasing and just
        // idles under that player.
        if (!level().isClientSide && player.startRiding(this)) offender = null;
        return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction move) {
        // Boarding order picks the seat; a passenger not in the list is not positioned.
        int idx = getPassengers().indexOf(passenger);
        if (idx < 0) return;
        double yaw = Math.toRadians(getYRot());
        // The forward vector (-sin, cos) matches the one used to set velocity, so seats follow the
        // direction of travel.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double rx = -fz;  // 右
        double rz = fx;
        // 座席: 運転席=左前/助手席=右前/後部2席。車種ごとにseatSide/seatFront/seatRearで位置決めできる
        double side = idx % 2 == 0 ? -seatSide() : seatSide();
        double front = idx < 2 ? seatFront() : seatRear();
        move.accept(passenger,
            getX() + rx * side + fx * front,
            getY() + seatHeight(),
            getZ() + rz * side + fz * front);
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public float maxUpStep() { return 1f; }

    @Override
    public void tick() {
        super.tick();
        // A crushed car does nothing but fall, smoke and count down, returning before any driving.
        if (crushed()) {
            // 潰れた車体を落下させ、時間が来たら爆発させる。クライアントは煙を出す
            setDeltaMovement(0, getDeltaMovement().y - 0.04, 0);
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            // After a load CRUSHED_AT is 0, so the countdown is measured from this entity's
            // tickCount 0.
            if (!level().isClientSide && tickCount - entityData.get(CRUSHED_AT) >= CRUSHED_TICKS) {
                wreck((ServerLevel) level());
            }
            if (level().isClientSide && tickCount % 3 == 0) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    getX() + (random.nextDouble() - 0.5) * 2, getY() + 0.3,
                    getZ() + (random.nextDouble() - 0.5) * 2, 0, 0.04, 0);
            }
            return;
        }
        // ダメージに応じてクライアント側で煙・炎を上げる(半壊で煙、炎上寸前で火)。
        if (level().isClientSide && tickCount % 4 == 0) {
            // At 800 of 1000 damage frac is 0.8: every fourth tick it emits large smoke, plus a
            // flame with a one-in-three chance; between 0.5 and 0.75 it emits only plain smoke.
            float frac = damageTaken() / maxHealth();
            if (frac > 0.5f) {
                level().addParticle(
                    frac > 0.75f ? net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE
                        : net.minecraft.core.particles.ParticleTypes.SMOKE,
                    getX() + (random.nextDouble() - 0.5), getY() + getBbHeight(),
                    getZ() + (random.nextDouble() - 0.5), 0, 0.05, 0);
            }
            if (frac > 0.75f && random.nextInt(3) == 0) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.FLAME,
                    getX(), getY() + getBbHeight() * 0.8, getZ(), 0, 0.02, 0);
            }
        }
        // プレイヤーが運転している間は操作している側で動かす
        if (getControllingPassenger() instanceof Player rider) {
            if (isControlledByLocalInstance()) driveByPlayer(rider);
            return;
        }
        // 遠隔ハック操作中は乗客なしで遠隔入力で動かす(サーバ権威)。
        if (!level().isClientSide && remoteControlled()) {
            drive(remoteFwd, remoteStrafe);
            return;
        }
        // Clears driving speed so the next driver starts from rest.
        playerSpeed = 0f;

        if (level().isClientSide || !(level() instanceof ServerLevel sl)) return;
        if (offender == null) { settle(); return; }

        // The offender is looked up in the server's whole player list; an offline or dead offender
        // makes the car discard itself.
        ServerPlayer target = sl.getServer().getPlayerList().getPlayer(offender);
        if (target == null || !target.isAlive()) {
            discard();  // 犯罪者がいない・死んでいるなら消える
            return;
        }

        // Once parked the car waits PARKED_TICKS_BEFORE_LEAVE (2400 ticks); after that it leaves
        // as soon as it has no passengers, while the counter keeps rising.
        if (parked) {
            // 乗っている者がいる間は消さない。
            if (++parkedTicks > PARKED_TICKS_BEFORE_LEAVE && getPassengers().isEmpty()) {
                discard();
            } else {
                settle();
            }
            return;
        }

        // NCPDが乗っていなければしばらくして消える
        if (!(getFirstPassenger() instanceof NcpdEntity)) {
            if (++emptyTicks > EMPTY_TICKS_BEFORE_LEAVE) discard(); else settle();
            return;
        }
        emptyTicks = 0;

        // 到着判定: 犯罪者に十分近づくか、運転時間が尽きたら到着とする
        Vec3 delta = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
        // Distance is horizontal only, so height differences do not delay arrival.
        if (delta.length() <= arriveDistance()) { arrive(); return; }
        if (++driveTicks > MAX_DRIVE_TICKS) { arrive(); return; }

        // NCPDのナビゲーションで犯罪者への経路を作り、20tickごとに作り直す。
        if (path == null || path.isDone() || tickCount % 20 == 0) {
            path = ((NcpdEntity) getFirstPassenger()).getNavigation().createPath(target, 0);
        }
        net.minecraft.world.phys.Vec3 aim = target.position();
        if (path != null && !path.isDone()) {
            net.minecraft.world.phys.Vec3 node = net.minecraft.world.phys.Vec3.atBottomCenterOf(path.getNextNodePos());
            // A node within 1.6 blocks horizontally counts as reached, and the car aims at the
            // next one.
            if (new net.minecraft.world.phys.Vec3(node.x - getX(), 0, node.z - getZ()).length() < 1.6) {
                path.advance();
            }
            if (!path.isDone()) aim = net.minecraft.world.phys.Vec3.atBottomCenterOf(path.getNextNodePos());
        }

        Vec3 toAim = new Vec3(aim.x - getX(), 0, aim.z - getZ());
        // When the aim point coincides with the car, it steers straight at the offender instead;
        // delta is nonzero here because it exceeds arriveDistance().
        Vec3 toTarget = toAim.lengthSqr() < 1e-4 ? delta.normalize() : toAim.normalize();

        // 壁に当たったら後退と斜め方向への迂回を交互に試す。
        net.minecraft.world.phys.Vec3 dir = toTarget;
        if (horizontalCollision) {
            if (++blockedTicks > BLOCKED_TICKS_BEFORE_ARRIVE) { arrive(); return; }
            // Within each block of 10 blocked ticks, ticks 0–3 reverse and 4–9 turn 60° to
            // alternating sides: blockedTicks 13 reverses, and 15 gives 15/10 = 1, which is odd,
            // so it turns -π/3.
            if (blockedTicks % 10 < 4) dir = dir.scale(-1);
            else dir = dir.yRot((float) ((blockedTicks / 10 % 2 == 0 ? 1 : -1) * Math.PI / 3));
        } else if (blockedTicks > 0) {
            // Decays one per free tick, so brief collisions do not pile up toward forced arrival.
            blockedTicks--;
        }

        // 向きを進路方向へ少しずつ回し、その向きへ進む。
        float targetYaw = (float) Math.toDegrees(Mth.atan2(-dir.x, dir.z));
        // Turns at most 12° per tick toward the heading.
        setYRot(Mth.approachDegrees(getYRot(), targetYaw, 12f));
        double yaw = Math.toRadians(getYRot());
        // 近づいたら減速する
        double cruise = cruiseSpeed() * (delta.length() < arriveDistance() + 8 ? 0.6 : 1.0);
        Vec3 m = getDeltaMovement();
        // Keeps the vertical speed so settle() can keep applying gravity.
        setDeltaMovement(-Math.sin(yaw) * cruise, m.y, Math.cos(yaw) * cruise);
        // 赤青のライト表現(間欠スポーン)
        if (tickCount % 6 == 0 && level() instanceof ServerLevel sls) {
            sls.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                    tickCount % 12 == 0 ? new org.joml.Vector3f(1f, 0.15f, 0.15f) : new org.joml.Vector3f(0.2f, 0.45f, 1f),
                    1.2f),
                getX(), getY() + getBbHeight() + 0.2, getZ(), 2, 0.3, 0.05, 0.3, 0);
        }
        // settle() is what actually moves the car along the velocity set above.
        settle();
    }

    /** プレイヤーが運転: 前後入力でアクセル、左右入力でハンドル */
    private void driveByPlayer(Player player) {
        // zza is forward/back input and xxa is sideways input.
        float fwd = player.zza;
        float strafe = player.xxa;
        drive(fwd, strafe);
    }

    /** 前進(fwd) / 旋回(strafe) の車両物理。乗客操作と遠隔ハック操作の両方から呼ばれる。 */
    private void drive(float fwd, float strafe) {
        float max = playerTopSpeed();
        // The base car gains 0.025 per tick up to 0.55, which takes 22 ticks, and reverses by
        // 0.035 per tick down to -0.22.
        if (fwd > 0) playerSpeed = Math.min(playerSpeed + 0.025f, max);
        else if (fwd < 0) playerSpeed = Math.max(playerSpeed - 0.035f, -max * 0.4f);
        else {
            // With no throttle speed decays 6% per tick and snaps to 0 below 0.005.
            playerSpeed *= 0.94f;
            if (Math.abs(playerSpeed) < 0.005f) playerSpeed = 0;
        }
        // 進んでいる時だけ旋回する(止まったまま回れない)
        if (Math.abs(playerSpeed) > 0.02f)
            setYRot(getYRot() - strafe * 4f * Math.signum(playerSpeed));

        double yaw = Math.toRadians(getYRot());
        Vec3 m = getDeltaMovement();
        setDeltaMovement(-Math.sin(yaw) * playerSpeed, m.y, Math.cos(yaw) * playerSpeed);
        // settle() performs the move and the gravity.
        settle();
    }

    private void arrive() {
        parked = true;
        parkedTicks = 0;
        blockedTicks = 0;
        // Stops the car dead; parked cars then only settle.
        setDeltaMovement(Vec3.ZERO);
        // NCPDだけ降ろし、プレイヤーは乗せたままにする。
        for (Entity p : List.copyOf(getPassengers()))
            if (p instanceof NcpdEntity) p.stopRiding();
    }

    /** パトカーは重い。空中にスポーンしても重力で接地し、水平移動の摩擦で漂いも止まる。 */
    private void settle() {
        // A resting car skips physics except on one tick in 20, staggered by entity id so resting
        // cars do not all run it on the same tick.
        if (onGround() && getDeltaMovement().lengthSqr() < 1.0e-4 && (tickCount + getId()) % 20 != 0) return;
        Vec3 m = getDeltaMovement();
        // Gravity of 0.08 per tick, twice what a crushed car gets.
        setDeltaMovement(m.x, m.y - 0.08, m.z);
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        if (onGround()) {
            Vec3 g = getDeltaMovement();
            // On the ground vertical speed is cleared and horizontal speed keeps 60% per tick, so
            // drift dies out quickly.
            setDeltaMovement(g.x * 0.6, 0, g.z * 0.6);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        if (nbt.hasUUID("Offender")) offender = nbt.getUUID("Offender");
        parked = nbt.getBoolean("Parked");
        entityData.set(DAMAGE, nbt.getFloat("Damage"));
        // 潰れていた場合は開始tickを0として扱う
        if (nbt.getBoolean("Crushed")) entityData.set(CRUSHED_AT, 0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        // Only the offender, parked flag, damage and crushed flag persist; counters, the path and
        // remote input start fresh after loading.
        if (offender != null) nbt.putUUID("Offender", offender);
        nbt.putBoolean("Parked", parked);
        nbt.putFloat("Damage", damageTaken());
        nbt.putBoolean("Crushed", crushed());
    }
}
