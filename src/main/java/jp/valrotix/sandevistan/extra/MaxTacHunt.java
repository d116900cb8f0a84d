package jp.valrotix.sandevistan.extra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Max Tac hunts for city cyberpsychos.
 *
 *  - every wild city cyberpsycho gets one containment team called after DELAY ticks.
 *  - operators sent for it seek that psycho specifically and finish it.
 *  - a hunted psycho not killed by a player drops nothing. One that is still alive
 *    GIVE_UP ticks after the call is removed, also without drops.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class MaxTacHunt {

    private MaxTacHunt() {}

    public static final int DELAY     = 1200;  // ticks before containment is called (~1 min)
    public static final int GIVE_UP   = 1800;  // ticks after the call before the psycho is removed (~1.5 min)
    public static final int LINGER    = 400;   // finished: vanish when unwatched
    static final String T0     = "sande_mt_t0";
    static final String CALLED = "sande_mt_called";
    static final String HUNTED = "sande_mt_hunted";
    static final String HUNT   = "sande_mt_hunt";
    static final String PREY   = "sande_mt_prey";
    static final String DONE   = "sande_mt_done";

    /** {level, position, game time} of drop-less deaths; drops spawning near them are cancelled. */
    private static final java.util.List<Object[]> NO_LOOT = new java.util.ArrayList<>();

    private static final Set<UUID> CALLED_FOR = new HashSet<>();
    /** the operators we fielded + the drop-ships that brought them. */
    private static final Set<UUID> SQUAD = new HashSet<>();
    private static final Set<UUID> SHIPS = new HashSet<>();

    // ONE containment team (operators + drop-ships) at a time, pool-wide. A call made while a
    // squad is out is skipped. Time-boxed (COOLDOWN) so a squad that LIVES forever can't block
    // the whole city.
    public static final int AV_COOLDOWN = 6000; // 5 min: next team may launch
    /**
     * Starting at half of Long.MIN_VALUE keeps now - lastAv from overflowing, so a cleared gate
     * always reads as past the cooldown. With Long.MIN_VALUE itself the difference would wrap
     * negative and look like it was still within the cooldown.
     */
    private static long lastAv = Long.MIN_VALUE / 2;

    /**
     * Drops UUIDs that no level can return alive before judging. A member that has died, been
     * discarded or is not loaded stops counting as out.
     */
    public static boolean squadOut(ServerLevel level) {
        SQUAD.removeIf(u -> !aliveAnywhere(level, u));
        SHIPS.removeIf(u -> !aliveAnywhere(level, u));
        return !SQUAD.isEmpty() || !SHIPS.isEmpty();
    }

    /**
     * Checks every dimension, because a tracked entity may be in another level than the caller.
     */
    static boolean aliveAnywhere(ServerLevel level, java.util.UUID u) {
        for (ServerLevel l : level.getServer().getAllLevels()) {
            net.minecraft.world.entity.Entity e = l.getEntity(u);
            if (e != null && e.isAlive()) return true;
        }
        return false;
    }

    /** a squad is still out and the last launch is within the cooldown. */
    public static boolean busy(ServerLevel level) {
        // Both conditions are needed. A squad launched at 10000 still blocks at 15999 but not at
        // 16000, even if it is alive.
        return squadOut(level) && level.getGameTime() - lastAv < AV_COOLDOWN;
    }

    /** HOOK: return true = SKIP this dispatch (replace, don't stack). */
    public static boolean skipDispatch(ServerLevel level, net.minecraft.core.BlockPos pos, java.util.UUID offender) {
        if (!FORCE && busy(level)) return true; // forced re-calls always go out
        // Every dispatch that goes ahead restarts the cooldown clock.
        lastAv = level.getGameTime();
        return false;
    }

    /** fresh save: old squad map is from the previous world */
    public static void resetAv() {
        SQUAD.clear(); SHIPS.clear();
        lastAv = Long.MIN_VALUE / 2;
    }

    /** register each Max Tac operator and drop-ship when it arrives. */
    @SubscribeEvent
    public static void track(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide) return;
        // This also fires when a saved entity loads again. The sets make repeat adds harmless.
        if      (e.getEntity() instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity) SQUAD.add(e.getEntity().getUUID());
        else if (e.getEntity() instanceof jp.valrotix.sandevistan.MaxTacShipEntity)     SHIPS.add(e.getEntity().getUUID());
    }

    // ── quest-arc state exemptions ──
    // These cyberpsychos are never hunted by Max Tac:
    //   • quest targets (quest_target data), story psychos (sande_story tag) and named psychos
    //   • the player's own cyberpsycho and Guts' guards (sande_guts_guard tag)
    //   • Adam Smasher
    // Only psychos inside the city count.
    public static boolean wild(CyberpsychoEntity pc) {
        net.minecraft.nbt.CompoundTag pd = pc.getPersistentData();
        if (pd.contains("sandevistan.quest_target")
                || pc.getTags().contains("sande_story")
                || pd.contains("sandevistan.named_psycho")) return false;
        if (pc.isPlayerCyberpsycho() || pc.getTags().contains("sande_guts_guard")) return false;
        if (pc instanceof AdamSmasherEntity) return false;   // never hunted
        // Exemptions are checked first. Any non-server level is never wild.
        return pc.level() instanceof ServerLevel sl
                && jp.valrotix.sandevistan.city.CityGen.inCity(sl, pc.getBlockX(), pc.getBlockZ());
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post e) {
        Entity ent = e.getEntity();
        if (!(ent.level() instanceof ServerLevel level)) return;

        // Spread over different tick phases: psychos are checked once a second, operators and
        // ships every 5 ticks.
        if (ent instanceof CyberpsychoEntity pc && pc.isAlive()) {
            if (pc.tickCount % 20 == 5) psycho(level, pc);
        } else if (ent instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity op) {
            if (op.tickCount % 5 == 2) {
                // Only a dropping operator is stuck-checked: older than 200 ticks and unmoved for
                // 60.
                if (stuck(level, op, dropping(op), 200, 60)) return; // stuck → re-called, skip the rest
                operator(level, op);
            }
        } else if (ent instanceof jp.valrotix.sandevistan.MaxTacShipEntity ship) {
            if (ship.tickCount % 5 == 3) {
                // A ship older than 1400 ticks is re-called outright. Before that it has no grace
                // period and is re-called after 200 still ticks.
                if (ship.tickCount > 1400) redo(level, ship); else stuck(level, ship, true, 0, 200);
            }
        }
    }

    /**
     * Re-call attempts per offender. redo refuses the fourth and later ones.
     */
    private static final java.util.Map<java.util.UUID, Integer> RETRIES = new java.util.HashMap<>();

    /** the ship's private count of dropped operators; 0 when it can't be read. */
    static int shipDropped(jp.valrotix.sandevistan.MaxTacShipEntity ship) {
        try {
            // The Field is cached after the first lookup. A failed read gives 0, which counts as
            // "not all dropped" in redo.
            if (DROPPED == null) { DROPPED = jp.valrotix.sandevistan.MaxTacShipEntity.class.getDeclaredField("dropped"); DROPPED.setAccessible(true); }
            return DROPPED.getInt(ship);
        } catch (ReflectiveOperationException ex) { return 0; }
    }
    private static java.lang.reflect.Field DROPPED;

    static boolean dropping(jp.valrotix.sandevistan.MaxTacOperatorEntity op) {
    // A failed read gives false: the stuck timer resets and the operator counts as inbound in
    // redo.
    try { if (DROPPING == null) { DROPPING = jp.valrotix.sandevistan.MaxTacOperatorEntity.class.getDeclaredField("dropping"); DROPPING.setAccessible(true); }
        return DROPPING.getBoolean(op);
    } catch (ReflectiveOperationException ex) { return false; } }
    private static java.lang.reflect.Field DROPPING;

    /** stayed put too long? while {@code active}, re-call once it hasn't moved for {@code after} ticks. */
    static boolean stuck(ServerLevel level, Entity me, boolean active, int minTicks, int after) {
        net.minecraft.nbt.CompoundTag d = me.getPersistentData();
        long now = level.getGameTime();
        // Only the timer is removed. Without it the next active check re-stamps the position and
        // starts over.
        if (!active) { d.remove(ST); return false; }       // not active → reset
        var p = me.position();
        // 0.09 is 0.3 squared, so moving more than 0.3 blocks restarts the clock from the new
        // spot.
        if (!d.contains(ST) || !d.contains(SP+"x") || p.distanceToSqr(d.getDouble(SP+"x"), d.getDouble(SP+"y"), d.getDouble(SP+"z")) > 0.09) {
            d.putDouble(SP+"x", p.x); d.putDouble(SP+"y", p.y); d.putDouble(SP+"z", p.z);
            d.putLong(ST, now); return false;
        }
        // Grace depends on the entity's age, not on how long it has stood still.
        if (me.tickCount < minTicks) return false;        // grace period
        if (now - d.getLong(ST) >= after) { redo(level, me); return true; }
        return false;
    }
    public static final String SP = "sande_mt_stuck_pos", ST = "sande_mt_stuck_t", RETRY = "sande_mt_retry";

    /** stuck en-route ⇒ remove this entity and re-call ONE fresh team at the offender.
     *  A per-offender retry cap stops a persistent failure looping. */
    public static void redo(ServerLevel level, Entity dead) {
        java.util.UUID offender = null;
        if (dead instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity o) {
            offender = o.offender();
            // Once operator() starts a hunt the offender is cleared, so the prey UUID stands in
            // for it.
            if (offender == null && o.getPersistentData().hasUUID(PREY)) offender = o.getPersistentData().getUUID(PREY);
        } else if (dead instanceof jp.valrotix.sandevistan.MaxTacShipEntity s) {
            offender = s.offender();
            // A ship that delivered all four operators is removed without a re-call.
            if (shipDropped(s) >= 4) offender = null;   // all four dropped ⇒ no re-call
        }
        var pos = dead.position();
        dead.discard();
        // Dropped from both sets so squadOut no longer counts it.
        SQUAD.remove(dead.getUUID()); SHIPS.remove(dead.getUUID());
        net.minecraft.world.entity.Entity off = offender != null ? level.getEntity(offender) : null;
        // Player offenders are looked up through the player list as well.
        if (off == null && offender != null) off = level.getServer().getPlayerList().getPlayer(offender); // player offender
        // No re-call if the offender is gone, dead or in another level.
        if (off == null || !off.isAlive() || off.level() != level) return;
        // Counts this attempt before the inbound check, so a skipped re-call still uses a retry.
        // Attempts 1 to 3 go ahead, 4 on is refused.
        if (RETRIES.merge(offender, 1, Integer::sum) > 3) return;              // capped — give up

        // a stuck operator with other operators still around → DON'T send another team.
        if (dead instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity) {
            // Any living, non-dropping operator within 48 blocks counts as inbound.
            java.util.List<jp.valrotix.sandevistan.MaxTacOperatorEntity> inbound = level.getEntitiesOfClass(
                    jp.valrotix.sandevistan.MaxTacOperatorEntity.class, dead.getBoundingBox().inflate(48.0),
                    o -> o.isAlive() && !dropping(o));
            if (!inbound.isEmpty()) return;
        }
        // busy() then reads false until a launch is recorded again.
        lastAv = Long.MIN_VALUE / 2;                                     // retry ignores the AV gate
        // Keeps only operators loaded in this level that are alive and on the ground. All ships
        // are forgotten.
        SQUAD.removeIf(u -> !(level.getEntity(u) instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity op && op.isAlive() && !dropping(op)));
        SHIPS.clear();
        FORCE = true;
        // FORCE is true only during this dispatch. The finally restores it even if dispatch
        // throws.
        try { jp.valrotix.sandevistan.MaxTacDispatch.dispatch(level, off.blockPosition(), offender); } finally { FORCE = false; }
    }
    private static boolean FORCE;

    static void psycho(ServerLevel level, CyberpsychoEntity pc) {
        CompoundTag d = pc.getPersistentData();
        long now = level.getGameTime();
        if (!d.contains(T0)) {
            // wild city psychos get DELAY ticks of grace before Max Tac is called.
            // Exempt or out-of-city psychos are marked never.
            if (!wild(pc)) { d.putLong(T0, Long.MAX_VALUE); return; }
            d.putLong(T0, now);
            return;
        }
        long t0 = d.getLong(T0);
        if (t0 == Long.MAX_VALUE) return;
        // Example: first seen at 1000, called at 2200 and removed at 4000, give or take the
        // 20-tick check step.
        if (!d.contains(CALLED) && now - t0 >= DELAY) {
            // Set before the busy check, so a call skipped for a busy squad still marks the psycho
            // hunted and starts GIVE_UP.
            d.putLong(CALLED, now);
            pc.addTag(HUNTED);
            // Lets an operator recognise its prey by UUID even when the psycho is not loaded in
            // its level.
            CALLED_FOR.add(pc.getUUID());
            if (busy(level)) return; // a team is already out — replace, don't stack
            // ONE containment team; the operators seek the psycho and finish it.
            jp.valrotix.sandevistan.MaxTacDispatch.dispatch(level, pc.blockPosition(), pc.getUUID());
            // 16384 is 128 squared: players within 128 blocks get the notice, on the action bar.
            for (ServerPlayer pl : level.players()) {
                if (pl.distanceToSqr(pc) < 16384) pl.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("message.sandevistan.maxtac_inbound")
                                .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD), true);
                }
        } else if (d.contains(CALLED) && now - d.getLong(CALLED) >= GIVE_UP) {
            // ran long enough → gone, with NO drops.
            NO_LOOT.add(new Object[]{level, pc.position(), now});
            pc.kill();
        }
    }

    /** operator: once its offender is a hunted psycho, chase that prey; leave when it's gone. */
    static void operator(ServerLevel level, jp.valrotix.sandevistan.MaxTacOperatorEntity op) {
        CompoundTag d = op.getPersistentData();
        java.util.UUID off = op.offender();
        boolean mine = off != null && (CALLED_FOR.contains(off)
                || (level.getEntity(off) instanceof CyberpsychoEntity pc
                    && pc.getTags().contains(HUNTED)));
        // The prey now lives in PREY and the HUNT tag. With the offender cleared, this branch runs
        // only once.
        if (mine) { op.setOffender(null); op.addTag(HUNT); d.putUUID(PREY, off); }
        if (!op.getTags().contains(HUNT)) return; // not on a hunt → plain Max Tac operator

        // Prey is looked up only in this level. Elsewhere it counts as gone.
        Entity prey = d.hasUUID(PREY) ? level.getEntity(d.getUUID(PREY)) : null;
        if (prey instanceof CyberpsychoEntity pc && pc.isAlive()) {
            if (op.getTarget() != pc) op.setTarget(pc);
            return;
        }
        // prey gone (removed/killed) → leave once unwatched.
        if (op.getTarget() instanceof Player) op.setTarget(null); // never turn on the player
        long now = level.getGameTime();
        // The first check without prey stamps DONE. After LINGER ticks the operator vanishes once
        // no player watches.
        if (!d.contains(DONE)) { d.putLong(DONE, now); return; }
        if (now - d.getLong(DONE) >= LINGER && !watched(level, op)) op.discard();
    }

    /** a player is looking at / close to the entity → don't pop it out of the world. */
    static boolean watched(ServerLevel level, Entity e) {
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            net.minecraft.world.phys.Vec3 to = e.getEyePosition().subtract(p.getEyePosition());
            double d = to.length();
            // Players more than 160 blocks away are ignored.
            if (d > 160) continue;
            if (d < 6) return true;                       // too close to vanish unseen
            // A dot product below 0.45 means the entity is more than about 63 degrees off the look
            // direction.
            if (p.getLookAngle().dot(to.normalize()) < 0.45) continue;
            if (p.hasLineOfSight(e)) return true;
        }
        return false;
    }

    /** death by a Max Tac hand. */
    static boolean byMaxTac(DamageSource s) {
        return s.getEntity() instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity
                || s.getDirectEntity() instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity
                || s.getEntity() instanceof jp.valrotix.sandevistan.MaxTacEntity;
    }

    // A hunted psycho not killed by a player leaves nothing: mark the spot so items and
    // XP spawning near it are cancelled.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void died(LivingDeathEvent e) {
        // Highest priority so the spot is recorded before drops and spawned items are handled.
        if (!(e.getEntity() instanceof CyberpsychoEntity pc) || !(pc.level() instanceof ServerLevel level)) return;
        if (!pc.getTags().contains(HUNTED)) return;                  // only Max Tac-hunted psychos
        // Any death without a player killer counts here, including the GIVE_UP kill and
        // environmental deaths.
        if (!(e.getSource().getEntity() instanceof Player)) {        // ours OR expired → no drops, ever
            NO_LOOT.add(new Object[]{level, pc.position(), level.getGameTime()});
        }
        // slain by a player → drops stay.
    }

    /** a hunted psycho not killed by a player drops nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        // Lowest priority, so this cancel comes after other handlers have changed the drop list.
        if (!(e.getEntity() instanceof CyberpsychoEntity pc)) return;
        if (pc.getTags().contains(HUNTED) && !(e.getSource().getEntity() instanceof Player)) {
            e.setCanceled(true);                                     // run-off / expiry → nothing
        }
        // player-killed → drops kept.
    }

    // new operators roll a random role (0..3)
    @SubscribeEvent
    public static void roll(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide) return;
        if (!(e.getEntity() instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity op)) return;
        // The tag is set even for operators that have already ticked, so none of them rolls later.
        if (op.getTags().contains("sande_mt_rolled")) return;
        op.addTag("sande_mt_rolled");
        // only a fresh spawn (tickCount 0); an operator that has already ticked keeps its role
        if (op.tickCount > 0) return;
        // Role is 0 to 3.
        op.setRole(e.getLevel().getRandom().nextInt(4));
    }

    // a drop-less psycho death may NOT leave items or xp on the ground — not even one.
    @SubscribeEvent
    public static void spill(EntityJoinLevelEvent e) {
        if (NO_LOOT.isEmpty() || e.getLevel().isClientSide) return;
        long now = e.getLevel().getGameTime();
        // Spots older than 10 ticks expire. Pruning happens only when some entity joins a server
        // level.
        NO_LOOT.removeIf(z -> now - (long) z[2] > 10);
        if (!(e.getEntity() instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(e.getEntity() instanceof net.minecraft.world.entity.ExperienceOrb)) return;
        for (Object[] z : NO_LOOT) {
            // Compared by reference, so only spots in the same level match.
            if (z[0] != e.getLevel()) continue;
            // 16 is 4 squared: items and orbs within 4 blocks are cancelled.
            if (e.getEntity().position().distanceToSqr((net.minecraft.world.phys.Vec3) z[1]) < 16) {
                e.setCanceled(true); return;
            }
        }
    }
}
