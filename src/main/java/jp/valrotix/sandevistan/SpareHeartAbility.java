/*
 * Lets a player who has the spare heart cyberware survive death through a 60-tick revival
 * sequence. tryRevive starts the sequence: it sets a cooldown stored in the player's persistent
 * data, saves the player's bed position and poses in static UUID-keyed maps, and locks movement
 * and attacks. tick must then run every server tick for that player. Each call heals the player in
 * steps, moves through three visual stages synced to the client, and at the end restores the saved
 * poses and removes the locks. The reset and reduce methods only change the stored cooldown end
 * time.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.SpareHeartCooldownPayload;
import jp.valrotix.sandevistan.network.SpareHeartRevivalPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class SpareHeartAbility {
    /**
     * Persistent-data key holding the game time at which the heart can fire again; a missing key
     * reads as 0, so the heart is ready.
     */
    private static final String NEXT_READY = "sandevistan.spare_heart_next_ready";
    private static final long COOLDOWN_TICKS = 2400;
    private static final long REVIVAL_DURATION_TICKS = 60;
    /**
     * Game time at which each player's revival ends; a player is reviving exactly while an entry
     * exists here.
     */
    private static final Map<UUID, Long> REVIVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Optional<BlockPos>> PRE_REVIVE_SLEEPING_POS = new HashMap<>();
    private static final Map<UUID, Pose> PRE_REVIVE_FORCED_POSE = new HashMap<>();
    private static final Map<UUID, Pose> PRE_REVIVE_POSE = new HashMap<>();
    /**
     * Last stage sent to each client, kept so a stage payload goes out only when the stage
     * changes.
     */
    private static final Map<UUID, Integer> REVIVE_STAGE = new HashMap<>();
    /**
     * Modifier ids let the lock be found, skipped when already present, and removed without
     * touching other modifiers.
     */
    private static final ResourceLocation REVIVE_MOVEMENT_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "spare_heart_revival_movement_lock");
    private static final ResourceLocation REVIVE_ATTACK_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "spare_heart_revival_attack_lock");

    private SpareHeartAbility() {
    }

    /**
     * Returns true only when a revival starts; it returns false when the cyberware is missing, a
     * cyberpsychosis transformation is running, or the cooldown has not ended.
     */
    public static boolean tryRevive(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.SPARE_HEART) || isHumanityLossDeathInProgress(player)) {
            return false;
        }

        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLong(NEXT_READY)) {
            return false;
        }

        // The 4000-tick base cooldown is adjusted by QuantumTunerAbility, and the client gets the
        // adjusted value cast to int.
        long cooldownTicks = QuantumTunerAbility.adjustedCooldownTicks(player, 4000L);
        player.getPersistentData().putLong(NEXT_READY, now + cooldownTicks);
        PacketDistributor.sendToPlayer(player, new SpareHeartCooldownPayload((int) cooldownTicks));
        // Health becomes 1, or the max health if that is lower, so the player is alive for the
        // first revival tick.
        player.setHealth(Math.min(1.0F, player.getMaxHealth()));
        CyberpsychosisManager.clearAfterRevive(player);
        player.clearFire();
        REVIVE_UNTIL.put(player.getUUID(), now + REVIVAL_DURATION_TICKS);
        // The sleeping position, forced pose and pose are captured before the setForcedPose and
        // setPose calls below overwrite the poses. The end branch of tick restores exactly these
        // values.
        PRE_REVIVE_SLEEPING_POS.put(player.getUUID(), player.getSleepingPos());
        PRE_REVIVE_FORCED_POSE.put(player.getUUID(), player.getForcedPose());
        PRE_REVIVE_POSE.put(player.getUUID(), player.getPose());
        applyActionLock(player);
        player.setForcedPose(Pose.SLEEPING);
        player.setPose(Pose.SLEEPING);
        // REVIVE_STAGE has no entry for this player yet, so stage 1 is always sent to the client
        // here.
        setReviveStage(player, 1);
        player.setDeltaMovement(Vec3.ZERO);

        player.serverLevel().sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                player.getX(),
                player.getY() + 0.8,
                player.getZ(),
                55,
                0.45,
                0.75,
                0.45,
                0.03);
        player.serverLevel().sendParticles(ParticleTypes.END_ROD,
                player.getX(),
                player.getY() + 0.8,
                player.getZ(),
                30,
                0.35,
                0.65,
                0.35,
                0.02);
        player.level().playSound(null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS,
                1.0F,
                0.82F);
        player.displayClientMessage(Component.translatable("message.sandevistan.spare_heart_trigger"), true);
        return true;
    }

    public static void tick(ServerPlayer player) {
        Long reviveUntil = REVIVE_UNTIL.get(player.getUUID());
        // Players without a revival entry are skipped, so calling this every tick for every player
        // is cheap.
        if (reviveUntil == null) {
            return;
        }

        long remainingTicks = reviveUntil - player.level().getGameTime();
        // End branch: restores full health, removes the locks, and puts back the bed position and
        // poses captured by tryRevive.
        if (remainingTicks <= 0) {
            REVIVE_UNTIL.remove(player.getUUID());
            REVIVE_STAGE.remove(player.getUUID());
            PacketDistributor.sendToPlayer(player, new SpareHeartRevivalPayload(0));
            player.setHealth(player.getMaxHealth());
            CyberpsychosisManager.clearAfterRevive(player);
            removeActionLock(player);
            // The bed position is cleared first, so a player who had none before the revival ends
            // up with none.
            player.clearSleepingPos();
            PRE_REVIVE_SLEEPING_POS.remove(player.getUUID()).ifPresent(player::setSleepingPos);
            player.setForcedPose(PRE_REVIVE_FORCED_POSE.remove(player.getUUID()));
            player.setPose(PRE_REVIVE_POSE.remove(player.getUUID()));
            player.serverLevel().sendParticles(ParticleTypes.END_ROD,
                    player.getX(),
                    player.getY() + 1.0,
                    player.getZ(),
                    24,
                    0.3,
                    0.7,
                    0.3,
                    0.02);
            player.level().playSound(null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS,
                    0.7F,
                    1.25F);
            return;
        }

        // Reset every tick so the damage-immunity window never runs out while the revival lasts.
        player.invulnerableTime = 20;
        // Reapplied each tick in case the modifiers were removed; applyActionLock skips any
        // modifier already present.
        applyActionLock(player);
        player.setDeltaMovement(Vec3.ZERO);
        restoreHealthGradually(player, remainingTicks);
        // With 60 ticks total, remaining 60 to 53 is stage 1, 52 to 31 is stage 2 (still lying
        // down), and 30 to 1 is stage 3 (crouching).
        if (remainingTicks > 52) {
            player.setForcedPose(Pose.SLEEPING);
            player.setPose(Pose.SLEEPING);
            setReviveStage(player, 1);
        } else if (remainingTicks > 30) {
            player.setForcedPose(Pose.SLEEPING);
            player.setPose(Pose.SLEEPING);
            setReviveStage(player, 2);
        } else {
            player.setForcedPose(Pose.CROUCHING);
            player.setPose(Pose.CROUCHING);
            setReviveStage(player, 3);
        }
    }

    public static boolean isReviving(ServerPlayer player) {
        return REVIVE_UNTIL.containsKey(player.getUUID());
    }

    private static boolean isHumanityLossDeathInProgress(ServerPlayer player) {
        return CyberpsychosisManager.isTransforming(player);
    }

    private static void restoreHealthGradually(ServerPlayer player, long remainingTicks) {
        // Elapsed time is clamped to 0 to 60, and the target rises linearly from 1 to max health.
        // For example, max 20 with 30 ticks left gives progress 0.5 and a target of 1 + 19 * 0.5 =
        // 10.5. Health is only raised, never lowered.
        float elapsed = Math.max(0.0F, Math.min(REVIVAL_DURATION_TICKS, REVIVAL_DURATION_TICKS - remainingTicks));
        float progress = elapsed / REVIVAL_DURATION_TICKS;
        float targetHealth = 1.0F + Math.max(0.0F, player.getMaxHealth() - 1.0F) * progress;
        if (player.getHealth() < targetHealth) {
            player.setHealth(Math.min(player.getMaxHealth(), targetHealth));
        }
    }

    private static void setReviveStage(ServerPlayer player, int stage) {
        // put returns the previous stage, so the client is sent a payload only for a new or
        // changed stage.
        Integer previousStage = REVIVE_STAGE.put(player.getUUID(), stage);
        if (previousStage == null || previousStage != stage) {
            PacketDistributor.sendToPlayer(player, new SpareHeartRevivalPayload(stage));
        }
    }

    /**
     * An amount of -1.0 with ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + (-1) = 0, so
     * movement and attack speed both become zero.
     */
    private static void applyActionLock(ServerPlayer player) {
        var movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null && movementSpeed.getModifier(REVIVE_MOVEMENT_ID) == null) {
            movementSpeed.addTransientModifier(new AttributeModifier(
                    REVIVE_MOVEMENT_ID,
                    -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        var attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null && attackSpeed.getModifier(REVIVE_ATTACK_ID) == null) {
            attackSpeed.addTransientModifier(new AttributeModifier(
                    REVIVE_ATTACK_ID,
                    -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeActionLock(ServerPlayer player) {
        var movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.removeModifier(REVIVE_MOVEMENT_ID);
        }
        var attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.removeModifier(REVIVE_ATTACK_ID);
        }
    }

    /**
     * Removing the key makes the heart ready at once, and the client is told the cooldown is 0.
     */
    public static void resetCooldownOnDeath(ServerPlayer player) {
        player.getPersistentData().remove(NEXT_READY);
        PacketDistributor.sendToPlayer(player, new SpareHeartCooldownPayload(0));
    }

    /**
     * Scales the remaining cooldown by 1 - fraction, so 1000 ticks left with fraction 0.25 leaves
     * 750, and a fraction of 1 or more ends it now. Nothing changes when no cooldown is pending.
     */
    public static void reduceCooldownFraction(ServerPlayer player, double fraction) {
        long now = player.level().getGameTime();
        long nextReady = player.getPersistentData().getLong(NEXT_READY);
        if (nextReady > now) {
            player.getPersistentData().putLong(NEXT_READY, now + (long) ((nextReady - now) * Math.max(0.0, 1.0 - fraction)));
        }
    }

    /**
     * Subtracts ticks from the remaining cooldown but never sets the end before now, so 500 ticks
     * left minus 800 ends it now; negative ticks count as 0.
     */
    public static void reduceCooldownTicks(ServerPlayer player, long ticks) {
        long now = player.level().getGameTime();
        long nextReady = player.getPersistentData().getLong(NEXT_READY);
        if (nextReady > now) {
            player.getPersistentData().putLong(NEXT_READY, Math.max(now, nextReady - Math.max(0, ticks)));
        }
    }
}
