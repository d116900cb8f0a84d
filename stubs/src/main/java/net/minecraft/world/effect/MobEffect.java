package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code MobEffect}: category, colour and the overridable tick hooks. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Called each tick the effect is due; returning false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public void onEffectAdded(LivingEntity entity, int amplifier) {}

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return color; }

    /** "effect.namespace.path" from the registry key, as the game derives it. */
    public String getDescriptionId() {
        var key = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
    }
}
