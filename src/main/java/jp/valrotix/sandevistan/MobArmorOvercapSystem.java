/*
 * Applies extra damage reduction to non-player entities whose base armor exceeds 30, scaling the
 * pre-damage amount once per hit.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * プレイヤー以外のMOBで基礎防御力が30を超える場合、
 * 受けるダメージに 130/(100+防御力) を掛けて追加軽減する。
 */
@EventBusSubscriber(modid = "sandevistan")
public final class MobArmorOvercapSystem {
    private static final double VANILLA_ARMOR_CEILING = 30.0D;

    private MobArmorOvercapSystem() {}

    /**
     * Lowest priority makes this run after other pre-damage listeners, so it scales their final
     * value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobArmorOvercap(LivingDamageEvent.Pre pre) {
        LivingEntity entity = pre.getEntity();
        if (entity instanceof Player) return;
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor == null) return;
        // Only the base value counts, so armor gained from modifiers neither triggers nor
        // strengthens this reduction.
        double base = armor.getBaseValue();
        if (base <= VANILLA_ARMOR_CEILING) return;
        float amount = pre.getNewDamage();
        if (amount <= 0.0F) return;
        // Base armor 70 gives 130/170, about 0.76, so 10 damage becomes about 7.6; at exactly 30
        // the factor would be 1.
        float reduced = (float) (amount * ((100.0D + VANILLA_ARMOR_CEILING) / (100.0D + base)));
        pre.setNewDamage(Math.max(0.0F, reduced));
    }
}
