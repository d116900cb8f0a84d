package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code Attributes}: the attributes the project reads, registered, each a holder. */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = of("armor", 0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_SPEED = of("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32, 0, 2048);
    public static final Holder<Attribute> JUMP_STRENGTH = of("jump_strength", 0.42, 0, 32);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> SCALE = of("scale", 1, 0.0625, 16);
    public static final Holder<Attribute> SNEAKING_SPEED = of("sneaking_speed", 0.3, 0, 1);
    public static final Holder<Attribute> STEP_HEIGHT = of("step_height", 0.6, 0, 10);

    private Attributes() {}

    /**
     * Unlike Minecraft, no attribute is marked to be synced to clients; only the id, default and
     * range are kept.
     */
    private static Holder<Attribute> of(String name, double def, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace("generic." + name),
                new RangedAttribute("attribute.name.generic." + name, def, min, max));
    }
}
