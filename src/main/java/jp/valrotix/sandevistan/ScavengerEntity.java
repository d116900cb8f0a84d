/*
 * Defines a hostile mob that rolls one of four weapon loadouts at spawn and keeps it in synced
 * entity data and in save data. It fights through its own ranged-burst goal, or, for the
 * sword-only loadout, through the stock melee goal. setVariant normalizes the index and re-equips
 * the hands. The shot counters are entity fields that GunGoal reads and writes each tick and that
 * fireShot uses to resolve each shot. Damage and alliance checks go through PsychoFrenzy, and
 * particles, bleeding and death loot are added on top of the base Monster hooks.
 */
package jp.valrotix.sandevistan;

import java.util.EnumSet;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Filler enemy: medium HP, occasional shots in short bursts, and an off-hand
 * blade for close quarters.
 *
 * Equipment variants (finalizeSpawn picks one):
 *   0  Lexington sidearm, empty off hand
 *   1  iron sword only (no gun)
 *   2  Lexington + iron sword off hand (faster, longer bursts)
 *   3  Lexington + wooden sword off hand
 */
public class ScavengerEntity extends Monster {
    /**
     * Count of loadouts; setVariant, readAdditionalSaveData and finalizeSpawn all fold or draw
     * indices into 0..VARIANTS-1.
     */
    public static final int VARIANTS = 4;
    /**
     * Synced so clients see the same variant as the server; defineSynchedData registers it with a
     * default of 0.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(ScavengerEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks until the next burst may start. Only GunGoal counts it down, so a fresh scavenger
     * waits about 30 goal ticks before its first burst, and each finished burst resets it to
     * 30–59.
     */
    private int shotCooldown = 30;
    // Shots come in intermittent bursts rather than a stream.
    private int burst;
    /**
     * Ticks until the next shot inside the current burst; set to 0 when a burst starts, so its
     * first shot fires on the following goal tick.
     */
    private int burstDelay;

    public ScavengerEntity(EntityType<? extends ScavengerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base monster attributes plus 32 HP, 4 armor and a 36-block follow range. ATTACK_DAMAGE 6
        // applies to melee through doHurtTarget, while gunshots deal their own fixed 2.5.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 32.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 36.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
    }

    public int variant() {
        return this.entityData.get(VARIANT);
    }

    public void setVariant(int variant) {
        // floorMod keeps any int in 0..3 before equip reads it back, e.g. -1 becomes 3 and 5
        // becomes 1.
        this.entityData.set(VARIANT, Math.floorMod(variant, VARIANTS));
        equip();
    }

    /** Variant 1 (sword only) is the only one without a firearm. */
    public boolean hasGun() {
        return variant() != 1;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // GunGoal outranks melee and runs only for variants with a gun, while the melee goal below
        // refuses exactly those, so each variant has one combat goal.
        this.goalSelector.addGoal(2, new GunGoal());
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, true) {
            @Override
            public boolean canUse() {
                return !hasGun() && super.canUse();
            }
        });
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Being hit makes it target the attacker, and through setAlertOthers nearby scavengers do
        // too.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, ScavengerEntity.class).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Villager.class, true));
    }

    /**
     * Looks the item up by id; the item registry yields Items.AIR for an unknown id, which callers
     * test to skip the drop or substitute another item.
     */
    private static Item item(String ns, String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(ns, name));
    }

    /** Swap the carried weapons to the variant. */
    private void equip() {
        Item lexington = item("sandevistan", "lexington");
        // Every variant except 1 carries the sidearm, falling back to a crossbow when that item is
        // not registered.
        ItemStack main = switch (variant()) {
            case 1 -> new ItemStack(Items.IRON_SWORD);
            default -> lexington == Items.AIR ? new ItemStack(Items.CROSSBOW)
                    : new ItemStack(lexington);
        };
        ItemStack off = switch (variant()) {
            case 2 -> new ItemStack(Items.IRON_SWORD);
            case 3 -> new ItemStack(Items.WOODEN_SWORD);
            default -> ItemStack.EMPTY;
        };
        this.setItemSlot(EquipmentSlot.MAINHAND, main);
        this.setItemSlot(EquipmentSlot.OFFHAND, off);
        // Zero drop chance keeps the loadout out of death drops; loot comes only from
        // dropCustomDeathLoot.
        this.setDropChance(EquipmentSlot.MAINHAND, 0f);
        this.setDropChance(EquipmentSlot.OFFHAND, 0f);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // The variant is rolled after the base spawn setup, so equip sets the hand slots after
        // anything super did.
        setVariant(this.random.nextInt(VARIANTS));
        return result;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("ScavVariant", variant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Unlike setVariant this does not call equip, so held items are not rebuilt here; a
        // missing key reads as 0, giving variant 0.
        this.entityData.set(VARIANT, Math.floorMod(compound.getInt("ScavVariant"), VARIANTS));
    }

    // --- side effects & juice ---

    @Override
    public void aiStep() {
        super.aiStep();
        // Comparing tickCount with the entity id modulo 37 fires once every 37 ticks per
        // scavenger, and different ids land on different ticks, so a group doesn't spark in sync.
        if (this.level() instanceof ServerLevel level
                && this.tickCount % 37 == (this.getId() % 37)) {
            // Neon circuitry: a spark or two and the odd burning drip.
            Vec3 p = this.position()
                    .add((random.nextDouble() - 0.5) * 0.6, 0.6 + random.nextDouble() * 1.0,
                            (random.nextDouble() - 0.5) * 0.6);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                    3, 0.05, 0.05, 0.05, 0.08);
            if (random.nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.DRIPPING_DRIPSTONE_LAVA, p.x, p.y, p.z,
                        1, 0, 0, 0, 0);
            }
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // The extras apply only on a hit that landed, on a living target, on the server.
        if (hit && target instanceof LivingEntity living && this.level() instanceof ServerLevel level) {
            level.sendParticles(GunRegistry.BLOOD_DROP, living.getX(), living.getY() + 1,
                    living.getZ(), 8, 0.2, 0.3, 0.2, 0.05);
            // 25% chance of 60 ticks (3 s) of bleeding at amplifier 0.
            if (random.nextFloat() < 0.25f) {
                living.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 60, 0));
            }
        }
        return hit;
    }

    // --- Psycho Frenzy ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // PsychoFrenzy.mask receives 1 when the damage came from another scavenger, else 0. Any
        // nonzero result cancels the hit before the base handling, and the method reports no
        // damage.
        if (PsychoFrenzy.mask(source.getEntity() instanceof ScavengerEntity ? 1 : 0, this, source) != 0) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // The base answer is 1 for a fellow scavenger or an existing ally, else 0;
        // PsychoFrenzy.ally may change it, and a nonzero result means allied.
        return PsychoFrenzy.ally(other instanceof ScavengerEntity || super.isAlliedTo(other) ? 1 : 0, this,
                other) != 0;
    }

    // --- loot ---

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);

        // Always drops 1–4 gold nuggets. The rolls below are independent, so one death can drop
        // several extras.
        spawnAtLocation(new ItemStack(Items.GOLD_NUGGET, 1 + random.nextInt(4)));
        if (random.nextFloat() < 0.40f) spawnAtLocation(new ItemStack(Items.IRON_INGOT));
        if (random.nextFloat() < 0.15f) {
            Item ammo = item("sandevistan", "handgun_ammo");
            // Ammo (4–9) drops only if that item is registered.
            if (ammo != Items.AIR) spawnAtLocation(new ItemStack(ammo, 4 + random.nextInt(6)));
        }
        if (random.nextFloat() < 0.06f) {
            String[] mains = {"kiroshi", "reinforced_tendon", "subdermal_armor",
                    "fireproof_coating", "reflex_tuner"};
            // Each of the five tokens is equally likely, 1.2% apiece overall.
            Item tok = item("sandevistan", mains[random.nextInt(mains.length)]);
            if (tok != Items.AIR) spawnAtLocation(new ItemStack(tok));
        }
    }

    // --- shooting (AI-driven, low accuracy) ---

    /** Loose orange tracer; true when it landed (then it also bites for 2.5). */
    private boolean fireShot(LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return false;

        // The muzzle sits 0.8 blocks ahead along the look vector and 0.3 below the eyes; the aim
        // point is 0.4 below the target's eyes.
        Vec3 muzzle = this.getEyePosition().add(this.getLookAngle().scale(0.8))
                .add(0, -0.3, 0);
        Vec3 tgt = target.getEyePosition().add(0, -0.4, 0);
        // Hit chance falls 2% per block from 70%, with a floor of 15%: at 10 blocks it is 0.50,
        // and from 27.5 blocks on it stays 0.15.
        double chance = Math.max(0.15, 0.70 - muzzle.distanceTo(tgt) * 0.020);
        // aim worsens with distance; without line of sight the shot always misses
        boolean hit = random.nextDouble() < chance && this.hasLineOfSight(target);
        // a miss lands somewhere round the target
        Vec3 end = hit ? tgt : tgt.add((random.nextDouble() - 0.5) * 2.5,
                (random.nextDouble() - 0.5) * 1.8, (random.nextDouble() - 0.5) * 2.5);

        DustParticleOptions tracer = new DustParticleOptions(new Vector3f(1.0f, 0.6f, 0.3f), 0.5f);
        // About 1.5 tracer particles per block, at least 4: a 10-block shot draws 15 and a 2-block
        // one draws 4. i starts at 1, so no particle sits inside the muzzle.
        int steps = Math.max(4, (int) (muzzle.distanceTo(end) * 1.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = muzzle.lerp(end, (double) i / steps);
            level.sendParticles(tracer, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z,
                2, 0.05, 0.05, 0.05, 0.01);
        this.playSound(GunSounds.LEXINGTON_FIRE, 1.0f, 1.1f + random.nextFloat() * 0.2f);
        this.swing(InteractionHand.MAIN_HAND);

        if (hit) {
            // Clearing the hurt-immunity window lets each shot in a burst land, even one fired 2
            // ticks after the previous.
            target.invulnerableTime = 0;
            target.hurt(this.damageSources().mobAttack(this), 2.5f);
        }
        return hit;
    }

    /**
     * Only engages with a gun: strafes at a few blocks from the target and
     * fires in short bursts. Variants with an off-hand blade swing it when the
     * target gets too close.
     */
    private final class GunGoal extends Goal {
        /**
         * Ticks left in the current strafe direction; when it runs out, a new 20–49 tick span and
         * side are rolled.
         */
        private int strafe;
        private boolean left;

        GunGoal() {
            // The MOVE and LOOK flags keep the lower-priority stroll and look goals from running
            // alongside it.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = ScavengerEntity.this.getTarget();
            // Variant 1 never enters this goal; a null or dead target ends it.
            return ScavengerEntity.this.hasGun() && target != null && target.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every tick makes strafe, burstDelay and shotCooldown count real ticks.
            return true;
        }

        @Override
        public void start() {
            ScavengerEntity.this.setAggressive(true);
        }

        @Override
        public void stop() {
            ScavengerEntity.this.setAggressive(false);
        }

        @Override
        public void tick() {
            ScavengerEntity me = ScavengerEntity.this;
            LivingEntity target = me.getTarget();
            if (target == null) return;

            me.getLookControl().setLookAt(target, 30.0f, 30.0f);
            double dist = me.distanceTo(target);
            boolean sees = me.getSensing().hasLineOfSight(target);

            // Only variants 2 and 3 hold an off-hand blade; variant 0 falls through to the
            // strafing branch and backs away instead.
            if (dist < 2.4 && me.variant() >= 2) {
                // close quarters with an off-hand blade: it swings instead of moving
                me.getNavigation().stop();
                // Strikes at most once every 14 ticks, aligned to tickCount rather than to when
                // the goal started.
                if (me.tickCount % 14 == 0) {
                    me.swing(InteractionHand.OFF_HAND);
                    me.doHurtTarget(target);
                }
            } else if (sees && dist <= 11.0) {
                me.getNavigation().stop();
                if (--strafe <= 0) {
                    strafe = 20 + me.random.nextInt(30);
                    left = me.random.nextBoolean();
                }
                // too close: back off; otherwise edge forward while circling
                me.getMoveControl().strafe(dist < 5.0 ? -0.5f : 0.15f, left ? 0.45f : -0.45f);
            } else {
                // Out of sight or beyond 11 blocks it paths toward the target.
                me.getNavigation().moveTo(target, 1.1);
            }

            // bursts, with a cooldown after each one
            if (me.burst > 0) {
                // Variant 2 fires 6 shots 2 ticks apart, the others 3 shots 5 ticks apart. A
                // started burst goes on even if sight is lost, and fireShot then always misses.
                if (--me.burstDelay <= 0) {
                    me.fireShot(target);
                    me.burst--;
                    me.burstDelay = me.variant() == 2 ? 2 : 5;
                    if (me.burst == 0) me.shotCooldown = 30 + me.random.nextInt(30);
                }
            } else if (--me.shotCooldown <= 0 && sees && dist < 22.0) {
                me.burst = me.variant() == 2 ? 6 : 3;
                me.burstDelay = 0;
                me.playSound(SoundEvents.CROSSBOW_LOADING_END.value(), 0.5f, 1.4f);
            }
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Villager-like entities that are not Villagers, such as the wandering trader, can never
        // be attacked.
        if (target instanceof AbstractVillager && !(target instanceof Villager)) return false;
        return super.canAttack(target);
    }
}
