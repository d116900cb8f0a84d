/*
 * Implements the memory boost cyberware through event listeners: killing an enemy refills the
 * owner's cyberdeck RAM, and damage the owner deals to enemies is scaled by an intelligence-based
 * multiplier. Both listeners share the same installed and enemy checks. A nested class registers
 * the token item under ID on the mod bus.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckNetwork;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** メモリーブースト。RAM+1、敵キルでRAM回復、敵へのダメージが知力×0.05%上昇（上限1%）。 */
@EventBusSubscriber(modid = "sandevistan")
public final class MemoryBoost {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "memory_boost");
    public static final int RAM_BONUS = 1;
    /**
     * RAM added for each qualifying kill, capped at the deck's maximum RAM.
     */
    public static final float RAM_PER_KILL = 1.35f;
    /**
     * Attribute index passed to the player's progress attributes.
     */
    private static final int INTELLIGENCE = 4;

    private MemoryBoost() {}

    public static boolean installed(Player player) { return CyberwareData.installed(player, CyberwareData.Type.MEMORY_BOOST); }
    public static int ramBonus(Player player) { return installed(player) ? RAM_BONUS : 0; }
    /**
     * Adds 0.0005 per intelligence point, capped at 0.01, so 10 points give 1.005 and any value
     * from 20 up gives 1.01.
     */
    public static float damageMult(Player player) {
        return (float) (1.0 + Math.min(0.01, ProgressAttachments.get(player).attribute(INTELLIGENCE) * 0.0005));
    }

    /** 敵性MOB、またはプレイヤーを狙っているMOBのみ対象。 */
    private static boolean enemy(LivingEntity entity, ServerPlayer player) {
        return entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() == player;
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        // Only kills credited to a server player with the implant count, and no RAM is restored
        // when the deck ID is empty.
        if (event.getSource().getEntity() instanceof ServerPlayer player && installed(player) && enemy(event.getEntity(), player)) {
            DeckState state = DeckState.get(player);
            if (state.deckId().isEmpty()) return;
            float max = CyberdeckLogic.maxRam(player);
            // Replaces the deck state with a new record that keeps the deck and hacks, then syncs
            // so the client sees the new RAM.
            DeckState.set(player, new DeckState(state.deckId(), Math.min(max, state.ram() + RAM_PER_KILL), state.hacks()));
            DeckNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        // Excludes self-inflicted damage and scales the incoming amount by the intelligence
        // multiplier.
        if (event.getSource().getEntity() instanceof ServerPlayer player && player != event.getEntity() && installed(player) && enemy(event.getEntity(), player)) {
            event.setAmount(event.getAmount() * damageMult(player));
        }
    }

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            // Registers the memory boost as a rare token item that stacks to one, with tooltips
            // drawn from five translation keys.
            event.register(Registries.ITEM, helper -> helper.register(ID, new CyberwareTokenItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE),
                    "tooltip.sandevistan.memory_boost.equip",
                    "tooltip.sandevistan.memory_boost.cost",
                    "tooltip.sandevistan.memory_boost.effect",
                    "tooltip.sandevistan.memory_boost.ram",
                    "tooltip.sandevistan.memory_boost.damage")));
        }
    }
}
