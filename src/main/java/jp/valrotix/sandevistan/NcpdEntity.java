/*
 * A hostile mob whose tier (1 to 5), variant, shield and boost traits set its health, armor,
 * speed, weapon and damage. Each server tick, customServerAiStep picks a target: a stored offender
 * player, a stored mob UUID, or a nearby patrol target. It then either moves to engage or sits in
 * cover to reload, and fires bursts one round at a time through shared counter fields. hurt skips
 * hits from lawful allies, lets tier 5 dodge, and cuts frontal damage for shielded units. On the
 * server, setTier rolls traits before the tier and weapon are applied, and loading restores the
 * traits before reapplying the tier and weapon.
 */
package jp.valrotix.sandevistan;

import java.util.UUID;

import jp.valrotix.sandevistan.config.SandeConfig;
import jp.valrotix.sandevistan.extra.Perf;
import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class NcpdEntity extends Monster {

    /**
     * Variant stays in 0..3: the constructor draws from this range and loading wraps saved values
     * back into it with floorMod.
     */
    public static final int VARIANTS = 4;
    /**
     * Tier and variant go through synced entity data so clients read the same values. The shield
     * and boost flags are plain fields that exist only on the server.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(NcpdEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(NcpdEntity.class, EntityDataSerializers.INT);

    /**
     * While set, the target is looked up in the server's player list each tick, and the entity
     * discards itself if that player cannot be found or is unusable.
     */
    private UUID offender;

    /**
     * Per-tick countdowns: shotCooldown gates the start of the next burst, burstLeft counts the
     * rounds still to fire in the current burst, and roundDelay counts the ticks to the next
     * round.
     */
    private int shotCooldown;
    private int meleeCooldown;
    private int burstLeft;
    private int roundDelay;

    /**
     * Constructor order is min range, max range, magazine, burst, round delay, damage, accuracy,
     * item id. Magazine counts bursts, not rounds, because ammo drops by one only when a burst
     * ends. LEXINGTON therefore fires three bursts of five rounds before it must reload.
     */
    public enum Weapon {
        LEXINGTON(5, 16, 3, 5, 3, 2.5f, 0.90, "lexington"),
        OVERTURE(6, 20, 6, 1, 1, 7.0f, 0.95, "overture"),
        AIAS(7, 22, 3, 12, 3, 3.0f, 0.78, "aias");

        final double minRange, maxRange;
        final int magazine, burst, roundDelay;
        final float damage;
        final double accuracy;
        final String itemId;

        Weapon(double min, double max, int magazine, int burst, int roundDelay,
               float damage, double accuracy, String itemId) {
            this.minRange = min;
            this.maxRange = max;
            this.magazine = magazine;
            this.burst = burst;
            this.roundDelay = roundDelay;
            this.damage = damage;
            this.accuracy = accuracy;
            this.itemId = itemId;
        }

        /**
         * Returns AIR when the registry lookup yields null, and equipWeapon then leaves the main
         * hand unchanged.
         */
        public Item item() {
            Item i = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", itemId));
            return i == null ? Items.AIR : i;
        }
    }

    /**
     * -1 means the magazine has not been loaded yet, so the first AI tick fills it from the
     * current weapon.
     */
    private int ammo = -1;
    /**
     * coverTicks above zero means the unit is hiding to reload. coverCooldown blocks low-health
     * and hit-triggered cover, but not the cover forced by an empty magazine.
     */
    private int coverTicks;
    private int coverCooldown;
    private BlockPos coverPos;
    /**
     * Used only by tier 5 units, which strafe while holding position.
     */
    private int strafeTicks;
    private float strafeDir = 1f;
    private boolean shielded;
    private boolean boosted;

    /**
     * Only consulted while offender is null.
     */
    private UUID mobTarget;

    public NcpdEntity(EntityType<? extends NcpdEntity> type, Level level) {
        super(type, level);
        // Rolled on both sides at construction. Loading a save overwrites it.
        this.entityData.set(VARIANT, getRandom().nextInt(VARIANTS));
    }

    /**
     * Defaults only: applyTier later replaces the base max health, armor and movement speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.FOLLOW_RANGE, 72.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(TIER, 1);
    }

    public int tier() {
        return this.entityData.get(TIER);
    }

    /**
     * Order matters here: rollTraits sets boosted, which applyTier reads for health, and both
     * trait flags decide the weapon that equipWeapon then gives.
     */
    public void setTier(int t) {
        if (!this.level().isClientSide) rollTraits(t);
        applyTier(t, true);
        if (!this.level().isClientSide) equipWeapon();
    }

    private void rollTraits(int t) {
        // The two rolls are independent, so a unit can be both. Boosting is limited to tiers 2 to
        // 4, and shields start at tier 2.
        this.shielded = t >= 2 && this.random.nextFloat() < 0.30f;
        this.boosted = t >= 2 && t <= 4 && this.random.nextFloat() < 0.12f;
        if (this.shielded)
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
    }

    public boolean shielded() { return this.shielded; }
    public boolean boosted() { return this.boosted; }

    private void applyTier(int t, boolean fullHeal) {
        // Clamps out-of-range input, so setTier(7) stores 5 and setTier(0) stores 1. The client
        // only stores the synced tier and returns before touching attributes.
        int tier = Math.max(1, Math.min(t, 5));
        this.entityData.set(TIER, tier);
        if (this.level().isClientSide) return;
        double hp = switch (tier) {
            case 1 -> 40.0;
            case 2 -> 50.0;
            case 3 -> 80.0;
            case 4 -> 110.0;
            default -> 180.0;
        };
        // For example, a boosted tier 3 unit gets 80 × 1.4 = 112 max health.
        hp = this.boosted ? hp * 1.4 : hp;
        double armor = switch (tier) {
            case 1 -> 2.0;
            case 2 -> 4.0;
            case 3 -> 10.0;
            case 4 -> 14.0;
            default -> 16.0;
        };
        double speed = tier >= 5 ? 0.40 : tier >= 3 ? 0.29 : 0.31;
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) maxHealth.setBaseValue(hp);
        AttributeInstance armorAttr = getAttribute(Attributes.ARMOR);
        if (armorAttr != null) armorAttr.setBaseValue(armor);
        AttributeInstance speedAttr = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.setBaseValue(speed);
        // Loading passes false so that the saved health is kept rather than refilled.
        if (fullHeal) setHealth((float) hp);
    }

    public boolean heavy() { return tier() >= 3; }

    public boolean enhanced() { return tier() >= 5; }

    public int variant() {
        return this.entityData.get(VARIANT);
    }

    /**
     * Derived on every call, not stored. Tier 3 and up, or any boosted unit, gets AIAS. Tier 2
     * with an odd variant and no shield gets OVERTURE, so variant 3 at tier 2 without a shield
     * carries OVERTURE. Everything else gets LEXINGTON. Ammo is not reset when the result changes.
     */
    public Weapon weapon() {
        int t = tier();
        if (t >= 3 || this.boosted) return Weapon.AIAS;
        if (t >= 2) {
            return ((variant() & 1) == 1 && !this.shielded) ? Weapon.OVERTURE : Weapon.LEXINGTON;
        }
        return Weapon.LEXINGTON;
    }

    public boolean carriesLmg() { return false; }

    public boolean carriesRifle() { return weapon() == Weapon.AIAS; }

    /**
     * Called again every 40 AI ticks. It replaces the main hand only when it holds a different
     * item, and it stops both hand items from dropping on death.
     */
    private void equipWeapon() {
        Item item = weapon().item();
        ItemStack main = getMainHandItem();
        if (item != Items.AIR && !main.is(item))
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        setDropChance(EquipmentSlot.OFFHAND, 0f);
    }

    private float damageMultiplier() {
        // The first matching case wins, so tiers 3 and 4 get 1.15 even when boosted. The boosted
        // 1.3 is reached only below tier 3.
        return this.enhanced() ? 1.6f : this.heavy() ? 1.15f : this.boosted ? 1.3f : 1.0f;
    }

    @Override
    protected void registerGoals() {
        // Only floating and idle looking are goals. Movement and attacks are driven directly from
        // customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 32.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public void setOffender(UUID id) {
        this.offender = id;
    }

    public UUID offender() {
        return this.offender;
    }

    /**
     * Priority order: a recent attacker within 48 blocks that is not a lawful ally or a creative
     * or spectator player; then the previous target, if it is a living Enemy within 32 blocks;
     * then the nearest visible Enemy within 24 blocks, excluding creepers. Returns null when
     * Perf.skipPatrol answers true.
     */
    private LivingEntity patrolTarget(ServerLevel level) {
        if (Perf.skipPatrol(this, level)) return null;
        LivingEntity attacker = getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && attacker.level() == level
                && this.distanceToSqr(attacker) < 48.0 * 48.0
                && !(attacker instanceof NcpdEntity) && !(attacker instanceof MaxTacOperatorEntity)
                && !(attacker instanceof Player player && (player.isCreative() || player.isSpectator()))) return attacker;
        LivingEntity last = getTarget();
        if (last != null && last.isAlive() && last instanceof Enemy && this.distanceToSqr(last) < 32 * 32)
            return last;
        LivingEntity best = null;
        // Starting at 24² drops entities in the corners of the inflated box, which can lie up to
        // about 41 blocks away.
        double bestD = 24.0 * 24.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(24.0),
                e -> e.isAlive()
                        && e instanceof Enemy
                        && !(e instanceof NcpdEntity)
                        && !(e instanceof MaxTacOperatorEntity)
                        && !(e instanceof Creeper))) {
            double d = this.distanceToSqr(e);
            if (d < bestD && hasLineOfSight(e)) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    public void setMobTarget(UUID id) {
        this.mobTarget = id;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        Level level = this.level();
        if (!(level instanceof ServerLevel sl)) return;
        // An offline offender resolves to null here, which leads to the discard below.
        LivingEntity target = offender == null ? null
                : sl.getServer().getPlayerList().getPlayer(offender);
        if (offender == null && mobTarget != null) {
            target = sl.getEntity(mobTarget) instanceof LivingEntity living && living.isAlive()
                    ? living : null;
            // A dead or unloaded mob target is cleared, so the next tick falls through to patrol
            // targeting.
            if (target == null) { mobTarget = null; setAggressive(false); return; }
        }
        if (offender == null && mobTarget == null) {
            target = patrolTarget(sl);
            if (target == null) { setAggressive(false); setTarget(null); return; }
        }
        // Only an offender hunt removes the entity when its target becomes invalid. The other
        // modes just return.
        if (target == null || !target.isAlive() || target.level() != level || target.isSpectator()) {
            if (offender != null) discard();
            return;
        }
        Weapon weapon = weapon();
        if (ammo < 0) ammo = weapon.magazine;
        setTarget(target);
        getLookControl().setLookAt(target, 30f, 30f);

        double dist = distanceToSqr(target);
        boolean sight = hasLineOfSight(target);

        if (coverCooldown > 0) coverCooldown--;
        // While riding, the unit skips movement but still aims and fires below.
        if (!isPassenger()) {
            if (coverTicks > 0) coverStep(target, weapon, dist);
            else engageStep(target, weapon, dist, sight);
        }
        if (tickCount % 40 == 1) equipWeapon();
        setAggressive(true);

        // A burst never fires on the tick it starts. On the next tick roundDelay goes from 0 to -1
        // and the first round fires. Gaps then alternate: a LEXINGTON with 4 rounds left waits 3 +
        // 1 = 4 ticks, and with 3 left waits 3. When the last round fires, the pause is set and
        // one magazine unit is spent. An empty magazine forces 40 to 59 ticks of cover, ignoring
        // coverCooldown.
        if (burstLeft > 0) {
            if (--roundDelay <= 0) {
                fireRound(sl, target, weapon);
                burstLeft--;
                roundDelay = weapon.roundDelay + (burstLeft % 2 == 0 ? 1 : 0);
                if (burstLeft == 0) {
                    shotCooldown = burstPause(weapon);
                    if (--ammo <= 0) startCover(target, 40 + random.nextInt(20));
                }
            }
        } else if (coverTicks <= 0 && --shotCooldown <= 0
                && dist < 72.0 * 72.0 && sight
                && dist > 2.5 * 2.5
                && Math.sqrt(dist) < weapon.maxRange + 14.0) {
            burstLeft = weapon.burst;
            roundDelay = 0;
        }

        // meleeCooldown counts down every tick. A hit within 2.5 blocks deals 4 × multiplier, for
        // example 6.4 at tier 5.
        if (--meleeCooldown <= 0 && dist < 2.5 * 2.5) {
            meleeCooldown = enhanced() ? 12 : 20;
            swing(InteractionHand.MAIN_HAND);
            target.hurt(damageSources().mobAttack(this), 4f * damageMultiplier());
        }
    }

    /**
     * Branches are tried in order. The unit chases when the target is out of sight or beyond max
     * range. It backs off when the target is inside min range but more than about 3.06 blocks away
     * (√9.375). It closes in to melee when the target is nearer than that. Otherwise it holds
     * still and, at tier 5, strafes in a random direction that flips every 15 to 34 ticks. A
     * LEXINGTON unit 4 blocks away therefore retreats.
     */
    private void engageStep(LivingEntity target, Weapon weapon, double dist, boolean sight) {
        double ds = Math.sqrt(dist);
        if (!sight || ds > weapon.maxRange) {
            getNavigation().moveTo(target, enhanced() ? 1.3 : 1.15);
        } else if (ds < weapon.minRange && dist > 9.375) {
            Vec3 away = DefaultRandomPos.getPosAway(this, 8, 4, target.position());
            if (away != null) getNavigation().moveTo(away.x, away.y, away.z, 1.2);
        } else if (dist <= 9.375) {
            getNavigation().moveTo(target, 1.2);
        } else {
            getNavigation().stop();
            if (enhanced()) {
                if (--strafeTicks <= 0) { strafeTicks = 15 + random.nextInt(20); strafeDir = random.nextBoolean() ? 1f : -1f; }
                getMoveControl().strafe(0f, 0.7f * strafeDir);
            }
        }
        // Cover triggers when health is below half, the unit was hurt within the last 20 ticks,
        // and the cooldown has run out.
        if (coverCooldown <= 0 && getHealth() < getMaxHealth() * 0.5f && this.getLastHurtByMobTimestamp() > this.tickCount - 20)
            startCover(target, 50 + random.nextInt(30));
    }

    /**
     * A target closer than about 3.54 blocks (√12.5) ends cover at once. Ending cover refills the
     * magazine and blocks new optional cover for 100 to 159 ticks. Navigation is renewed only
     * after it finishes while still more than about 1.41 blocks from the spot.
     */
    private void coverStep(LivingEntity target, Weapon weapon, double dist) {
        coverTicks--;
        if (dist < 12.5) coverTicks = 0;
        if (coverPos != null && getNavigation().isDone() && coverPos.distToCenterSqr(position()) > 2.0)
            getNavigation().moveTo(coverPos.getX() + 0.5, coverPos.getY(), coverPos.getZ() + 0.5, 1.25);
        if (coverTicks <= 0) {
            ammo = weapon.magazine;
            coverPos = null;
            coverCooldown = 100 + random.nextInt(60);
            playSound(GunSounds.MAG_IN, 0.6f, 1f);
        }
    }

    /**
     * When no cover spot is found, the unit simply stands still for the whole duration.
     */
    private void startCover(LivingEntity target, int ticks) {
        coverTicks = ticks;
        coverPos = findCover(target);
        playSound(GunSounds.MAG_OUT, 0.6f, 1f);
        if (coverPos != null)
            getNavigation().moveTo(coverPos.getX() + 0.5, coverPos.getY(), coverPos.getZ() + 0.5, 1.25);
        else getNavigation().stop();
    }

    /**
     * Samples 14 random spots within 8 blocks horizontally and 3 vertically. It keeps those where
     * a block collider interrupts the line from the target's eyes to a point 1.5 above the spot,
     * and returns the sample nearest to itself, or null if none qualify.
     */
    private BlockPos findCover(LivingEntity target) {
        Vec3 eye = target.getEyePosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < 14; i++) {
            Vec3 pos = DefaultRandomPos.getPos(this, 8, 3);
            if (pos == null) continue;
            Vec3 check = new Vec3(pos.x, pos.y + 1.5, pos.z);
            HitResult hit = level().clip(new ClipContext(eye, check, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
            if (hit.getType() == HitResult.Type.BLOCK) {
                double d = pos.distanceToSqr(position());
                if (d < bestD) { bestD = d; best = BlockPos.containing(pos); }
            }
        }
        return best;
    }

    protected void fire(ServerLevel level, LivingEntity target, float damage) {
        Vec3 muzzle = muzzle();
        Vec3 tgt = target.getEyePosition().add(0, -0.35, 0);
        double dist = muzzle.distanceTo(tgt);
        double accuracy = Math.max(0.30, 0.95 - dist * 0.012);
        boolean hit = random.nextDouble() < accuracy && hasLineOfSight(target);
        Vec3 end = hit ? tgt : tgt.add((random.nextDouble() - 0.5) * 2.2,
                (random.nextDouble() - 0.5) * 1.6, (random.nextDouble() - 0.5) * 2.2);
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(1f, 0.70f, 0.25f), 0.6f);
        int steps = Math.max(4, (int) (muzzle.distanceTo(end) * 1.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = muzzle.lerp(end, i / (double) steps);
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        playSound(GunSounds.AIAS_FIRE, 1.2f, 0.95f + random.nextFloat() * 0.1f);
        swing(InteractionHand.MAIN_HAND);
        if (hit) {
            target.invulnerableTime = 0;
            EnemyGunHit.hurt(target, damageSources().mobAttack(this), damage);
        }
    }

    private int burstPause(Weapon weapon) {
        int base = switch (weapon) {
            case LEXINGTON -> 24 + random.nextInt(18);
            case OVERTURE -> 18 + random.nextInt(12);
            case AIAS -> 40 + random.nextInt(20);
        };
        return enhanced() ? base * 2 / 3 : base;
    }

    /**
     * Offsets the eye position 0.9 forward along the look vector, 0.28 sideways at right angles to
     * the body yaw, and 0.3 down.
     */
    private Vec3 muzzle() {
        float rad = this.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        return getEyePosition().add(getLookAngle().scale(0.9)).add(right.scale(0.28)).add(0, -0.3, 0);
    }

    /**
     * Worked example for a non-tier-5 LEXINGTON at 10 blocks: 0.90 − 10 × 0.018 = 0.72, or 0.60 if
     * the target sprints. The chance is clamped to 0.2 to 0.97, and a hit also needs line of
     * sight. Misses land at a random offset of up to ±1.1, ±0.8 and ±1.1 around the aim point. The
     * tracer places 1.5 particles per block, with at least 4.
     */
    protected void fireRound(ServerLevel level, LivingEntity target, Weapon weapon) {
        Vec3 muzzle = muzzle();
        Vec3 tgt = target.getEyePosition().add(0, -0.35, 0);
        double dist = muzzle.distanceTo(tgt);
        double accuracy = enhanced() ? weapon.accuracy + 0.06 : weapon.accuracy;
        accuracy -= dist * (enhanced() ? 0.012 : 0.018);
        if (target.isSprinting()) accuracy -= 0.12;
        boolean hit = random.nextDouble() < Math.max(0.2, Math.min(0.97, accuracy))
                && hasLineOfSight(target);
        Vec3 end = hit ? tgt : tgt.add((random.nextDouble() - 0.5) * 2.2,
                (random.nextDouble() - 0.5) * 1.6, (random.nextDouble() - 0.5) * 2.2);

        DustParticleOptions dust = new DustParticleOptions(
                weapon == Weapon.AIAS ? new Vector3f(1f, 0.70f, 0.25f) : new Vector3f(1f, 0.85f, 0.4f), 0.6f);
        int steps = Math.max(4, (int) (muzzle.distanceTo(end) * 1.5));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = muzzle.lerp(end, i / (double) steps);
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.SMALL_FLAME, muzzle.x, muzzle.y, muzzle.z, 1, 0.02, 0.02, 0.02, 0);
        SoundEvent sound = switch (weapon) {
            case LEXINGTON -> GunSounds.LEXINGTON_FIRE;
            case OVERTURE -> GunSounds.OVERTURE_FIRE;
            case AIAS -> GunSounds.AIAS_FIRE;
        };
        playSound(sound, 1.2f, 0.95f + random.nextFloat() * 0.1f);
        swing(InteractionHand.MAIN_HAND);
        if (hit) {
            // Clears the target's hurt-immunity ticks so every round of a rapid burst can land
            // instead of being absorbed. A tier 5 AIAS round asks for 3.0 × 1.6 = 4.8.
            target.invulnerableTime = 0;
            EnemyGunHit.hurt(target, damageSources().mobAttack(this), weapon.damage * damageMultiplier());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Each lawful type is tested in its own PsychoFrenzy.mask call with 1 or 0, and any
        // nonzero result cancels the hit. Next, tier 5 units dodge a quarter of hits from
        // attackers more than 4 blocks away, taking no damage.
        Entity attacker = source.getEntity();
        if (PsychoFrenzy.mask(attacker instanceof NcpdEntity ? 1 : 0, this, source) != 0
                || PsychoFrenzy.mask(attacker instanceof MaxTacEntity ? 1 : 0, this, source) != 0
                || PsychoFrenzy.mask(attacker instanceof MaxTacOperatorEntity ? 1 : 0, this, source) != 0)
            return false;
        if (enhanced() && attacker != null && !level().isClientSide
                && this.distanceToSqr(attacker) > 4 * 4 && random.nextFloat() < 0.25f) {
            dodge(attacker);
            return false;
        }
        // A shield blocks three quarters of damage coming from the front
        net.minecraft.world.phys.Vec3 srcPos = source.getSourcePosition();
        if (this.shielded && srcPos != null) {
            net.minecraft.world.phys.Vec3 toSrc = srcPos.subtract(this.position());
            // Only the horizontal direction counts. A cosine above 0.5 means the source is within
            // 60 degrees of the view direction, so a 10 damage hit from straight ahead becomes
            // 2.5.
            double len = Math.sqrt(toSrc.x * toSrc.x + toSrc.z * toSrc.z);
            net.minecraft.world.phys.Vec3 look = this.getViewVector(1f);
            if (len > 0.001 && (toSrc.x * look.x + toSrc.z * look.z) / len > 0.5)
                amount *= 0.25f;
        }
        boolean hurt = super.hurt(source, amount);
        // Runs after the damage is applied. There is a 15% chance of cover, but only for
        // server-player attackers, when the unit is not already in cover and the cooldown has run
        // out.
        if (hurt && attacker instanceof LivingEntity living && coverTicks <= 0
                && random.nextFloat() < 0.15f && coverCooldown <= 0 && !level().isClientSide
                && living instanceof ServerPlayer)
            startCover(living, 30 + random.nextInt(30));
        return hurt;
    }

    private void dodge(Entity attacker) {
        Vec3 dir = attacker.position().subtract(position()).normalize();
        double side = random.nextBoolean() ? 1 : -1;
        // The horizontal push (-z, x) is at right angles to the attacker's direction, with a
        // random side and a 0.25 hop. hurtMarked makes the new velocity reach clients.
        setDeltaMovement(-dir.z * 0.9 * side, 0.25, dir.x * 0.9 * side);
        hurtMarked = true;
        if (level() instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1, getZ(), 8, 0.3, 0.5, 0.3, 0.05);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.8f);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // The lawful result is passed through PsychoFrenzy.ally, and only a nonzero answer counts
        // as allied.
        boolean lawful = entity instanceof NcpdEntity || entity instanceof MaxTacEntity
                || entity instanceof MaxTacOperatorEntity
                || super.isAlliedTo(entity);
        return PsychoFrenzy.ally(lawful ? 1 : 0, this, entity) != 0;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Only player kills drop anything. Ammo comes as 2 to 5 items, plus 4 at tier 5. Emeralds
        // come as 0 to 2, plus 1 when heavy and 2 more when enhanced, so tier 5 gets 3 to 5.
        if (!(source.getEntity() instanceof Player)) return;
        if (!SandeConfig.b(SandeConfig.NCPD_DROPS)) return;
        String ammoId = weapon() == Weapon.AIAS ? "rifle_ammo" : "handgun_ammo";
        Item mag = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", ammoId));
        if (mag != Items.AIR)
            spawnAtLocation(new ItemStack(mag, 2 + random.nextInt(4) + (enhanced() ? 4 : 0)));
        int em = random.nextInt(3) + (heavy() ? 1 : 0) + (enhanced() ? 2 : 0);
        if (em > 0) spawnAtLocation(new ItemStack(Items.EMERALD, em));
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Never despawns for distance, so the unit stays until it dies or is discarded.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", variant());
        tag.putInt("Tier", tier());
        tag.putBoolean("Shielded", this.shielded);
        tag.putBoolean("Boosted", this.boosted);
        if (mobTarget != null) tag.putUUID("MobTarget", mobTarget);
        if (offender != null) tag.putUUID("Offender", offender);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // floorMod wraps bad values back into range, for example -1 becomes 3.
        if (tag.contains("Variant")) this.entityData.set(VARIANT, Math.floorMod(tag.getInt("Variant"), VARIANTS));
        // Both flags must be read before applyTier, whose health value depends on boosted, and
        // before equipWeapon, whose weapon choice depends on both flags.
        this.shielded = tag.getBoolean("Shielded");
        this.boosted = tag.getBoolean("Boosted");
        if (this.shielded) setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        if (tag.contains("Tier")) applyTier(tag.getInt("Tier"), false);
        equipWeapon();
        if (tag.hasUUID("MobTarget")) mobTarget = tag.getUUID("MobTarget");
        if (tag.hasUUID("Offender")) offender = tag.getUUID("Offender");
    }
}
