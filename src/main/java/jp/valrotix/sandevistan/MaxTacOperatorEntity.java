/*
 * Runs a hostile boss mob with four fighting roles, chosen by a synchronized integer. Each server
 * tick, customServerAiStep updates the shared boss bar and first finishes any landing drop. It
 * then resolves the target, preferring a nearby James Norris, then the offender player, then
 * whatever the goal selectors picked, and hands control to one role method. The role methods set
 * the shared cooldown and special timers, which the step counts down after the role method
 * returns. Role and offender are written to save data, and setRole re-equips the weapon and
 * renames the boss bar whenever the role changes.
 */
package jp.valrotix.sandevistan;

import java.util.List;
import java.util.UUID;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;
import jp.valrotix.sandevistan.norris.JamesNorrisEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Max-Tac operatives — four sub-types, all carrying the Max-Tac boss bar.
 * Each type is its own fight:
 *  0 Mantis    fast, dodges projectiles under sandevistan, leap and blade slashes
 *  1 Netrunner holds range, monowire lash + quickhacks (slowness/blindness/damage)
 *  2 Assault   strafing gunner (aias)
 *  3 Sniper    stays back, laser sight charge before the shot (tsunami nekomata)
 */
public class MaxTacOperatorEntity extends Monster {

    /**
     * Role ids. setRole wraps any int into 0..3, and the role switches send unknown values to the
     * mantis branch.
     */
    public static final int MANTIS = 0, NETRUNNER = 1, ASSAULT = 2, SNIPER = 3;

    /**
     * Synced so clients can read role(). It starts as MANTIS until setRole runs.
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(MaxTacOperatorEntity.class, EntityDataSerializers.INT);
    /**
     * True only while the mantis sandevistan burst runs. hurt() reads it to allow the projectile
     * dodge.
     */
    private static final EntityDataAccessor<Boolean> SANDE =
            SynchedEntityData.defineId(MaxTacOperatorEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Id of the transient speed modifier. The id lets mantis() check for it before adding it and
     * remove it exactly when the burst ends.
     */
    private static final ResourceLocation SANDE_SPEED =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "maxtac_sandevistan");

    /**
     * One bar shared by every player tracking this entity. setRole replaces its name and each AI
     * step sets its progress.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.literal("MAX-TAC"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Null = attacks any player or cyberpsycho; else hunts only this player. */
    private UUID offender;
    /**
     * Consecutive ticks the offender has been missing. It resets to zero whenever the offender is
     * found, and past 100 the operator is discarded.
     */
    private int noOffenderTicks;
    /**
     * While set, the AI step does nothing but wait for ground or water contact.
     */
    private boolean dropping;

    /**
     * Both timers drop by one at the end of each AI step that reaches a role method, and attacks
     * start only at zero.
     */
    private int cooldown = 20;  // base attack timer
    private int special = 60;  // quickhack / leap timer
    private int burst, burstDelay; // gunner burst
    private int aim;         // sniper laser charge
    /**
     * sandeCooldown is decremented only inside mantis(), so other roles never touch it.
     */
    private int sandeTicks, sandeCooldown = 40;
    private int combo, strafe;
    /**
     * Game time of the previous monowire lash, used to decide whether the 3-hit combo continues or
     * restarts.
     */
    private long lastLash;
    private boolean strafeLeft, leftHand;
    /**
     * Window of ticks after a leap during which body contact triggers the stab.
     */
    private int leapTicks;

    public MaxTacOperatorEntity(EntityType<? extends MaxTacOperatorEntity> type, Level level) {
        super(type, level);
        this.xpReward = 80;
        // Combined with removeWhenFarAway returning false, this keeps the operator from despawning
        // on its own.
        this.setPersistenceRequired();
    }

    /**
     * The shown attacks pass their own damage amounts, so ATTACK_DAMAGE here is not what sets
     * their hits.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.ARMOR, 100.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 60.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 96.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, MANTIS);
        builder.define(SANDE, false);
    }

    public int role() { return this.entityData.get(ROLE); }

    public boolean sandevistan() { return this.entityData.get(SANDE); }

    /**
     * The role is wrapped with floorMod before use, so -1 becomes SNIPER and 5 becomes NETRUNNER.
     * The switches then read the stored value, not the raw argument.
     */
    public void setRole(int role) {
        this.entityData.set(ROLE, Math.floorMod(role, 4));
        Item held = switch (role()) {
            case NETRUNNER -> Items.AIR;
            case ASSAULT -> item("aias");
            case SNIPER -> item("tsunami_nekomata");
            default -> Items.AIR; // mantis fights with bare hands
        };
        // Air maps to an empty stack, so netrunner and mantis hold nothing. A drop chance of 0
        // keeps the weapon from dropping on death.
        this.setItemSlot(EquipmentSlot.MAINHAND,
                held == Items.AIR ? ItemStack.EMPTY : new ItemStack(held));
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        // For example, role 3 gives the key entity.sandevistan.maxtac_operator.sniper. The name is
        // hidden above the head but shown on the boss bar.
        Component name = Component.translatable("entity.sandevistan.maxtac_operator." + roleKey(role()));
        this.setCustomName(name);
        this.setCustomNameVisible(false);
        this.boss.setName(name);
    }

    public static String roleKey(int role) {
        return switch (role) {
            case NETRUNNER -> "netrunner";
            case ASSAULT -> "assault";
            case SNIPER -> "sniper";
            default -> "mantis";
        };
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", path));
    }

    /** The player this operator hunts, or null. */
    public UUID offender() { return this.offender; }
    /**
     * Null means the operator targets any player. A UUID restricts player targeting to that one
     * player.
     */
    public void setOffender(UUID offender) { this.offender = offender; }

    /** Combat drop: fall to the ground, then land with an impact and screen shake. */
    public void setDropping() { this.dropping = true; }

    @Override
    protected void registerGoals() {
        // Floating has the highest priority so the mob swims instead of sinking during any other
        // goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 24.0f));
        // Retaliates against whatever hurt it. The class argument makes damage from other
        // operators not count as a reason to retaliate.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, MaxTacOperatorEntity.class));
        // Target goals run every 10 ticks on average and need line of sight. The predicate narrows
        // player targets to the offender once one is set.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                target -> offender == null || target.getUUID().equals(offender)));
        // Cyberpsychos are valid targets, except AdamSmasherEntity, which this filter excludes.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, CyberpsychoEntity.class, 10, true, false,
                target -> !(target instanceof AdamSmasherEntity)));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType type, SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, type, data);
        // Only spawn eggs and commands roll a random role. Other spawn types keep the role already
        // set, which is MANTIS by default.
        if (type == MobSpawnType.SPAWN_EGG || type == MobSpawnType.COMMAND) {
            setRole(this.random.nextInt(4));
        }
        return data;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar appears to players who start tracking the entity and is removed when they
        // stop.
        this.boss.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.boss.removePlayer(player);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // The built-in ally test, extended to operators, NCPD and Max-Tac, becomes a 1/0 flag.
        // That flag is passed with both entities to PsychoFrenzy.ally, and the operator counts as
        // allied only if the result is nonzero.
        return PsychoFrenzy.ally(other instanceof MaxTacOperatorEntity || other instanceof NcpdEntity
                || other instanceof MaxTacEntity || super.isAlliedTo(other) ? 1 : 0, this, other) != 0;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Each attacker type is checked separately through PsychoFrenzy.mask. The first nonzero
        // result rejects the damage outright.
        if (PsychoFrenzy.mask(attacker instanceof MaxTacOperatorEntity ? 1 : 0, this, source) != 0
                || PsychoFrenzy.mask(attacker instanceof NcpdEntity ? 1 : 0, this, source) != 0
                || PsychoFrenzy.mask(attacker instanceof MaxTacEntity ? 1 : 0, this, source) != 0) {
            return false; // friendly fire is ignored
        }
        // The dodge needs the sandevistan flag, a 35% roll, and a direct entity that differs from
        // the causing entity, as with a projectile and its shooter.
        if (sandevistan() && this.random.nextFloat() < 0.35F && source.getDirectEntity() != null
                && source.getDirectEntity() != source.getEntity()) {
            dodge(); // the blur buys a clean sidestep on projectiles
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false; // combat drops land clean
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Progress is the health fraction, so 100 of 200 health shows a half bar. It is updated
        // before the server check.
        this.boss.setProgress(this.getHealth() / this.getMaxHealth());
        if (!(this.level() instanceof ServerLevel server)) return;

        // Combat drop: ride down to the street, shake the pavement, land and fight.
        if (this.dropping) {
            // Returning every tick while dropping means no role AI runs and no timers count down
            // until the landing.
            if (this.onGround() || this.isInWater()) {
                this.dropping = false;
                MechFx.impact(server, this.position(), 2.2, new Vector3f(1.0f, 0.15f, 0.15f), false);
                MechFx.shake(server, this.position(), 0.6f, 8, 18.0);
                playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.4f);
                playSound(SoundEvents.IRON_GOLEM_DAMAGE, 1.0f, 0.6f);
            }
            return;
        }

        net.minecraft.server.MinecraftServer mcServer = server.getServer();
        // The player list lookup yields null when the offender is not online, which counts as
        // missing below.
        ServerPlayer offenderPlayer = this.offender == null ? null : mcServer.getPlayerList().getPlayer(this.offender);
        if (this.offender != null) {
            // Offender gone for 5 seconds: vanish in a puff of smoke.
            if (offenderPlayer == null || !offenderPlayer.isAlive() || offenderPlayer.level() != this.level()) {
                if (++this.noOffenderTicks > 100) {
                    server.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 1.0, this.getZ(),
                            20, 0.4, 0.8, 0.4, 0.05);
                    this.discard();
                }
                return;
            }
            this.noOffenderTicks = 0;
            // A nearby James Norris takes priority over the offender.
            List<JamesNorrisEntity> norris = server.getEntitiesOfClass(JamesNorrisEntity.class,
                    this.getBoundingBox().inflate(48.0), LivingEntity::isAlive);
            if (!norris.isEmpty()) {
                this.setTarget(norris.get(0));
            } else if (!offenderPlayer.isCreative() && !offenderPlayer.isSpectator()) {
                this.setTarget(offenderPlayer);
            }
        }
        LivingEntity target = this.getTarget();
        // With no living target the step returns before the countdowns, so cooldown and special
        // freeze until a target exists.
        if (target == null || !target.isAlive()) return;
        this.getLookControl().setLookAt(target, 30.0f, 30.0f);
        double distance = this.distanceTo(target);
        boolean sight = this.getSensing().hasLineOfSight(target);

        switch (role()) {
            case MANTIS -> mantis(server, target, distance, sight);
            case NETRUNNER -> netrunner(server, target, distance, sight);
            // Assault tuning: it holds 12 blocks, fires 10-shot bursts 3 ticks apart, and deals
            // base damage 10 at accuracy 0.8.
            case ASSAULT -> gunner(server, target, distance, sight,
                    12.0, 10, 3, 10.0f, 0.8, GunSounds.AIAS_FIRE, new Vector3f(1.0f, 0.7f, 0.25f));
            default -> sniper(server, target, distance, sight);
        }

        if (this.special > 0) this.special--;
        if (this.cooldown > 0) this.cooldown--;
    }

    /** Ranged brains stand off and strafe; close in when they lose sight. */
    private void keepRange(LivingEntity target, double distance, boolean sight, double preferred) {
        // The operator closes in at speed 1.15 when sight is lost or the target is more than 4
        // blocks past the preferred range, for example beyond 26 blocks for the sniper.
        if (!sight || distance > preferred + 4.0) {
            this.getNavigation().moveTo(target, 1.15);
            return;
        }
        this.getNavigation().stop();
        // strafe starts at 0, so the first call picks a side immediately. After that the side is
        // re-rolled every 20 to 49 ticks.
        if (--this.strafe <= 0) {
            this.strafe = 20 + this.random.nextInt(30);
            this.strafeLeft = this.random.nextBoolean();
        }
        // The forward value of -0.6 backs away only inside half the preferred range, for example
        // under 2.25 blocks for the netrunner. Otherwise it strafes sideways in place.
        this.getMoveControl().strafe(distance < preferred * 0.5 ? -0.6f : 0.0f, this.strafeLeft ? 0.5f : -0.5f);
    }

    private void dodge() {
        // Crossing the look direction with straight up gives a horizontal vector perpendicular to
        // the facing. The operator is pushed 1.1 along it to a random side.
        Vec3 side = this.getLookAngle().cross(new Vec3(0, 1, 0)).normalize()
                .scale(this.random.nextBoolean() ? 1.1 : -1.1);
        this.setDeltaMovement(side.x, 0.25, side.z);
        // hurtMarked makes the new velocity sync to clients so the sidestep is visible.
        this.hurtMarked = true;
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(new DustParticleOptions(new Vector3f(0.3f, 1.0f, 0.4f), 1.4f),
                    this.getX(), this.getY() + 1.0, this.getZ(), 12, 0.3, 0.6, 0.3, 0);
        }
    }

    private void mantis(ServerLevel level, LivingEntity target, double distance, boolean sight) {
        if (this.sandeCooldown > 0) this.sandeCooldown--;
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);

        if (this.sandeTicks > 0) { // sandevistan active: speed boost and colour trail
            this.sandeTicks--;
            // The trail colour cycles every 24 ticks: green for ticks 0-7, yellow for 8-15 and red
            // for 16-23 of each cycle.
            float hue = (this.tickCount % 24) / 24.0f;
            Vector3f timeFx = hue < 0.33f ? new Vector3f(0.3f, 1.0f, 0.4f)
                    : hue < 0.66f ? new Vector3f(1.0f, 0.9f, 0.2f)
                    : new Vector3f(1.0f, 0.25f, 0.3f);
            for (int i = 0; i < 3; i++) {
                // Particles spawn at the previous-tick position, so the trail lags behind the
                // body.
                level.sendParticles(new DustParticleOptions(timeFx, 1.6f),
                        this.xo, this.yo + 0.3 + i * 0.6, this.zo, 2, 0.15, 0.2, 0.15, 0);
            }
            // The burst lasts 60 ticks. It is followed by a 140-tick cooldown before the next one,
            // while the first burst can start after the initial 40.
            if (this.sandeTicks == 0) {
                this.entityData.set(SANDE, false);
                if (speed != null) speed.removeModifier(SANDE_SPEED);
                this.sandeCooldown = 140;
            }
        } else if (this.sandeCooldown == 0 && sight && distance < 20.0) {
            this.sandeTicks = 60;
            this.entityData.set(SANDE, true);
            if (speed != null && speed.getModifier(SANDE_SPEED) == null) {
                // ADD_MULTIPLIED_TOTAL with 1.2 multiplies speed by 2.2, so the base 0.33 becomes
                // 0.726. The getModifier check avoids applying the same id twice.
                speed.addTransientModifier(new AttributeModifier(SANDE_SPEED, 1.2,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            this.playSound(SoundEvents.BEACON_ACTIVATE, 1.0f, 1.8f);
        }

        if (this.leapTicks > 0) {
            this.leapTicks--;
            // Any contact within 1.2 blocks during the leap window lands one stab and closes the
            // window. Resetting invulnerableTime lets the hit land even right after another one.
            if (this.getBoundingBox().inflate(1.2).intersects(target.getBoundingBox())) {
                this.leapTicks = 0;
                this.swing(InteractionHand.MAIN_HAND);
                this.swing(InteractionHand.OFF_HAND);
                target.invulnerableTime = 0;
                target.hurt(this.damageSources().mobAttack(this), 45.0f * 5.0f);
                level.sendParticles(GunRegistry.BLOOD_DROP, target.getX(), target.getY() + 1.0, target.getZ(),
                        25, 0.3, 0.4, 0.3, 0.12);
                this.playSound(GunSounds.MANTIS_STAB, 1.2f, 0.9f);
            }
        } else if (this.special == 0 && distance > 4.0 && distance < 13.0 && sight && this.onGround()) {
            Vec3 leap = target.position().subtract(this.position());
            // Horizontal launch speed is min(2.2, 0.5 + 0.13 × distance). A target at 10 blocks
            // gives 1.8, and at 13 it would be 2.19. The 0.42 upward part adds a hop.
            this.setDeltaMovement(new Vec3(leap.x, 0, leap.z).normalize()
                    .scale(Math.min(2.2, 0.5 + distance * 0.13)).add(0, 0.42, 0));
            this.hurtMarked = true;
            this.leapTicks = 30;
            this.special = 90;
            this.playSound(GunSounds.MANTIS_DEPLOY, 1.0f, 0.9f);
        }

        // The navigation speed factor drops to 1.0 during sandevistan because the attribute
        // modifier already supplies the boost.
        this.getNavigation().moveTo(target, this.sandeTicks > 0 ? 1.0 : 1.3);
        // Slashes alternate hands each hit. Blood and sweep particles appear only when hurt
        // reports the damage applied.
        if (distance < 3.2 && this.cooldown == 0) {
            this.leftHand = !this.leftHand;
            this.swing(this.leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), 30.0f * 5.0f)) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 1.0, target.getZ(),
                        1, 0, 0, 0, 0);
                level.sendParticles(GunRegistry.BLOOD_DROP, target.getX(), target.getY() + 1.0, target.getZ(),
                        8, 0.2, 0.3, 0.2, 0.05);
            }
            this.playSound(GunSounds.MANTIS_SLASH, 1.0f, this.leftHand ? 1.1f : 1.0f);
            // Sandevistan shortens the gap between slashes from 10 ticks to 6.
            this.cooldown = this.sandeTicks > 0 ? 6 : 10;
        }
    }

    private void netrunner(ServerLevel level, LivingEntity target, double distance, boolean sight) {
        keepRange(target, distance, sight, 4.5);

        // Monowire lash — 3-hit combo, sometimes swapped for another move.
        if (distance < 6.2 && sight && this.cooldown == 0) {
            long now = level.getGameTime();
            // More than 40 ticks since the last lash restarts the combo at 0. Otherwise it
            // advances 0, 1, 2, then back to 0.
            this.combo = now - this.lastLash > 40 ? 0 : (this.combo + 1) % 3;
            this.lastLash = now;
            // Combo steps 0 and 1 have a 35% chance to be replaced by move 3 or 4. Step 2 always
            // runs as move 2.
            int id = this.combo < 2 && this.random.nextFloat() < 0.35F
                    ? 3 + this.random.nextInt(2) : this.combo;
            this.swing(InteractionHand.MAIN_HAND);
            // Move 2 is passed 180 instead of 110 and costs a 24-tick cooldown instead of 12. The
            // 6.2 reach matches the trigger distance above.
            MonowireLogic.slash(this, id, target, id == 2 ? 180.0f : 110.0f,
                    6.2, this.damageSources().mobAttack(this));
            this.cooldown = id == 2 ? 24 : 12;
        }

        // Quickhack: a glowing datapath hits you; something nasty follows.
        if (this.special == 0 && sight && distance < 28.0) {
            // The next quickhack waits 160 to 219 ticks.
            this.special = 160 + this.random.nextInt(60);
            Vec3 from = this.getEyePosition();
            Vec3 to = target.getEyePosition();
            // The datapath is 20 evenly spaced particles from the operator's eyes to the target's
            // eyes.
            for (int i = 1; i <= 20; i++) {
                Vec3 p = from.lerp(to, i / 20.0);
                level.sendParticles(new DustParticleOptions(new Vector3f(0.1f, 0.9f, 1.0f), 0.7f),
                        p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
            switch (this.random.nextInt(3)) {
                // Slowness uses amplifier 2 (level III) for 80 ticks. Blindness lasts 60 ticks,
                // and the third option deals 270 magic damage.
                case 0 -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2));
                case 1 -> target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                default -> {
                    target.invulnerableTime = 0;
                    target.hurt(this.damageSources().magic(), 54.0f * 5.0f);
                }
            }
            this.playSound(SoundEvents.BEACON_DEACTIVATE, 1.0f, 1.8f);
            if (target instanceof ServerPlayer player) {
                // The true flag sends the message to the action bar instead of the chat.
                player.displayClientMessage(Component.translatable("message.sandevistan.maxtac.quickhack"), true);
            }
        }
    }

    private void gunner(ServerLevel level, LivingEntity target, double distance, boolean sight,
                        double preferred, int burstMax, int shotInterval, float damage, double accuracy,
                        SoundEvent sound, Vector3f fx) {
        keepRange(target, distance, sight, preferred);
        if (this.burst > 0) {
            // A new burst starts with burstDelay 0, so the first shot fires on the following tick
            // once the decrement reaches -1.
            if (--this.burstDelay <= 0) {
                shoot(level, target, damage, accuracy, sound, fx, 0.6f);
                this.burst--;
                // One extra tick of delay whenever the remaining count is a multiple of 3. With 10
                // shots and shotInterval 3, the gaps run 4,3,3,4,3,3,4,3,3.
                this.burstDelay = shotInterval + (this.burst % 3 == 0 ? 1 : 0);
                // After the last shot the gunner rests 35 to 49 ticks.
                if (this.burst == 0) this.cooldown = 35 + this.random.nextInt(15);
            }
        } else if (this.cooldown == 0 && sight && distance < 40.0) {
            this.burst = burstMax;
            this.burstDelay = 0;
        }
    }

    private void sniper(ServerLevel level, LivingEntity target, double distance, boolean sight) {
        keepRange(target, distance, sight, 22.0);
        // The 25-tick charge only counts down while sight holds.
        if (this.aim > 0) {
            if (!sight) {
                this.aim = 0; // line of sight lost: the charge starts over
                return;
            }
            this.aim--;
            if (this.aim % 2 == 0) { // the laser follows the target while it charges
                Vec3 from = this.getEyePosition();
                Vec3 to = target.getEyePosition();
                // The laser is drawn on even aim values with 1.5 particles per block, so a target
                // 20 blocks away gets 30 particles.
                int steps = (int) (from.distanceTo(to) * 1.5);
                for (int i = 1; i <= steps; i++) {
                    Vec3 p = from.lerp(to, i / (double) steps);
                    level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.05f, 0.05f), 0.35f),
                            p.x, p.y, p.z, 1, 0, 0, 0, 0);
                }
            }
            if (this.aim == 0) {
                // The shot fires on the same tick aim reaches zero. The 60 base damage becomes 300
                // inside shoot().
                shoot(level, target, 60.0f, 1.1, GunSounds.NEKOMATA_FIRE, new Vector3f(0.35f, 0.85f, 1.0f), 1.4f);
                this.cooldown = 60 + this.random.nextInt(30);
            }
        } else if (this.cooldown == 0 && sight && distance < 60.0) {
            this.aim = 25;
            this.playSound(GunSounds.NEKOMATA_CHARGE, 1.0f, 1.0f);
        }
    }

    private void shoot(ServerLevel level, LivingEntity target, float damage, double accuracy,
                       SoundEvent sound, Vector3f fx, float fxSize) {
        // The muzzle sits 0.9 blocks ahead along the look direction and 0.3 below eye level. The
        // aim point is 0.35 below the target's eyes.
        Vec3 muzzle = this.getEyePosition().add(this.getLookAngle().scale(0.9)).add(0, -0.3, 0);
        Vec3 aimPoint = target.getEyePosition().add(0, -0.35, 0);
        // Hit chance loses 0.012 per block with a floor of 0.3. The sniper's 1.1 at 25 blocks
        // gives 0.8, and the assault's 0.8 at 12 blocks gives 0.656.
        double chance = Math.max(0.3, accuracy - muzzle.distanceTo(aimPoint) * 0.012);
        boolean hit = this.random.nextDouble() < chance && this.hasLineOfSight(target);
        // A miss lands up to 1 block off horizontally and 0.7 vertically from the aim point.
        Vec3 end = hit ? aimPoint : aimPoint.add(((this.random.nextDouble() - 0.5) * 2.0),
                (this.random.nextDouble() - 0.5) * 1.4, (this.random.nextDouble() - 0.5) * 2.0);
        // At least 4 tracer particles are drawn, so very short shots still show a line.
        int steps = Math.max(4, (int) (muzzle.distanceTo(end) * 1.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = muzzle.lerp(end, i / (double) steps);
            level.sendParticles(new DustParticleOptions(fx, fxSize), p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.SMALL_FLAME, muzzle.x, muzzle.y, muzzle.z, 2, 0.02, 0.02, 0.02, 0.01);
        this.playSound(sound, 1.4f, 0.95f + this.random.nextFloat() * 0.1f);
        this.swing(InteractionHand.MAIN_HAND);
        // Damage is scaled by 5 before the hit, so the assault's 10 becomes 50. Resetting
        // invulnerableTime lets rapid burst shots each register.
        if (hit) {
            target.invulnerableTime = 0;
            EnemyGunHit.hurt(target, this.damageSources().mobAttack(this), damage * 5.0f);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The bar is cleared on both death and removal, so no player keeps a stale bar.
        this.boss.removeAllPlayers();
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        this.boss.removeAllPlayers();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The role and, only if set, the offender UUID are saved.
        tag.putInt("Role", role());
        if (this.offender != null) tag.putUUID("Offender", this.offender);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading runs setRole again, which restores the weapon, the name and the boss bar name. A
        // missing Role tag reads as 0, which is mantis.
        setRole(tag.getInt("Role"));
        // Without an Offender tag the field keeps its current value, which is null on a fresh
        // entity.
        if (tag.hasUUID("Offender")) this.offender = tag.getUUID("Offender");
    }
}
