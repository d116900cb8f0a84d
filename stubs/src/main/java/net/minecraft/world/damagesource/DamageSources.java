package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Minecraft's {@code DamageSources}: factory of the sources the project deals. The
 * vanilla types are put into the damage type registry the first time, so holders carry their key.
 */
public class DamageSources {
    private final Registry<DamageType> registry;

    /**
     * Vanilla takes a RegistryAccess and only looks the types up; this stub reads a shared one and
     * adds each vanilla definition not yet present.
     */
    public DamageSources() {
        registry = RegistryAccess.INSTANCE.registryOrThrow(Registries.DAMAGE_TYPE);
        synchronized (registry) {
            DamageTypes.DEFINITIONS.forEach((k, v) -> {
                if (!registry.containsKey(k.location())) registry.add(k.location(), v);
            });
        }
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) { return registry.getHolderOrThrow(key); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, thrower);
    }

    public DamageSource thrown(Entity projectile, Entity thrower) { return source(DamageTypes.THROWN, projectile, thrower); }

    public DamageSource arrow(Entity arrow, Entity shooter) { return source(DamageTypes.ARROW, arrow, shooter); }

    public DamageSource fireball(Entity fireball, Entity thrower) {
        return thrower == null ? source(DamageTypes.UNATTRIBUTED_FIREBALL, fireball) : source(DamageTypes.FIREBALL, fireball, thrower);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        // Vanilla picks PLAYER_EXPLOSION whenever both entities are non-null, whatever the causer
        // is; this stub picks it only for a player causer.
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }

    public DamageSource fall() { return source(DamageTypes.FALL); }
}
