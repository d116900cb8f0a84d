/*
 * A hostile monster that runs either as a plain mob or as a "player cyberpsycho" bound to a source
 * player through a synced UUID, name and cyberware bitmask. Its server-side tick drives every
 * timer: a four-tick defense re-sync, cooldowns, a grab-and-throw started by melee hits, a leap
 * with a delayed second jump, and a temporary speed boost that dodges projectiles or closes
 * distance. syncInheritedDefense does nothing until a source UUID is set, so setSourcePlayer
 * should run before inheritPlayerEquipmentAndDefense for the immediate sync to apply. Save and
 * load persist the source fields and defense targets, and loading re-arms the sync and the attack
 * base value.
 */
package jp.valrotix.sandevistan;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CyberpsychoEntity extends Monster {
    /**
     * Fixed id of the speed modifier, so activation can remove an earlier copy before adding and
     * removal touches only this modifier.
     */
    private static final ResourceLocation SANDEVISTAN_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberpsycho_sandevistan_speed");
    /**
     * Synced so clients can read isSandevistanActive, while the countdowns behind it exist only on
     * the server.
     */
    private static final EntityDataAccessor<Boolean> SANDEVISTAN_ACTIVE =
            SynchedEntityData.defineId(CyberpsychoEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> SOURCE_PLAYER_UUID =
            SynchedEntityData.defineId(CyberpsychoEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> SOURCE_PLAYER_NAME =
            SynchedEntityData.defineId(CyberpsychoEntity.class, EntityDataSerializers.STRING);
    /**
     * One bit per CyberwareData.Type ordinal, as setSourcePlayer tests with 1 << ordinal.
     */
    private static final EntityDataAccessor<Integer> SOURCE_CYBERWARE_MASK =
            SynchedEntityData.defineId(CyberpsychoEntity.class, EntityDataSerializers.INT);

    /**
     * Remaining boost ticks; the cooldown counts down during the boost too, so with 100 and 300
     * the entity waits 200 ticks after the boost ends.
     */
    private int sandevistanTicks;
    private int sandevistanCooldown;
    /**
     * Last projectile found by the periodic scan in refreshProjectileThreat, reused between scans.
     */
    private net.minecraft.world.entity.projectile.Projectile cachedProjectileThreat;
    /**
     * Entity riding this one after a grab; gorillaGrabTicks counts down to the throw, and
     * gorillaGrabCooldown blocks new grabs.
     */
    private LivingEntity gorillaGrabbedTarget;
    private int gorillaGrabTicks;
    private int gorillaGrabCooldown;
    /**
     * Ticks until the mid-air second jump; while nonzero it also blocks a new leap.
     */
    private int reinforcedSecondJumpDelay;
    /**
     * -1 means no inherited value; the >= 0 checks (>= 1 for health) skip syncing and saving unset
     * targets.
     */
    private double inheritedArmorTarget = -1.0;
    private double inheritedToughnessTarget = -1.0;
    private double inheritedMaxHealthTarget = -1.0;
    /**
     * Ticks left in which tick() repeats syncInheritedDefense.
     */
    private int inheritedDefenseSyncTicks;

    public CyberpsychoEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Base stats for a plain mob; setSourcePlayer and readAdditionalSaveData overwrite attack
     * damage for player cyberpsychos.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 100.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 30.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.45D)
                .add(Attributes.FOLLOW_RANGE, 40.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SANDEVISTAN_ACTIVE, false);
        // An empty UUID is what makes isPlayerCyberpsycho false, so a freshly spawned entity acts
        // as a plain mob.
        builder.define(SOURCE_PLAYER_UUID, Optional.empty());
        builder.define(SOURCE_PLAYER_NAME, "");
        builder.define(SOURCE_CYBERWARE_MASK, 0);
    }

    public boolean isSandevistanActive() {
        return this.entityData.get(SANDEVISTAN_ACTIVE);
    }

    public void setSourcePlayer(ServerPlayer player, int cyberwareMask) {
        this.entityData.set(SOURCE_PLAYER_UUID, Optional.of(player.getUUID()));
        this.entityData.set(SOURCE_PLAYER_NAME, player.getGameProfile().getName());
        this.entityData.set(SOURCE_CYBERWARE_MASK, cyberwareMask);
        // Player-derived cyberpsychos drop no experience; tick() and load reset this too.
        this.xpReward = 0;
        AttributeInstance attack = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            boolean gorilla = (cyberwareMask & (1 << CyberwareData.Type.GORILLA_ARMS.ordinal())) != 0;
            // With the gorilla bit set the base attack stays 30; without it the base drops to 1,
            // leaving damage to held-item modifiers.
            attack.setBaseValue(gorilla ? 30.0D : 1.0D);
        }
    }

    public java.util.Optional<UUID> getSourcePlayerUuid() {
        return this.entityData.get(SOURCE_PLAYER_UUID);
    }

    public String getSourcePlayerName() {
        return this.entityData.get(SOURCE_PLAYER_NAME);
    }

    public boolean isPlayerCyberpsycho() {
        return this.entityData.get(SOURCE_PLAYER_UUID).isPresent();
    }

    public boolean hasSourceCyberware(CyberwareData.Type type) {
        return PsychoCyberware.has(this, type);
    }

    public void inheritPlayerEquipmentAndDefense(ServerPlayer player) {
        // Stats are read before the equipment is moved, because removing the player's armor would
        // lower these values.
        double sourceArmor = player.getAttributeValue(Attributes.ARMOR);
        double sourceToughness = player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        double sourceMaxHealth = player.getMaxHealth();

        EquipmentSlot[] transferredSlots = new EquipmentSlot[] {
                EquipmentSlot.MAINHAND,
                EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
        for (EquipmentSlot slot : transferredSlots) {
            ItemStack equipped = player.getItemBySlot(slot);
            // Empty player slots are skipped, so this entity keeps whatever it already holds
            // there.
            if (!equipped.isEmpty()) {
                this.setItemSlot(slot, equipped.copy());
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }

        // Negative armor or toughness is clamped to 0, and max health is floored at 1, matching
        // the checks that treat lower values as unset.
        this.inheritedArmorTarget = Math.max(0.0D, sourceArmor);
        this.inheritedToughnessTarget = Math.max(0.0D, sourceToughness);
        this.inheritedMaxHealthTarget = Math.max(1.0D, sourceMaxHealth);
        // tick() repeats the sync for four ticks, correcting any later shift in the final
        // attribute values during that window.
        this.inheritedDefenseSyncTicks = 4;
        this.syncInheritedDefense();
        this.setHealth((float) this.inheritedMaxHealthTarget);
    }

    // Shifts the base values so the final attribute values (including equipment modifiers) match the inherited targets.
    private void syncInheritedDefense() {
        if (!this.isPlayerCyberpsycho()) {
            return;
        }

        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null && this.inheritedArmorTarget >= 0.0D) {
            // Example: target 20, base 10 plus 4 from gear gives 14, so the delta is 6 and the
            // base becomes 16. Base is floored at 0, so gear worth more than the target leaves the
            // final value above the target.
            double delta = this.inheritedArmorTarget - this.getAttributeValue(Attributes.ARMOR);
            // The tolerance avoids rewriting the base for floating-point noise.
            if (Math.abs(delta) > 0.0001D) {
                armor.setBaseValue(Math.max(0.0D, armor.getBaseValue() + delta));
            }
        }

        AttributeInstance toughness = this.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughness != null && this.inheritedToughnessTarget >= 0.0D) {
            double delta = this.inheritedToughnessTarget - this.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            if (Math.abs(delta) > 0.0001D) {
                toughness.setBaseValue(Math.max(0.0D, toughness.getBaseValue() + delta));
            }
        }

        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null && this.inheritedMaxHealthTarget >= 1.0D) {
            double delta = this.inheritedMaxHealthTarget - this.getAttributeValue(Attributes.MAX_HEALTH);
            if (Math.abs(delta) > 0.0001D) {
                maxHealth.setBaseValue(Math.max(1.0D, maxHealth.getBaseValue() + delta));
            }
            // Lowering max health does not lower current health by itself, so it is clamped here.
            if (this.getHealth() > this.getMaxHealth()) {
                this.setHealth(this.getMaxHealth());
            }
        }
    }

    @Override
    protected void registerGoals() {
        // Lower numbers run first. Targeting prefers whoever hurt it, then MaxTac, Adam Smasher,
        // players, and finally any mob that is not an Enemy and not itself.
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, false));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, MaxTacEntity.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AdamSmasherEntity.class, false));
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(
                this,
                Mob.class,
                10,
                true,
                false,
                target -> target != this && !(target instanceof Enemy)));
    }

    @Override
    public void tick() {
        super.tick();
        // All timers and AI extras run on the server; clients only see the synced flag.
        if (this.level().isClientSide) {
            return;
        }

        if (this.inheritedDefenseSyncTicks > 0) {
            this.syncInheritedDefense();
            this.inheritedDefenseSyncTicks--;
        }

        // Cooldowns tick before the early return in the boost branch, so they keep running while
        // the boost is active.
        if (this.sandevistanCooldown > 0) {
            this.sandevistanCooldown--;
        }
        if (this.gorillaGrabCooldown > 0) {
            this.gorillaGrabCooldown--;
        }
        // Captured before the Kiroshi step, which may replace it with a nearer player.
        LivingEntity target = this.getTarget();
        this.tickGorillaGrab();
        if (this.reinforcedSecondJumpDelay > 0) {
            this.reinforcedSecondJumpDelay--;
            // Fires 6 ticks after a leap only if still airborne: upward speed is at least 0.62 and
            // 0.34 of the look direction is added horizontally; hurtMarked flags the velocity
            // change for syncing.
            if (this.reinforcedSecondJumpDelay == 0 && !this.onGround() && this.isPlayerCyberpsycho()
                    && this.hasSourceCyberware(CyberwareData.Type.REINFORCED_TENDON)) {
                Vec3 forward = this.getLookAngle();
                Vec3 motion = this.getDeltaMovement();
                this.setDeltaMovement(motion.x + forward.x * 0.34D, Math.max(motion.y, 0.62D), motion.z + forward.z * 0.34D);
                this.hurtMarked = true;
            }
        }
        if (this.isPlayerCyberpsycho()) {
            this.xpReward = 0;
            // Every 20 ticks without a live target, picks the nearest player within 40 blocks who
            // is neither creative nor spectator.
            if (this.hasSourceCyberware(CyberwareData.Type.KIROSHI) && this.tickCount % 20 == 0
                    && (target == null || !target.isAlive())) {
                Player nearest = this.level().getNearestPlayer(this, 40.0D);
                if (nearest != null && nearest.isAlive() && !nearest.isCreative() && !nearest.isSpectator()) {
                    this.setTarget(nearest);
                    target = nearest;
                }
            }
            // Each 240 ticks grants 100 ticks of particle-free, iconless invisibility, so it is
            // invisible 100 ticks out of every 240.
            if (this.hasSourceCyberware(CyberwareData.Type.OPTICAL_CAMO) && this.tickCount % 240 == 0) {
                this.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0, false, false, false));
            }
            // Effects of 100 ticks are reapplied every 80, so they overlap and stay on; amplifier
            // 1 is level II.
            if (this.hasSourceCyberware(CyberwareData.Type.BERSERK) && this.tickCount % 80 == 0) {
                this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 1, false, false, false));
                this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, false, false, false));
                this.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, false, false));
            }
            // Squared bounds 20 and 196 mean roughly 4.5 to 14 blocks; the leap can happen only
            // every 50 ticks, on the ground, with no second jump pending.
            if (this.hasSourceCyberware(CyberwareData.Type.REINFORCED_TENDON)
                    && target != null && target.isAlive() && this.onGround() && this.distanceToSqr(target) > 20.0D
                    && this.distanceToSqr(target) < 196.0D && this.reinforcedSecondJumpDelay == 0
                    && this.tickCount % 50 == 0) {
                Vec3 toward = target.position().subtract(this.position());
                // Skips targets almost at the same position, where normalizing would fail.
                if (toward.lengthSqr() > 0.01D) {
                    toward = toward.normalize();
                    this.setDeltaMovement(toward.x * 0.52D, 0.58D, toward.z * 0.52D);
                    this.reinforcedSecondJumpDelay = 6;
                    this.hurtMarked = true;
                }
            }
        }
        // Entities that cannot use the boost never scan for projectiles.
        Projectile incoming = this.canUseSandevistan() ? this.refreshProjectileThreat() : null;
        if (this.sandevistanTicks > 0) {
            this.sandevistanTicks--;
            // While boosted, dodging wins over closing distance; the gap close runs only every
            // fourth tick (tickCount & 3 == 0) and never for AdamSmasherEntity.
            if (incoming != null) {
                SandevistanCombatUtil.dodgeProjectile(this, incoming, 1.1);
            } else if (!(this instanceof AdamSmasherEntity) && target != null && target.isAlive()
                    && (this.tickCount & 3) == 0) {
                SandevistanCombatUtil.closeGap(this, target, 1.75);
            }
            if (this.sandevistanTicks == 0) {
                this.removeSandevistanSpeed();
                this.entityData.set(SANDEVISTAN_ACTIVE, false);
            }
            // Returning here stops a new activation during an active boost.
            return;
        }

        // Activation needs a finished cooldown and either an incoming projectile or a target that
        // shouldActivateSandevistan accepts; the dodge runs on the same tick.
        if (this.canUseSandevistan() && this.sandevistanCooldown == 0 &&
                (incoming != null || (target != null && this.shouldActivateSandevistan(target)))) {
            this.activateSandevistan();
            if (incoming != null) {
                SandevistanCombatUtil.dodgeProjectile(this, incoming, 1.1);
            }
        }
    }

    private Projectile refreshProjectileThreat() {
        // The full scan runs every fourth tick, offset by entity id so entities scan on different
        // ticks (id 7 scans when tickCount mod 4 is 1). Between scans a cached projectile is
        // dropped once it is dead, removed or beyond 16 blocks (256 squared).
        if (Math.floorMod(this.tickCount + this.getId(), 4) == 0) {
            this.cachedProjectileThreat = SandevistanCombatUtil.findIncomingProjectile(this, 12.0);
        } else if (this.cachedProjectileThreat != null && (
                !this.cachedProjectileThreat.isAlive()
                        || this.cachedProjectileThreat.isRemoved()
                        || this.distanceToSqr(this.cachedProjectileThreat) > 256.0)) {
            this.cachedProjectileThreat = null;
        }
        return this.cachedProjectileThreat;
    }

    protected boolean canUseSandevistan() {
        // Plain mobs always qualify; player-derived ones need either Sandevistan type.
        return !this.isPlayerCyberpsycho()
                || this.hasSourceCyberware(CyberwareData.Type.SANDEVISTAN)
                || this.hasSourceCyberware(CyberwareData.Type.DAVID_SANDEVISTAN);
    }

    /**
     * 256 squared means within 16 blocks; subclasses may override this and the timing methods.
     */
    protected boolean shouldActivateSandevistan(LivingEntity target) {
        return this.distanceToSqr(target) < 256.0D;
    }

    private void activateSandevistan() {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Removes any earlier copy first, since the same modifier id cannot be added twice.
            speed.removeModifier(SANDEVISTAN_SPEED_ID);
            // ADD_MULTIPLIED_TOTAL with 2.0 triples the final speed, for example 0.32 to 0.96.
            speed.addTransientModifier(new AttributeModifier(
                    SANDEVISTAN_SPEED_ID,
                    2.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        this.sandevistanTicks = this.getSandevistanDurationTicks();
        this.sandevistanCooldown = this.getSandevistanCooldownTicks();
        this.entityData.set(SANDEVISTAN_ACTIVE, true);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                this.getSoundSource(), 1.0F, 0.7F);
    }

    private void removeSandevistanSpeed() {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SANDEVISTAN_SPEED_ID);
        }
    }

    protected int getSandevistanDurationTicks() {
        return 100;
    }

    protected int getSandevistanCooldownTicks() {
        return 300;
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        boolean hit = super.doHurtTarget(entity);
        // Plain mobs count as gorilla for knockback but can never grab, since grabbing requires a
        // source player.
        boolean gorilla = !this.isPlayerCyberpsycho() || this.hasSourceCyberware(CyberwareData.Type.GORILLA_ARMS);
        if (hit && gorilla && entity instanceof LivingEntity target) {
            if (this.isPlayerCyberpsycho() && this.gorillaGrabbedTarget == null && this.gorillaGrabCooldown == 0
                    && target.isAlive() && !target.isPassenger() && this.random.nextFloat() < 0.35F) {
                if (target.startRiding(this, true)) {
                    this.gorillaGrabbedTarget = target;
                    this.gorillaGrabTicks = 12;
                    this.gorillaGrabCooldown = 100;
                    // A successful grab returns early, so the grabbed target gets no knockback.
                    return true;
                }
            }
            // The direction arguments point from target to attacker, which knockback uses to push
            // the target away, at strength 2.5.
            target.knockback(2.5D, this.getX() - target.getX(), this.getZ() - target.getZ());
        }
        return hit;
    }

    private void tickGorillaGrab() {
        LivingEntity grabbed = this.gorillaGrabbedTarget;
        if (grabbed == null) {
            return;
        }
        // Releases the hold early if the target died, dismounted or was removed, or the gorilla
        // cyberware no longer applies.
        if (!grabbed.isAlive() || grabbed.isRemoved() || grabbed.getVehicle() != this
                || !this.isPlayerCyberpsycho() || !this.hasSourceCyberware(CyberwareData.Type.GORILLA_ARMS)) {
            if (grabbed.getVehicle() == this) {
                grabbed.stopRiding();
            }
            this.gorillaGrabbedTarget = null;
            this.gorillaGrabTicks = 0;
            return;
        }
        // After 12 ticks, the target is thrown 2.25 horizontally along the look direction with
        // 0.72 upward, then takes 30 damage.
        if (--this.gorillaGrabTicks > 0) {
            return;
        }
        grabbed.stopRiding();
        Vec3 look = this.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal direction, so +Z is used instead.
        if (horizontal.lengthSqr() < 0.001D) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.normalize();
        grabbed.setDeltaMovement(horizontal.x * 2.25D, 0.72D, horizontal.z * 2.25D);
        grabbed.hurtMarked = true;
        grabbed.hurt(this.damageSources().mobAttack(this), 30.0F);
        this.gorillaGrabbedTarget = null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The UUID key is written only when present, so a plain mob reloads as a plain mob.
        this.getSourcePlayerUuid().ifPresent(uuid -> tag.putUUID("SourcePlayerUUID", uuid));
        tag.putString("SourcePlayerName", this.getSourcePlayerName());
        tag.putInt("SourceCyberwareMask", this.entityData.get(SOURCE_CYBERWARE_MASK));
        // Unset targets are not written, so after a reload they stay at -1.
        if (this.inheritedArmorTarget >= 0.0D) {
            tag.putDouble("InheritedArmorTarget", this.inheritedArmorTarget);
        }
        if (this.inheritedToughnessTarget >= 0.0D) {
            tag.putDouble("InheritedToughnessTarget", this.inheritedToughnessTarget);
        }
        if (this.inheritedMaxHealthTarget >= 1.0D) {
            tag.putDouble("InheritedMaxHealthTarget", this.inheritedMaxHealthTarget);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys load as empty UUID, empty name and mask 0.
        this.entityData.set(SOURCE_PLAYER_UUID,
                tag.hasUUID("SourcePlayerUUID") ? java.util.Optional.of(tag.getUUID("SourcePlayerUUID")) : java.util.Optional.empty());
        this.entityData.set(SOURCE_PLAYER_NAME, tag.getString("SourcePlayerName"));
        this.entityData.set(SOURCE_CYBERWARE_MASK, tag.getInt("SourceCyberwareMask"));
        if (tag.contains("InheritedArmorTarget")) {
            this.inheritedArmorTarget = Math.max(0.0D, tag.getDouble("InheritedArmorTarget"));
            // Any restored target re-arms the four-tick sync, since the gear and modifiers are
            // loaded separately.
            this.inheritedDefenseSyncTicks = 4;
        }
        if (tag.contains("InheritedToughnessTarget")) {
            this.inheritedToughnessTarget = Math.max(0.0D, tag.getDouble("InheritedToughnessTarget"));
            this.inheritedDefenseSyncTicks = 4;
        }
        if (tag.contains("InheritedMaxHealthTarget")) {
            this.inheritedMaxHealthTarget = Math.max(1.0D, tag.getDouble("InheritedMaxHealthTarget"));
            this.inheritedDefenseSyncTicks = 4;
        }
        if (this.isPlayerCyberpsycho()) {
            this.xpReward = 0;
            AttributeInstance attack = this.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) {
                // Applies the same attack base rule as setSourcePlayer, using the restored mask.
                attack.setBaseValue(this.hasSourceCyberware(CyberwareData.Type.GORILLA_ARMS) ? 30.0D : 1.0D);
            }
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Reuses zombie ambient, hurt and death sounds.
        return SoundEvents.ZOMBIE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ZOMBIE_DEATH;
    }
}
