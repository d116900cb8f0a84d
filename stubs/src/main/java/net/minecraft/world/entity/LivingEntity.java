/*
 * Living entities here keep health, absorption, an attribute map, timed effects and equipment per
 * slot, and the per-tick counters for hurt, death and swing. Damage goes from hurt to
 * actuallyHurt, with Forge events posted along the way. At zero health die runs, and tickDeath
 * removes the entity after 20 ticks. Much of what the game does around this is left out.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Dynamic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Stand-in for Minecraft's {@code LivingEntity}: health, a real attribute map, effects that tick
 * down, equipment per slot, and damage applied in {@link #hurt} / {@link #actuallyHurt}.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain;
    private float health;
    private float absorptionAmount;
    private BlockPos sleepingPos;
    protected boolean dead;
    protected float lastHurt;
    protected int lastHurtByPlayerTime;
    protected Player lastHurtByPlayer;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useStartTick;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    /** Drives the walk animation from the movement; nothing is animated in the stand-in. */
    public void calculateEntityAnimation(boolean flying) {}
    public int hurtTime, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public float attackAnim, oAttackAnim;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, zza;
    protected boolean jumping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
        brain = makeBrain(new Dynamic<>(NbtOps.INSTANCE, new CompoundTag()));
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    protected Brain<?> makeBrain(Dynamic<?> dynamic) { return Brain.provider().makeBrain(dynamic); }

    public Brain<?> getBrain() { return brain; }

    // ---- size ----
    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    public float getScale() {
        AttributeInstance s = attributes == null ? null : getAttribute(Attributes.SCALE);
        return s == null ? 1.0F : (float) s.getValue();
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public int getArmorValue() {
        return attributes.hasAttribute(Attributes.ARMOR) ? Mth.floor(getAttributeValue(Attributes.ARMOR)) : 0;
    }

    // ---- health ----
    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() {
        return attributes.hasAttribute(Attributes.MAX_HEALTH) ? (float) getAttributeValue(Attributes.MAX_HEALTH) : 20.0F;
    }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.max(0, amount); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void heal(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        if (health > 0.0F) setHealth(health + event.getAmount());
    }

    // ---- damage ----
    /**
     * Damage enters here. Refused when invulnerable, on the client or already dying; within the
     * invulnerability window only the part above the last hit lands. Dies at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        amount = Math.max(0.0F, amount);
        boolean full = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        // No knockback, shield blocking, hurt sound or entity event follows a hit here, though the
        // game's hurt does all of these.
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player p) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = p;
            }
        }
        if (full) hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Applies a hit's amount: armour (unless bypassed), then absorption, then health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return;
        amount = hurt.getAmount();
        // Only armour reduces the amount here; the game also applies the Resistance effect and
        // protection enchantments, and wears down the armour.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                    attributes.hasAttribute(Attributes.ARMOR_TOUGHNESS) ? (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS) : 0);
        }
        float absorbed = Math.min(amount, absorptionAmount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0.0F) setHealth(getHealth() - amount);
    }

    public void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (source.getEntity() instanceof LivingEntity killer) killer.setLastHurtMob(this);
        if (level() instanceof ServerLevel sl) {
            captureDrops(new ArrayList<>());
            dropAllDeathLoot(sl, source);
            Collection<ItemEntity> drops = captureDrops(null);
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0))) {
                drops.forEach(sl::addFreshEntity);
            }
        }
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only the custom drops run here; the game also drops from the loot table and, where due,
        // experience.
        dropCustomDeathLoot(level, source, lastHurtByPlayerTime > 0);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved() && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtMob(Entity entity) { if (entity instanceof LivingEntity l) lastHurtMob = l; }

    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())); }

    /**
     * Any entity in the same level counts as seen: unlike the game, no ray is traced and blocks
     * never hide it.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - (attributes.hasAttribute(Attributes.KNOCKBACK_RESISTANCE) ? getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0);
        if (strength <= 0) return;
        Vec3 v = getDeltaMovement(), d = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2 - d.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - d.z);
    }

    /**
     * Both sounds are null here; the game gives the generic hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    // ---- effects (keyed by the effect itself, whichever holder names it) ----
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }

    /**
     * Every effect is accepted; the game refuses some, such as Poison or Regeneration on undead.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** Adds the effect, or replaces the current one when the new one is stronger or lasts longer. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.onEffectAdded(this, instance.getAmplifier());
            return true;
        }
        // A weaker effect that lasts longer is simply refused here; the game keeps it hidden under
        // the stronger one and falls back to it when the stronger one runs out.
        boolean stronger = instance.getAmplifier() > old.getAmplifier();
        boolean longer = instance.getAmplifier() == old.getAmplifier()
                && (instance.isInfiniteDuration() || !old.isInfiniteDuration() && instance.getDuration() > old.getDuration());
        if (!stronger && !longer) return false;
        activeEffects.put(effect, instance);
        return true;
    }

    /**
     * Removal only drops the map entry, here and in tickEffects; the game also runs the effect's
     * removal hook.
     */
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()) != null; }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    protected void tickEffects() {
        for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) {
            if (!e.tick(this)) activeEffects.remove(e.getEffect().value(), e);
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** Moves item attribute modifiers along with equipment changes, as the game does each tick. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.isSameItemSameComponents(now, before)) continue;
            before.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance i = attributes.getInstance(attribute);
                if (i != null) i.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance i = attributes.getInstance(attribute);
                if (i != null && !i.hasModifier(modifier.id())) i.addTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- using items, swinging ----
    public void startUsingItem(InteractionHand hand) {
        usedHand = hand;
        useItem = getItemInHand(hand);
        useStartTick = tickCount;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public int getTicksUsingItem() { return isUsingItem() ? tickCount - useStartTick : 0; }

    /** Letting go of the use button: the item's releaseUsing with the ticks left, then the use ends. */
    public void releaseUsingItem() {
        ItemStack used = useItem;
        useItem = ItemStack.EMPTY;
        if (!used.isEmpty()) used.releaseUsing(level(), this, used.getUseDuration(this) - (tickCount - useStartTick));
    }

    /**
     * These fixed answers differ from the game, which checks a raised shield, a ladder or vine at
     * the feet, undead mobs and the elytra flag.
     */
    public boolean isBlocking() { return false; }

    public boolean canSprint() { return false; }

    public boolean onClimbable() { return false; }

    public boolean isInvertedHealAndHarm() { return false; }

    public float getAttackAnim(float partialTick) { return oAttackAnim + (attackAnim - oAttackAnim) * partialTick; }

    /** The pick-up animation of a collected item (nothing to show here). */
    public void take(Entity entity, int amount) {}

    public boolean isFallFlying() { return false; }

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }

    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }

    public void clearSleepingPos() { sleepingPos = null; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // A new swing restarts at once, even mid-swing; the game restarts only once half the swing
        // is over.
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public void jumpFromGround() {
        // No Jump Boost, sprint push or block jump factor is added, unlike the game's jump.
        double jump = attributes.hasAttribute(Attributes.JUMP_STRENGTH) ? getAttributeValue(Attributes.JUMP_STRENGTH) : 0.42;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(jump, v.y), v.z);
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    protected void doPush(Entity entity) { entity.push(this); }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    // ---- ticking ----
    @Override
    public void baseTick() {
        super.baseTick();
        if (!level().isClientSide) detectEquipmentUpdates();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        if (isDeadOrDying() && !level().isClientSide) tickDeath();
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }

    /** Per-tick behaviour: the server-side AI, then travel by the current motion. */
    public void aiStep() {
        if (!isDeadOrDying() && !level().isClientSide) serverAiStep();
        travel(new Vec3(xxa, 0, zza));
    }

    protected void serverAiStep() {}

    /** No physics: the stand-in does not move a living entity by itself. */
    public void travel(Vec3 input) {}

    protected void tickRidden(Player controller, Vec3 input) {}

    protected Vec3 getRiddenInput(Player controller, Vec3 input) { return input; }

    protected float getRiddenSpeed(Player controller) {
        return attributes.hasAttribute(Attributes.MOVEMENT_SPEED) ? (float) getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.1F;
    }

    // ---- save ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only these four values are saved; the game also saves active effects, attributes, the
        // brain and sleep data.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // The stored health is set as it stands, without the clamp to the 0 to max range that the
        // game's setHealth applies.
        if (tag.contains("Health")) health = tag.getFloat("Health");
        absorptionAmount = tag.getFloat("AbsorptionAmount");
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
    }
}
