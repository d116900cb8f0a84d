/*
 * Classifies the blow that killed something into a weapon category. The damage source's direct
 * entity is checked first for explosions, thrown weapons and arrows; otherwise the main-hand item
 * decides, and an empty hand falls back to installed arm cyberware. The instance predicates then
 * sort categories into gun families and melee kinds.
 */
package jp.valrotix.sandevistan.progress;

import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.ProjectileLauncherFireChargeEntity;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/** The weapon class a kill was made with. */
public enum WeaponCategory {
    PISTOL,
    REVOLVER,
    ASSAULT_RIFLE,
    SMG,
    SHOTGUN,
    LMG,
    PRECISION,
    SNIPER,
    TECH,
    BLADE,
    BLUNT,
    UNARMED,
    GORILLA,
    MONOWIRE,
    THROWN,
    EXPLOSIVE,
    OTHER;

    /** Attribute a kill to a category from the killing blow + the weapon held. */
    public static WeaponCategory of(Player killer, DamageSource source) {
        // The direct entity can be null for damage without a projectile; each instanceof test
        // below is then false, so such kills fall through to the held item.
        Entity via = source.getDirectEntity();
        // Explosion damage is checked first, so it outranks every projectile and held-item rule
        // below.
        if (source.is(DamageTypeTags.IS_EXPLOSION)
                || via instanceof ProjectileLauncherFireChargeEntity) {
            return EXPLOSIVE; // even when fired from a gun
        }
        // ThrownTrident extends AbstractArrow, so this test must stay ahead of the arrow check or
        // tridents would be scored as PRECISION.
        if (via instanceof ThrownTrident
                || via instanceof ThrownKnifeEntity) {
            return THROWN;
        }
        if (via instanceof AbstractArrow) {
            return PRECISION;
        }
        // Credit goes to whatever is in the main hand when the kill is processed, not necessarily
        // the item that dealt the blow.
        return held(killer);
    }

    /** Classify by the weapon actually held. */
    public static WeaponCategory held(Player killer) {
        ItemStack hand = killer.getMainHandItem();
        if (hand.isEmpty()) {
            // With an empty hand the order sets priority: mantis blades beat monowire, which beats
            // any of the three gorilla arm types; with none installed the kill is UNARMED.
            if (CyberwareData.installed(killer, CyberwareData.Type.MANTIS_BLADES)) return BLADE;
            if (CyberwareData.installed(killer, CyberwareData.Type.MONOWIRE)) return MONOWIRE;
            return (CyberwareData.installed(killer, CyberwareData.Type.GORILLA_ARMS)
                    || CyberwareData.installed(killer, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                    || CyberwareData.installed(killer, CyberwareData.Type.TOXIC_GORILLA_ARMS))
                    ? GORILLA : UNARMED;
        }
        // Checked before the generic class tests, so a held throwing knife scores as BLADE even in
        // melee.
        if (hand.getItem() instanceof ThrowingKnifeItem) return BLADE; // throwing knives count as blades
        if (hand.getItem() instanceof MeleeWeaponItem mw) return mw.blunt() ? BLUNT : BLADE;
        // Mod guns are matched by registry path only when the namespace is "sandevistan".
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(hand.getItem());
        if ("sandevistan".equals(key.getNamespace())) {
            WeaponCategory known = switch (key.getPath()) {
                case "lexington", "yukimura" -> PISTOL;
                case "shingen" -> SMG;
                case "defender" -> LMG;
                case "aias" -> ASSAULT_RIFLE;
                case "overture" -> REVOLVER;
                case "db2_testera" -> SHOTGUN;
                case "tsunami_nekomata" -> TECH;
                default -> null;
            };
            // Unlisted mod items fall through to the generic checks below.
            if (known != null) return known;
        }
        if (hand.getItem() instanceof SwordItem) return BLADE;
        // Shovels and pickaxes are matched by item tag rather than class, so any tagged item
        // counts as BLUNT.
        if (hand.getItem() instanceof AxeItem || hand.getItem() instanceof MaceItem
                || hand.is(ItemTags.SHOVELS) || hand.is(ItemTags.PICKAXES)) return BLUNT;
        // Bows and crossbows count as precision weapons.
        if (hand.getItem() instanceof BowItem
                || hand.getItem() instanceof CrossbowItem) return PRECISION;
        // A trident swung in hand scores the same as a thrown one.
        if (hand.getItem() instanceof TridentItem) return THROWN;
        return OTHER;
    }

    /** Cool guns — aimed weapons. */
    public boolean coolGun() {
        return this == PISTOL || this == REVOLVER || this == PRECISION
                || this == SNIPER || this == TECH;
    }

    /** Reflex guns — spray/auto. */
    public boolean reflexGun() {
        return this == ASSAULT_RIFLE || this == SMG;
    }

    /** Body guns — brute force. */
    public boolean bodyGun() {
        return this == SHOTGUN || this == LMG;
    }

    /** Blunt-damage melee (clubs, fists, gorilla arms) — never blades. */
    public boolean blunt() {
        // UNARMED and GORILLA count as blunt, while BLADE and MONOWIRE do not.
        return this == BLUNT || this == UNARMED || this == GORILLA;
    }

    /** Gun kills (any class). */
    public boolean gun() {
        // Holds exactly the union of coolGun, reflexGun and bodyGun, so each gun category belongs
        // to one family.
        return this == PISTOL || this == REVOLVER || this == ASSAULT_RIFLE
                || this == SMG || this == SHOTGUN || this == LMG
                || this == PRECISION || this == SNIPER || this == TECH;
    }

    /** Melee kills (any hand-held weapon or melee cyberware). */
    public boolean melee() {
        // THROWN, EXPLOSIVE and OTHER fall in neither gun nor melee.
        return this == BLADE || this == BLUNT || this == UNARMED
                || this == GORILLA || this == MONOWIRE;
    }
}
