/*
 * When a player has the "relic_capri" deck equipped, a key press switches a mass shutdown on or
 * off. shutdown finds living hostile mobs within 100 blocks of the player's viewpoint, disables
 * their AI and freezes them for 2000 ticks, records their ids in STOPPED and blocks enemy hacks
 * for the same window; release undoes this. key calls active first, and active prunes STOPPED to
 * decide which way to switch. While the deck is equipped, incoming damage that has an attacker or
 * is explosion, projectile, magic or quickhack damage is cancelled and shown as a deflection.
 * Separate handlers cancel damage and projectiles from frozen entities, and join uses the
 * persistent end-time tag to restore or clear a freeze when a mob loads.
 */
package jp.valrotix.sandevistan.extra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.hack.HackRegistry;
import jp.valrotix.sandevistan.hack.TimeSkip;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "sandevistan")
public final class RelicCapri {

    public static final String DECK = "relic_capri";
    public static final String HACK = "neuro_shutdown";
    public static final String TAG = "sande_neuro";
    /**
     * Used twice in shutdown: first to inflate a cube around the origin, then as an exact distance
     * limit, so targets lie inside a sphere.
     */
    public static final double RADIUS = 100.0;
    /**
     * One length serves for the AI disable, the freeze, the persistent tag and the enemy-hack
     * block. join also uses it as the upper bound on the remaining time it will restore.
     */
    public static final int TICKS = 2000;
    /**
     * Returned by damageMult as a plain multiplier when the deck is equipped.
     */
    public static final float DAMAGE = 10.0f;
    public static final double SPREAD = 10.0;
    /**
     * Red dust particle shared by every line and burst effect in this class, including line().
     */
    static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1.0f, 0.05f, 0.12f), 1.6f);

    /**
     * Maps a player UUID to the UUIDs of the mobs that player shut down. shutdown appends to it,
     * active prunes it and release removes the whole entry.
     */
    private static final Map<UUID, java.util.List<UUID>> STOPPED = new java.util.HashMap<>();

    /**
     * Maps a UUID to the absolute game time at which enemy hacks stop being blocked. shutdown
     * writes it for the player and release deletes it.
     */
    private static final Map<UUID, Long> NO_ENEMY_HACKS = new java.util.HashMap<>();

    /**
     * UUIDs of mobs released while unloaded. join clears their tag instead of restoring it.
     */
    private static final java.util.Set<UUID> RELEASED = new java.util.HashSet<>();

    /**
     * Returns true only while the current game time is below the stored end time; a null entity or
     * a missing entry gives false. Example: a shutdown at time 1000 stores 3000, so this is true
     * at 2999 and false at 3000.
     */
    public static boolean enemyHacksBlocked(Entity entity) {
        if (entity == null) return false;
        Long until = NO_ENEMY_HACKS.get(entity.getUUID());
        return until != null && entity.level().getGameTime() < until;
    }

    private RelicCapri() {
    }

    public static boolean equipped(Entity entity) {
        // Only a ServerPlayer can count as equipped, so client-side or non-player entities always
        // give false.
        return entity instanceof ServerPlayer player
                && DECK.equals(DeckState.get(player).deckId());
    }

    public static float damageMult(ServerPlayer player) {
        // Gives 10 when the deck is equipped and 1 otherwise, including for a null player.
        return player != null && equipped(player) ? DAMAGE : 1.0f;
    }

    /**
     * When equipped, the base list is ignored and replaced. neuro_shutdown comes first (even if it
     * is not registered), then militech_canto if it is registered, then every other registered id
     * in alphabetical order, each with ":4" appended. Example: registry {b, a, neuro_shutdown}
     * gives [neuro_shutdown:4, a:4, b:4].
     */
    public static java.util.List<String> hacks(ServerPlayer player, java.util.List<String> base) {
        if (!equipped(player)) return base;
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add(HACK + ":4");
        if (HackRegistry.get("militech_canto") != null) out.add("militech_canto" + ":4");
        java.util.List<String> rest = new java.util.ArrayList<>();
        for (HackDef def : HackRegistry.all()) {
            if (!def.id().equals(HACK) && !def.id().equals("militech_canto")) rest.add(def.id());
        }
        java.util.Collections.sort(rest);
        for (String id : rest) out.add(id + ":4");
        return out;
    }

    /**
     * Prunes ids whose mob is dead or no longer AI-disabled, so a mob revived by other means
     * stops counting. Unloaded mobs are pruned only once the shutdown window has ended. The
     * pruning changes the stored list.
     */
    public static boolean active(ServerPlayer player) {
        java.util.List<UUID> list = STOPPED.get(player.getUUID());
        if (list == null) return false;
        ServerLevel level = player.serverLevel();
        // A loaded Mob is dropped if it is dead or its AI is back on. An id that resolves to no
        // Mob in this level, such as an unloaded mob, is kept only while this player's enemy-hack
        // window is still open.
        list.removeIf(id -> level.getEntity(id) instanceof Mob m
                ? (!m.isAlive() || !m.isNoAi()) : !enemyHacksBlocked(player));
        return !list.isEmpty();
    }

    public static void key(ServerPlayer player) {
        if (!equipped(player)) return;
        // Because active prunes first, a player whose recorded mobs have all recovered triggers a
        // fresh shutdown rather than an empty release.
        if (active(player)) release(player);
        else shutdown(player);
    }

    public static void shutdown(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 viewpoint = jp.valrotix.sandevistan.phone.PhoneNet.viewpoint(player);
        // The phone viewpoint takes precedence; otherwise the origin is 0.35 blocks below the
        // player's eyes.
        Vec3 origin = viewpoint != null ? viewpoint : player.getEyePosition().add(0, -0.35, 0);
        List<Mob> targets = level.getEntitiesOfClass(
                Mob.class,
                new net.minecraft.world.phys.AABB(origin, origin).inflate(RADIUS),
                m -> m.isAlive()
                        && HackEffects.hostile(m)
                        && m.position().distanceTo(origin) <= RADIUS);
        // Nearest first, so the chained line runs outward and the 24 mobs that get visual effects
        // are the closest ones.
        targets.sort(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(origin)));
        // A second shutdown adds to the existing list, so a mob caught twice appears twice.
        java.util.List<UUID> list = STOPPED.computeIfAbsent(player.getUUID(), k -> new java.util.ArrayList<>());

        // A new shutdown restarts the window from now and overwrites any earlier end time.
        NO_ENEMY_HACKS.put(player.getUUID(), level.getGameTime() + TICKS);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.5f, 0.5f);

        Vec3 prev = origin;
        int fx = 0;
        for (Mob m : targets) {
            // The AI disable and the freeze share the same end time. Clearing the target,
            // navigation and velocity stops any motion already under way.
            HackLogic.disableAi(level, m, TICKS);
            TimeSkip.freeze(m, level.getGameTime() + TICKS);
            m.setTarget(null);
            m.getNavigation().stop();
            m.setDeltaMovement(Vec3.ZERO);

            // An absolute end time is stored, so join can work out how much of the freeze remains
            // after the mob unloads and loads again.
            m.getPersistentData().putLong(TAG, level.getGameTime() + TICKS);
            list.add(m.getUUID());

            // Every target is shut down, but only the first 24 (fx values 0 to 23) get effects.
            // The red line chains from the origin to the first mob's head, then from head to head.
            if (fx++ < 24) {
                Vec3 head = m.position().add(0, m.getBbHeight() * 0.6, 0);
                line(level, prev, head);
                prev = head;
                level.sendParticles(RED, m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(),
                        60, 0.6, m.getBbHeight() * 0.6, 0.6, 0.0);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                        m.getX(), m.getY() + 1.0, m.getZ(), 10, 0.4, 0.6, 0.4, 0.05);
                // Six 3-block red lines fall onto random spots within one block of the mob on each
                // horizontal axis.
                for (int r = 0; r < 6; r++) {
                    double rx = (level.random.nextDouble() - 0.5) * 2.0;
                    double rz = (level.random.nextDouble() - 0.5) * 2.0;
                    line(level,
                            new Vec3(m.getX() + rx, m.getY() + 3.0, m.getZ() + rz),
                            new Vec3(m.getX() + rx, m.getY(), m.getZ() + rz));
                }
                level.playSound(null, m.getX(), m.getY(), m.getZ(),
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
        }
        // The count is the number of mobs found by this shutdown, not the size of the accumulated
        // list.
        player.displayClientMessage(
                Component.translatable("message.sandevistan.neuro_shutdown", targets.size())
                        .withStyle(ChatFormatting.RED),
                true);
    }

    public static void release(ServerPlayer player) {
        // The enemy-hack block is lifted even when there is no stored list and the method returns
        // early, with no sound or message.
        NO_ENEMY_HACKS.remove(player.getUUID());
        java.util.List<UUID> list = STOPPED.remove(player.getUUID());
        if (list == null) return;
        ServerLevel level = player.serverLevel();
        int count = 0;
        for (UUID id : list) {
            if (level.getEntity(id) instanceof Mob m && m.isAlive()) {
                HackLogic.enableAi(m);
                TimeSkip.unfreeze(m);
                m.getPersistentData().remove(TAG);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        m.getX(), m.getY() + 1.0, m.getZ(), 6, 0.3, 0.5, 0.3, 0.1);
                count++;
            } else {
                // Ids that do not resolve to a living Mob go into RELEASED, so join clears the tag
                // instead of refreezing the mob when it loads.
                RELEASED.add(id);
            }
        }
        // The sound and message are sent even when no mob was found, reporting a count of 0.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.displayClientMessage(
                Component.translatable("message.sandevistan.neuro_release", count)
                        .withStyle(ChatFormatting.GRAY),
                true);
    }

    /**
     * Per player, the game time of the last deflection sound; deflectFx uses it to throttle.
     */
    private static final Map<UUID, Long> LAST_FX = new HashMap<>();

    /**
     * Runs at the highest priority, ahead of frozenAttacker at HIGH.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !equipped(player)) return;
        DamageSource src = event.getSource();
        // Damage that bypasses invulnerability is never cancelled here.
        if (src.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // A damage type counts as relevant if its key path is "quickhack" in any namespace, or if
        // it is magic or indirect magic.
        boolean relevant = src.typeHolder().unwrapKey()
                .map(k -> k.location().getPath().equals("quickhack")).orElse(false)
                || src.is(net.minecraft.world.damagesource.DamageTypes.MAGIC)
                || src.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC);
        // Irrelevant damage with no attacker, no direct entity, and neither explosion nor
        // projectile tags passes through untouched.
        if (!relevant && src.getEntity() == null && src.getDirectEntity() == null
                && !src.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)
                && !src.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)) return;
        event.setCanceled(true);

        net.minecraft.world.phys.Vec3 sourcePos = src.getSourcePosition();
        // The effect point starts at 60% of the player's height. It moves 0.6 blocks toward the
        // source when a source position exists and lies more than 0.01 blocks away (squared length
        // above 1e-4), which avoids normalizing a near-zero vector.
        net.minecraft.world.phys.Vec3 hit = player.position().add(0, player.getBbHeight() * 0.6, 0);
        if (sourcePos != null) {
            net.minecraft.world.phys.Vec3 toSrc = sourcePos.subtract(hit);
            if (toSrc.lengthSqr() > 1.0e-4) {
                hit = hit.add(toSrc.normalize().scale(0.6));
            }
        }
        deflectFx(player, hit);
    }

    /**
     * Particles are sent on every call, but the two sounds play at most once per 2 game ticks per
     * player. Example: hits at ticks 100, 101 and 102 sound only at 100 and 102.
     */
    public static void deflectFx(ServerPlayer player, net.minecraft.world.phys.Vec3 at) {
        ServerLevel level = player.serverLevel();
        long gt = level.getGameTime();
        level.sendParticles(RED, at.x, at.y, at.z, 30, 0.25, 0.25, 0.25, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, 16, 0.2, 0.2, 0.2, 0.35);
        Long last = LAST_FX.get(player.getUUID());
        if (last == null || gt - last >= 2) {
            LAST_FX.put(player.getUUID(), gt);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.5f, 1.9f);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 2.0f);
        }
    }

    /**
     * The origin is the phone viewpoint, or 1.2 blocks above the player's feet. The effect draws a
     * red line to 60% of heightSpan above the target, a 120-particle dust column and twelve
     * falling 3-block lines.
     */
    public static void cantoFx(ServerPlayer player, net.minecraft.world.phys.Vec3 at, double heightSpan) {
        ServerLevel level = player.serverLevel();
        net.minecraft.world.phys.Vec3 origin = jp.valrotix.sandevistan.phone.PhoneNet.viewpoint(player);
        if (origin == null) origin = player.position().add(0, 1.2, 0);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.5f, 0.5f);
        line(level, origin, at.add(0, heightSpan * 0.6, 0));
        level.sendParticles(RED, at.x, at.y + heightSpan * 0.5, at.z, 120, 0.6, heightSpan * 0.6, 0.6, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                at.x, at.y + 1.0, at.z, 10, 0.4, 0.6, 0.4, 0.05);
        for (int r = 0; r < 12; r++) {
            double rx = (level.random.nextDouble() - 0.5) * 2.0;
            double rz = (level.random.nextDouble() - 0.5) * 2.0;
            line(level,
                    new Vec3(at.x + rx, at.y + 3.0, at.z + rz),
                    new Vec3(at.x + rx, at.y, at.z + rz));
        }
    }

    static void line(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Four steps per block, clamped to between 2 and 160, and steps + 1 particles are sent so
        // both ends are drawn. Example: 10 blocks gives 40 steps (41 particles), 0.2 blocks gives
        // 2 steps, and 50 blocks is capped at 160.
        int steps = (int) Math.min(160, Math.max(2, d.length() * 4));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(d.scale(i / (double) steps));
            level.sendParticles(RED, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    // 凍結中の個体が与えるダメージを無効化する。
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void frozenAttacker(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Damage with no attacking entity is ignored, as are attackers on the client side.
        if (attacker == null || attacker.level().isClientSide()) return;
        // Applies to every victim, not only players with the deck, whenever the attacker is frozen
        // through TimeSkip.
        if (TimeSkip.frozen(attacker)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void frozenShot(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof net.minecraft.world.entity.projectile.Projectile p)) return;
        // A projectile whose owner is frozen is cancelled as it joins the level, so a frozen mob's
        // shot never appears.
        if (p.getOwner() != null && TimeSkip.frozen(p.getOwner())) event.setCanceled(true);
    }

    // 永続タグを付けた Mob がロードされたら復元する
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob m)) return;
        if (!m.getPersistentData().contains(TAG)) return;
        long until = m.getPersistentData().getLong(TAG);
        // The cast relies on the client-side return above.
        ServerLevel level = (ServerLevel) event.getLevel();
        // Example: a tag of 3000 loaded at time 2500 gives 500, so AI is disabled for 500 ticks
        // and the freeze runs to 3000. Loaded at 3100, it gives -100 and the tag is cleared.
        long remaining = until - level.getGameTime();
        // Restores the freeze only when 0 < remaining <= TICKS and the mob was not released while
        // unloaded. Otherwise the tag is cleared and AI is turned back on.
        if (!RELEASED.remove(m.getUUID()) && remaining > 0 && remaining <= TICKS) {
            HackLogic.disableAi(level, m, (int) remaining);
            TimeSkip.freeze(m, until);
        } else {
            m.setNoAi(false);
            m.getPersistentData().remove(TAG);
        }
    }
}
