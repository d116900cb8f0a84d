package jp.valrotix.sandevistan.extra;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.EnemyBuffs;
import jp.valrotix.sandevistan.EnemyGunHit;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.MaxTacEntity;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.MobGunDamage;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.ModList;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;

/**
 * Vic's Point Blank (pointblank) balance: scales this mod's enemies (health,
 * armor, toughness) and this mod's damage (guns, melee weapons, cyberware,
 * quickhacks) by configurable multipliers.
 * Config "sandevistan-pointblank.properties" (mode auto/on/off,
 * written when missing).
 */
@EventBusSubscriber(modid = "sandevistan")
public final class PointBlankCompat {
    public static final String MOD = "pointblank";
    private static final ResourceLocation HP = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "pointblank_health");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "pointblank_armor");
    private static final ResourceLocation TOUGH = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "pointblank_toughness");

    /** Tunables (properties): absolute caps for scaled armor and toughness. */
    public static double armorCap = 12, toughnessCap = 4;
    /** This mod's enemies (attribute multipliers). */
    public static double enemyHealth = 0.1, enemyArmor = 0.3;
    /** This mod's player damage (final multipliers). */
    public static double guns = 0.1, melee = 0.1, cyberware = 0.2, quickhacks = 0.2;

    private PointBlankCompat() {
    }

    private static String mode = "auto";
    /**
     * Stays null until the first call. After that, mode and the installed check are never re-read
     * during this run.
     */
    private static Boolean active;

    public static boolean active() {
        if (active == null) {
            load();
            boolean installed = false;
            // If the mod list cannot be queried, installed stays false, so auto mode turns the
            // balance off.
            try {
                installed = ModList.get().isLoaded(MOD);
            } catch (Throwable ignored) {
            }
            active = switch (mode) {
                case "on" -> true;
                case "off" -> false;
                default -> installed; // auto = only with Point Blank installed
            };
        }
        return active;
    }

    /** Reads the config, writing it with the current values when missing or outdated. */
    static void load() {
        File file = new File("config", "sandevistan-pointblank.properties");
        Properties p = new Properties();
        if (file.isFile()) {
            try (FileReader reader = new FileReader(file)) {
                p.load(reader);
            } catch (Exception ignored) {
            }
        }
        // Any value other than on or off falls through to the auto branch in active().
        mode = p.getProperty("mode", "auto").trim().toLowerCase(java.util.Locale.ROOT);
        enemyHealth = num(p, "enemy_health", enemyHealth);
        enemyArmor = num(p, "enemy_armor", enemyArmor);
        armorCap = num(p, "enemy_armor_max", armorCap);
        toughnessCap = num(p, "enemy_toughness_max", toughnessCap);
        guns = num(p, "guns", guns);
        // A file without a version reads as 1 and takes this branch. Its melee value is ignored
        // and the file is rewritten with version=2, so the migration runs only once.
        boolean migrate = num(p, "version", 1) < 2; // older files: keep the current melee default
        if (!migrate) melee = num(p, "melee", melee);
        cyberware = num(p, "cyberware", cyberware);
        quickhacks = num(p, "quickhacks", quickhacks);
        // Write defaults once (or on migrate) so the knobs are discoverable.
        if (!file.isFile() || migrate) {
            try {
                // The path is relative to the working directory. Write failures are ignored, and
                // the values just read still apply.
                file.getParentFile().mkdirs();
                try (FileWriter w = new FileWriter(file)) {
                    w.write("# Balance for playing together with Vic's Point Blank\n");
                    w.write("# mode: auto / on (the balance is used with or without Point Blank) / off\n");
                    w.write("version=2\n");
                    w.write("mode=" + mode + "\n");
                    w.write("# multipliers: this mod's enemies (health, armor) and this mod's damage "
                            + "(guns, melee weapons, cyberware, quickhacks)\n");
                    w.write("enemy_health=" + enemyHealth + "\nenemy_armor=" + enemyArmor
                            + "\nenemy_armor_max=" + armorCap + "\nenemy_toughness_max=" + toughnessCap + "\n");
                    w.write("guns=" + guns + "\nmelee=" + melee + "\ncyberware=" + cyberware
                            + "\nquickhacks=" + quickhacks + "\n");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Display value for enemy stats: base when inactive, scaled when active. */
    public static long shown(double base, double mult) {
        return Math.round(active() ? base * mult : base);
    }

    static double num(Properties p, String key, double def) {
        try {
            // Negative values are clamped to 0. A missing key or a parse error keeps the current
            // field value as the default.
            return Math.max(0, Double.parseDouble(p.getProperty(key, Double.toString(def)).trim()));
        } catch (Exception e) {
            return def;
        }
    }

    /** Whether the player's main hand holds any Point Blank item. */
    public static boolean holdingPointBlank(Player player) {
        if (player == null) return false;
        ItemStack held = player.getMainHandItem();
        return !held.isEmpty()
                && MOD.equals(BuiltInRegistries.ITEM.getKey(held.getItem()).getNamespace());
    }

    /** Any of this mod's content, incl. the arasakatower namespace. */
    static boolean ours(ResourceLocation id) {
        return id != null && (id.getNamespace().equals("sandevistan")
                || id.getNamespace().equals("arasakatower"));
    }

    /** Non-player living entities of this mod (or flagged sasquatch/songbird),
     * excluding the player's own cyberpsycho. */
    public static boolean ourEnemy(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof Player) return false;
        if (entity instanceof CyberpsychoEntity c && c.isPlayerCyberpsycho()) return false;
        return ours(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))
                || entity.getPersistentData().getBoolean("sandevistan.sasquatch")
                || entity.getPersistentData().getBoolean("sandevistan.songbird");
    }

    /** Entities queued for re-application over their first ticks, so health
     * changes made after joining are scaled too. */
    private static final List<LivingEntity> PENDING = new ArrayList<>();

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only server-side joins while the balance is active. Client copies are never modified.
        if (!event.getLevel().isClientSide() && active() && ourEnemy(event.getEntity())) {
            LivingEntity living = (LivingEntity) event.getEntity();
            apply(living);
            if (!event.loadedFromDisk()) PENDING.add(living);
        }
    }

    /** Adam Smasher, Max-Tac and townsfolk keep their full health; armor and
     * toughness are scaled for everyone. */
    public static void apply(LivingEntity living) {
        // With enemyHealth 0.1 the health bonus is -0.9, so a 20-health enemy ends with a max of
        // 2. Named entities get a bonus of 0, which still replaces any earlier modifier.
        boolean named = living instanceof AdamSmasherEntity
                || living instanceof MaxTacOperatorEntity || living instanceof MaxTacEntity
                || EnemyBuffs.townsfolk(living);
        set(living.getAttribute(Attributes.MAX_HEALTH), HP, named ? 0 : (enemyHealth - 1));
        // Armor/toughness are scaled but never above their caps.
        capped(living.getAttribute(Attributes.ARMOR), ARMOR, enemyArmor, armorCap);
        capped(living.getAttribute(Attributes.ARMOR_TOUGHNESS), TOUGH, enemyArmor, toughnessCap);
        // Lowering max health does not lower current health, so it is clamped here after the
        // modifiers change.
        if (living.getHealth() > living.getMaxHealth()) living.setHealth(living.getMaxHealth());
    }

    /** Re-apply queued entities each tick until they are forty ticks old. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        // Works on a copy and clears the queue, because the loop re-adds entries to PENDING.
        // Adding while iterating the same list would throw.
        List<LivingEntity> pending = new ArrayList<>(PENDING);
        PENDING.clear();
        for (LivingEntity entity : pending) {
            if (entity.isRemoved()) continue;
            // Read before apply() lowers the max, because afterwards almost every entity would
            // look over-full. The 0.01 allows for float rounding, and entities younger than 5
            // ticks count as spawning even if their health was already changed.
            boolean spawning = entity.getHealth() >= entity.getMaxHealth() - 0.01f || entity.tickCount < 5;
            apply(entity);
            // Full-health or freshly spawned entities are topped up to the new max;
            // everyone else is only clamped down to it.
            if (spawning || entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
            // Entities stay queued until they are 40 ticks old. Removed entities are dropped for
            // good at the isRemoved check.
            if (entity.tickCount < 40) PENDING.add(entity);
        }
    }

    private static void capped(AttributeInstance attr, ResourceLocation id, double mult, double cap) {
        if (attr == null) return;
        attr.removeModifier(id); // before reading: do not stack on our own earlier pass
        double base = attr.getValue();
        // Picks a total-multiplier bonus so the final value lands on the wanted value. For
        // example, base armor 20 with multiplier 0.3 gives 6, under the cap of 12, so the bonus is
        // 6/20 - 1 = -0.7. Base 50 would give 15, which is capped to 12, so the bonus is -0.76. A
        // zero base gets a bonus of 0, which avoids dividing by zero.
        double wanted = Math.min(base * mult, cap);
        set(attr, id, base > 1.0E-6 ? wanted / base - 1 : 0);
    }

    private static void set(AttributeInstance attr, ResourceLocation id, double bonus) {
        if (attr == null) return;
        attr.removeModifier(id);
        attr.addPermanentModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** Damage multiplier for one hit by this player, 1.0 = no change. */
    public static double scaleFor(Player shooter, DamageSource source) {
        // While HackPerks.current() is this player, every hit uses the quickhacks multiplier,
        // ahead of any damage-type check.
        if (jp.valrotix.sandevistan.progress.HackPerks.current() == shooter) return quickhacks;
        var type = source.typeHolder().unwrapKey();
        if (type.isPresent() && type.get().location().getNamespace().equals("sandevistan"))
            return type.get().location().getPath().contains("hack") ? quickhacks : cyberware;
        if (source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)
                && source.getDirectEntity() == shooter) return quickhacks;
        Entity direct = source.getDirectEntity();
        // A projectile from another mod passes through unscaled, and the held item is not looked
        // at.
        if (direct != null && direct != shooter) {
            if (PointBlankCompat.ours(BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType())))
                return direct instanceof ThrownKnifeEntity ? melee : guns;
            return 1.0;
        }
        ItemStack held = shooter.getMainHandItem();
        if (!held.isEmpty()) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(held.getItem());
            if (PointBlankCompat.ours(key))
                return GunLogic.spec(held) != null || GunCatalog.GUNS.containsKey(key.getPath())
                        ? guns
                        : CyberwareData.fromItem(held) != null ? cyberware : melee;
            // An item from another mod, such as a Point Blank gun, is unscaled. A vanilla item
            // falls through to the check below, where a non-empty hand gives 1.0.
            if (!key.getNamespace().equals("minecraft")) return 1.0;
        }
        // Bare hands: cyberware-borne strikes get the cyberware multiplier;
        // other unarmed damage passes through.
        return (CyberwareData.installed(shooter, CyberwareData.Type.MANTIS_BLADES)
                || CyberwareData.installed(shooter, CyberwareData.Type.MONOWIRE)
                || CyberwareData.installed(shooter, CyberwareData.Type.GORILLA_ARMS)
                || CyberwareData.installed(shooter, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || CyberwareData.installed(shooter, CyberwareData.Type.TOXIC_GORILLA_ARMS))
                && held.isEmpty() ? cyberware : 1.0;
    }

    /** Scales damage this mod's enemies deal to players by the kind of attack. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void enemyDamage(LivingDamageEvent.Pre event) {
        if (!active() || !(event.getEntity() instanceof Player) || event.getEntity().level().isClientSide()) return;
        Entity source = event.getSource().getEntity();
        // the player's own cyberpsycho still counts as an attacker here
        boolean ownPsycho = source instanceof CyberpsychoEntity c && c.isPlayerCyberpsycho();
        // The player's own cyberpsycho fails ourEnemy() but is let through by the flag above.
        if (!(source instanceof LivingEntity attacker) || (!ourEnemy(attacker) && !ownPsycho)) return;
        Entity direct = event.getSource().getDirectEntity();
        ItemStack attackerHeld = attacker.getMainHandItem();
        double scale;
        // Any indirect hit that is not a thrown knife counts as a gun hit, along with the bullet
        // and gun-hit flags.
        if (direct instanceof jp.valrotix.sandevistan.EnemyBullet || EnemyGunHit.active
                || attacker instanceof Mob mob && MobGunDamage.isApplying(mob)
                || (direct != null && direct != attacker && !(direct instanceof ThrownKnifeEntity)))
            scale = guns;
        else if (!attackerHeld.isEmpty()
                && (attackerHeld.getItem() instanceof jp.valrotix.sandevistan.gear.MeleeWeaponItem
                        || attackerHeld.getItem() instanceof KatanaItem
                        || attackerHeld.getItem() instanceof net.minecraft.world.item.SwordItem
                        || attackerHeld.getItem() instanceof net.minecraft.world.item.AxeItem
                        || attackerHeld.getItem() instanceof jp.valrotix.sandevistan.gear.SasquatchHammerItem))
            scale = melee;
        else scale = cyberware; // limb-borne strikes (mantis, gorilla) + unarmed
        // LOWEST priority, so the multiplier applies to the damage left after other handlers.
        event.setNewDamage((float) (event.getNewDamage() * scale));
    }

    /** This mod's player damage to other entities, scaled by {@link #scaleFor}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (!active() || event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer shooter)
                || shooter == event.getEntity()) return;
        double scale = scaleFor(shooter, event.getSource());
        // Skipping 1.0 leaves the amount untouched instead of round-tripping it through a double.
        if (scale != 1.0) event.setAmount((float) (event.getAmount() * scale));
    }

    /** Gun perks and headshot marks on hits with a Point Blank gun; thrown
     * knives and explosions don't count. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void perkShot(LivingIncomingDamageEvent event) {
        // HIGH priority, so the perk multiplier and headshot mark are applied before damage()
        // scales the amount at LOWEST.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer shooter)
                || shooter == event.getEntity()) return;
        var held = shooter.getMainHandItem();
        if (!PointBlankGuns.isGun(held)) return;
        if (event.getSource().getDirectEntity() instanceof ThrownKnifeEntity
                || event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) return;
        LivingEntity victim = event.getEntity();
        GunLogic.Spec spec = GunLogic.spec(PointBlankGuns.standIn(held));
        // Without a spec for the held gun, there are no perks, no headshot mark and no fired-gun
        // callback.
        if (spec == null) return;
        net.minecraft.world.phys.Vec3 hit;
        if (event.getSource().getDirectEntity() != null && event.getSource().getDirectEntity() != shooter)
            hit = event.getSource().getDirectEntity().position();
        else { // no projectile: reconstruct the impact along the aim
            net.minecraft.world.phys.Vec3 eye = shooter.getEyePosition(), look = shooter.getLookAngle();
            // Projects the victim's centre onto the aim line, which gives the closest point on the
            // ray. The clamp at 0 keeps the point from falling behind the eye.
            double t = Math.max(0, victim.getBoundingBox().getCenter().subtract(eye).dot(look));
            hit = eye.add(look.scale(t));
        }
        // The top 22% of the bounding box counts as the head. For a height of 1.8 that is 1.404 or
        // more above the feet.
        if (hit.y >= victim.getY() + victim.getBbHeight() * 0.78) jp.valrotix.sandevistan.progress.ProgressXp.markHeadshot(shooter, victim);
        float perkMult = jp.valrotix.sandevistan.progress.PerkEffects.gunDamageMult(shooter, spec, victim,
                shooter.distanceTo(victim));
        if (perkMult != 1.0F) {
            event.setAmount(event.getAmount() * perkMult);
        }
        // Runs for every qualifying hit, even when the perk multiplier is 1.
        jp.valrotix.sandevistan.progress.PerkEffects.onGunFired(shooter, spec, shooter.isUsingItem(), true);
    }
}
