/*
 * Turns server events into wanted points and resets. Killing a villager adds points even when the
 * player is not wanted, while attacking or killing NCPD officers or MAX-TAC operators counts only
 * during a pursuit. A player's death, or a logout when so configured, clears the state. Login,
 * respawn and dimension change resend the state to the client. Nothing is added on peaceful
 * difficulty.
 */
package jp.valrotix.sandevistan.wanted;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.config.SandeConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;

@EventBusSubscriber(modid = "sandevistan")
public final class WantedEvents {
    /**
     * Entity tag marking a police victim that a player has already hit, so attack points are given
     * only once per victim.
     */
    static final String HIT_TAG = "sandevistan_wanted_hit";

    private WantedEvents() {
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim instanceof ServerPlayer player) {
            clear(player);
            return;
        }
        // Only kills credited to a player count, and none count on peaceful difficulty.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || peaceful(killer)) return;
        if (victim instanceof Villager) addPoints(killer, WantedRules.villagerKillPoints(), false);
        else if (victim instanceof NcpdEntity || victim instanceof MaxTacOperatorEntity) {
            addPoints(killer, WantedRules.ncpdKillPoints(), true);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Ignores every target other than NCPD officers and MAX-TAC operators; the LivingEntity
        // test below only binds victim.
        if (!(event.getEntity() instanceof NcpdEntity) && !(event.getEntity() instanceof MaxTacOperatorEntity)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || peaceful(player) || victim.getTags().contains(HIT_TAG)) return;
        // The tag stays on the victim, so later hits from any player add nothing.
        victim.addTag(HIT_TAG);
        addPoints(player, WantedRules.ncpdAttackPoints(), true);
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && SandeConfig.b(SandeConfig.RESET_ON_LOGOUT)) {
            clear(player);
        }
    }

    public static void clear(ServerPlayer player) {
        // Clears the world as well as the data: the player's police are removed from every level
        // and the cooldowns are dropped before the synced CLEAR write.
        WantedDirector.dismissOfficers(player);
        WantedDirector.forget(player.getUUID());
        WantedAttachments.set(player, WantedData.CLEAR);
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Resends the stored state to this client; respawned and changedDimension below do the
        // same.
        if (event.getEntity() instanceof ServerPlayer player) WantedNetwork.sync(player);
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) WantedNetwork.sync(player);
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) WantedNetwork.sync(player);
    }

    public static void addPoints(ServerPlayer player, int points, boolean requireWanted) {
        WantedData data = WantedAttachments.get(player);
        // With requireWanted set, points are ignored while the player has 0 stars, so attacks on
        // police cannot start a pursuit.
        if (requireWanted && !data.wanted()) return;
        WantedAttachments.set(player, data.addPoints(points));
    }

    public static boolean peaceful(ServerPlayer player) {
        return player.level().getDifficulty() == Difficulty.PEACEFUL;
    }
}
