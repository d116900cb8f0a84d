/*
 * Runs a large boss mob that fights with guns, melee strikes, a charge, a leap slam and a speed
 * burst, and that turns on police mobs and calls in MaxTac. Nearly all combat runs in
 * customServerAiStep each server tick. Each tick it updates the boss bar, runs the owner scene
 * logic, may switch to the two-gun phase, picks a target, and advances cooldowns and the
 * speed-burst state. Then an active leap or charge takes the whole tick; otherwise one action is
 * chosen by distance and line of sight. Plain tick counters hold the state shared between these
 * methods, and three synced values carry the speed burst, knee-blade timer and phase.
 */
package jp.valrotix.sandevistan.norris;

import java.util.List;

import jp.valrotix.sandevistan.GunSounds;
import jp.valrotix.sandevistan.MaxTacEntity;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.ProjectileLauncherFireChargeEntity;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Subclass of Monster whose goals only float, look around and pick targets; chasing and every
 * attack are driven by hand from customServerAiStep.
 */
public class JamesNorrisEntity extends Monster {

    /** ボスバー。 */
    private final ServerBossEvent boss = new ServerBossEvent(
        Component.translatable("entity.sandevistan.james_norris"),
        BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Synced flag for the active speed burst, read through sandevistan() and written only by
     * sandevistanTick.
     */
    private static final EntityDataAccessor<Boolean> SANDE = SynchedEntityData.defineId(JamesNorrisEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced knee-blade timer, set to 16 by kneeBlades and lowered by one per tick in
     * tickCooldowns, read through kneeBladeTicks().
     */
    private static final EntityDataAccessor<Integer> KNEE = SynchedEntityData.defineId(JamesNorrisEntity.class, EntityDataSerializers.INT);
    /** 重火器フェーズ。Testera+AIASの二刀に換装。 */
    private static final EntityDataAccessor<Boolean> DUAL = SynchedEntityData.defineId(JamesNorrisEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Health lost, not a fraction: with the 500 max health from createAttributes, the heavy phase
     * starts once health is 490 or less.
     */
    public static final float DRAW_HEAVY_AFTER = 10;
    /**
     * One fixed id lets sandevistanTick test for, add and remove the same speed modifier.
     */
    private static final ResourceLocation SANDE_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "norris_sandevistan");

    /**
     * Cooldowns are in ticks and are ready at zero; tickCooldowns lowers them by 1, or by 2 during
     * the speed burst, and the nonzero starting values stagger the first knee, charge, leap and
     * launcher uses after spawn.
     */
    private int punchCooldown;
    private int kneeCooldown = 40;
    private int chargeCooldown = 80;
    /**
     * While positive a charge is in progress and the AI step runs only chargeTick; chargeDir is
     * fixed when the charge starts.
     */
    private int chargeTicks;
    private Vec3 chargeDir = Vec3.ZERO;
    private int leapCooldown = 160;
    /**
     * True from leap until the landing check in customServerAiStep sees him on the ground or in
     * water.
     */
    private boolean leaping;
    private int shotgunCooldown = 20;
    /**
     * Testera shots left before the long reload in shotgun.
     */
    private int shells = 2;
    private int aiasCooldown = 30;
    /**
     * Rounds left in the current AIAS burst, and ticks until the next one.
     */
    private int aiasBurst;
    private int aiasDelay;
    private int launcherCooldown = 120;
    /**
     * Ticks left in an active speed burst; sandeCooldown is lowered only in sandevistanTick, by
     * one per tick, never doubled.
     */
    private int sandeTicks;
    private int sandeCooldown = 100;
    /** tryIceが次に成功できるゲーム時刻。 */
    private long iceReadyAt;
    /**
     * 600 ticks, which is 30 seconds at the standard 20 ticks per second.
     */
    public static final int ICE_COOLDOWN = 20 * 30;
    /**
     * Set through setOwner and saved; while null, sceneTick does nothing.
     */
    private java.util.UUID owner;
    /**
     * Once true, sceneTick returns at once; saved so a reload does not dispatch MaxTac twice.
     */
    private boolean maxTacCalled;
    /** 全滅検知→MaxTac要請。 */
    private int wipedTicks = -1;
    private boolean announced;

    /**
     * xpReward sets the experience dropped on death, and persistence keeps the mob from
     * despawning.
     */
    public JamesNorrisEntity(EntityType<? extends JamesNorrisEntity> type, Level level) {
        super(type, level);
        this.xpReward = 120;
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SANDE, false);
        builder.define(KNEE, 0);
        builder.define(DUAL, false);
    }

    @Override
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
                                         net.minecraft.world.DifficultyInstance difficulty,
                                         net.minecraft.world.entity.MobSpawnType spawnType,
                                         SpawnGroupData spawnGroupData) {
        // Guns are equipped after the base setup; DUAL is still false here, so this gives the
        // Lexington and an empty off hand.
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        equipGuns();
        return out;
    }

    public boolean dualWield() { return this.entityData.get(DUAL); }

    /**
     * Looks up a sandevistan item by path; the item registry falls back to air for an unknown id,
     * and equipGuns treats air as no item.
     */
    private static net.minecraft.world.item.Item mod(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
            ResourceLocation.fromNamespaceAndPath("sandevistan", id));
    }

    /** 現フェーズに応じた銃を保持させる。 */
    private void equipGuns() {
        // The main hand is replaced only when it holds something else, so a matching stack already
        // in hand is kept; the off hand must hold the AIAS in the two-gun phase and be empty
        // otherwise, so an item in the off hand during the one-gun phase is cleared.
        net.minecraft.world.item.Item main = dualWield() ? mod("db2_testera") : mod("lexington");
        net.minecraft.world.item.Item off = dualWield() ? mod("aias") : net.minecraft.world.item.Items.AIR;
        if (main != net.minecraft.world.item.Items.AIR && !getMainHandItem().is(main))
            setItemSlot(EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(main));
        if (off != net.minecraft.world.item.Items.AIR ? !getOffhandItem().is(off) : !getOffhandItem().isEmpty())
            setItemSlot(EquipmentSlot.OFFHAND, off == net.minecraft.world.item.Items.AIR
                ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(off));
        // A drop chance of zero keeps the equipped guns out of death drops.
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        setDropChance(EquipmentSlot.OFFHAND, 0f);
    }

    /** 重火器フェーズへ(二刀装備・銃撃の冷却を短縮)。 */
    private void drawHeavy(ServerLevel level) {
        // DUAL must be set before equipGuns, which reads dualWield() to choose the weapons.
        this.entityData.set(DUAL, true);
        equipGuns();
        // Short cooldowns so the new guns fire soon after the switch instead of waiting out their
        // normal delays.
        aiasCooldown = 12;
        shotgunCooldown = 8;
        playSound(GunSounds.BOLT, 1.4f, 0.7f);
        playSound(GunSounds.MAG_IN, 1.2f, 0.8f);
        playSound(SoundEvents.RAVAGER_ROAR, 1.3f, 0.9f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
            getX(), getY() + 2, getZ(), 16, 0.5, 0.4, 0.5, 0.1);
        // Players within 40 blocks get the message on the action bar, since the second argument is
        // true.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(40))) {
            p.displayClientMessage(Component.translatable("message.sandevistan.norris.draw")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Lexington cooldown and burst state; the cooldown is lowered in customServerAiStep, not in
     * tickCooldowns, and is not clamped at zero.
     */
    private int lexCooldown = 20;
    private int lexBurst;
    private int lexDelay;

    /** Lexington: バースト中の1発。 */
    private void lexingtonRound(ServerLevel level, LivingEntity target) {
        // Hit chance is max(0.3, 0.9 - 0.018 * distance): at 20 blocks it is 0.54, and past about
        // 33 blocks it stays at the 0.3 floor; line of sight is also needed.
        Vec3 muzzle = hand(true);
        Vec3 aim = target.getEyePosition().add(0, -0.4, 0);
        double dist = muzzle.distanceTo(aim);
        boolean hit = random.nextDouble() < Math.max(0.3, 0.9 - dist * 0.018) && hasLineOfSight(target);
        // A miss moves the tracer end by up to 1.1 sideways and 0.8 up or down; no damage is dealt
        // for it.
        Vec3 end = hit ? aim : aim.add((random.nextDouble() - 0.5) * 2.2,
            (random.nextDouble() - 0.5) * 1.6, (random.nextDouble() - 0.5) * 2.2);
        tracer(level, muzzle, end, new org.joml.Vector3f(1f, 0.85f, 0.4f), 0.55f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMALL_FLAME,
            muzzle.x, muzzle.y, muzzle.z, 1, 0.02, 0.02, 0.02, 0.0);
        playSound(jp.valrotix.sandevistan.GunSounds.LEXINGTON_FIRE, 1.3f, 0.95f + random.nextFloat() * 0.1f);
        swing(InteractionHand.MAIN_HAND);
        if (hit) {
            // Clearing the hurt cooldown lets each round of a burst, three ticks apart, do its own
            // damage.
            target.invulnerableTime = 0;
            jp.valrotix.sandevistan.EnemyGunHit.hurt(target, damageSources().mobAttack(this), 3f);
        }
    }

    /**
     * Max health 500 is the base that DRAW_HEAVY_AFTER and the boss bar progress are measured
     * against.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 500.0)
                .add(Attributes.ARMOR, 50.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ATTACK_DAMAGE, 30.0)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(Attributes.SCALE, 1.3);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers run first; these goals only handle water and looking around, while
        // movement toward the target is done in customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // NCPD(MaxTac除く)を最優先、次に反撃・MaxTac・プレイヤー
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, NcpdEntity.class, 5,
            false, false, e -> !(e instanceof MaxTacEntity)));
        // A mob that hurts him is targeted ahead of MaxTac operators and players, but after
        // non-MaxTac police.
        this.targetSelector.addGoal(2, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, MaxTacOperatorEntity.class, 5, false, false, null));
        // Players are checked every 10 ticks and must be in sight to be chosen.
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
    }

    public void setOwner(java.util.UUID id) { this.owner = id; }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Boss bar progress is set before the server check, as a health fraction from 0 to 1.
        boss.setProgress(getHealth() / getMaxHealth());
        if (!(level() instanceof ServerLevel level)) return;
        sceneTick(level);
        // 最大HPから一定量削られたら重火器フェーズへ
        if (!dualWield() && getHealth() <= getMaxHealth() - DRAW_HEAVY_AFTER) drawHeavy(level);
        // 銃が手から消えていたら定期的に復元
        if (tickCount % 40 == 1) equipGuns();
        LivingEntity target = getTarget();
        // 死亡・クリエイティブ・スペクテイターの相手は狙い続けない → 近場の警官へ
        if (target != null && (!target.isAlive()
            || (target instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            setTarget(null); target = null;
        }
        // A player target, or no target, is replaced by the nearest living non-MaxTac cop within
        // 32 blocks, so police always win over players when any are near.
        if (target == null || target instanceof Player) {
            LivingEntity cop = nearestCop(level, 32);
            if (cop != null) { setTarget(cop); target = cop; }
        }
        // 冷却は毎tick進める(leap/slam中もカウント)
        tickCooldowns();
        // Runs before the leap and charge early returns, so the speed burst keeps counting during
        // them.
        sandevistanTick(level, target);
        // 飛びかかり滞空〜着地検知
        if (leaping) {
            // The check needs downward or zero vertical speed because the leap starts on the
            // ground with 0.95 upward speed, so the first tick after take-off must not count as a
            // landing. Coming down in water counts too, as the float goal keeps him off the ground.
            if ((onGround() || isInWater()) && getDeltaMovement().y <= 0) {
                leaping = false;
                slam(level);
            }
            // No other action runs while airborne, so every leap ends in a slam.
            return;
        }

        // 突進中は直進
        if (chargeTicks > 0) {
            chargeTick(level);
            return;
        }

        // ターゲット無しなら非戦闘状態
        if (target == null) { setAggressive(false); return; }
        setAggressive(true);
        getLookControl().setLookAt(target, 30f, 30f);
        double dist = distanceTo(target);
        boolean sees = getSensing().hasLineOfSight(target);
        // Because this lowering comes after the early returns, the Lexington cooldown pauses
        // during leaps, charges and when there is no target.
        if (lexCooldown > 0) lexCooldown -= sandevistan() ? 2 : 1;
        // Bursts fire before the melee check, so a burst already started keeps firing up close;
        // the first round comes on the second tick after it starts, then one every three ticks, so
        // five Lexington rounds take 14 ticks.
        if (!dualWield() && lexBurst > 0 && --lexDelay <= 0) {
            lexingtonRound(level, target); lexBurst--; lexDelay = 3; }
        if (dualWield() && aiasBurst > 0 && --aiasDelay <= 0) {
            aiasRound(level, target); aiasBurst--; aiasDelay = 3; }

        // 近接
        if (dist < 2.8) {
            getNavigation().stop();
            // ニーブレード優先、冷却中はパンチ
            if (kneeCooldown <= 0) { kneeBlades(level, target); }
            else if (punchCooldown <= 0) { punch(level, target); }
            return;
        }

        // The order sets priority: launcher, then leap, then a charge with a one-in-three chance
        // per eligible tick; each returns, so at most one of them starts per tick.
        if (sees && dist > 7 && dist < 40 && launcherCooldown <= 0) {
            launcher(level, target); return;
        }
        if (sees && dist > 8 && dist < 22 && leapCooldown <= 0) { leap(target); return; }
        if (sees && dist > 5 && dist < 14 && chargeCooldown <= 0 && random.nextInt(3) == 0) {
            startCharge(target); return;
        }
        // Lexington 5発バースト(一刀フェーズのみ)
        if (!dualWield() && sees && dist < 30 && lexCooldown <= 0 && lexBurst <= 0) {
            // A five-round burst and a new cooldown of 26 to 41 ticks.
            lexBurst = 5; lexDelay = 2; lexCooldown = 26 + random.nextInt(16); }
        // Testera 近距離散弾(二刀フェーズのみ)
        if (dualWield() && sees && dist < 12 && shotgunCooldown <= 0) {
            // The shotgun does not return, so movement still runs on the same tick.
            shotgun(level, target, dist);
        }
        // AIAS 8発バースト(二刀フェーズのみ)
        if (dualWield() && sees && dist < 36 && aiasCooldown <= 0 && aiasBurst <= 0) {
            // An eight-round burst with a cooldown of 50 to 74 ticks.
            aiasBurst = 8; aiasDelay = 2; aiasCooldown = 50 + random.nextInt(25);
        }
        // 接近+周回
        if (dist > 7 || !sees) {
            // The faster path speed during the burst adds to the attribute modifier set in
            // sandevistanTick.
            getNavigation().moveTo(target, sandevistan() ? 1.6 : 1.2);
        } else {
            getNavigation().stop();
            // 近間合いで周回
            getMoveControl().strafe(0.25f, (tickCount / 30 % 2 == 0) ? 0.5f : -0.5f);
        }
    }

    /**
     * Every cooldown is clamped at zero; the knee-blade timer always drops by exactly one, so its
     * 16 ticks last the same time with or without the speed burst.
     */
    private void tickCooldowns() {
        int mult = sandevistan() ? 2 : 1;
        punchCooldown = Math.max(0, punchCooldown - mult);
        kneeCooldown = Math.max(0, kneeCooldown - mult);
        chargeCooldown = Math.max(0, chargeCooldown - mult);
        leapCooldown = Math.max(0, leapCooldown - mult);
        shotgunCooldown = Math.max(0, shotgunCooldown - mult);
        aiasCooldown = Math.max(0, aiasCooldown - mult);
        launcherCooldown = Math.max(0, launcherCooldown - mult);
        if (entityData.get(KNEE) > 0) entityData.set(KNEE, entityData.get(KNEE) - 1);
    }

    /**
     * Public readers of synced values, so they can be called on either side.
     */
    public boolean sandevistan() { return entityData.get(SANDE); }
    public int kneeBladeTicks() { return entityData.get(KNEE); }

    /**
     * Three states in order: active, when it counts down sandeTicks and ends; cooling, when it
     * counts down sandeCooldown; and idle, when it starts once a target is within 30 blocks. The
     * first use needs 100 ticks, and each later cooldown is 260 to 399 ticks.
     */
    private void sandevistanTick(ServerLevel level, LivingEntity target) {
        AttributeInstance attr = getAttribute(Attributes.MOVEMENT_SPEED);
        if (sandeTicks > 0) {
            if (--sandeTicks <= 0) {
                entityData.set(SANDE, false);
                // The attribute may be missing, so each use is null-checked.
                if (attr != null) attr.removeModifier(SANDE_SPEED_ID);
                sandeCooldown = 260 + random.nextInt(140);
                playSound(SoundEvents.BEACON_DEACTIVATE, 1.0f, 1.4f);
            }
            return;
        }
        if (sandeCooldown > 0) { sandeCooldown--; return; }
        // 戦闘で展開(移動速度と冷却進行が上がる)
        if (target != null && distanceTo(target) < 30) {
            // 100 active ticks, during which tickCooldowns runs at double rate.
            sandeTicks = 100;
            entityData.set(SANDE, true);
            // ADD_MULTIPLIED_TOTAL multiplies final speed by 1 + 1.2, so the base 0.3 becomes
            // 0.66; the id check applies the modifier at most once.
            if (attr != null && attr.getModifier(SANDE_SPEED_ID) == null)
                attr.addTransientModifier(new AttributeModifier(SANDE_SPEED_ID, 1.2,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            playSound(SoundEvents.BEACON_ACTIVATE, 1.4f, 1.8f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 1.4, getZ(), 20, 0.4, 0.6, 0.4, 0.2);
        }
    }

    /** 30秒に1回だけ成功する。成功時は演出とメッセージを出す。 */
    public boolean tryIce(ServerPlayer player) {
        // Uses world game time rather than tickCount, so one timer covers all players; iceReadyAt
        // starts at zero, so the first call succeeds, and a success at time 1000 blocks until
        // 1600.
        long now = level().getGameTime();
        // While cooling it returns false with no effects or message.
        if (now < iceReadyAt) return false;
        iceReadyAt = now + ICE_COOLDOWN;
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.2, getZ(),
                24, 0.5, 0.4, 0.5, 0.15);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0f, 0.6f);
        }
        player.displayClientMessage(Component.translatable(
            "message.sandevistan.norris.ice", 30).withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /** 手先の位置(視線方向+横ずらし)。true=メインハンド側、false=オフハンド側。 */
    private Vec3 hand(boolean mainHand) {
        // Body yaw in radians; side is a horizontal vector at right angles to the facing, and the
        // result is 1.1 forward along the look, 0.45 to one side and 0.55 below the eyes.
        float yaw = yBodyRot * ((float) Math.PI / 180f);
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return getEyePosition().add(getLookAngle().scale(1.1))
            .add(side.scale(mainHand ? 0.45 : -0.45)).add(0, -0.55, 0);
    }

    /** 銃口→弾着のトレーサー(DustParticle)。 */
    private void tracer(ServerLevel level, Vec3 from, Vec3 to,
                        org.joml.Vector3f color, float size) {
        var dust = new net.minecraft.core.particles.DustParticleOptions(color, size);
        int steps = Math.max(4, (int) (from.distanceTo(to) * 1.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, i / (double) steps);
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** Testera: 近距離散弾(10粒、2発ごとに装填)。 */
    private void shotgun(ServerLevel level, LivingEntity target, double dist) {
        Vec3 muzzle = hand(true);
        Vec3 aim = target.getEyePosition().add(0, -0.4, 0);
        int hitPellets = 0;
        for (int p = 0; p < 10; p++) {
            double spread = 0.4 + dist * 0.22;
            Vec3 end = aim.add((random.nextDouble() - 0.5) * spread,
                (random.nextDouble() - 0.5) * (0.3 + dist * 0.16),
                (random.nextDouble() - 0.5) * spread);
            // A pellet counts if the line from the muzzle to 0.5 past its end point crosses the
            // target box grown by 0.15.
            if (target.getBoundingBox().inflate(0.15)
                .clip(muzzle, end.add(end.subtract(muzzle).normalize().scale(0.5))).isPresent())
                hitPellets++;
            // A tracer is drawn for every other pellet, five of the ten.
            if (p % 2 == 0) tracer(level, muzzle, end,
                new org.joml.Vector3f(1f, 0.6f, 0.25f), 0.5f);
        }
        // Falloff is 1 up to 5 blocks and then drops 1/14 per block; at 12 blocks it is 0.5, so
        // six pellets at 8 blocks do 3.2 * 6 * 0.786, about 15.1.
        float falloff = (float) Math.max(0.3, 1 - Math.max(0, dist - 5) / 14);
        if (hitPellets > 0 && hasLineOfSight(target)) {
            target.invulnerableTime = 0;
            jp.valrotix.sandevistan.EnemyGunHit.hurt(target,
                damageSources().mobAttack(this), 3.2f * hitPellets * falloff);
            // Knockback grows by 0.05 per pellet horizontally, plus a fixed 0.1 lift.
            Vec3 push = target.position().subtract(position()).normalize().scale(0.05 * hitPellets);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.1, push.z));
            target.hurtMarked = true;
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
            muzzle.x, muzzle.y, muzzle.z, 3, 0.05, 0.05, 0.05, 0.03);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z,
            1, 0, 0, 0, 0);
        playSound(GunSounds.OVERTURE_FIRE, 1.8f, 0.6f);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.7f);
        swing(InteractionHand.MAIN_HAND);
        // Two shots per load: after the second the cooldown is 44 ticks and shells refill,
        // otherwise 18.
        if (--shells <= 0) { shells = 2; shotgunCooldown = 44;
            playSound(GunSounds.BOLT, 1f, 0.8f); }
        else shotgunCooldown = 18;
    }

    /** AIAS: バースト中の1発(オフハンド)。 */
    private void aiasRound(ServerLevel level, LivingEntity target) {
        // Like lexingtonRound but from the off hand, with a 0.88 base that reaches the 0.3 floor
        // near 32 blocks, and 3.5 damage.
        Vec3 muzzle = hand(false);
        Vec3 aim = target.getEyePosition().add(0, -0.4, 0);
        double dist = muzzle.distanceTo(aim);
        // 距離で命中率が下がる(下限30%)
        boolean hit = random.nextDouble() < Math.max(0.3, 0.88 - dist * 0.018) && hasLineOfSight(target);
        Vec3 end = hit ? aim : aim.add((random.nextDouble() - 0.5) * 2.2,
            (random.nextDouble() - 0.5) * 1.6, (random.nextDouble() - 0.5) * 2.2);
        tracer(level, muzzle, end, new org.joml.Vector3f(1f, 0.72f, 0.25f), 0.6f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMALL_FLAME,
            muzzle.x, muzzle.y, muzzle.z, 1, 0.02, 0.02, 0.02, 0.0);
        playSound(GunSounds.AIAS_FIRE, 1.3f, 0.95f + random.nextFloat() * 0.1f);
        swing(InteractionHand.OFF_HAND);
        if (hit) {
            target.invulnerableTime = 0;
            jp.valrotix.sandevistan.EnemyGunHit.hurt(target, damageSources().mobAttack(this), 3.5f);
        }
    }

    /** ランチャー: 中〜長距離。 */
    private void launcher(ServerLevel level, LivingEntity target) {
        // The cooldown of 180 to 279 ticks is set first, before the projectile is built.
        launcherCooldown = 180 + random.nextInt(100);
        Vec3 launch = hand(true).add(0, 0.2, 0);
        // Unit direction from the launch point to half a block below the target's eyes, passed to
        // the projectile.
        Vec3 aim = target.getEyePosition().add(0, -0.5, 0).subtract(launch).normalize();
        ProjectileLauncherFireChargeEntity shot =
            new ProjectileLauncherFireChargeEntity(level, this, aim);
        shot.setPos(launch.x, launch.y, launch.z);
        level.addFreshEntity(shot);
        // Each fired projectile is recorded in LAUNCHED.
        LAUNCHED.put(shot, Boolean.TRUE);
        playSound(SandevistanMod.PROJECTILE_LAUNCHER_FIRE.get(), 1.4f, 0.9f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
            launch.x, launch.y, launch.z, 6, 0.1, 0.1, 0.1, 0.03);
    }

    /** このボスが撃ち出した弾(弱参照)。 */
    public static final java.util.Map<net.minecraft.world.entity.Entity, Boolean> LAUNCHED
        = new java.util.WeakHashMap<>();

    /** ニーブレード: 近接斬撃+打ち上げ+出血。 */
    private void kneeBlades(ServerLevel level, LivingEntity target) {
        // Sets punchCooldown to 12 as well, so a punch cannot follow on the next tick.
        kneeCooldown = 70 + random.nextInt(50);
        punchCooldown = 12;
        entityData.set(KNEE, 16);
        Vec3 dir = target.position().subtract(position()).normalize();
        // Launch and bleeding (120 ticks, amplifier 1) apply only when the hurt call returns true;
        // particles and sounds play either way.
        if (target.hurt(damageSources().mobAttack(this), 26f)) {
            target.setDeltaMovement(target.getDeltaMovement().add(dir.x * 0.6, 0.75, dir.z * 0.6));
            target.hurtMarked = true;
            target.addEffect(new MobEffectInstance(jp.valrotix.sandevistan.SandevistanMod.BLEEDING, 120, 1));
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
            target.getX(), target.getY() + 0.8, target.getZ(), 2, 0.3, 0.3, 0.3, 0);
        level.sendParticles(jp.valrotix.sandevistan.GunRegistry.BLOOD_DROP,
            target.getX(), target.getY() + 1, target.getZ(), 14, 0.25, 0.3, 0.25, 0.1);
        playSound(jp.valrotix.sandevistan.GunSounds.MANTIS_DEPLOY, 1.0f, 0.8f);
        playSound(jp.valrotix.sandevistan.GunSounds.MANTIS_SLASH, 1.2f, 0.9f);
    }

    /**
     * Searches an axis-aligned box grown by range and keeps the living non-MaxTac cop with the
     * smallest squared distance, or returns null when none is found.
     */
    private NcpdEntity nearestCop(ServerLevel level, double range) {
        List<NcpdEntity> l = level.getEntitiesOfClass(NcpdEntity.class,
            getBoundingBox().inflate(range), e -> e.isAlive() && !(e instanceof MaxTacEntity));
        NcpdEntity best = null; double bd = Double.MAX_VALUE;
        for (NcpdEntity e : l) {
            double d = e.distanceToSqr(this);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private void punch(ServerLevel level, LivingEntity target) {
        // Punch hits for 32 with a strong 1.6 horizontal push; the knee blades cut this cooldown
        // to 12 when they fire.
        punchCooldown = 16;
        swing(InteractionHand.MAIN_HAND);
        // 義体パンチ: 大ダメ+吹き飛ばし
        Vec3 dir = target.position().subtract(position()).normalize();
        if (target.hurt(damageSources().mobAttack(this), 32f)) {
            target.setDeltaMovement(target.getDeltaMovement().add(dir.x * 1.6, 0.5, dir.z * 1.6));
            target.hurtMarked = true;
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
            target.getX(), target.getY() + 1, target.getZ(), 12, 0.3, 0.4, 0.3, 0.2);
        playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.4f, 0.7f);
    }

    // ---- 特技: 突進タックル ----
    private void startCharge(LivingEntity target) {
        // Only horizontal direction is kept, so the charge stays level for its 12 ticks; its
        // cooldown is 90 to 129 ticks.
        Vec3 to = target.position().subtract(position());
        chargeDir = new Vec3(to.x, 0, to.z).normalize();
        chargeTicks = 12;
        chargeCooldown = 90 + random.nextInt(40);
        getNavigation().stop();
        playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.8f);
    }

    private void chargeTick(ServerLevel level) {
        chargeTicks--;
        // Moves 1.1 blocks per tick horizontally while keeping vertical speed, so gravity still
        // acts.
        setDeltaMovement(chargeDir.x * 1.1, getDeltaMovement().y, chargeDir.z * 1.1);
        hurtMarked = true;
        // Converts the direction to Minecraft yaw, which is atan2 in degrees minus 90, so he faces
        // along the charge.
        setYRot((float) (Math.atan2(chargeDir.z, chargeDir.x) * 180 / Math.PI) - 90);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
            getX(), getY() + 0.2, getZ(), 3, 0.3, 0.1, 0.3, 0.02);
        // 当たり判定
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
            getBoundingBox().inflate(0.8), e -> e != this && e.isAlive() && !(e instanceof JamesNorrisEntity));
        for (LivingEntity t : targets) {
            if (t.hurt(damageSources().mobAttack(this), 24f)) {
                t.setDeltaMovement(chargeDir.x * 1.8, 0.6, chargeDir.z * 1.8);
                t.hurtMarked = true;
                playSound(SoundEvents.IRON_GOLEM_DAMAGE, 1.2f, 0.6f);
            }
        }
        // Hitting a wall ends the charge at once.
        if (horizontalCollision) {
            // 壁衝突で中断
            chargeTicks = 0;
        }
    }

    // ---- 特技: 飛びかかり着地 ----
    private void leap(LivingEntity target) {
        Vec3 to = target.position().subtract(position());
        // Horizontal distance, used only to skip landing detection when the target is almost
        // straight above or below.
        double h = Math.sqrt(to.x * to.x + to.z * to.z);
        double t = 18.0; // 目標タイミング(tick)
        // Spreads the horizontal offset over 18 ticks, ignoring drag: a target 12 blocks away
        // gives 0.667 per tick, plus 0.95 upward.
        setDeltaMovement(to.x / t, 0.95, to.z / t);
        hurtMarked = true;
        leaping = true;
        leapCooldown = 160 + random.nextInt(60);
        getNavigation().stop();
        playSound(SoundEvents.RAVAGER_ROAR, 1.5f, 0.6f);
        // With leaping cleared the jump still happens and the cooldown is still spent, but no slam
        // follows.
        if (h < 0.1) leaping = false;
    }

    private void slam(ServerLevel level) {
        Vec3 c = position();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
            c.x, c.y + 0.3, c.z, 4, 1.2, 0.1, 1.2, 0);
        // 土煙
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
            c.x, c.y + 0.2, c.z, 20, 2.0, 0.2, 2.0, 0.02);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 1.6f, 0.7f);
        jp.valrotix.sandevistan.MechFx.shake(level, c, 0.7f, 10, 20);
        // The area reaches 4.5 blocks sideways and 1.5 up or down from his box.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
            getBoundingBox().inflate(4.5, 1.5, 4.5),
            e -> e != this && e.isAlive() && !(e instanceof JamesNorrisEntity));
        for (LivingEntity t : targets) {
            // Damage is 30 minus 4 per block of distance with a floor of 10: 22 at 2 blocks, and
            // 10 at 5 blocks or more.
            float dmg = (float) Math.max(10, 30 - t.distanceTo(this) * 4.0);
            if (t.hurt(damageSources().mobAttack(this), dmg)) {
                Vec3 dir = t.position().subtract(c).normalize();
                t.setDeltaMovement(dir.x * 1.2, 0.7, dir.z * 1.2);
                t.hurtMarked = true;
            }
        }
    }

    // ---- 到着宣言/MaxTac処刑要請 ----
    private void sceneTick(ServerLevel level) {
        // Runs only with an owner and before MaxTac is called, once every 10 ticks.
        if (owner == null || maxTacCalled) return;
        if (tickCount % 10 != 0) return;
        ServerPlayer op = level.getServer().getPlayerList().getPlayer(owner);
        // 到着宣言(一度だけ)
        if (op != null && !announced && op.level() == level && op.distanceTo(this) < 48) {
            announced = true;
            op.displayClientMessage(Component.translatable("message.sandevistan.norris.arrive")
                .withStyle(ChatFormatting.RED), false);
        }
        // NCPD全滅検知
        boolean copAlive = nearestCop(level, 64) != null;
        // While any cop is within 64 blocks nothing more happens; wipedTicks is never reset, so
        // cops showing up later only pause it.
        if (copAlive) { return; }
        if (wipedTicks < 0) {
            wipedTicks = 0;
            if (op != null && op.level() == level && op.distanceTo(this) < 96)
                op.displayClientMessage(Component.translatable("message.sandevistan.norris.wiped")
                    .withStyle(ChatFormatting.DARK_RED), false);
        }
        // It passes 1200 on the 121st check with no cops, about 60 seconds.
        wipedTicks += 10;
        boolean playerNear = op != null && op.level() == level && op.distanceTo(this) < 40;
        // MaxTac is called at once if the owner is within 40 blocks, otherwise after that wait.
        if (playerNear || wipedTicks > 20 * 60) {
            maxTacCalled = true;
            jp.valrotix.sandevistan.MaxTacDispatch.dispatch(level, blockPosition(), owner);
            if (op != null)
                op.displayClientMessage(Component.translatable("message.sandevistan.norris.maxtac")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        }
    }

    // ---- 義体: 被弾→回避 ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Fall and in-wall damage are ignored completely.
        if (source.is(DamageTypes.FALL) || source.is(DamageTypes.IN_WALL)) return false;
        Entity attacker = source.getEntity();
        // 展開中は遠方からの被弾を50%で横に回避(ダメージ無効)
        if (sandevistan() && attacker != null && !level().isClientSide
            && distanceToSqr(attacker) > 16 && random.nextFloat() < 0.5f) {
            Vec3 side = attacker.position().subtract(position()).normalize();
            boolean left = random.nextBoolean();
            // Velocity at right angles to the attacker's direction, left or right at random, plus
            // a 0.2 hop; returning false cancels the damage.
            setDeltaMovement(-side.z * 1.1 * (left ? 1 : -1), 0.2, side.x * 1.1 * (left ? 1 : -1));
            hurtMarked = true;
            if (level() instanceof ServerLevel sl)
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 1.2, getZ(), 8, 0.3, 0.6, 0.3, 0.05);
            return false;
        }
        // NCPD(MaxTac除く)からの被弾は軽減
        if (attacker instanceof NcpdEntity && !(attacker instanceof MaxTacEntity)) amount *= 0.3f;
        return super.hurt(source, amount);
    }

    /**
     * Fall damage is turned off here as well as in hurt.
     */
    public boolean causeFallDamage(float d, float p, DamageSource s) { return false; }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHitIn) {
        super.dropCustomDeathLoot(level, source, recentlyHitIn);
        // Apogeeサンデヴィスタン(登録されていれば)+金インゴット
        var part = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "david_apogee_sandevistan"));
        // The part drops only when that item id is registered; gold always drops, 6 to 11 ingots.
        if (part != net.minecraft.world.item.Items.AIR)
            spawnAtLocation(new ItemStack(part));
        spawnAtLocation(new ItemStack(Items.GOLD_INGOT, 6 + random.nextInt(6)));
    }

    /** 死亡時と同じドロップを手動で出す。 */
    public void knockoutLoot() {
        // Runs the same drop code with a generic damage source and does not kill the mob.
        if (level() instanceof ServerLevel sl) dropCustomDeathLoot(sl, damageSources().generic(), true);
    }

    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown to players for as long as they see the entity.
        boss.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        boss.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("NorrisOwner", owner);
        tag.putBoolean("MaxTacCalled", maxTacCalled);
        // Saves the heavy phase so a reload keeps the two-gun phase; the periodic equipGuns call
        // then fixes the held guns.
        tag.putBoolean("DualWield", dualWield());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("NorrisOwner")) owner = tag.getUUID("NorrisOwner");
        maxTacCalled = tag.getBoolean("MaxTacCalled");
        // Sets the synced flag directly so clients get the restored phase.
        entityData.set(DUAL, tag.getBoolean("DualWield"));
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
}
