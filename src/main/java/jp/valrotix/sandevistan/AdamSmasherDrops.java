/*
 * Rewrites the drops of an AdamSmasherEntity. Every david_apogee_sandevistan stack is removed. If
 * at least one was removed and no cyber_skeleton_deployer is already dropping, a single deployer
 * is added at the boss's position.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@EventBusSubscriber(modid = "sandevistan")
public final class AdamSmasherDrops {
    private AdamSmasherDrops() {}

    /**
     * Lowest priority lets other handlers add their drops first, so this swap sees the final list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof AdamSmasherEntity adam)) {
            return;
        }

        Item apogee = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "david_apogee_sandevistan"));
        Item deployer = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "cyber_skeleton_deployer"));
        boolean removedApogee = event.getDrops().removeIf(drop -> drop.getItem().is(apogee));
        boolean deployerDropped = event.getDrops().stream().anyMatch(drop -> drop.getItem().is(deployer));
        // An unregistered id resolves to air in the item registry, so this check avoids adding an
        // empty stack.
        if (removedApogee && !deployerDropped && deployer != Items.AIR) {
            event.getDrops().add(new ItemEntity(adam.level(), adam.getX(), adam.getY(), adam.getZ(), new ItemStack(deployer)));
        }
    }
}
