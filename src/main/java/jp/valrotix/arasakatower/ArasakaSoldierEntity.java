/*
 * Hostile mob that, once it has a live target, closes in, backs off or strafes around a preferred
 * distance while firing five-shot bursts drawn as particle tracers, and with no target walks a
 * looped waypoint route tied to a tower id. CombatGoal calls combatMove then combatTick on every
 * tick, and both read and change the cooldown, burst and strafe counters held on the entity.
 * PatrolGoal reads routeIndex and steps it by routeDir, while bindToTower or setRoute fill the
 * route. Save and load keep tower id, route, index and direction, and subclasses reshape the
 * routine through the protected range, weapon, sound, tracer and speed hooks.
 */
package jp.valrotix.arasakatower;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import jp.valrotix.sandevistan.EnemyGunHit;
import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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
 * Regular Arasaka soldier with a cat-and-mouse combat routine: hold at
 * preferred range, strafe, and fire 5-shot bursts between cooldowns.
 */
public class ArasakaSoldierEntity extends Monster {

    /**
     * Stays -1 when no tower is bound, which is what lets removeWhenFarAway despawn the soldier; a
     * tag without the key also restores -1.
     */
    private int towerId = -1;

    protected final List<BlockPos> route = new ArrayList<>();
    /**
     * Index of the waypoint being walked to; routeDir is +1 or -1 and is added to it on each
     * arrival, so -1 walks the loop backwards.
     */
    private int routeIndex;
    private int routeDir = 1;

    /**
     * Starts at 20 so a fresh soldier waits that many combat ticks before its first burst; burst
     * counts shots left and burstDelay the ticks until the next one.
     */
    private int cooldown = 20;
    private int burst;
    private int burstDelay;
    private int strafeTicks;
    private boolean strafeLeft;

    public ArasakaSoldierEntity(EntityType<? extends ArasakaSoldierEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new CombatGoal());
        goalSelector.addGoal(5, new PatrolGoal());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Damage from other soldiers does not trigger retaliation, and setAlertOthers pulls nearby
        // soldiers onto whoever hit this one.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, ArasakaSoldierEntity.class).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public void bindToTower(int towerId, List<BlockPos> waypoints, int index, int dir) {
        this.towerId = towerId;
        this.route.clear();
        this.route.addAll(waypoints);
        // floorMod wraps negative or oversized indices, e.g. -1 with 4 waypoints becomes 3; max(1,
        // size) keeps the modulus non-zero when the list is empty, giving index 0.
        this.routeIndex = Math.floorMod(index, Math.max(1, route.size()));
        this.routeDir = dir >= 0 ? 1 : -1;
        // A tower-bound soldier is kept from ordinary despawning.
        this.setPersistenceRequired();
    }

    public int towerId() {
        return towerId;
    }

    // ---- Overridable combat identity (subclasses re-skin these) ----
    protected double preferredRange() {
        return 12.0;
    }

    protected double maxRange() {
        return 34.0;
    }

    /**
     * The item registry answers an unknown name with air, so air is the signal to use the
     * fallback; modSound checks for null instead.
     */
    protected static Item modItem(String path, Item fallback) {
        Item i = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", path));
        return i == Items.AIR ? fallback : i;
    }

    protected static SoundEvent modSound(String path, SoundEvent fallback) {
        SoundEvent s = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("sandevistan", path));
        return s == null ? fallback : s;
    }

    protected Item weapon() {
        return modItem("lexington", Items.CROSSBOW);
    }

    protected SoundEvent fireSound() {
        return modSound("gun.lexington_fire", SoundEvents.FIREWORK_ROCKET_BLAST);
    }

    protected Vector3f tracerColor() {
        return new Vector3f(1.0f, 0.85f, 0.4f);
    }

    /** Burst fire routine (5 shots per burst). Subclasses may re-skin or override wholesale. */
    protected void combatTick(LivingEntity target, double dist, boolean los) {
        // Trace: once cooldown runs out with sight and range, burst is set to 5 with delay 0, so
        // the next call fires at once. Delays after shots are 4, 3, 4, 3 (even remainder 4, odd
        // 3), placing shots at ticks 0, 4, 7, 11 and 14, then a 26 to 45 tick cooldown.
        if (burst > 0) {
            if (--burstDelay <= 0) {
                fireShot(target, 2.5f, 0.90);
                burst--;
                burstDelay = burst % 2 == 0 ? 4 : 3;
                if (burst == 0) cooldown = 26 + random.nextInt(20);
            }
        } else if (--cooldown <= 0 && los && dist < maxRange()) {
            burst = 5;
            burstDelay = 0;
        }
    }

    protected Vec3 muzzle() {
        // The muzzle sits 0.9 blocks along the look vector, 0.28 blocks sideways, perpendicular to
        // body yaw, and 0.3 below the eyes.
        float yr = yBodyRot * Mth.DEG_TO_RAD;
        Vec3 side = new Vec3(-Math.cos(yr), 0, -Math.sin(yr));
        return getEyePosition().add(getLookAngle().scale(0.9)).add(side.scale(0.28)).add(0, -0.3, 0);
    }

    /** Spawns the bullet instantly: particle trace + statistical hit (blockers/range by accuracy). */
    protected boolean fireShot(LivingEntity target, float dmg, double baseAccuracy) {
        if (!(level() instanceof ServerLevel sl)) return false;
        Vec3 from = muzzle();
        Vec3 aim = target.getEyePosition().add(0, -0.35, 0);
        // Accuracy falls 0.018 per block with a 0.20 floor: at 0.90 base, 20 blocks gives 0.54 and
        // 40 blocks would give 0.18, raised to 0.20. A hit also needs line of sight at the moment
        // of firing.
        double chance = Math.max(0.20, baseAccuracy - from.distanceTo(aim) * 0.018);
        boolean hit = random.nextDouble() < chance && hasLineOfSight(target);
        // A miss ends up to 1.1 blocks off horizontally and 0.8 vertically around the aim point,
        // so the tracer visibly strays.
        Vec3 end = hit ? aim : aim.add(
                (random.nextDouble() - 0.5) * 2.2,
                (random.nextDouble() - 0.5) * 1.6,
                (random.nextDouble() - 0.5) * 2.2);

        DustParticleOptions tracer = new DustParticleOptions(tracerColor(), 0.6f);
        tracer(sl, from, end, tracer);
        // Muzzle flash at the barrel: smoke + orange flame + electric fizz.
        // Modest — just enough to read as a gunshot without washing out the screen.
        sl.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 2, 0.05, 0.05, 0.05, 0.01);
        sl.sendParticles(ParticleTypes.SMALL_FLAME, from.x, from.y, from.z, 1, 0.02, 0.02, 0.02, 0.0);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y, from.z, 2, 0.03, 0.03, 0.03, 0.05);

        playSound(fireSound(), 1.2f, 0.95f + random.nextFloat() * 0.10f);
        swing(InteractionHand.MAIN_HAND);
        if (hit) {
            // Clearing the target's damage immunity lets shots 3 to 4 ticks apart all land instead
            // of being absorbed by the post-hit window.
            target.invulnerableTime = 0;
            EnemyGunHit.hurt(target, damageSources().mobAttack(this), dmg);
        }
        return hit;
    }

    protected static void tracer(ServerLevel sl, Vec3 a, Vec3 b, DustParticleOptions opt) {
        // About 1.5 particles per block with at least 4, e.g. 20 blocks gives 30; the loop starts
        // at i = 1, so the first point is one step past the muzzle and the last lands on b.
        int n = Math.max(4, (int) (a.distanceTo(b) * 1.5));
        for (int i = 1; i <= n; i++) {
            Vec3 p = a.lerp(b, i / (double) n);
            sl.sendParticles(opt, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    protected void combatMove(LivingEntity target, double dist, boolean los) {
        // With the base preferred range of 12, the soldier paths in beyond 15 blocks or without
        // sight, backs away under 5.4, and between those holds still while strafing sideways.
        boolean tooFar = dist > preferredRange() + 3;
        if (!los || tooFar) {
            getNavigation().moveTo(target, 1.1);
        } else if (dist < preferredRange() * 0.45) {
            getNavigation().stop();
            // Backing off reuses the last strafe side without re-rolling it.
            getMoveControl().strafe(-0.6f, strafeLeft ? 0.4f : -0.4f);
        } else {
            getNavigation().stop();
            if (--strafeTicks <= 0) {
                // The side is re-rolled every 20 to 49 ticks.
                strafeTicks = 20 + random.nextInt(30);
                strafeLeft = random.nextBoolean();
            }
            getMoveControl().strafe(0f, strafeLeft ? 0.45f : -0.45f);
        }
    }

    private final class CombatGoal extends Goal {
        CombatGoal() {
            // Claiming MOVE and LOOK suspends the lower-priority patrol and look-around goals
            // while fighting.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // The default continue check reuses this, so the goal ends when the target dies or is
            // cleared.
            return t != null && t.isAlive();
        }

        @Override
        public void start() {
            setAggressive(true);
        }

        @Override
        public void stop() {
            setAggressive(false);
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Running every game tick keeps the burst and strafe counters measured in real ticks.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            double dist = Math.sqrt(distanceToSqr(t));
            boolean los = getSensing().hasLineOfSight(t);
            // Movement is chosen before firing, and both use the same distance and sight values
            // for this tick.
            combatMove(t, dist, los);
            combatTick(t, dist, los);
        }
    }

    /** Routine while no target: follow the linked tower's waypoint loop on foot. */
    private final class PatrolGoal extends Goal {
        /**
         * Ticks spent heading for the current waypoint; past 240, about 12 seconds, the waypoint
         * is skipped.
         */
        private int stuck;
        private int sidestepTicks;
        private boolean sidestepLeft;

        PatrolGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        /** True if another living entity overlaps this one (the lateral-collision signal). */
        private boolean bumpingSomeone(ArasakaSoldierEntity self) {
            // Inflating by 0.3 also catches entities just touching the box, other soldiers
            // included.
            return !self.level().getEntitiesOfClass(LivingEntity.class,
                    self.getBoundingBox().inflate(0.3),
                    e -> e != self && e.isAlive()).isEmpty();
        }

        @Override
        public boolean canUse() {
            return getTarget() == null && !route.isEmpty();
        }

        @Override
        public boolean canContinueToUse() {
            // Patrol stops as soon as a target appears or the route empties, leaving movement to
            // CombatGoal.
            return canUse();
        }

        @Override
        public void tick() {
            ArasakaSoldierEntity self = ArasakaSoldierEntity.this;
            if (self.route.isEmpty()) return;
            BlockPos wp = self.route.get(Math.floorMod(self.routeIndex, self.route.size()));
            // Arrival means within about 1.41 blocks, the root of 2, of the waypoint's bottom
            // centre, height included; the index then steps by routeDir and wraps.
            if (self.position().distanceToSqr(Vec3.atBottomCenterOf(wp)) < 2.0 || ++stuck > 240) {
                stuck = 0;
                self.routeIndex = Math.floorMod(self.routeIndex + self.routeDir, self.route.size());
                wp = self.route.get(self.routeIndex);
            }

            // Mid-sidestep — strafe around the obstacle to break a deadlock.
            if (sidestepTicks > 0) {
                sidestepTicks--;
                self.getNavigation().stop();
                self.getMoveControl().strafe(0f, sidestepLeft ? 0.5f : -0.5f);
                return;
            }

            // Detect stuck-against-someone or stuck-against-a-wall.
            if (self.horizontalCollision || bumpingSomeone(self)) {
                // A wall hit or a touching entity starts a 14 to 21 tick sidestep to a random
                // side.
                sidestepTicks = 14 + self.getRandom().nextInt(8);
                sidestepLeft = self.getRandom().nextBoolean();
                self.getNavigation().stop();
                return;
            }

            // Re-pathing when the path ends or every 20 ticks picks up moved obstacles and a new
            // waypoint.
            if (self.getNavigation().isDone() || self.tickCount % 20 == 0) {
                self.getNavigation().moveTo(wp.getX() + 0.5, wp.getY(), wp.getZ() + 0.5, patrolSpeed());
            }
        }
    }

    protected double patrolSpeed() {
        return 0.75;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance diff, MobSpawnType type, SpawnGroupData data) {
        SpawnGroupData r = super.finalizeSpawn(level, diff, type, data);
        // Arm with the configured weapon right away; it never drops.
        Item w = weapon();
        // An air weapon leaves the hand empty; drop chance 0 keeps the item out of death loot.
        setItemSlot(EquipmentSlot.MAINHAND, w == Items.AIR ? ItemStack.EMPTY : new ItemStack(w));
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        return r;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // On the server every 40 ticks (tick 1, 41 and so on) the hand is forced back to weapon(),
        // replacing any swapped item or clearing it when weapon() is air.
        if (!level().isClientSide && tickCount % 40 == 1) {
            Item w = weapon();
            ItemStack hand = getMainHandItem();
            if (w != Items.AIR && !hand.is(w)) {
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(w));
                setDropChance(EquipmentSlot.MAINHAND, 0.0f);
            } else if (w == Items.AIR && !hand.isEmpty()) {
                setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Only unbound soldiers can be removed for distance, and only when the vanilla rule also
        // agrees.
        return towerId < 0 && super.removeWhenFarAway(dist);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Psycho Frenzy decides whether damage from a fellow soldier is blocked.
        if (PsychoFrenzy.mask(source.getEntity() instanceof ArasakaSoldierEntity ? 1 : 0, this, source) != 0) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // The vote passed in is 1 for another soldier or a vanilla ally; a non-zero result from
        // PsychoFrenzy.ally means allied.
        return PsychoFrenzy.ally(other instanceof ArasakaSoldierEntity || super.isAlliedTo(other) ? 1 : 0, this, other) != 0;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ArasakaTower", towerId);
        // Waypoints are packed as longs by BlockPos.asLong and unpacked by BlockPos.of on load.
        long[] arr = new long[route.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = route.get(i).asLong();
        tag.put("ArasakaRoute", new LongArrayTag(arr));
        tag.putInt("ArasakaRouteIndex", routeIndex);
        tag.putInt("ArasakaRouteDir", routeDir);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys give tower -1, direction 1, index 0 and an empty route, which leaves patrol
        // idle; an out-of-range index is wrapped by PatrolGoal when used.
        towerId = tag.contains("ArasakaTower") ? tag.getInt("ArasakaTower") : -1;
        route.clear();
        for (long v : tag.getLongArray("ArasakaRoute")) route.add(BlockPos.of(v));
        routeIndex = tag.getInt("ArasakaRouteIndex");
        routeDir = tag.contains("ArasakaRouteDir") ? tag.getInt("ArasakaRouteDir") : 1;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // One to three gold ingots come on top of the normal loot.
        spawnAtLocation(new ItemStack(Items.GOLD_INGOT, 1 + random.nextInt(3)));
    }

    /** Replaces the patrol route and restarts it at the first waypoint. */
    protected void setRoute(List<BlockPos> waypoints) {
        // Direction, tower id and the stuck counter are left unchanged.
        this.route.clear();
        this.route.addAll(waypoints);
        this.routeIndex = 0;
    }
}
