/*
 * Server-side glue that routes game events to the cyberware ability classes and applies combat
 * modifiers. These events are ticks, joins, logins, respawn clones, damage, deaths, drops and
 * projectile impacts. Several LivingDamageEvent.Pre handlers each multiply, floor or cap the same
 * pending damage value, so their combined result depends on the order the event bus runs them in,
 * and this class does not set that order. State passes between handlers only through entity
 * persistent-data keys: burn marks, the glow-clear deadline, the ricochet counter and the ricochet
 * flag. On logout, respawn and dimension change, active abilities are shut down before data is
 * copied or the player moves on.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.ProjectileImpactEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingFallEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class SandevistanEvents {
    /**
     * Persistent-data int on a projectile that counts block ricochets; onBallisticProjectileImpact
     * compares it against MAX_BALLISTIC_BOUNCES before each bounce.
     */
    private static final String BALLISTIC_BOUNCES = "sandevistan.ballistic_bounces";
    /**
     * Persistent-data flag set on a projectile after its first ricochet; while it is set,
     * increaseBallisticRicochetDamage multiplies every hit by 1.37.
     */
    private static final String BALLISTIC_RICOCHET = "sandevistan.ballistic_ricochet";
    /**
     * Absolute game time until which strengthenMarkedBurnDamage lifts fire damage on the marked
     * entity to ADAM_BEAM_BURN_DAMAGE.
     */
    private static final String ADAM_BEAM_BURN_UNTIL = "sandevistan.adam_beam_burn_until";
    private static final String THERMAL_GORILLA_BURN_UNTIL = "sandevistan.thermal_gorilla_burn_until";
    /**
     * Absolute game time until which clearAdamAttackHighlight strips the glowing effect from an
     * entity hit by an Adam Smasher.
     */
    private static final String ADAM_ATTACK_GLOW_CLEAR_UNTIL = "sandevistan.adam_attack_glow_clear_until";
    /**
     * A projectile may ricochet at most twice; reaching the second bounce grants the
     * double-ricochet advancement.
     */
    private static final int MAX_BALLISTIC_BOUNCES = 2;
    /**
     * 160 ticks equals 8 seconds at 20 ticks per second, the same length as the ignite call in
     * applyAdamBeamBurn.
     */
    private static final int ADAM_BEAM_BURN_TICKS = 160;
    /**
     * 120 ticks equals 6 seconds, the same length as the ignite call in applyThermalGorillaBurn.
     */
    private static final int THERMAL_GORILLA_BURN_TICKS = 120;
    /**
     * Minimum damage for each fire tick while an Adam beam mark is active; it is a floor, not an
     * added bonus.
     */
    private static final float ADAM_BEAM_BURN_DAMAGE = 4.0F;
    private static final float THERMAL_GORILLA_BURN_DAMAGE = 3.0F;
    /**
     * Each ricochet keeps 97% of the reflected speed, so two bounces leave about 94% of the
     * original speed.
     */
    private static final double BALLISTIC_BOUNCE_SPEED = 0.97;

    private SandevistanEvents() {
    }

    /**
     * Sets the target on fire for 8 seconds and stores the game time at which the mark ends. For
     * example, a hit at game time 1000 marks the target through 1160, and during that span
     * strengthenMarkedBurnDamage raises each fire hit to at least 4.
     */
    public static void applyAdamBeamBurn(LivingEntity target) {
        target.igniteForSeconds(8.0F);
        target.getPersistentData().putLong(ADAM_BEAM_BURN_UNTIL, target.level().getGameTime() + ADAM_BEAM_BURN_TICKS);
    }

    /**
     * Same pattern as the Adam beam with a 6 second fire and a 120 tick mark. Callers are the
     * thermal gorilla arm paths, both for players and for player cyberpsychos.
     */
    private static void applyThermalGorillaBurn(LivingEntity target) {
        target.igniteForSeconds(6.0F);
        target.getPersistentData().putLong(THERMAL_GORILLA_BURN_UNTIL, target.level().getGameTime() + THERMAL_GORILLA_BURN_TICKS);
    }


    /**
     * Runs after each player tick, only on the server. It handles the periodic modifier refresh,
     * keeps Kiroshi optics out of the head slot, and advances each per-player ability once per
     * tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Attribute modifiers are recomputed every fifth tick only, which is four times a second,
        // rather than on every tick.
        if (player.tickCount % 5 == 0) {
            CyberwareData.updateModifiers(player);
        }

        // Kiroshi optics cannot be worn in the head slot; move them back into the inventory.
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        if (head.is(SandevistanMod.KIROSHI.get())) {
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            // Inventory.add returns false when the stack does not fit; the optics are then dropped
            // at the player so the item is never lost.
            if (!player.getInventory().add(head)) {
                player.drop(head, false);
            }
        }

        // Abilities tick in this fixed sequence every tick, so any state one of them leaves behind
        // is seen by the ones after it in the same tick.
        ReinforcedTendonAbility.tick(player);
        KiroshiAbility.tick(player);
        GorillaArmsAbility.tick(player);
        KereznikovAbility.tick(player);
        ReflexTunerAbility.tick(player);
        BerserkAbility.tick(player);
        AiasScopeAbility.tick(player);
        CyberpsychosisManager.tick(player);
        ImmunoblockerSystem.tick(player);
        BounceBackAbility.tick(player);
        SpareHeartAbility.tick(player);
    }

    /**
     * Runs once per server tick. It advances the Sandevistan ability for each online player, then
     * sweeps every entity in every loaded level for glow cleanup and the cyberpsycho subsystems.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            SandevistanAbility.tick(player);
            // A selective world scale below 1.0 means the player's active Sandevistan slows the
            // surrounding world. Only then is the player fed to both time-dilation systems with
            // that scale for this tick.
            if (NewSandevistanRuntime.active(player) && NewSandevistanRuntime.selectiveWorldScale(player) < 1.0) {
                double scale = NewSandevistanRuntime.selectiveWorldScale(player);
                TimeDilationManager.tickSource(player, player.getUUID(), 100.0, scale);
                WorldTimeDilation.tickFieldSource(player, scale);
            }
        }
        // The sweep covers all entities of all levels on each tick, so its cost grows with the
        // total loaded entity count.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) {
                    // Glow removal after an Adam hit is polled here rather than scheduled, which
                    // is why clearAdamAttackHighlight returns early for entities without a
                    // deadline.
                    clearAdamAttackHighlight(living);
                }
                if (entity instanceof CyberpsychoEntity psycho) {
                    PlayerCyberpsychoArmorSystem.sync(psycho);
                    PlayerCyberpsychoLauncher.tick(psycho);
                    PlayerCyberpsychoAbilities.tick(psycho);
                }
            }
        }
    }

    /**
     * Server-side join hook. Adam Smashers get fixed stats, player cyberpsychos copy armor from
     * their online source player, and other cyberpsychos get a random max health once.
     */
    @SubscribeEvent
    public static void onCyberpsychoJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof AdamSmasherEntity adam) {
            // Adam is handled first and returns before the random-health roll, so its 1000 max
            // health is never replaced by a rolled value.
            AttributeInstance health = adam.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) health.setBaseValue(1000.0);
            AttributeInstance armor = adam.getAttribute(Attributes.ARMOR);
            if (armor != null) armor.setBaseValue(200.0);
            AttributeInstance attack = adam.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) attack.setBaseValue(100.0);
            // Health is set after the max health is raised so a freshly joined Adam starts at full
            // 1000 instead of its old health value.
            adam.setHealth(adam.getMaxHealth());
            // Clearing the random-health key keeps an Adam from carrying a rolled value in its
            // saved data.
            adam.getPersistentData().remove("sandevistan.random_cyberpsycho_hp");
            return;
        }
        if (!(event.getEntity() instanceof CyberpsychoEntity entity)) {
            return;
        }
        if (entity.isPlayerCyberpsycho()) {
            // The armor capture only happens if the source player is online; an offline source
            // leaves the cyberpsycho's equipment untouched.
            entity.getSourcePlayerUuid().ifPresent(uuid -> {
                ServerPlayer source = event.getLevel().getServer().getPlayerList().getPlayer(uuid);
                if (source != null) PlayerCyberpsychoArmorSystem.capture(entity, source);
            });
            return;
        }
        // Roll the random max health only once per cyberpsycho.
        if (entity.getPersistentData().contains("sandevistan.random_cyberpsycho_hp")) {
            return;
        }
        // nextInt(181) returns 0 to 180, so max health lands between 20 and 200 inclusive. For
        // example, a roll of 90 gives 110 health.
        double hp = 20.0 + entity.getRandom().nextInt(181);
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(hp);
            entity.setHealth((float) hp);
            // The key is written only when the health attribute exists, so the roll may repeat on
            // a later join for an entity without that attribute.
            entity.getPersistentData().putDouble("sandevistan.random_cyberpsycho_hp", hp);
        }
    }

    /**
     * Runs after every entity tick on the server and only acts on Adam Smashers. It re-asserts
     * their stats each tick so that outside changes cannot stick.
     */
    @SubscribeEvent
    public static void keepAdamSmasherArmorFixed(EntityTickEvent.Post event) {
        if (event.getEntity().level().isClientSide
                || !(event.getEntity() instanceof AdamSmasherEntity adam)) {
            return;
        }
        // Both hands are emptied on every tick, so any item placed in an Adam's hands disappears
        // on its next tick.
        if (!adam.getMainHandItem().isEmpty()) {
            adam.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        if (!adam.getOffhandItem().isEmpty()) {
            adam.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        // While tamed, each tick looks up the online owner and reports the alliance advancement;
        // the loop stops at the first owner found.
        if (adam.isTamed() && adam.level() instanceof ServerLevel level) {
            for (ServerPlayer owner : level.getServer().getPlayerList().getPlayers()) {
                if (adam.isOwnedBy(owner)) {
                    CyberwareAdvancements.onAdamSmasherAllied(owner);
                    break;
                }
            }
        }
        // Armor stays at its fixed base value and ignores any armor-reducing modifiers.
        AttributeInstance armor = adam.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            if (armor.getBaseValue() != 200.0) {
                armor.setBaseValue(200.0);
            }
            // The modifiers are copied into a new list first because removing from the live
            // collection while iterating it would fail. Only negative-amount modifiers are
            // removed, so positive armor bonuses remain.
            for (AttributeModifier modifier : new ArrayList<>(armor.getModifiers())) {
                if (modifier.amount() < 0.0) {
                    armor.removeModifier(modifier.id());
                }
            }
        }
        AttributeInstance attack = adam.getAttribute(Attributes.ATTACK_DAMAGE);
        // Attack damage is pinned to a base of 100 in the same way, but its modifiers are left
        // alone.
        if (attack != null && attack.getBaseValue() != 100.0) {
            attack.setBaseValue(100.0);
        }
    }

    /**
     * On logout, each running ability is shut down, so none of their per-player state is left
     * active for a player who is gone.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SandevistanAbility.deactivate(player);
        SandevistanAbility.deactivateOpticalCamo(player);
        ReinforcedTendonAbility.clear(player);
        KiroshiAbility.clear(player);
        GorillaArmsAbility.release(player);
        KereznikovAbility.deactivate(player);
        ReflexTunerAbility.deactivate(player);
        BerserkAbility.deactivate(player);
        AiasScopeAbility.clear(player);
        ImmunoblockerSystem.clear(player);
    }

    /**
     * The old player's active abilities are shut down before its cyberware data is copied, so the
     * new entity starts with installed cyberware but no running effects. Modifiers are then
     * rebuilt on the new entity.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer oldPlayer) {
            BerserkAbility.deactivate(oldPlayer);
            AiasScopeAbility.clear(oldPlayer);
            SandevistanAbility.deactivate(oldPlayer);
            SandevistanAbility.deactivateOpticalCamo(oldPlayer);
            KereznikovAbility.deactivate(oldPlayer);
            ReflexTunerAbility.deactivate(oldPlayer);
        }
        CyberwareData.copy(event.getOriginal(), event.getEntity());
        if (event.getEntity() instanceof ServerPlayer newPlayer) {
            CyberwareData.updateModifiers(newPlayer);
            if (event.getOriginal() instanceof ServerPlayer oldPlayer) {
                CyberpsychosisManager.copy(oldPlayer, newPlayer);
            }
        }
        // isWasDeath separates a death respawn from other clones such as returning from the End;
        // only a real death resets the spare-heart cooldown.
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer newPlayer) {
            SpareHeartAbility.resetCooldownOnDeath(newPlayer);
        }
    }

    /**
     * On login, modifiers are recomputed from the stored cyberware, and cyberpsychosis and
     * immunoblocker state are sent to the player.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CyberwareData.updateModifiers(player);
            CyberpsychosisManager.validateAndSync(player);
            ImmunoblockerSystem.sync(player);
        }
    }

    /**
     * A dimension change stops the time and vision abilities and the optical camo. Berserk and the
     * other abilities keep running across the change.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SandevistanAbility.deactivate(player);
            SandevistanAbility.deactivateOpticalCamo(player);
            KereznikovAbility.deactivate(player);
            ReflexTunerAbility.deactivate(player);
            AiasScopeAbility.clear(player);
        }
    }

    @SubscribeEvent
    public static void onMobTargetsPlayer(LivingChangeTargetEvent event) {
        // CamoHooks.skipBlock can bypass this handler entirely. Otherwise a mob about to target a
        // player with active optical camo gets a null target instead.
        if (CamoHooks.skipBlock(event)) return;
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
                && SandevistanAbility.isOpticalCamoActive(player)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * For any server-side melee attack on a living target, the player's tamed Adams are first
     * ordered onto that target, whether or not gorilla arms are installed. The gorilla arm logic
     * below runs only when the arms are equipped.
     */
    @SubscribeEvent
    public static void onGorillaArmsAttack(AttackEntityEvent event) {
        if (!event.getEntity().level().isClientSide
                && event.getEntity() instanceof ServerPlayer owner
                && event.getTarget() instanceof LivingEntity target) {
            commandOwnedAdamsAgainst(owner, target);
        }
        if (!GorillaArmsAbility.isEquipped(event.getEntity())
                || event.getEntity().level().isClientSide
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity)) {
            return;
        }
        // When several arm variants are installed, toxic wins over thermal, and thermal wins over
        // plain; the chosen type decides the cyberpsychosis source and the burn chance.
        CyberwareData.Type armType = CyberwareData.installed(player, CyberwareData.Type.TOXIC_GORILLA_ARMS)
                ? CyberwareData.Type.TOXIC_GORILLA_ARMS
                : CyberwareData.installed(player, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                ? CyberwareData.Type.THERMAL_GORILLA_ARMS
                : CyberwareData.Type.GORILLA_ARMS;
        // Each gorilla arm hit adds 2.0 to cyberpsychosis, twice the 1.0 used by the other
        // cyberware hooks here.
        CyberpsychosisManager.onCyberwareUsed(player, armType, 2.0F);
        // A thermal burn has a 20% chance per hit. Bleeding and poison for the other variants are
        // rolled in applyToxicGorillaArmDamage instead.
        if (armType == CyberwareData.Type.THERMAL_GORILLA_ARMS && player.getRandom().nextFloat() < 0.2F) {
            applyThermalGorillaBurn((LivingEntity) event.getTarget());
        }
    }

    /**
     * This incoming-damage hook runs before armor reduction. For players it handles ordering Adams
     * to retaliate, spare-heart revival and tendon fall immunity; then, for mobs, it lets an Adam
     * that hit them provoke them.
     */
    @SubscribeEvent
    public static void onAdamAttackMakesMobRetaliate(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Entity attackerEntity = event.getSource().getEntity();
            if (attackerEntity instanceof LivingEntity attacker) {
                // Owned Adams are sent against whoever hurt their owner, even if the hit is then
                // cancelled below.
                commandOwnedAdamsAgainst(player, attacker);
            }
            // While a revival is in progress, every incoming hit is cancelled outright.
            if (SpareHeartAbility.isReviving(player)) {
                event.setCanceled(true);
                return;
            }
            // Health plus armor value gives a rough bound on what the player can take. For
            // example, 10 health and 8 armor means a non-explosion hit of 18 or more first tries a
            // spare-heart revive. Explosions skip this early check and can still reach the later
            // revive checks.
            float damageAbsorption = player.getHealth() + player.getArmorValue();
            if (!event.getSource().is(DamageTypeTags.IS_EXPLOSION)
                    && event.getAmount() >= damageAbsorption
                    && SpareHeartAbility.tryRevive(player)) {
                event.setCanceled(true);
                return;
            }
            // Fall-tagged damage that gets this far can still use up a tendon immunity charge, on
            // top of the charge consumed by onReinforcedTendonFall.
            if (event.getSource().is(DamageTypeTags.IS_FALL)
                    && ReinforcedTendonAbility.consumeFallImmunity(player)) {
                event.setCanceled(true);
                player.resetFallDistance();
                return;
            }
        }
        if (!(event.getEntity() instanceof Mob attacked) || attacked.level().isClientSide) {
            return;
        }

        // An Adam counts as the damage owner whether it hit in melee or through its own
        // projectile; the check on the next line stops an Adam from being provoked against itself.
        AdamSmasherEntity owner = findAdamDamageOwner(event.getSource());
        if (owner != null && attacked != owner) {
            owner.provokeHitMob(attacked);
        }
    }

    /**
     * Cancelling the fall event prevents the fall damage. Resetting the fall distance keeps the
     * height from carrying over into the next landing.
     */
    @SubscribeEvent
    public static void onReinforcedTendonFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && ReinforcedTendonAbility.consumeFallImmunity(player)) {
            event.setCanceled(true);
            player.resetFallDistance();
        }
    }

    @SubscribeEvent
    public static void onPlayerCyberpsychoZetaFall(LivingFallEvent event) {
        if (event.getEntity() instanceof CyberpsychoEntity entity
                && PlayerCyberpsychoAbilities.activeBerserkType(entity) == CyberwareData.Type.ZETA_TECH_BERSERK) {
            // The existing multiplier is scaled rather than replaced, so a default of 1.0 becomes
            // 0.7 and the fall damage drops by 30%.
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.7F);
        }
    }

    /**
     * Resolves the Adam behind a hit: either the causing entity itself, or the owner of the
     * projectile that hit directly. Any other source returns null.
     */
    private static AdamSmasherEntity findAdamDamageOwner(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof AdamSmasherEntity adam) {
            return adam;
        }

        if (source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof AdamSmasherEntity adam) {
            return adam;
        }

        return null;
    }

    /**
     * Self-targets and Adam Smashers are skipped so a player cannot turn their Adams on themselves
     * or on each other. Only Adams in the owner's current level respond.
     */
    private static void commandOwnedAdamsAgainst(ServerPlayer owner, LivingEntity target) {
        if (target == owner || target instanceof AdamSmasherEntity
                || !(owner.level() instanceof ServerLevel level)) {
            return;
        }
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof AdamSmasherEntity adam && adam.isTamed() && adam.isOwnedBy(owner)) {
                adam.commandAttack(owner, target);
            }
        }
    }


    @SubscribeEvent
    public static void onNormalApogeeHealthFloor(LivingDamageEvent.Pre event) {
    }

    /**
     * Adjusts damage for cyberpsychos in berserk, on both the dealing side and the receiving side.
     */
    @SubscribeEvent
    public static void onPlayerCyberpsychoBerserkDamage(LivingDamageEvent.Pre event) {
        if (event.getSource().getEntity() instanceof CyberpsychoEntity attacker) {
            CyberwareData.Type type = PlayerCyberpsychoAbilities.activeBerserkType(attacker);
            if (type != null) {
                // While berserk, a cyberpsycho's indirect hits, such as projectiles, deal nothing;
                // only direct melee counts.
                if (event.getSource().getDirectEntity() != attacker) {
                    event.setNewDamage(0.0F);
                } else if (type == CyberwareData.Type.BERSERK) {
                    // The bonus grows with missing health and is capped at 50%. For example, 40 of
                    // 100 health gives 0.6 missing, times 0.625 is 0.375, so damage is multiplied
                    // by 1.375; at 80% missing or more the cap applies. Using Math.max on the max
                    // health avoids dividing by zero.
                    float missingHealth = 1.0F - attacker.getHealth() / Math.max(1.0F, attacker.getMaxHealth());
                    float bonus = Math.min(0.5F, missingHealth * 0.625F);
                    event.setNewDamage(event.getNewDamage() * (1.0F + Math.max(0.0F, bonus)));
                } else {
                    event.setNewDamage(event.getNewDamage() * 1.10F);
                }
            }
        }
        if (event.getEntity() instanceof CyberpsychoEntity victim) {
            CyberwareData.Type type = PlayerCyberpsychoAbilities.activeBerserkType(victim);
            // Plain berserk makes the cyberpsycho take no damage. Moore and Zeta tech halve the
            // damage and never let health drop below a quarter of max.
            if (type == CyberwareData.Type.BERSERK) {
                event.setNewDamage(0.0F);
            } else if (type == CyberwareData.Type.MOORE_TECH_BERSERK
                    || type == CyberwareData.Type.ZETA_TECH_BERSERK) {
                float damage = event.getNewDamage() * 0.5F;
                float floor = victim.getMaxHealth() * 0.25F;
                // For example, max 100 and health 40 put the floor at 25, so a 40 hit is halved to
                // 20 and then capped at 15. A victim already below the floor takes 0.
                event.setNewDamage(Math.min(damage, Math.max(0.0F, victim.getHealth() - floor)));
            }
        }
    }

    /**
     * Applies source-player cyberware to a player cyberpsycho when it defends, but only while it
     * is not berserk; when it attacks, the berserk state does not matter.
     */
    @SubscribeEvent
    public static void onPlayerCyberpsychoCyberwareDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide) return;
        if (event.getEntity() instanceof CyberpsychoEntity defender
                && defender.isPlayerCyberpsycho()
                && PlayerCyberpsychoAbilities.activeBerserkType(defender) == null) {
            // The defensive multipliers stack in sequence. For example, pain editor and a 20%
            // proximity reduction together leave 0.9 × 0.8 = 0.72 of the damage.
            if (PlayerCyberpsychoAbilities.hasSourceCyberware(defender, CyberwareData.Type.FIREPROOF_COATING)
                    && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                event.setNewDamage(0.0F);
            }
            // A poison tick is recognised as magic damage with no causing and no direct entity
            // while poisoned. This is the same test that isPoisonTick applies to players.
            if (PlayerCyberpsychoAbilities.hasSourceCyberware(defender, CyberwareData.Type.BLACK_MAMBA)
                    && defender.hasEffect(MobEffects.POISON)
                    && event.getSource().is(DamageTypes.MAGIC)
                    && event.getSource().getEntity() == null
                    && event.getSource().getDirectEntity() == null) {
                event.setNewDamage(event.getNewDamage() * 0.10F);
            }
            if (PlayerCyberpsychoAbilities.hasSourceCyberware(defender, CyberwareData.Type.CELL_ADAPTER)
                    && event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
                event.setNewDamage(event.getNewDamage() * 0.80F);
            }
            if (PlayerCyberpsychoAbilities.hasSourceCyberware(defender, CyberwareData.Type.PAIN_EDITOR)) {
                event.setNewDamage(event.getNewDamage() * 0.9F);
            }
            if (PlayerCyberpsychoAbilities.hasSourceCyberware(defender, CyberwareData.Type.PROXIMITY_SHIELD)) {
                // Reduction grows as the nearest hostile gets closer than 6 blocks, up to 20% at 3 blocks.
                double nearest = 6.0;
                // The search box is a cube inflated by 6; mobs in its corners lie farther than 6
                // away and never lower the starting value of 6.
                for (Mob mob : defender.level().getEntitiesOfClass(
                        Mob.class, defender.getBoundingBox().inflate(6.0),
                        target -> target != defender && target instanceof Enemy && target.isAlive())) {
                    nearest = Math.min(nearest, Math.sqrt(defender.distanceToSqr(mob)));
                }
                // For example, a nearest hostile at 4.5 blocks gives (6 − 4.5) / 3 = 0.5, times
                // 0.20, for a 10% reduction. At 3 blocks or closer the reduction is clamped to
                // 20%, and at 6 blocks it is 0.
                float reduction = (float) (Math.max(0.0, Math.min(1.0, (6.0 - nearest) / 3.0)) * 0.20);
                if (reduction > 0.0F) event.setNewDamage(event.getNewDamage() * (1.0F - reduction));
            }
        }
        if (event.getSource().getEntity() instanceof CyberpsychoEntity attacker
                && attacker.isPlayerCyberpsycho()) {
            // The Black Mamba bonus applies to any hit this cyberpsycho causes on a poisoned
            // target, projectiles included. The two bonuses below count only direct melee.
            if (PlayerCyberpsychoAbilities.hasSourceCyberware(attacker, CyberwareData.Type.BLACK_MAMBA)
                    && event.getEntity().hasEffect(MobEffects.POISON)) {
                event.setNewDamage(event.getNewDamage() * 1.20F);
            }
            if (event.getSource().getDirectEntity() == attacker) {
                if (PlayerCyberpsychoAbilities.hasSourceCyberware(attacker, CyberwareData.Type.HIGH_DENSITY_BONE_MARROW)) {
                    event.setNewDamage(event.getNewDamage() * 1.24F);
                }
                if (PlayerCyberpsychoAbilities.hasSourceCyberware(attacker, CyberwareData.Type.QUANTUM_TUNER)) {
                    event.setNewDamage(event.getNewDamage() * 1.01F);
                }
            }
        }
    }

    /**
     * Any non-explosion hit from an Adam, in melee or by its projectile, is set to exactly 100
     * damage. Whether a later handler changes that depends on the order the handlers run in.
     */
    @SubscribeEvent
    public static void onAdamSmasherAttackDamage(LivingDamageEvent.Pre event) {
        AdamSmasherEntity attacker = findAdamDamageOwner(event.getSource());
        // Explosions are excluded, so the missile blasts in onBallisticProjectileImpact, which
        // name the Adam as their source, keep normal explosion damage.
        if (attacker == null || event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
            return;
        }

        // Glowing is removed now and for the next 25 ticks, because the server-tick sweep keeps
        // stripping it until the stored deadline passes.
        event.getEntity().removeEffect(MobEffects.GLOWING);
        event.getEntity().getPersistentData()
                .putLong(ADAM_ATTACK_GLOW_CLEAR_UNTIL, event.getEntity().level().getGameTime() + 25L);
        event.setNewDamage(100.0F);
    }

    /**
     * A value of 0 means no deadline is stored. Once game time passes the deadline the key is
     * removed, so later sweeps return at the first check.
     */
    private static void clearAdamAttackHighlight(LivingEntity target) {
        long clearUntil = target.getPersistentData().getLong(ADAM_ATTACK_GLOW_CLEAR_UNTIL);
        if (clearUntil == 0L) {
            return;
        }
        if (target.level().getGameTime() > clearUntil) {
            target.getPersistentData().remove(ADAM_ATTACK_GLOW_CLEAR_UNTIL);
            return;
        }
        target.removeEffect(MobEffects.GLOWING);
    }

    /**
     * Boosts a player's outgoing damage in sequence: a bone-marrow bonus for direct melee, a 20%
     * chance of ×1.2 from Militech Apogee, then a critical roll. For example, 10 damage with all
     * three hits becomes 10 × 1.24 × 1.2 × 1.5 = 22.32.
     */
    @SubscribeEvent
    public static void onKereznikovCriticalHit(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.HIGH_DENSITY_BONE_MARROW)
                && event.getSource().getDirectEntity() == player) {
            event.setNewDamage(event.getNewDamage() * 1.24F);
        }
        if (NewSandevistanRuntime.militechApogeeActive(player)
                && player.getRandom().nextFloat() < 0.20F) {
            event.setNewDamage(event.getNewDamage() * 1.20F);
        }

        // Each installed piece adds 2% critical hit chance.
        int chance = 0;
        if (CyberwareData.installed(player, CyberwareData.Type.KEREZNIKOV)) {
            chance += 2;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.KEREZNIKOV_BOOST)) {
            chance += 2;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.BLACK_MAMBA)) {
            chance += 2;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.MICRO_ROTORS)) {
            chance += 2;
        }
        if (CyberwareData.installed(player, CyberwareData.Type.HIGH_DENSITY_BONE_MARROW)) {
            chance += 2;
        }
        // nextInt(100) returns 0 to 99, so with chance 6 (three pieces installed) six values out
        // of 100 succeed. With all five pieces the crit chance tops out at 10%.
        if (chance > 0 && player.getRandom().nextInt(100) < chance) {
            event.setNewDamage(event.getNewDamage() * 1.5F);
        }
    }

    /**
     * Rolls on-hit status effects for direct melee hits by players, player cyberpsychos and
     * ordinary cyberpsychos with gorilla arms. Projectile hits never apply them.
     */
    @SubscribeEvent
    public static void applyToxicGorillaArmDamage(LivingDamageEvent.Pre event) {
        if (!event.getEntity().level().isClientSide
                && event.getSource().getEntity() instanceof ServerPlayer player
                && event.getSource().getDirectEntity() == player) {
            // Each branch rolls its own 20% chance, so with plain and toxic arms both installed a
            // failed bleed roll still gives the poison roll a turn. Poison uses amplifier 1, which
            // is level II, for 160 ticks.
            if (CyberwareData.installed(player, CyberwareData.Type.GORILLA_ARMS)
                    && player.getRandom().nextFloat() < 0.20F) {
                event.getEntity().addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 80, 0));
            } else if (CyberwareData.installed(player, CyberwareData.Type.TOXIC_GORILLA_ARMS)
                    && player.getRandom().nextFloat() < 0.20F) {
                event.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
            }
        }
        if (!event.getEntity().level().isClientSide
                && event.getSource().getEntity() instanceof CyberpsychoEntity attacker
                && attacker.isPlayerCyberpsycho()
                && event.getSource().getDirectEntity() == attacker) {
            // Player cyberpsychos follow the same chain plus a thermal branch, which the player
            // path above does not include because players get thermal burns in
            // onGorillaArmsAttack.
            if (attacker.hasSourceCyberware(CyberwareData.Type.GORILLA_ARMS)
                    && attacker.getRandom().nextFloat() < 0.20F) {
                event.getEntity().addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 80, 0));
            } else if (attacker.hasSourceCyberware(CyberwareData.Type.THERMAL_GORILLA_ARMS)
                    && attacker.getRandom().nextFloat() < 0.20F) {
                applyThermalGorillaBurn(event.getEntity());
            } else if (attacker.hasSourceCyberware(CyberwareData.Type.TOXIC_GORILLA_ARMS)
                    && attacker.getRandom().nextFloat() < 0.20F) {
                event.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
            }
        }
        // Ordinary cyberpsychos have only the bleed effect, gated by their weapon loadout rather
        // than by installed cyberware.
        if (!event.getEntity().level().isClientSide
                && event.getSource().getEntity() instanceof CyberpsychoEntity attacker
                && !attacker.isPlayerCyberpsycho()
                && event.getSource().getDirectEntity() == attacker
                && CyberpsychoWeaponLoadout.hasGorillaArms(attacker)
                && attacker.getRandom().nextFloat() < 0.20F) {
            event.getEntity().addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 80, 0));
        }
    }

    /**
     * Raises fire damage on entities carrying a burn mark. Targets with fireproof coating, whether
     * players or player cyberpsychos through their source cyberware, are left alone here.
     */
    @SubscribeEvent
    public static void strengthenMarkedBurnDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide || !event.getSource().is(DamageTypeTags.IS_FIRE)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target instanceof ServerPlayer protectedPlayer
                && CyberwareData.installed(protectedPlayer, CyberwareData.Type.FIREPROOF_COATING)) {
            return;
        }
        if (target instanceof CyberpsychoEntity protectedCyberpsycho
                && protectedCyberpsycho.isPlayerCyberpsycho()
                && PlayerCyberpsychoAbilities.hasSourceCyberware(
                protectedCyberpsycho, CyberwareData.Type.FIREPROOF_COATING)) {
            return;
        }
        // While a burn mark is active, fire damage is raised to at least the mark's minimum.
        long now = target.level().getGameTime();
        // The Adam mark is checked first, so with both marks active the higher 4.0 floor applies.
        // Using >= keeps the mark in force on its final tick. For example, a mark until 1160 lifts
        // a 1.0 fire tick at 1100 to 4.0.
        if (target.getPersistentData().getLong(ADAM_BEAM_BURN_UNTIL) >= now) {
            event.setNewDamage(Math.max(event.getNewDamage(), ADAM_BEAM_BURN_DAMAGE));
        } else if (target.getPersistentData().getLong(THERMAL_GORILLA_BURN_UNTIL) >= now) {
            event.setNewDamage(Math.max(event.getNewDamage(), THERMAL_GORILLA_BURN_DAMAGE));
        }
    }

    /**
     * Black Mamba for players: when the wearer is poisoned, poison ticks on them are cut to 10%;
     * when the wearer attacks an already poisoned target, the damage is raised by 20%. Each of
     * these adds 1.0 to the player's cyberpsychosis.
     */
    @SubscribeEvent
    public static void applyBlackMambaPoisonEffects(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer victim
                && CyberwareData.installed(victim, CyberwareData.Type.BLACK_MAMBA)
                && isPoisonTick(event, victim)) {
            event.setNewDamage(event.getNewDamage() * 0.1F);
            CyberpsychosisManager.onCyberwareUsed(victim, CyberwareData.Type.BLACK_MAMBA, 1.0F);
        }

        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && CyberwareData.installed(attacker, CyberwareData.Type.BLACK_MAMBA)
                && event.getEntity().hasEffect(MobEffects.POISON)) {
            event.setNewDamage(event.getNewDamage() * 1.2F);
            CyberpsychosisManager.onCyberwareUsed(attacker, CyberwareData.Type.BLACK_MAMBA, 1.0F);
        }
    }

    /**
     * Any sourceless magic damage taken while poisoned passes this test, not only the poison
     * effect's own ticks.
     */
    private static boolean isPoisonTick(LivingDamageEvent.Pre event, ServerPlayer player) {
        return player.hasEffect(MobEffects.POISON)
                && event.getSource().is(DamageTypes.MAGIC)
                && event.getSource().getEntity() == null
                && event.getSource().getDirectEntity() == null;
    }

    /**
     * Handles two projectile cases. Adam homing missiles explode on any impact. Ballistic rounds
     * fired by a player with the coprocessor bounce off blocks up to the bounce limit.
     */
    @SubscribeEvent
    public static void onBallisticProjectileImpact(ProjectileImpactEvent event) {
        if (!event.getProjectile().level().isClientSide
                && event.getProjectile() instanceof AdamHomingMissileEntity missile
                && missile.getOwner() instanceof AdamSmasherEntity adam) {
            // The explosion has power 1.0 and names the Adam as its source. The impact is then
            // cancelled and the missile discarded so its normal impact handling never runs.
            missile.level().explode(adam, missile.getX(), missile.getY(), missile.getZ(),
                    1.0F, Level.ExplosionInteraction.MOB);
            missile.discard();
            event.setCanceled(true);
            return;
        }
        if (event.getProjectile().level().isClientSide
                || !isBallisticProjectile(event.getProjectile())
                || !(event.getProjectile().getOwner() instanceof ServerPlayer player)
                || !CyberwareData.installed(player, CyberwareData.Type.BALLISTIC_COPROCESSOR)
                || !(event.getRayTraceResult() instanceof BlockHitResult hit)) {
            return;
        }
        if (event.getProjectile().getPersistentData().getInt(BALLISTIC_BOUNCES) >= MAX_BALLISTIC_BOUNCES) {
            return;
        }

        Projectile projectile = event.getProjectile();
        Vec3 velocity = projectile.getDeltaMovement();
        // 0.0225 is 0.15 squared, so a projectile slower than 0.15 blocks per tick hits normally
        // instead of bouncing.
        if (velocity.lengthSqr() < 0.0225) {
            return;
        }
        // The hit face's direction steps give a unit normal along a single axis that points out of
        // the block.
        Vec3 normal = new Vec3(
                hit.getDirection().getStepX(),
                hit.getDirection().getStepY(),
                hit.getDirection().getStepZ());
        // A negative dot product means the projectile is moving into the face. For example, (1,
        // -0.5, 0) on a top face (0, 1, 0) gives -0.5 and reflects to (1, 0.5, 0), which scales to
        // (0.97, 0.485, 0). Grazing or outward motion returns without a bounce.
        double velocityIntoSurface = velocity.dot(normal);
        if (velocityIntoSurface >= -0.000001) {
            return;
        }

        // Mirror the velocity across the hit face and restart slightly off the surface.
        Vec3 reflected = velocity.subtract(normal.scale(2.0 * velocityIntoSurface))
                .scale(BALLISTIC_BOUNCE_SPEED);
        // The new position is pushed 1/16 of a block out along the normal so the next tick does
        // not start inside or on the face it just left.
        Vec3 spawnPosition = hit.getLocation().add(normal.scale(0.0625));
        projectile.setPos(spawnPosition);
        projectile.setDeltaMovement(reflected);
        double horizontalLength = Math.sqrt(reflected.x * reflected.x + reflected.z * reflected.z);
        // Yaw and pitch are rebuilt from the new velocity so the projectile faces its flight
        // direction, in the arrow's convention: motion along +Z gives yaw 0, and rising motion a
        // positive pitch.
        projectile.setYRot((float) (Math.atan2(reflected.x, reflected.z) * 180.0 / Math.PI));
        projectile.setXRot((float) (Math.atan2(reflected.y, horizontalLength) * 180.0 / Math.PI));
        // These two flags mark the changed motion so that it is sent to clients.
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        // The time-dilation system is given the reflected velocity so its view of this projectile
        // matches the new motion.
        TimeDilationManager.synchronizeProjectileVelocity(projectile, reflected);

        int bounceCount = projectile.getPersistentData().getInt(BALLISTIC_BOUNCES) + 1;
        projectile.getPersistentData().putInt(BALLISTIC_BOUNCES, bounceCount);
        // The ricochet flag stays set for the rest of the projectile's life, so every later damage
        // hit from it gets the 1.37 multiplier.
        projectile.getPersistentData().putBoolean(BALLISTIC_RICOCHET, true);
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.BALLISTIC_COPROCESSOR, 1.0F);
        // Equality fires the advancement only once, on the second bounce, since the limit check
        // above stops any third bounce.
        if (bounceCount == MAX_BALLISTIC_BOUNCES) {
            CyberwareAdvancements.onBallisticDoubleRicochet(player);
        }
        // Cancelling the impact stops the usual block-hit handling, so the projectile keeps flying
        // along its reflected path.
        event.setCanceled(true);
    }

    private static boolean isBallisticProjectile(Projectile projectile) {
        return projectile instanceof AbstractArrow
                || projectile instanceof AiasRoundEntity
                || projectile instanceof LexingtonRoundEntity;
    }

    /**
     * Any arrow, Aias round or Lexington round flagged as a ricochet deals 37% more damage,
     * whoever fired it.
     */
    @SubscribeEvent
    public static void increaseBallisticRicochetDamage(LivingDamageEvent.Pre event) {
        if (!event.getEntity().level().isClientSide
                && event.getSource().getDirectEntity() instanceof Projectile projectile
                && isBallisticProjectile(projectile)
                && projectile.getPersistentData().getBoolean(BALLISTIC_RICOCHET)) {
            event.setNewDamage(event.getNewDamage() * 1.37F);
        }
    }

    /**
     * A death event is cancelled if the player is already reviving or a spare-heart revive
     * succeeds now. Only deaths that go through are checked for a police kill.
     */
    @SubscribeEvent
    public static void onPlayerKilledByPolice(LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide
                && event.getEntity() instanceof ServerPlayer player
                && (SpareHeartAbility.isReviving(player) || SpareHeartAbility.tryRevive(player))) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getSource().getEntity() instanceof NcpdEntity
                || event.getSource().getEntity() instanceof MaxTacEntity)) {
            // Being killed by NCPD or MaxTac clears the player's open police incident.
            PoliceIncidentManager.clearIncident(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerCyberpsychoDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity cyberpsycho)
                || !cyberpsycho.isPlayerCyberpsycho()) {
            return;
        }
        // The loot-table drops are replaced by copies of the cyberpsycho's six equipment slots;
        // empty slots add nothing.
        event.getDrops().clear();
        EquipmentSlot[] slots = new EquipmentSlot[] {
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        for (EquipmentSlot slot : slots) {
            ItemStack stack = cyberpsycho.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                event.getDrops().add(new ItemEntity(
                        cyberpsycho.level(), cyberpsycho.getX(), cyberpsycho.getY(),
                        cyberpsycho.getZ(), stack.copy()));
            }
        }
    }

    /**
     * Replaces the drops of Adams and non-player cyberpsychos with gold; Adams also drop the David
     * Apogee Sandevistan. Player cyberpsychos are left to onPlayerCyberpsychoDrops.
     */
    @SubscribeEvent
    public static void onCyberpsychoGoldDrops(LivingDropsEvent event) {
        boolean relevant = event.getEntity() instanceof AdamSmasherEntity
                || (event.getEntity() instanceof CyberpsychoEntity cyberpsycho
                && !cyberpsycho.isPlayerCyberpsycho());
        if (!relevant) {
            return;
        }
        // Gold scales linearly from 5 ingots at 20 max health to 64 at 200.
        double maxHealth = Math.max(20.0, Math.min(200.0, event.getEntity().getMaxHealth()));
        // For example, 110 max health gives 5 + round(90 × 59 / 180) = 5 + round(29.5) = 35
        // ingots. Adams skip the formula and drop 60 to 64.
        int drop = event.getEntity() instanceof AdamSmasherEntity
                ? 60 + event.getEntity().getRandom().nextInt(5)
                : 5 + (int) Math.round((maxHealth - 20.0) * 59.0 / 180.0);
        event.getDrops().clear();
        event.getDrops().add(new ItemEntity(
                event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(),
                event.getEntity().getZ(), new ItemStack(Items.GOLD_INGOT, drop)));
        if (event.getEntity() instanceof AdamSmasherEntity) {
            event.getDrops().add(new ItemEntity(
                    event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(),
                    event.getEntity().getZ(), new ItemStack(SandevistanMod.DAVID_APOGEE_SANDEVISTAN.get())));
        }
    }

    /**
     * Every player kill of an Enemy calls into BerserkAbility, which decides whether any healing
     * happens.
     */
    @SubscribeEvent
    public static void onBerserkKill(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getEntity() instanceof Enemy) {
            BerserkAbility.healFromKill(player);
        }
    }

    /**
     * Every non-self kill by a player is passed to each kill-triggered ability, and each one
     * decides on its own whether it applies. Cyberpsychosis is added only when Kill Recovery is
     * installed.
     */
    @SubscribeEvent
    public static void onPlayerNeutralizesEnemy(LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide
                && event.getSource().getEntity() instanceof ServerPlayer player
                && event.getEntity() != player) {
            AxolotlAbility.onEnemyNeutralized(player);
            NewtonModuleAbility.onEnemyNeutralized(player);
            KillRecoveryAbility.onEnemyNeutralized(player);
            if (CyberwareData.installed(player, CyberwareData.Type.KILL_RECOVERY)) {
                CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.KILL_RECOVERY, 1.0F);
            }
            NewSandevistanRuntime.onEnemyNeutralized(player);
        }
    }

    /**
     * Tells the berserk logic when a player cyberpsycho kills an Enemy other than itself.
     */
    @SubscribeEvent
    public static void onPlayerCyberpsychoBerserkKill(LivingDeathEvent event) {
        if (!event.getEntity().level().isClientSide
                && event.getSource().getEntity() instanceof CyberpsychoEntity attacker
                && attacker.isPlayerCyberpsycho()
                && event.getEntity() instanceof Enemy
                && event.getEntity() != attacker) {
            PlayerCyberpsychoAbilities.onBerserkKill(attacker);
        }
    }

    /**
     * The last player-side adjustment: pain editor cuts damage to 90%, the Normal Apogee health
     * floor caps it, and a still-lethal result tries a spare-heart revive.
     */
    @SubscribeEvent
    public static void onPainEditorDamageReduction(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            float damage = event.getNewDamage();
            if (CyberwareData.installed(player, CyberwareData.Type.PAIN_EDITOR)) {
                damage *= 0.90F;
                // Every damage event taken with pain editor installed adds 1.0 to cyberpsychosis,
                // even when the damage is small.
                CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.PAIN_EDITOR, 1.0F);
            }
            if (SandevistanAbility.isNormalApogeeActive(player)) {
                float floor = SandevistanAbility.normalApogeeHpFloor(player);
                if (floor > 0.0F) {
                    // The cap keeps health at the floor. For example, 12 health with a floor of 4
                    // limits a 20 damage hit to 8.
                    float maximumLethalDamage = Math.max(0.0F, player.getHealth() - floor);
                    if (damage > maximumLethalDamage) {
                        damage = maximumLethalDamage;
                    }
                }
            }
            event.setNewDamage(damage);
            // The comparison uses the damage after both reductions; a successful revive zeroes the
            // hit instead of cancelling the event.
            if (damage >= player.getHealth() && SpareHeartAbility.tryRevive(player)) {
                event.setNewDamage(0.0F);
            }
        }
    }
}
