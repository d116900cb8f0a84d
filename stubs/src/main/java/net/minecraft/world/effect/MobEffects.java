package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code MobEffects}: the effects the project uses, each a holder registered (no vanilla tick behaviour). */
public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = of("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> CONFUSION = of("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DAMAGE_BOOST = of("strength", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = of("resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DARKNESS = of("darkness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> DIG_SLOWDOWN = of("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> GLOWING = of("glowing", MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> INVISIBILITY = of("invisibility", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> LEVITATION = of("levitation", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = of("slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> MOVEMENT_SPEED = of("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> NIGHT_VISION = of("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> POISON = of("poison", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = of("regeneration", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WEAKNESS = of("weakness", MobEffectCategory.HARMFUL);

    private MobEffects() {}

    /**
     * Each effect here is a plain MobEffect with colour 0 whose ticks do nothing, so poison deals
     * no damage and regeneration heals nothing; vanilla gives each its colour and behaviour.
     */
    private static Holder<MobEffect> of(String id, MobEffectCategory category) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(id),
                new MobEffect(category, 0));
    }
}
