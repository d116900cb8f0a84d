/*
 * Works in two steps linked by a long stored in the victim's persistent data under HIT. hit
 * records the game time when a server player damages a non-player mob at full health. death runs
 * the effects only if the mob dies in that same tick, then removes the mark, so one mark triggers
 * at most one finisher. A stale mark from an earlier tick fails the time check until a later
 * full-health hit overwrites it.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finisher for a player killing a non-player mob from full health in one game tick:
 * blood particles, a kind-specific effect (headshot, slash or smash), knockback,
 * sounds and an action-bar message.
 *
 * A hit from a player on a mob at (near) full health stores the game time on the mob;
 * a death in that same game tick triggers the finisher.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Finisher {
    private Finisher() {}

    /**
     * Key of the persistent-data long that holds the game time of the last full-health hit.
     */
    static final String HIT = "sande_full_hit";
    static final BlockParticleOption BLOOD =
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());

    /**
     * Runs at LOWEST priority, after the other incoming-damage handlers, and before the damage is
     * applied, so the health check sees the health before this hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        if (victim instanceof Player) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer)) return;
        // Only a hit on an essentially full-health mob sets the mark.
        if (victim.getHealth() >= victim.getMaxHealth() * 0.999f) {
            // Overwrites any earlier mark, so only the latest full-health hit counts; the 0.999
            // factor tolerates float rounding, e.g. 19.99 of 20 still counts.
            victim.getPersistentData().putLong(HIT, victim.level().getGameTime());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void death(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || !(victim.level() instanceof ServerLevel level)) return;
        if (victim instanceof Player) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = victim.getPersistentData();
        // Both conditions must hold: a mark exists and it equals the current game time, so the
        // full-health hit and the death happened in the same tick.
        if (!data.contains(HIT) || data.getLong(HIT) != level.getGameTime()) return;
        data.remove(HIT);

        // A kill counts as ranged when the damage came directly from anything other than the
        // player, such as a projectile; a source with no direct entity also counts as ranged.
        boolean ranged = event.getSource().getDirectEntity() != player;
        Item weapon = player.getMainHandItem().getItem();
        Vec3 center = victim.getBoundingBox().getCenter();
        double headY = victim.getEyeY();
        Vec3 look = player.getLookAngle();
        // Gives a horizontal vector at right angles to the look direction, e.g. a look along +x
        // (1,0,0) gives (0,0,1); the slash stripe runs along it.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();

        // Baseline: body blood burst.
        level.sendParticles(BLOOD, center.x, center.y, center.z, 70,
                victim.getBbWidth() * 0.4, victim.getBbHeight() * 0.3, victim.getBbWidth() * 0.4, 0.35);

        String kind;
        if (ranged) {
            // Headshot: crit burst at the head + a blood trail along the look direction.
            kind = "headshot";
            level.sendParticles(ParticleTypes.CRIT, center.x, headY, center.z, 30, 0.2, 0.2, 0.2, 0.6);
            // Places eight trail points 0.25 apart along the look direction, reaching 2 blocks
            // beyond the head.
            for (int i = 1; i <= 8; i++) {
                Vec3 p = new Vec3(center.x, headY, center.z).add(look.scale(i * 0.25));
                level.sendParticles(BLOOD, p.x, p.y, p.z, 6, 0.08, 0.08, 0.08, 0.15);
            }
            level.playSound(null, victim.blockPosition(), SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 1f, 0.6f);
            level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1f, 0.5f);
        } else if (weapon instanceof KatanaItem || weapon instanceof SwordItem) {
            // Katana/sword slash: diagonal stripe across the target + sweep.
            kind = "slash";
            // Places thirteen points with t from -1 to 1; e.g. i = 3 gives t = 0.5, which sits
            // 0.65 along side and 0.3 above the centre, so the stripe rises diagonally.
            for (int i = -6; i <= 6; i++) {
                double t = i / 6.0;
                Vec3 p = center.add(side.scale(t * 1.3)).add(0, t * 0.6, 0);
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                level.sendParticles(BLOOD, p.x, p.y, p.z, 4, 0.05, 0.05, 0.05, 0.2);
            }
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 3, 0.4, 0.3, 0.4, 0);
            level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.5f);
            level.playSound(null, victim.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1f, 1.6f);
        } else {
            // Fists / blunt: ground debris + explosion + smash sounds.
            kind = "smash";
            // Samples the block half a block below the feet for debris; air gives no debris
            // particles.
            BlockState under = level.getBlockState(BlockPos.containing(victim.getX(), victim.getY() - 0.5, victim.getZ()));
            if (!under.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        victim.getX(), victim.getY() + 0.1, victim.getZ(), 60, 1.2, 0.1, 1.2, 0.3);
            }
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 2, 0.3, 0.3, 0.3, 0);
            level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0, 0, 0, 0);
            level.playSound(null, victim.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.4f);
            level.playSound(null, victim.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.7f, 0.5f);
        }

        // Throw the body forward and up.
        victim.setDeltaMovement(look.x * 0.9, 0.45, look.z * 0.9);
        // Flags the new velocity so it is sent to clients; without this flag the knockback set
        // above may not show.
        victim.hurtMarked = true;

        // kind picks the translation key suffix, e.g. message.sandevistan.finisher.slash; true
        // shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("message.sandevistan.finisher." + kind)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1f, 0.7f);
    }
}
