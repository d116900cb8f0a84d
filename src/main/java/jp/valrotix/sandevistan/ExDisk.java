/*
 * Registers the EX disk cyberware item and answers two questions about it: how much extra RAM it
 * gives and how it scales upload time. While it is installed, damage the player deals to others is
 * multiplied by the MemoryBoost factor.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

@EventBusSubscriber(modid = "sandevistan")
public final class ExDisk {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "ex_disk");

    /**
     * Added to RAM only while the disk is installed.
     */
    public static final int RAM_BONUS = 6;

    /**
     * Divided into upload time rather than multiplied in.
     */
    public static final double UPLOAD_SPEED = 1.35;

    private ExDisk() {}

    public static boolean installed(Player p) {
        return CyberwareData.installed(p, CyberwareData.Type.EX_DISK);
    }

    public static int ramBonus(Player p) {
        return installed(p) ? RAM_BONUS : 0;
    }

    /**
     * 1/1.35 is about 0.741, so a 10 second upload takes about 7.4 seconds; without the disk the
     * time is unchanged.
     */
    public static double uploadTimeMult(Player p) {
        return installed(p) ? 1.0 / UPLOAD_SPEED : 1.0;
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        // Only server-side player attackers are scaled; mob and client-side sources pass through.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Self-inflicted damage is never boosted.
        if (p == event.getEntity() || !installed(p)) {
            return;
        }
        // Uses whatever multiplier MemoryBoost returns, so this listener adds no bonus of its own.
        event.setAmount(event.getAmount() * MemoryBoost.damageMult(p));
    }

    /**
     * Item registration must happen on the mod bus, apart from the game-event listeners above.
     */
    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            // One per stack at epic rarity, with five tooltip keys for the token.
            event.register(Registries.ITEM, helper -> helper.register(ID,
                    new CyberwareTokenItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC),
                            "tooltip.sandevistan.ex_disk.equip",
                            "tooltip.sandevistan.ex_disk.cost",
                            "tooltip.sandevistan.ex_disk.ram",
                            "tooltip.sandevistan.ex_disk.upload",
                            "tooltip.sandevistan.ex_disk.damage")));
        }
    }
}
