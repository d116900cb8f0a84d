/*
 * Holds the rules for the self-ICE implant: whether a player has it, the RAM it adds, and a
 * hit-blocking check with a cooldown. The cooldown is kept as a game-time stamp in the player's
 * persistent data. tryBlock refuses while the current time is below that stamp; otherwise it
 * writes a new stamp one cooldown ahead and plays the block feedback. The cooldown shortens with
 * the player's intelligence attribute, and a nested mod-bus subscriber registers the implant's
 * item token.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Self-ICE cyberware: grants extra RAM while installed and can block an
 * incoming hit, after which it goes on cooldown.
 */
public final class SelfIce {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "self_ice");

    /** Extra RAM while installed. */
    public static final int RAM_BONUS = 2;

    /**
     * Persistent-data key for the game tick at which the next block becomes available; an absent
     * key reads as 0, so the first block is always ready.
     */
    private static final String READY_AT = "sandevistan.self_ice_ready";
    /**
     * Attribute index passed to ProgressAttachments to read intelligence.
     */
    private static final int INTELLIGENCE = 4;

    private SelfIce() {
    }

    public static boolean installed(Player player) {
        return CyberwareData.installed(player, CyberwareData.Type.SELF_ICE);
    }

    public static int ramBonus(Player player) {
        return installed(player) ? RAM_BONUS : 0;
    }

    /** Default is 20 s, trimmed toward 10 s by INT (0.5 s per point). */
    public static int cooldownTicks(Player player) {
        // Each point cuts 0.5 s, up to a 10 s cut: INT 6 gives 17 s (340 ticks), and INT 20 or
        // more gives 10 s (200 ticks).
        double seconds = 20.0 - Math.min(10.0, ProgressAttachments.get(player).attribute(INTELLIGENCE) * 0.5);
        return (int) Math.round(seconds * 20.0);
    }

    /** Attempt the block: true when it fires. */
    public static boolean tryBlock(LivingEntity victim) {
        // Only server-side players with the implant installed can block.
        if (!(victim instanceof ServerPlayer player) || !installed(player)) return false;

        long now = player.serverLevel().getGameTime();
        long readyAt = player.getPersistentData().getLong(READY_AT);
        if (now < readyAt) return false;

        // The stamp is written before the effects, so a second hit in the same tick is refused.
        player.getPersistentData().putLong(READY_AT, now + cooldownTicks(player));

        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 1.6, player.getZ(), 12, 0.3, 0.2, 0.3, 0.1);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.7f, 1.6f);
        // Shows whole seconds by integer division, so 340 ticks display as 17 and 350 also as 17.
        player.displayClientMessage(Component.translatable("message.sandevistan.self_ice.blocked",
                cooldownTicks(player) / 20).withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    // --- lifecycle ---

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            // Registers the implant under ID as a single-stack rare token with its five tooltip
            // keys.
            event.register(Registries.ITEM, helper -> helper.register(ID, new CyberwareTokenItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE),
                    "tooltip.sandevistan.self_ice.equip", "tooltip.sandevistan.self_ice.cost",
                    "tooltip.sandevistan.self_ice.effect", "tooltip.sandevistan.self_ice.ram",
                    "tooltip.sandevistan.self_ice.cooldown")));
        }
    }
}
