/*
 * Raises the health, armor and armor toughness of the enemy types listed in BUFFS, and overrides
 * the damage that mech entities deal. When a living entity of a listed type joins a server level
 * it is queued in PENDING. The next server post-tick empties the queue and calls apply on each
 * entity that is still present. apply skips excluded entities, strips the buffs from player
 * cyberpsychos and gives Adam Smasher fixed base values. Every other listed type gets three
 * ADD_MULTIPLIED_TOTAL modifiers and one health refill, guarded by a persistent flag.
 * raiseHealthCap runs on the first join event so that large max-health and armor values are not
 * clamped by the attribute ceilings.
 */
package jp.valrotix.sandevistan;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valrotix.arasakatower.MechEntity;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.sandevistan.eddies.Shop;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.psycho.Sasquatch;
import jp.valrotix.sandevistan.psycho.Songbird;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.npc.AbstractVillager;

// 敵の HP/防御/タフネスを種類ごとの倍率で底上げする。
@EventBusSubscriber(modid = "sandevistan")
public final class EnemyBuffs {
    private EnemyBuffs() {}

    /**
     * Modifier ids. set replaces by id, so applying the same entity again swaps its modifier
     * instead of stacking it, and the cyberpsycho and Adam branches remove modifiers by these same
     * ids.
     */
    private static final ResourceLocation HP = ResourceLocation.fromNamespaceAndPath("sandevistan", "enemy_buff_health");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath("sandevistan", "enemy_buff_armor");
    private static final ResourceLocation TOUGH = ResourceLocation.fromNamespaceAndPath("sandevistan", "enemy_buff_toughness");
    /**
     * Once this persistent flag is true, later apply calls for the same entity, such as on a later
     * join, keep refreshing the modifiers but no longer refill health.
     */
    private static final String DONE = "sandevistan.enemy_buffed"; // HP満タン再付与を1回だけにする

    // id → {HP倍率, 防御(アーマー)倍率, 防御強度(タフネス)倍率}
    static final Map<String, double[]> BUFFS = Map.ofEntries(
            Map.entry("arasakatower:arasaka_soldier", new double[]{5.0, 1.5, 1.5}),
            Map.entry("arasakatower:arasaka_netrunner", new double[]{5.0, 1.5, 1.5}),
            Map.entry("arasakatower:arasaka_sniper", new double[]{5.0, 1.5, 1.5}),
            Map.entry("arasakatower:arasaka_blade", new double[]{5.0, 1.5, 1.5}),
            Map.entry("arasakatower:arasaka_heavy", new double[]{5.0, 1.5, 1.5}),
            Map.entry("arasakatower:arasaka_mech", new double[]{2.5, 1.5, 1.5}),
            Map.entry("sandevistan:ncpd", new double[]{5.0, 1.5, 1.5}),
            Map.entry("sandevistan:scavenger", new double[]{5.0, 1.5, 1.5}),
            Map.entry("sandevistan:adam_smasher", new double[]{1.5, 1.5, 1.5}),
            Map.entry("sandevistan:max_tac", new double[]{5.0, 1.5, 1.5}),
            Map.entry("sandevistan:maxtac_operator", new double[]{5.0, 1.5, 1.5}),
            Map.entry("sandevistan:cyberpsycho", new double[]{5.0, 1.0, 1.0}),
            Map.entry("sandevistan:optical_camo_cyberpsycho", new double[]{5.0, 1.0, 1.0}),
            Map.entry("sandevistan:james_norris", new double[]{6.0, 1.0, 1.0}));

    /**
     * Filled by joined and emptied by tick; tick copies the list and then clears it, so anything
     * added while the copy is processed waits for the next tick.
     */
    private static final List<LivingEntity> PENDING = new ArrayList<>();

    // Adam Smasher の HP/装甲のbase値
    public static final double ADAM_HP = 5000.0;
    public static final double ADAM_ARMOR = 50.0;
    /**
     * Set before the reflection attempt, so a failed attempt is never retried.
     */
    private static boolean capRaised;

    /**
     * Flat damage: the AIAS spec damage times the TIER_MULT entry at index 4; mechDamage doubles
     * it for explosions.
     */
    public static float mechHit() { return GunLogic.Spec.AIAS.damage * ExtraEvents.TIER_MULT[4]; }

    // 機械から受けるダメは AIAS 基準値に上書き、爆発は2倍。
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void mechDamage(LivingIncomingDamageEvent e) {
        DamageSource src = e.getSource();
        // Either the attacker or the direct source, such as a projectile, must be a MechEntity,
        // otherwise the amount is left alone.
        if (!(src.getEntity() instanceof MechEntity) && !(src.getDirectEntity() instanceof MechEntity)) return;
        // mech同士のダメは上書きしない。
        if (e.getEntity() instanceof MechEntity) return;
        // Replaces the incoming amount whatever it was. LOW priority means listeners at the
        // default priority run first, and any change they made is overwritten here.
        e.setAmount(src.is(DamageTypeTags.IS_EXPLOSION) ? mechHit() * 2.0f : mechHit());
    }

    // MAX_HEALTH の上限を100000、ARMOR の上限を100 まで反射で引き上げる（初回のみ）。
    public static void raiseHealthCap() {
        if (capRaised) return;
        capRaised = true;
        // If MAX_HEALTH is not a RangedAttribute, nothing is raised, ARMOR included.
        if (!(Attributes.MAX_HEALTH.value() instanceof RangedAttribute ra)) return;
        try {
            // The same maxValue field is read from both attributes. The checks only ever raise a
            // ceiling, never lower it.
            Field maxField = RangedAttribute.class.getDeclaredField("maxValue");
            maxField.setAccessible(true);
            if (maxField.getDouble(ra) < 100000) maxField.setDouble(ra, 100000);
            if (Attributes.ARMOR.value() instanceof RangedAttribute ar && maxField.getDouble(ar) < 100) maxField.setDouble(ar, 100);
        } catch (RuntimeException | ReflectiveOperationException ignored) {
            // 上限を上げられなくても続行する
        }
    }

    /** Townsfolk are the villagers (city civilians among them) and the NPCs that keep a shop. */
    public static boolean townsfolk(LivingEntity living) {
        return living instanceof AbstractVillager || Shop.isShop(living);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Called on every join but returns immediately after the first call.
        raiseHealthCap();
        // Client-side levels and non-living entities are ignored.
        if (e.getLevel().isClientSide || !(e.getEntity() instanceof LivingEntity le)) return;
        // Only the membership test happens here; the multipliers are read later in apply.
        if (BUFFS.containsKey(BuiltInRegistries.ENTITY_TYPE.getKey(le.getType()).toString())) PENDING.add(le);
    }

    // 参加直後ではなく次のサーバtickでまとめて適用する
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        if (PENDING.isEmpty()) return;
        List<LivingEntity> list = new ArrayList<>(PENDING);
        PENDING.clear();
        for (LivingEntity le : list) {
            // Entities removed since joining, for example killed or unloaded during the same tick,
            // are skipped.
            if (!le.isRemoved()) apply(le);
        }
    }

    static void apply(LivingEntity le) {
        // m is null for a type outside BUFFS. The Adam branch tolerates that, and the general path
        // stops at the null check further down.
        double[] m = BUFFS.get(BuiltInRegistries.ENTITY_TYPE.getKey(le.getType()).toString());
        if (le.getTags().contains("sande_gang")) return; // sande_gang タグ持ちは除外
        // Sasquatch / Songbird は強化しない
        if (Sasquatch.is(le) || Songbird.is(le)) return;
        // プレイヤー化したサイバーサイコは強化modifierを外し、HPを上限に収める
        if (le instanceof CyberpsychoEntity psy && psy.isPlayerCyberpsycho()) {
            // Pairs each attribute holder with its modifier id; the Object[][] form needs the
            // casts below.
            for (Object[] a : new Object[][]{{Attributes.MAX_HEALTH, HP}, {Attributes.ARMOR, ARMOR}, {Attributes.ARMOR_TOUGHNESS, TOUGH}}) {
                AttributeInstance inst = le.getAttribute((Holder) a[0]);
                if (inst != null) inst.removeModifier((ResourceLocation) a[1]);
            }
            // Removing the health modifier can leave current health above the new maximum, so it
            // is clamped.
            if (le.getHealth() > le.getMaxHealth()) le.setHealth(le.getMaxHealth());
            return;
        }
        // Adam's health and armor use fixed base values instead of multipliers. Without the raised
        // ceiling, a base of 5000 would be clamped to the attribute's maximum.
        if (le instanceof AdamSmasherEntity) {
            // HP/装甲は倍率modifierを外してbase値を直接設定する
            for (Object[] a : new Object[][]{{Attributes.MAX_HEALTH, HP}, {Attributes.ARMOR, ARMOR}}) {
                AttributeInstance inst = le.getAttribute((Holder) a[0]);
                if (inst != null) inst.removeModifier((ResourceLocation) a[1]);
            }
            AttributeInstance maxH = le.getAttribute(Attributes.MAX_HEALTH);
            if (maxH != null) maxH.setBaseValue(ADAM_HP);
            AttributeInstance armor = le.getAttribute(Attributes.ARMOR);
            // Only toughness keeps a multiplier; with m == null the amount is 0, which multiplies
            // by 1 and changes nothing.
            if (armor != null) armor.setBaseValue(ADAM_ARMOR);
            set(le.getAttribute(Attributes.ARMOR_TOUGHNESS), TOUGH, m == null ? 0 : m[2] - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // 初回だけ満タン再付与
            if (!le.getPersistentData().getBoolean("sandevistan.adam6000")) {
                // A separate flag from DONE, so an entity that was already refilled under DONE
                // still gets one refill at the new 5000 maximum.
                le.getPersistentData().putBoolean("sandevistan.adam6000", true);
                le.getPersistentData().putBoolean(DONE, true);
                le.setHealth(le.getMaxHealth());
            }
            return;
        }
        // Past the special cases, an unlisted type receives no modifiers.
        if (m == null) return;
        set(le.getAttribute(Attributes.MAX_HEALTH), HP, m[0] - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(le.getAttribute(Attributes.ARMOR), ARMOR, m[1] - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(le.getAttribute(Attributes.ARMOR_TOUGHNESS), TOUGH, m[2] - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Example: base max health 20 with multiplier 5.0 gives a modifier of 4.0, so the maximum
        // becomes 20 × (1 + 4) = 100 and health is set to 100 once.
        if (!le.getPersistentData().getBoolean(DONE)) {
            le.getPersistentData().putBoolean(DONE, true);
            le.setHealth(le.getMaxHealth()); // 強化後の上限まで満タンにする
        }
    }

    // 同じ値/op なら触らない（毎回の付け直しを避ける）。
    private static void set(AttributeInstance a, ResourceLocation id, double v, AttributeModifier.Operation op) {
        if (a == null) return;
        AttributeModifier cur = a.getModifier(id);
        // Exact comparison of amount and operation: an unchanged BUFFS entry leaves the modifier
        // alone, while a changed one replaces it on the next apply.
        if (cur == null || cur.amount() != v || cur.operation() != op) {
            // Removes first, because AttributeInstance rejects adding a modifier whose id is
            // already present.
            a.removeModifier(id);
            a.addPermanentModifier(new AttributeModifier(id, v, op));
        }
    }
}
