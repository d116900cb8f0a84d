/*
 * Runs after every entity tick on the server and holds gun-carrying mobs still while they fight.
 * gunman filters by entity class, registry namespace and the main-hand item through gun, and
 * engaged checks the current target. A speed modifier keyed by ID is added or removed each tick to
 * match the engaged result. The velocity is then clamped directly: zeroed horizontally and upward
 * when engaged, capped when not.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.arasakatower.BladeOperativeEntity;
import jp.valrotix.arasakatower.MechEntity;
import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.AiasItem;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.LexingtonItem;
import jp.valrotix.sandevistan.NekomataItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

/**
 * 銃持ちのモブ（sandevistan / arasakatower のモブ）限定の「撃つなら止まれ」。
 *  - 交戦中(ターゲットあり・視認・48ブロック未満)は移動速度 −100%、水平移動と上昇を止める
 *  - 非交戦中は水平速度と跳躍を制限する
 */
@EventBusSubscriber(modid = "sandevistan")
public final class ShootStop {

    private ShootStop() {}

    /**
     * Shared key for the speed modifier; the presence check and the removal both look it up by
     * this id.
     */
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "shoot_stop");

    /** システムプロパティ sandevistan.noShootStop で無効化。 */
    private static final boolean OFF = Boolean.getBoolean("sandevistan.noShootStop");

    /** 「撃つなら止まれ」の対象か——ボス級・メカ・ブレードオペレーター、プレイヤー由来のサイバーサイコは外す。 */
    public static boolean gunman(Mob m) {
        if (m instanceof AdamSmasherEntity || m instanceof CyberSkeletonEntity
                || m instanceof MechEntity || m instanceof BladeOperativeEntity) return false;
        String ns = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getNamespace();
        // Only entity types registered under these two namespaces pass; the cheaper class
        // exclusions above run first.
        if (!ns.equals("sandevistan") && !ns.equals("arasakatower")) return false;
        if (m instanceof CyberpsychoEntity cp && cp.isPlayerCyberpsycho()) return false;
        return gun(m.getMainHandItem());
    }

    /** 銃扱いする持ち物——銃の仕様があるもの・PointBlank の銃・専用の銃・弓などの飛び道具武器。 */
    static boolean gun(ItemStack st) {
        if (st.isEmpty()) return false;
        if (GunLogic.spec(st) != null) return true;
        if (PointBlankGuns.isGun(st)) return true;
        Item it = st.getItem();
        return it instanceof NekomataItem || it instanceof LexingtonItem || it instanceof AiasItem
                || it instanceof ProjectileWeaponItem;
    }

    /** 「交戦中」＝生きているターゲットが48ブロック未満にいて視線が通る。 */
    static boolean engaged(Mob m) {
        LivingEntity t = m.getTarget();
        // Compares squared distance with 2304, so a target exactly 48 blocks away does not count
        // as engaged.
        return t != null && t.isAlive() && m.distanceToSqr(t) < 48 * 48
                && m.getSensing().hasLineOfSight(t);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post e) {
        if (OFF || !(e.getEntity() instanceof Mob m) || m.level().isClientSide || !m.isAlive()) return;
        AttributeInstance spd = m.getAttribute(Attributes.MOVEMENT_SPEED);
        // The modifier check below also runs for non-gunmen, so a mob that stops holding a gun
        // loses the modifier on its next tick.
        boolean isGunman = gunman(m), want = isGunman && engaged(m);
        if (spd != null) {
            boolean has = spd.getModifier(ID) != null;
            // ADD_MULTIPLIED_TOTAL with -1 scales the final speed by 1 + (-1) = 0, so a base speed
            // of 0.25 becomes 0.
            if (want && !has) spd.addTransientModifier(new AttributeModifier(ID, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            else if (!want && has) spd.removeModifier(ID);
        }
        if (!isGunman || m.hurtTime > 0 || m.isPassenger()) return; // 被弾／騎乗中は動きを殺さない
        // 属性だけでは止まりきらない場合に備え、実際の移動量を直接抑える
        Vec3 mv = m.getDeltaMovement();
        if (want) {
            m.getNavigation().stop();
            // The 1.0e-4 threshold on squared horizontal speed equals 0.01 per tick, so tiny drift
            // is left alone unless the mob is rising.
            if (mv.x * mv.x + mv.z * mv.z > 1.0e-4 || mv.y > 0)
                m.setDeltaMovement(0, Math.min(mv.y, 0), 0); // 落下は殺さず水平と上昇だけ止める
        } else { // 非交戦時は水平速度と跳躍を制限
            double h = Math.sqrt(mv.x * mv.x + mv.z * mv.z);
            // Rescales to length 0.45 while keeping direction: (0.6, 0.8) with h = 1.0 becomes
            // (0.27, 0.36).
            if (h > 0.45) m.setDeltaMovement(mv.x * 0.45 / h, mv.y, mv.z * 0.45 / h);
            // Reads the velocity back so the horizontal cap just applied is kept, while upward
            // speed over 0.5 drops to 0.42.
            if (mv.y > 0.5) m.setDeltaMovement(m.getDeltaMovement().x, 0.42, m.getDeltaMovement().z);
        }
    }
}
