/*
 * Defines a boss mob that hunts the nearest cyberpsycho, locks onto whoever hurts it, and cycles a
 * timed Sandevistan burst of projectile dodging and repositioning. Each server AI tick does these
 * steps in order: pick a target (a cyberpsycho scan, then the 600-tick retaliation lock), refresh
 * a cached incoming-projectile threat, run the burst and its 60-tick follow-up strike, then handle
 * activation, ranged fire and the boss bar. The burst state reaches clients through one synched
 * boolean. Damage cancellation and alliance decisions are settled by the nonzero results of
 * PsychoFrenzy calls.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public final class MaxTacEntity extends NcpdEntity {
    private static final EntityDataAccessor<Boolean> SANDEVISTAN_ACTIVE =
            SynchedEntityData.defineId(MaxTacEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The bar's progress and viewer list are only changed from customServerAiStep and the
     * seen-by-player hooks below.
     */
    private final ServerBossEvent boss =
            new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Remaining ticks of the active burst; SANDEVISTAN_ACTIVE is true exactly while this counts
     * down from 40.
     */
    private int sandeTicks;
    private int sandeCooldown;
    private int rangedCooldown;
    private int postSandevistanAttackTicks;

    private LivingEntity retaliationTarget;
    private int retaliationTicks;

    private CyberpsychoEntity cyberpsychoTarget;
    private int cyberpsychoScanCooldown;

    private Projectile cachedProjectileThreat;

    public MaxTacEntity(EntityType<? extends MaxTacEntity> type, Level level) {
        super(type, level);
        // Zero means killing it drops no experience.
        this.xpReward = 0;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SANDEVISTAN_ACTIVE, false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 200.0D)
                .add(Attributes.ATTACK_DAMAGE, 110.0D)
                .add(Attributes.ARMOR, 100.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.36D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.70D);
    }

    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25D, true));

        // Constructor arguments are a random check interval of 10, line of sight required and
        // reachability not required; the predicate keeps AdamSmasherEntity out, as
        // isValidCyberpsychoTarget does.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this,
                CyberpsychoEntity.class,
                10,
                true,
                false,
                target -> !(target instanceof AdamSmasherEntity)
        ));
    }

    protected void customServerAiStep() {
        super.customServerAiStep();

        if (!(this.level() instanceof ServerLevel sl)) return;

        // Rescans every 20 ticks, or at once when the held cyberpsycho dies, leaves or goes out of
        // range. If none is found, best stays null, and the null target fails validation, so the
        // scan repeats every tick until one appears.
        if (--this.cyberpsychoScanCooldown <= 0 || !isValidCyberpsychoTarget(this.cyberpsychoTarget)) {
            this.cyberpsychoScanCooldown = 20;
            CyberpsychoEntity best = null;
            double bestDist = Double.MAX_VALUE;

            // The inflated box is a cube, so its corners reach past 96 blocks; the predicate's
            // squared-distance check trims those back to a true 96-block sphere.
            for (CyberpsychoEntity p : sl.getEntitiesOfClass(
                    CyberpsychoEntity.class,
                    this.getBoundingBox().inflate(96.0D),
                    this::isValidCyberpsychoTarget
            )) {
                double d = this.distanceToSqr(p);
                if (d < bestDist) {
                    bestDist = d;
                    best = p;
                }
            }

            this.cyberpsychoTarget = best;
        }

        // A valid cyberpsycho refreshes the lock to 600 every tick, so it outranks any attacker
        // recorded by hurt.
        if (isValidCyberpsychoTarget(this.cyberpsychoTarget)) {
            this.retaliationTarget = this.cyberpsychoTarget;
            this.retaliationTicks = 600;
            this.setTarget(this.cyberpsychoTarget);
        }

        if (this.retaliationTarget != null) {
            // Post-decrement means a fresh 600 survives 600 checks and is cleared on the 601st; a
            // target that dies, turns allied or moves beyond 96 blocks is dropped sooner.
            if (this.retaliationTicks-- <= 0
                    || !this.retaliationTarget.isAlive()
                    || this.retaliationTarget.isRemoved()
                    || this.isAlliedTo(this.retaliationTarget)
                    || this.distanceToSqr(this.retaliationTarget) > 96.0D * 96.0D) {
                this.retaliationTarget = null;
                this.retaliationTicks = 0;
            } else {
                this.setTarget(this.retaliationTarget);
            }
        }

        LivingEntity target = this.getTarget();

        if (this.sandeCooldown > 0) {
            this.sandeCooldown--;
        }

        Projectile threat = refreshProjectileThreat();

        if (this.sandeTicks > 0) {
            this.sandeTicks--;

            if (threat != null) {
                SandevistanCombatUtil.dodgeProjectile(this, threat, 1.15);
            } else if (target != null && target.isAlive()) {
                double d = this.distanceToSqr(target);
                // Repositions only every fourth tick. Inside 8 blocks it backs off, beyond 14 it
                // closes in, and in the 8–14 band it holds position.
                if ((this.tickCount & 3) == 0) {
                    if (d < 8.0D * 8.0D) {
                        SandevistanCombatUtil.openRange(this, target, 2.1D, 9.0D);
                    } else if (d > 14.0D * 14.0D) {
                        SandevistanCombatUtil.closeGap(this, target, 2.1D);
                    }
                }
            }

            // The burst's last tick arms a 60-tick follow-up window. Activation set the cooldown
            // to 100, so with 40 burst ticks plus 60 window ticks, the window ends just as the
            // next burst becomes possible.
            if (this.sandeTicks == 0) {
                this.entityData.set(SANDEVISTAN_ACTIVE, false);
                this.postSandevistanAttackTicks = 60;
            }
        }

        if (this.postSandevistanAttackTicks > 0) {
            this.postSandevistanAttackTicks--;

            // A landed melee hit or shot closes the window early; otherwise it keeps trying each
            // tick until the 60 ticks run out.
            if (tryPostSandevistanAttack(sl, target)) {
                this.postSandevistanAttackTicks = 0;
            }
        }

        if (target != null && target.isAlive()) {
            double d = this.distanceToSqr(target);

            // Squared thresholds: beyond 14 blocks (196) or inside 8 blocks (64) counts as a
            // tactical reason to burst.
            boolean tactical = d > 14.0D * 14.0D || d < 8.0D * 8.0D;
            // Guarantees a burst chance every 100 ticks even at a comfortable range.
            boolean periodic = this.tickCount % 100 == 0;

            if (this.sandeTicks <= 0 && this.sandeCooldown <= 0 && (threat != null || tactical || periodic)) {
                activateSandevistan();
                if (threat != null) {
                    SandevistanCombatUtil.dodgeProjectile(this, threat, 1.15);
                }
            }

            // The cooldown only counts down while a live target exists. Shots need a range between
            // 8 and 96 blocks and line of sight, then wait 38 ticks.
            if (--this.rangedCooldown <= 0 && d > 8.0D * 8.0D && d < 96.0D * 96.0D && this.hasLineOfSight(target)) {
                this.rangedCooldown = 38;
                fire(sl, target, 12.0F);
            }
        } else if (threat != null && this.sandeTicks <= 0 && this.sandeCooldown <= 0) {
            activateSandevistan();
            SandevistanCombatUtil.dodgeProjectile(this, threat, 1.15);
        }

        if (this.tickCount % 4 == 0) {
            this.boss.setProgress(this.getHealth() / this.getMaxHealth());
        }

        // Players within 32 blocks join the bar and all others in the level leave it, checked
        // every 10 ticks.
        if (this.tickCount % 10 == 0) {
            for (ServerPlayer p : sl.players()) {
                if (p.distanceToSqr(this) <= 32.0D * 32.0D) {
                    this.boss.addPlayer(p);
                } else {
                    this.boss.removePlayer(p);
                }
            }
        }
    }

    /**
     * Returns true only when it struck or fired. Melee needs 4 blocks or less; otherwise it shoots
     * at up to 96 blocks with line of sight and restarts the ranged cooldown so the main loop does
     * not fire again at once.
     */
    private boolean tryPostSandevistanAttack(ServerLevel sl, LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved() || this.isAlliedTo(target)) {
            return false;
        }

        double d = this.distanceToSqr(target);
        this.getLookControl().setLookAt(target, 360.0F, 360.0F);

        if (d <= 4.0D * 4.0D) {
            this.getNavigation().stop();
            this.doHurtTarget(target);
            return true;
        }

        if (d <= 96.0D * 96.0D && this.hasLineOfSight(target)) {
            this.getNavigation().stop();
            fire(sl, target, 12.0F);
            this.rangedCooldown = 38;
            return true;
        }

        // Out of reach or sight, it dashes closer and reports failure so the window stays open.
        SandevistanCombatUtil.closeGap(this, target, 2.1D);
        return false;
    }

    private Projectile refreshProjectileThreat() {
        // Full scan every other tick, staggered by entity id; in between only drop a stale cached threat.
        if (((this.tickCount + this.getId()) & 1) == 0) {
            this.cachedProjectileThreat = SandevistanCombatUtil.findIncomingProjectile(this, 12.0D);
        } else if (this.cachedProjectileThreat != null
                && (!this.cachedProjectileThreat.isAlive()
                || this.cachedProjectileThreat.isRemoved()
                || this.distanceToSqr(this.cachedProjectileThreat) > 16.0D * 16.0D)) {
            this.cachedProjectileThreat = null;
        }

        return this.cachedProjectileThreat;
    }

    private void activateSandevistan() {
        this.sandeTicks = 40;
        this.sandeCooldown = 100;
        this.entityData.set(SANDEVISTAN_ACTIVE, true);
    }

    private boolean isValidCyberpsychoTarget(CyberpsychoEntity e) {
        return e != null
                && e.isAlive()
                && !e.isRemoved()
                && !(e instanceof AdamSmasherEntity)
                && !this.isAlliedTo(e)
                && this.distanceToSqr(e) <= 96.0D * 96.0D;
    }

    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();

        // Two separate PsychoFrenzy checks, each given a flag for the attacker's class; either
        // nonzero result cancels the damage before the base class sees it.
        if (PsychoFrenzy.mask(attacker instanceof NcpdEntity ? 1 : 0, this, source) != 0) {
            return false;
        }

        if (PsychoFrenzy.mask(attacker instanceof MaxTacEntity ? 1 : 0, this, source) != 0) {
            return false;
        }

        boolean hurt = super.hurt(source, amount);

        // Only damage that actually landed starts retaliation, and allies are never locked onto.
        if (hurt && attacker instanceof LivingEntity living && living.isAlive() && !this.isAlliedTo(living)) {
            this.retaliationTarget = living;
            this.retaliationTicks = 600;
            this.setTarget(living);
        }

        return hurt;
    }

    public boolean isAlliedTo(Entity other) {
        // The class-based verdict is passed as 1 or 0, and the returned value alone decides the
        // alliance; every other check here that excludes allies depends on this.
        return PsychoFrenzy.ally(
                other instanceof NcpdEntity
                        || other instanceof MaxTacEntity
                        || super.isAlliedTo(other)
                        ? 1
                        : 0,
                this,
                other
        ) != 0;
    }

    public boolean isSandevistanActive() {
        return this.entityData.get(SANDEVISTAN_ACTIVE);
    }

    protected boolean callsReinforcements() {
        return false;
    }

    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Applies the same 32-block rule as the periodic sweep, so a player who comes into view
        // sees the bar without waiting for the 10-tick refresh.
        if (player.distanceToSqr(this) <= 32.0D * 32.0D) this.boss.addPlayer(player);
    }

    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.boss.removePlayer(player);
    }

    /**
     * Nothing extra is written, so timers, locks and the cached threat start empty after a reload.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
