/*
 * Re-arms ordinary enemies about once per second on server ticks. An eligible mob rolls once. A
 * weapon family is picked from what it holds, then a random non-iconic catalog weapon from that
 * family's pool. The choice and the original item are stored in persistent data, and later passes
 * keep the main hand equal to the chosen weapon, carrying over the original item's attribute
 * modifiers and tier. Gun-only mobs found holding melee are first given a gun and rerolled. MaxTac
 * operators skip all of this: a role-2 operator spawns one heavy companion once, and heavy
 * operators keep a tier-4 defender.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.arasakatower.ArasakaSoldierEntity;
import jp.valrotix.arasakatower.BladeOperativeEntity;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.extra.KatanaItem;
import jp.valrotix.sandevistan.extra.WeaponDrops;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

@EventBusSubscriber(modid = "sandevistan")
public final class EnemyArms {
    /**
     * Persistent-data keys. ARM is the chosen item path, DONE marks that the roll happened, HEAVY
     * marks a heavy operator, and STOCK is the path of the item held before re-arming.
     */
    static final String ARM = "sande_arm";
    static final String DONE = "sande_arm_done";
    static final String HEAVY = "sande_mt_heavy";
    public static final String STOCK = "sande_arm_stock";
    /**
     * Lazily built cache from family name to item ids. It is null until the first call to pools().
     */
    private static Map<String, List<String>> pools;

    private EnemyArms() {
    }

    /**
     * Synchronized so the map is built only once; after that the same cached map is returned and
     * is never rebuilt. Guns are grouped by cat(), and non-throwing melee weapons share one
     * "melee" key. Iconic entries are left out.
     */
    static synchronized Map<String, List<String>> pools() {
        if (pools != null) {
            return pools;
        }
        Map<String, List<String>> map = new HashMap<>();
        for (GunCatalog.Entry g : GunCatalog.GUNS.values()) {
            if (!g.iconic()) {
                map.computeIfAbsent(g.cat(), k -> new ArrayList<>()).add(g.id());
            }
        }
        for (GunCatalog.Melee m : GunCatalog.MELEE.values()) {
            if (!m.iconic() && !m.cat().equals("throw")) {
                map.computeIfAbsent("melee", k -> new ArrayList<>()).add(m.id());
            }
        }
        pools = map;
        return map;
    }

    /** Gang members, scavengers, NCPD and Arasaka soldiers get random arms; elites and bosses never do. */
    static boolean eligible(LivingEntity e) {
        if (e instanceof CyberpsychoEntity || e instanceof MaxTacEntity
                || e instanceof MaxTacOperatorEntity || e instanceof AdamSmasherEntity) {
            return false;
        }
        // Bosses are excluded. Arasaka soldiers qualify only when the entity type's namespace and
        // its class both match.
        return !WeaponDrops.boss(e) && (
                e.getTags().contains("sande_gang")
                        || e instanceof ScavengerEntity
                        || e instanceof NcpdEntity
                        || (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("arasakatower")
                        && e instanceof ArasakaSoldierEntity));
    }

    /** Militech gang members and non-blade, non-mech Arasaka soldiers must carry guns. */
    static boolean gunsOnly(Mob m) {
        // getString yields an empty string for a missing key, so the equals check needs no null
        // test.
        if ("militech".equals(m.getPersistentData().getString("sande_gang_id")) && m.getTags().contains("sande_gang")) {
            return true; // every militech gangster rolls a gun, mechs included
        }
        ResourceLocation t = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
        // Blade operatives are excluded both by class and by the "blade" or "mech" substrings in
        // the type path.
        return t.getNamespace().equals("arasakatower") && m instanceof ArasakaSoldierEntity
                && !(m instanceof BladeOperativeEntity) && !t.getPath().contains("blade") && !t.getPath().contains("mech");
    }

    /**
     * A stack counts as melee by its item class, or when its path appears in the melee pool. Empty
     * stacks never count.
     */
    static boolean melee(ItemStack s) {
        if (s.isEmpty()) {
            return false;
        }
        Item i = s.getItem();
        if (i instanceof SwordItem || i instanceof AxeItem || i instanceof KatanaItem || i instanceof MeleeWeaponItem) {
            return true;
        }
        // Only the path is compared, so an item from another namespace with the same path also
        // counts.
        List<String> m = pools().get("melee");
        return m != null && m.contains(BuiltInRegistries.ITEM.getKey(i).getPath());
    }

    /** Weapon families a mob holding this item may roll from; null when it keeps its item. */
    static String[] families(ItemStack held) {
        // A gun spec takes precedence. Repeated names weight the draw: LEXINGTON lists pistol 2
        // times out of 4, giving 50% pistol, 25% revolver and 25% smg. Non-guns map to sniper,
        // melee or null.
        GunLogic.Spec sp = GunLogic.spec(held);
        // Empty stacks map to an empty id, so the string compare below cannot fail on a missing
        // item.
        String hid = held.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(held.getItem()).getPath();
        return sp != null ? switch (sp) {
            case LEXINGTON, YUKIMURA -> new String[]{"pistol", "pistol", "revolver", "smg"};
            case OVERTURE -> new String[]{"revolver", "pistol"};
            case AIAS, SHINGEN -> new String[]{"ar", "ar", "smg", "precision", "shotgun"};
            case TESTERA -> new String[]{"shotgun", "dbshotgun"};
            default -> null;
        } : (hid.equals("tsunami_nekomata")
                ? new String[]{"sniper"}
                : (held.getItem() instanceof SwordItem || held.getItem() instanceof AxeItem
                || held.getItem() instanceof KatanaItem) ? new String[]{"melee"} : null);
    }

    /**
     * Looks only in the sandevistan namespace. It returns null for an unknown id, and every caller
     * skips in that case.
     */
    static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("sandevistan", id)).orElse(null);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // Runs on ticks 1, 21, 41 and so on. The rolls below also require tickCount >= 21, so
        // nothing is rolled before tick 21.
        if (!(event.getEntity() instanceof Mob m) || m.level().isClientSide || m.tickCount % 20 != 1) {
            return;
        }
        var pd = m.getPersistentData();
        // Operators are handled only by heavy() and never take the random roll.
        if (m instanceof MaxTacOperatorEntity mt) {
            heavy((ServerLevel) m.level(), mt);
            return;
        }
        // gun-only mobs holding a melee weapon get a gun instead
        if (m.tickCount >= 21 && gunsOnly(m) && melee(m.getMainHandItem())) {
            if (m instanceof ScavengerEntity sc && sc.variant() == 1) sc.setVariant(0);
            // The gun is aias or lexington, 50/50. A drop chance of 0 means the replacement is
            // never dropped on death.
            Item g = item(m.getRandom().nextBoolean() ? "aias" : "lexington");
            if (g != null) {
                ItemStack gs = new ItemStack(g);
                ExtraEvents.setTier(gs, WeaponDrops.tierFor(m));
                m.setItemSlot(EquipmentSlot.MAINHAND, gs);
                m.setDropChance(EquipmentSlot.MAINHAND, 0F);
            }
            // Clearing ARM and DONE makes the roll below run again in this same pass, now from the
            // new gun. For example, aias leads to the ar, smg, precision or shotgun families.
            pd.remove(ARM);
            pd.putBoolean(DONE, false); // roll again based on the new gun
        }
        if (!pd.getBoolean(DONE)) {
            // Ineligible mobs return without setting DONE, so they are checked again every pass.
            if (m.tickCount < 21 || !eligible(m)) {
                return;
            }
            // DONE is set before any early return, so a null family list, an empty pool or a
            // katana kept by chance all end the roll for good.
            pd.putBoolean(DONE, true); // roll ONCE, whatever the outcome
            String[] fams = families(m.getMainHandItem());
            if (fams == null) {
                return;
            }
            // Two draws: first a family, weighted by repeats, then a uniform pick within that
            // family's pool.
            List<String> pool = pools().get(fams[m.getRandom().nextInt(fams.length)]);
            if (pool == null || pool.isEmpty()) {
                return;
            }
            // katana holders keep their katana half of the time
            if (fams[0].equals("melee") && m.getMainHandItem().getItem() instanceof KatanaItem && m.getRandom().nextBoolean()) {
                return;
            }
            pd.putString(ARM, pool.get(m.getRandom().nextInt(pool.size())));
            // The path and full id of the original item are recorded before it is replaced. The
            // full id is used below to copy its attribute modifiers.
            pd.putString(STOCK, BuiltInRegistries.ITEM.getKey(m.getMainHandItem().getItem()).getPath());
            pd.putString("sande_arm_stock_rl", BuiltInRegistries.ITEM.getKey(m.getMainHandItem().getItem()).toString());
        }
        // Runs on every pass once a weapon is chosen. If the hand no longer holds the ARM weapon,
        // it is re-equipped; a matching path returns early.
        String arm = pd.getString(ARM);
        if (arm.isEmpty()) {
            return;
        }
        ItemStack held = m.getMainHandItem();
        if (!held.isEmpty() && BuiltInRegistries.ITEM.getKey(held.getItem()).getPath().equals(arm)) {
            return;
        }
        Item weapon = item(arm);
        if (weapon == null) {
            return;
        }
        ItemStack drop = new ItemStack(weapon);
        // keep the held item's tier when it has one
        int heldTier = ExtraEvents.tier(held);
        ExtraEvents.setTier(drop, heldTier >= 0 ? heldTier : WeaponDrops.tierFor(m));
        Item stock = BuiltInRegistries.ITEM.getOptional(
                        net.minecraft.resources.ResourceLocation.tryParse(pd.getString("sande_arm_stock_rl")))
                .orElse(null);
        if (stock != null) {
            // The new weapon takes the original item's attribute modifiers, so it deals the damage
            // and speed of what the mob spawned with.
            drop.set(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                    new ItemStack(stock).getAttributeModifiers());
        }
        m.setItemSlot(EquipmentSlot.MAINHAND, drop);
        m.setDropChance(EquipmentSlot.MAINHAND, 0F);
    }

    /**
     * A heavy-marked operator gets its defender back on every pass if its hand changed, and its
     * red name is set again. Otherwise, only a role-2 operator that has not acted yet spawns a
     * heavy, and it does so once.
     */
    static void heavy(ServerLevel level, MaxTacOperatorEntity leader) {
        var pd = leader.getPersistentData();
        if (pd.getBoolean(HEAVY)) { // heavy operators carry a tier-4 defender and a red name
            Item av = item("defender");
            if (av != null && !leader.getMainHandItem().is(av)) {
                ItemStack a = new ItemStack(av);
                ExtraEvents.setTier(a, 4);
                leader.setItemSlot(EquipmentSlot.MAINHAND, a);
                leader.setDropChance(EquipmentSlot.MAINHAND, 0F);
            }
            leader.setCustomName(Component.translatable("entity.sandevistan.maxtac_heavy")
                    .withStyle(ChatFormatting.DARK_RED));
            return;
        }
        if (pd.getBoolean(DONE) || leader.role() != 2) {
            return;
        }
        // DONE is set before the spawn attempt, so a failed create is never retried.
        pd.putBoolean(DONE, true);
        var t = EntityTypeHolder.type(leader);
        // spawn one heavy operator next to this one
        if (!(t instanceof EntityType<?> et) || !(et.create(level) instanceof MaxTacOperatorEntity heavyOperator)) {
            return;
        }
        // Placed 1.5 blocks off on both x and z, facing the leader's yaw.
        heavyOperator.moveTo(leader.getX() + 1.5, leader.getY(), leader.getZ() + 1.5, leader.getYRot(), 0F);
        EventHooks.finalizeMobSpawn(heavyOperator, level, level.getCurrentDifficultyAt(leader.blockPosition()), MobSpawnType.EVENT, null);
        heavyOperator.setRole(2);
        if (leader.offender() != null) {
            heavyOperator.setOffender(leader.offender());
        }
        heavyOperator.getPersistentData().putBoolean(HEAVY, true);
        // These flags send the new entity down the heavy branch on every later pass. The STOCK and
        // DONE flags are set directly, without going through a roll.
        heavyOperator.getPersistentData().putString(STOCK, "aias");
        heavyOperator.getPersistentData().putBoolean(DONE, true);
        var mh = heavyOperator.getAttribute(Attributes.MAX_HEALTH);
        if (mh != null) {
            // Health is scaled by 1.5 (base 40 becomes 60) and refilled to the new maximum. Armor
            // gets a flat +8.
            mh.setBaseValue(mh.getBaseValue() * 1.5);
            heavyOperator.setHealth(heavyOperator.getMaxHealth());
        }
        var ar = heavyOperator.getAttribute(Attributes.ARMOR);
        if (ar != null) {
            ar.setBaseValue(ar.getBaseValue() + 8);
        }
        heavyOperator.setTarget(leader.getTarget());
        level.addFreshEntity(heavyOperator);
        // HEAVY is already true, so this call only equips the defender and name now instead of on
        // the next pass, and it cannot spawn another heavy.
        heavy(level, heavyOperator); // equip the new heavy right away
    }

    static final class EntityTypeHolder {
        static EntityType<?> type(LivingEntity e) {
            return e.getType();
        }
    }
}
