/*
 * Creates the vanilla damage type keys with definitions that the DamageSources stub registers, and
 * puts the keys into the vanilla tags in code when this class initializes, so the tags hold them
 * only after that; vanilla reads both from data.
 */
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

/**
 * Stand-in for Minecraft's {@code DamageTypes}: the vanilla damage type keys, their definitions
 * and their memberships in the vanilla damage type tags (there are no tag files).
 */
public final class DamageTypes {
    static final Map<ResourceKey<DamageType>, DamageType> DEFINITIONS = new LinkedHashMap<>();

    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow");
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown");
    public static final ResourceKey<DamageType> TRIDENT = register("trident", "trident");
    public static final ResourceKey<DamageType> FIREBALL = register("fireball", "fireball");
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = register("unattributed_fireball", "onFire");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt");
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire");
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava");
    public static final ResourceKey<DamageType> FALL = register("fall", "fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall");
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall", "inWall");
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown");
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve");
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither");

    static {
        DamageTypeTags.BYPASSES_ARMOR.members().add(GENERIC);
        DamageTypeTags.BYPASSES_ARMOR.members().add(GENERIC_KILL);
        DamageTypeTags.BYPASSES_INVULNERABILITY.members().add(GENERIC_KILL);
        DamageTypeTags.BYPASSES_ARMOR.members().add(FELL_OUT_OF_WORLD);
        DamageTypeTags.BYPASSES_INVULNERABILITY.members().add(FELL_OUT_OF_WORLD);
        DamageTypeTags.BYPASSES_ARMOR.members().add(MAGIC);
        DamageTypeTags.BYPASSES_ARMOR.members().add(INDIRECT_MAGIC);
        DamageTypeTags.IS_PROJECTILE.members().add(MOB_PROJECTILE);
        DamageTypeTags.IS_PROJECTILE.members().add(ARROW);
        DamageTypeTags.IS_PROJECTILE.members().add(THROWN);
        DamageTypeTags.IS_PROJECTILE.members().add(TRIDENT);
        DamageTypeTags.IS_PROJECTILE.members().add(FIREBALL);
        DamageTypeTags.IS_FIRE.members().add(FIREBALL);
        DamageTypeTags.IS_PROJECTILE.members().add(UNATTRIBUTED_FIREBALL);
        DamageTypeTags.IS_FIRE.members().add(UNATTRIBUTED_FIREBALL);
        DamageTypeTags.IS_EXPLOSION.members().add(EXPLOSION);
        DamageTypeTags.IS_EXPLOSION.members().add(PLAYER_EXPLOSION);
        DamageTypeTags.IS_FIRE.members().add(IN_FIRE);
        DamageTypeTags.IS_FIRE.members().add(ON_FIRE);
        DamageTypeTags.BYPASSES_ARMOR.members().add(ON_FIRE);
        DamageTypeTags.IS_FIRE.members().add(LAVA);
        DamageTypeTags.IS_FALL.members().add(FALL);
        DamageTypeTags.BYPASSES_ARMOR.members().add(FALL);
        DamageTypeTags.BYPASSES_ARMOR.members().add(FLY_INTO_WALL);
        DamageTypeTags.BYPASSES_ARMOR.members().add(IN_WALL);
        DamageTypeTags.IS_DROWNING.members().add(DROWN);
        DamageTypeTags.BYPASSES_ARMOR.members().add(DROWN);
        DamageTypeTags.BYPASSES_ARMOR.members().add(STARVE);
        DamageTypeTags.BYPASSES_ARMOR.members().add(WITHER);
    }

    private DamageTypes() {}

    private static ResourceKey<DamageType> register(String id, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        // Every type gets exhaustion 0.1 here; vanilla sets it per type, with 0.0 for generic,
        // magic, fall and starve among others, and adds scaling and effects.
        DEFINITIONS.put(key, new DamageType(msgId, 0.1F));
        return key;
    }
}
