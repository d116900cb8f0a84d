/*
 * An unarmed close-range enemy that closes in and alternates between a timed hack and a three-step
 * monowire combo. combatMove pathfinds toward the target until it is within reach, then defers to
 * the base movement. combatTick gives priority to an upload in progress, then to starting a new
 * hack, and only then to a lash. While an upload runs, every other timer is frozen.
 */
package jp.valrotix.arasakatower;

import jp.valrotix.sandevistan.MonowireLogic;
import jp.valrotix.sandevistan.SelfIce;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Arasaka netrunner — no gun: closes in, lashes a monowire combo, and
 * periodically "hacks" the target with a random effect
 * (burn / shock / blind / cripple).
 */
public class NetrunnerEntity extends ArasakaSoldierEntity {

    /**
     * Only decremented while no upload is running; it can go negative, so a hack starts the moment
     * the target is seen within 24 blocks.
     */
    private int hackCooldown = 60;
    /**
     * Ticks left in the current hack; the effect resolves when it reaches 0.
     */
    private int upload;

    private int lashCooldown = 30;
    private int combo;
    /**
     * Game time of the previous lash, used to decide whether the combo continues.
     */
    private long lastLash;

    public NetrunnerEntity(EntityType<? extends NetrunnerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 15;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArasakaSoldierEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 28.0)
                .add(Attributes.ARMOR, 3.0);
    }

    @Override protected double preferredRange() { return 4.0; }
    @Override protected double maxRange() { return 26.0; }

    @Override protected Item weapon() { return Items.AIR; }

    @Override
    protected void combatMove(LivingEntity target, double dist, boolean canSee) {
        // Combat is up close — close the gap unless already in reach.
        if (!canSee || dist > 4.5) {
            getNavigation().moveTo(target, 1.2);
            return;
        }
        super.combatMove(target, dist, canSee);
    }

    @Override
    protected void combatTick(LivingEntity target, double dist, boolean canSee) {
        // A hack in progress: cyan lines from the eyes to the target.
        if (upload > 0) {
            upload--;
            // The cyan tracer is drawn every fourth call, including the final one.
            if (level() instanceof ServerLevel server && upload % 4 == 0) {
                tracer(server, getEyePosition(), target.getEyePosition(),
                        new DustParticleOptions(new Vector3f(0.1F, 0.9F, 1.0F), 0.5F));
            }
            // If the target is out of sight when the upload ends, nothing is applied. The cooldown
            // is then still spent, so a new hack can start on the next call.
            if (upload == 0 && canSee && SelfIce.tryBlock(target)) {
                hackCooldown = 110 + random.nextInt(40);
                return;
            }
            if (upload == 0 && canSee) {
                String effect;
                // Each of the four outcomes has equal odds. Blindness lasts 60 ticks; slowness has
                // amplifier 2 for 100 ticks. The effect name completes the message translation
                // key.
                switch (random.nextInt(4)) {
                    case 0 -> { target.igniteForSeconds(4.0F); effect = "overheat"; }
                    case 1 -> { target.hurt(damageSources().magic(), 4.0F); effect = "short_circuit"; }
                    case 2 -> { target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0)); effect = "reboot_optics"; }
                    default -> { target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2)); effect = "cripple"; }
                }
                playSound(SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.8F);
                if (target instanceof ServerPlayer hacked) {
                    hacked.displayClientMessage(Component.translatable("message.arasakatower.hack." + effect).withStyle(ChatFormatting.AQUA), true);
                }
                hackCooldown = 110 + random.nextInt(40);
            }
            return;
        }

        if (--hackCooldown <= 0 && canSee && dist < 24) {
            upload = 30;
            if (target instanceof ServerPlayer hackWarn) {
                hackWarn.displayClientMessage(Component.translatable("message.arasakatower.hack.incoming").withStyle(ChatFormatting.DARK_AQUA), true);
            }
            return;
        }

        if (--lashCooldown <= 0 && canSee && dist < 5.5) {
            long now = level().getGameTime();
            // A gap of more than 40 ticks restarts at step 0; otherwise steps cycle 0, 1, 2. For
            // example, lashes at ticks 100, 114 and 128 give 0, 1 and 2, and a lash at 200 gives
            // 0.
            combo = now - lastLash > 40 ? 0 : (combo + 1) % 3;
            lastLash = now;
            swing(InteractionHand.MAIN_HAND);
            MonowireLogic.slash(this, combo, target, combo == 2 ? 11f : 6f, 5.5,
                    damageSources().mobAttack(this));
            // The 14-tick wait after a normal step stays inside the 40-tick window, so the chain
            // continues; after the 11-damage finisher at step 2 it waits 30.
            lashCooldown = combo == 2 ? 30 : 14;
        }
    }
}
