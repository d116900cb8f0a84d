/*
 * Keeps a transient attack-speed modifier on server players. While the Gorilla Arms ability is
 * equipped, its amount is SandeBoost.get(player, 1) minus 1; otherwise the modifier is removed.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.GorillaArmsAbility;
import jp.valrotix.sandevistan.SandeBoost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

@EventBusSubscriber(modid = "sandevistan")
public final class SandeMelee {

    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "sande_gorilla_speed");

    private SandeMelee() {
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs only on ticks where tickCount % 5 == 1, so once every 5 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 1) return;
        AttributeInstance attr = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attr == null) return;
        double bonus = GorillaArmsAbility.isEquipped(player) ? SandeBoost.get(player, 1) - 1.0 : 0.0;
        AttributeModifier mod = attr.getModifier(ID);
        // A modifier with a different amount is removed before being re-added, because the
        // attribute holds only one modifier per id. A bonus of 0 or less leaves the modifier
        // removed.
        if (mod != null && mod.amount() != bonus) {
            attr.removeModifier(ID);
            mod = null;
        }
        if (bonus > 0.0 && mod == null) {
            // ADD_MULTIPLIED_TOTAL scales the final value by 1 + bonus. Example: a boost of 1.5
            // gives a bonus of 0.5, which multiplies attack speed by 1.5.
            attr.addTransientModifier(new AttributeModifier(ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
