/*
 * When an Adam Smasher or MaxTac entity joins a server level, adds a transient step-height bonus
 * so it can walk up tall ledges. Transient modifiers are not saved with the entity, which is why
 * the bonus is applied again on every join.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

@EventBusSubscriber(modid = "sandevistan")
public final class EliteStepAssistEvents {
    private static final ResourceLocation STEP_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "elite_five_block_step");
    /**
     * ADD_VALUE adds 4.4 to the step height. With the default of 0.6 that makes 5.0 blocks.
     */
    private static final AttributeModifier FIVE_BLOCK_STEP = new AttributeModifier(STEP_ID, 4.4D, AttributeModifier.Operation.ADD_VALUE);

    private EliteStepAssistEvents() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof LivingEntity entity) || !(entity instanceof AdamSmasherEntity || entity instanceof MaxTacEntity)) {
            return;
        }
        var stepHeight = entity.getAttribute(Attributes.STEP_HEIGHT);
        // The id check keeps the modifier from being applied twice when the same entity joins a
        // level again.
        if (stepHeight != null && !stepHeight.hasModifier(STEP_ID)) {
            stepHeight.addTransientModifier(FIVE_BLOCK_STEP);
        }
    }
}
