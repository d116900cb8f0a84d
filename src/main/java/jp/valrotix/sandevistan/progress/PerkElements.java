package jp.valrotix.sandevistan.progress;

import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.hack.HackLogic;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Arm elements (physical / electric / thermal / chemical): the chosen
 * element is stored in the player's persistent data and decides the extra
 * effects of arm and launcher hits.
 */
public final class PerkElements {
    public static final String KEY = "sandevistan.arm_element";
    public static final String PHYSICAL = "physical";
    public static final String ELECTRIC = "electric";
    public static final String THERMAL = "thermal";
    public static final String CHEMICAL = "chemical";
    public static final String[] ALL = {PHYSICAL, ELECTRIC, THERMAL, CHEMICAL};

    private PerkElements() {
    }

    public static String element(Player player) {
        // Missing keys read as an empty string, which means the physical element.
        String value = player.getPersistentData().getString(KEY);
        return value.isEmpty() ? PHYSICAL : value;
    }

    public static void set(Player player, String element) {
        // Any string is stored. Unknown values later behave like physical in onArmHit and take the
        // default attribute of 2.
        player.getPersistentData().putString(KEY, element);
    }

    /**
     * Thermal or toxic Gorilla Arms fix the element; otherwise the player's
     * chosen element applies.
     */
    public static String gorillaElement(ServerPlayer player) {
        // Thermal arms are checked first, so they win if both arm types are installed.
        if (CyberwareData.installed(player, CyberwareData.Type.THERMAL_GORILLA_ARMS)) {
            return THERMAL;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.TOXIC_GORILLA_ARMS)) {
            return CHEMICAL;
        }
        return element(player);
    }

    /** Gorilla Arms attribute value for the given element (2..4). */
    public static int gorillaAttribute(String element) {
        return switch (element) {
            case THERMAL -> 4;
            case ELECTRIC, CHEMICAL -> 3;
            default -> 2;
        };
    }

    /**
     * Electric stun: heavy slowness, a mob's AI disabled for the same time,
     * and sparks.
     */
    static void stun(ServerPlayer player, LivingEntity target, int ticks) {
        // Amplifier 5 is Slowness VI.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 5), player);
        // Only a Mob has AI to disable. Other living targets just get slowness and sparks.
        if (target instanceof Mob mob && player.level() instanceof ServerLevel level) {
            HackLogic.disableAi(level, mob, ticks);
        }
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6, target.getZ(), 16, 0.3, 0.4, 0.3, 0.3);
        }
    }

    /**
     * Per-strike element proc with a 20% chance per strike; the physical
     * element bleeds unless noBleed is set.
     */
    public static void onArmHit(ServerPlayer player, LivingEntity target, String element, boolean noBleed) {
        if (!target.isAlive()) {
            return;
        }
        // One roll per strike, so at most one element effect fires.
        float roll = player.getRandom().nextFloat();
        switch (element) {
            case ELECTRIC -> {
                if (roll < 0.2F) stun(player, target, 40);
            }
            case THERMAL -> {
                if (roll < 0.2F) target.igniteForSeconds(5.0F);
            }
            case CHEMICAL -> {
                if (roll < 0.2F) {
                    target.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1), player);
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1), player);
                }
            }
            default -> {
                if (!noBleed && roll < 0.2F) {
                    target.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 100, 0), player);
                }
            }
        }
    }

    /** Electric deals 1.5x damage against mechanical targets. */
    public static float damageMult(String element, LivingEntity target) {
        // Only the electric element against mechanical targets gets 1.5x. Every other case is
        // 1.0x.
        return ELECTRIC.equals(element) && PerkEffects.mechanical(target) ? 1.5F : 1.0F;
    }

    /**
     * Launcher hit riders: electric always stuns; thermal has a 30% ignite
     * chance and a 30% chance to dismember; chemical has a 30% poison chance;
     * physical has a 40% chance to dismember. Dismemberment needs the target
     * below 30% health after the hit.
     */
    public static void onLauncherHit(ServerPlayer player, LivingEntity target, float damage) {
        String element = element(player);
        // The thermal ignite uses this roll. Its dismember roll is drawn separately, so both can
        // happen on the same hit.
        float roll = player.getRandom().nextFloat();
        switch (element) {
            // Electric ignores the roll and always stuns, for 50 ticks.
            case ELECTRIC -> stun(player, target, 50);
            case THERMAL -> {
                if (roll < 0.3F) target.igniteForSeconds(6.0F);
                if (player.getRandom().nextFloat() < 0.3F
                        && target.getHealth() - damage < target.getMaxHealth() * 0.3F) {
                    GunLogic.dismemberTarget(player, target);
                    PerkEffects.onDismember(player);
                }
            }
            case CHEMICAL -> {
                if (roll < 0.3F) {
                    target.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1), player);
                }
            }
            default -> {
                if (roll < 0.4F && target.getHealth() - damage < target.getMaxHealth() * 0.3F) {
                    GunLogic.dismemberTarget(player, target);
                    PerkEffects.onDismember(player);
                }
            }
        }
    }
}
