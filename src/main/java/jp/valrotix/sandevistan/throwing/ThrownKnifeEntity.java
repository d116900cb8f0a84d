/*
 * the knife in flight, an arrow-based projectile that carries a one-item copy of the thrown stack.
 * On its first entity hit it deals config damage, raised by the headshot bonus when the impact
 * point counts as a headshot, gives stats and feedback to a player owner, and then bounces off as
 * a spent knife that no longer hits entities. A stuck or spent knife returns to its owner on
 * touch, and knives that allow pickup never despawn.
 */
package jp.valrotix.sandevistan.throwing;

import jp.valrotix.sandevistan.NekomataLogic;
import jp.valrotix.sandevistan.config.SandeConfig;
import jp.valrotix.sandevistan.progress.ProgressXp;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownKnifeEntity extends AbstractArrow {

    /**
     * set on the first entity hit and never cleared; it stops further entity hits and enables the
     * touch pickup in playerTouch.
     */
    private boolean dealtDamage;

    public ThrownKnifeEntity(EntityType<? extends ThrownKnifeEntity> type, Level level) {
        super(type, level);
    }

    public ThrownKnifeEntity(Level level, LivingEntity shooter, ItemStack stack) {
        // the registered entity type is read here, so knives can only be made after the registry
        // event.
        super(KnifeRegistry.THROWN_KNIFE, shooter, level, stack.copyWithCount(1), null);
        if (shooter instanceof Player p && p.getAbilities().instabuild) {
            // knives thrown in creative can only be picked up by creative players and still
            // despawn through tickDespawn.
            this.pickup = Pickup.CREATIVE_ONLY;
        } else {
            this.pickup = Pickup.ALLOWED;
        }
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(KnifeRegistry.STINGER);
    }

    // the thrown stack, held as the arrow's pickup item.
    public ItemStack knife() {
        return getPickupItemStackOrigin();
    }

    public boolean stuck() {
        return inGround;
    }

    /** 人/生物へ命中済みか。 */
    public boolean dealtDamage() {
        return dealtDamage;
    }

    // a knife that already dealt damage is a spent projectile and is not
    // scanned for entities again.
    @Override
    protected EntityHitResult findHitEntity(Vec3 start, Vec3 end) {
        return dealtDamage ? null : super.findHitEntity(start, end);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        float base = (float) SandeConfig.d(SandeConfig.KNIFE_DAMAGE);
        boolean headshot = target instanceof LivingEntity living && NekomataLogic.isHeadshot(living, impactPoint(target));
        // e.g. with a base of 10 and a bonus of 0.5, a headshot does 10 * 1.5 = 15.
        float amount = headshot
                ? base * (float) (1.0 + SandeConfig.d(SandeConfig.KNIFE_HEADSHOT_BONUS))
                : base;
        if (headshot && owner instanceof ServerPlayer sp && target instanceof LivingEntity living) {
            ProgressXp.markHeadshot(sp, living);
        }
        DamageSource source = damageSources().thrown(this, owner == null ? this : owner);
        // set before hurt, so a knife whose damage the target refuses is still spent.
        dealtDamage = true;
        // stats, message, particles and sound go only to a player owner, and only when a living
        // target actually took the hit.
        if (target.hurt(source, amount) && target instanceof LivingEntity && owner instanceof ServerPlayer sp) {
            sp.awardStat(Stats.ITEM_USED.get(KnifeRegistry.STINGER));
            if (headshot) {
                sp.displayClientMessage(Component.translatable("message.sandevistan.stinger.headshot",
                        Math.round(amount)).withStyle(ChatFormatting.GOLD), true);
                if (level() instanceof ServerLevel serverLevel) {
                    serverLevel.sendParticles(ParticleTypes.CRIT, target.getX(), target.getEyeY(), target.getZ(),
                            10, 0.2, 0.2, 0.2, 0.15);
                }
                level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 0.6f, 1.4f);
            }
        }
        // bounce back off the target with most of the speed removed.
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
        playSound(SoundEvents.TRIDENT_HIT, 0.8f, 1.6f);
    }

    private Vec3 impactPoint(Entity target) {
        Vec3 start = position();
        Vec3 end = start.add(getDeltaMovement());
        // clips the segment of one tick's motion against the target box grown by 0.3; if the
        // segment misses, the knife's current position is used as the impact point.
        return target.getBoundingBox().inflate(0.3).clip(start, end).orElse(start);
    }

    // only the shooter (or anyone, if there is no owner) may take the knife back.
    @Override
    protected boolean tryPickup(Player player) {
        Entity owner = getOwner();
        if (owner != null && owner != player) {
            return false;
        }
        return super.tryPickup(player);
    }

    @Override
    public void playerTouch(Player player) {
        // a stuck or spent knife goes straight back to its owner (or anyone, if
        // unowned); every other case falls through to the arrow default.
        if ((ownedBy(player) || getOwner() == null) && (inGround || dealtDamage)) {
            // pickup runs only on the server; the client still returns here, so the default arrow
            // touch never runs for such a knife.
            if (!level().isClientSide && this.tryPickup(player)) {
                // take plays the pickup animation for one item before the entity is removed.
                player.take(this, 1);
                this.discard();
            }
            return;
        }
        super.playerTouch(player);
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.TRIDENT_HIT_GROUND;
    }

    @Override
    protected float getWaterInertia() {
        // while in water the velocity is scaled by this factor each tick.
        return 0.6f;
    }

    // knives that can be picked up never despawn; the others age out like arrows.
    @Override
    protected void tickDespawn() {
        if (this.pickup != Pickup.ALLOWED) {
            super.tickDespawn();
        }
    }
}
