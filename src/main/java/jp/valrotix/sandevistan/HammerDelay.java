package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;
import jp.valrotix.sandevistan.gear.SasquatchHammerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hammer behaviours:
 * <br><br>
 * <b>Players:</b> a hammer swing queues a slam that lands {@link #DELAY} ticks
 * later; the direct hit is cancelled and its damage is spent as an AOE splash
 * around the slam point.
 * <br><br>
 * <b>NPCs:</b> their hammer hits are cancelled by {@link #defer} and applied
 * {@link #DELAY} ticks later by {@link #land}, so the swing can be out-walked.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class HammerDelay {

    /** Ticks between a swing and its landing. */
    public static final int DELAY = 8;
    /** Pending NPC strikes awaiting their landing tick. */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Re-entrancy guard: while hammer damage is being applied, the resulting
     * hits pass through the handlers untouched so they can't chain-react.
     */
    private static boolean applying;

    /** Heavy-swing tuning. */
    public static final double RADIUS = 4.0;
    public static final double EDGE = 0.30;
    /** Strongest cancelled hit per player, spent by the next slam's splash. */
    private static final Map<UUID, Float> CLICK = new HashMap<>();

    /** True while hammer damage is being applied — other delay hooks skip. */
    public static boolean splashing() {
        return applying;
    }

    /** Pending slam landings: who + the server-tick they land. */
    private record Slam(LivingEntity who, long due) {}
    private static final List<Slam> SLAMS = new ArrayList<>();
    /** Per-player last swing tick (server). */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** Minimum ticks between two queued slams of the same player. */
    private static final long SWIPE_RESET_TICKS = 10;

    /** Queues a slam when a player starts a swing with a hammer in hand. */
    @SubscribeEvent
    public static void swing(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Only the first tick of a swing qualifies: swinging is set and swingTime has not yet
        // advanced. Client-side ticks are ignored.
        if (player.level().isClientSide || !player.swinging || player.swingTime > 0) return;
        if (!(player.getMainHandItem().getItem() instanceof SasquatchHammerItem)) return;
        long now = player.level().getGameTime();
        Long last = LAST.get(player.getUUID());
        // A player can queue at most one slam per 10 ticks. If game time has moved back below the
        // stored tick, the cooldown is skipped instead of blocking swings.
        if (last != null && now - last < SWIPE_RESET_TICKS && now >= last) return;
        LAST.put(player.getUUID(), now);
        // The slam lands DELAY ticks later, for example a swing at tick 100 lands at 108.
        SLAMS.add(new Slam(player, now + DELAY));
    }

    /** Sounds and particles of a hammer hitting the ground at {@code p}. */
    public static void impact(LivingEntity who, Vec3 p) {
        if (!(who.level() instanceof ServerLevel level)) return;
        // Sampling 0.2 below the point reads the block under a top-face hit. If that is air, one
        // more block down is tried before the block particles are dropped.
        BlockPos surface = BlockPos.containing(p.x, p.y - 0.2, p.z);
        BlockState state = level.getBlockState(surface);
        if (state.isAir()) state = level.getBlockState(surface.below());
        // A null player sends the sounds to every nearby listener, the swinger included.
        level.playSound(null, p.x, p.y, p.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.7f, 0.55f);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.45f, 1.5f);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.0f, 0.9f);
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    p.x, p.y + 0.1, p.z, 40, 0.5, 0.15, 0.5, 0.25);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y + 0.2, p.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + 0.3, p.z, 24, 0.35, 0.2, 0.35, 0.6);
        level.sendParticles(ParticleTypes.CRIT, p.x, p.y + 0.3, p.z, 16, 0.4, 0.2, 0.4, 0.5);
        // Shockwave ring — a puff ring racing outward.
        for (int i = 0; i < 24; i++) {
            // 24 points spaced 15 degrees apart on a 0.6-block circle.
            double a = i / 24.0 * Math.PI * 2.0;
            // With a count of 0 the offsets become the particle's motion, so each puff flies
            // outward along its own angle at speed 0.22.
            level.sendParticles(ParticleTypes.CLOUD,
                    p.x + Math.cos(a) * 0.6, p.y + 0.1, p.z + Math.sin(a) * 0.6,
                    0, Math.cos(a), 0.02, Math.sin(a), 0.22);
        }
    }

    /** Where the hammer meets the ground: the looked-at block if it is below
     *  eye level and within reach, otherwise the floor just ahead. Shared by the
     *  visuals and the landing so the splash lands exactly where you see it. */
    private static Vec3 slamPoint(LivingEntity who) {
        Vec3 eye = who.getEyePosition();
        Vec3 look = who.getLookAngle();
        Vec3 planar = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component, and normalizing it
        // would not give a usable direction, so +Z is used instead.
        Vec3 dir = planar.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : planar.normalize();
        BlockHitResult hit = who.level().clip(new ClipContext(eye,
                eye.add(look.scale(4.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, who));
        // Only hits at least 0.4 below eye level count. A wall hit near eye height falls through
        // to the floor probe.
        if (hit.getType() == HitResult.Type.BLOCK && hit.getLocation().y < eye.y - 0.4) {
            return hit.getLocation();
        }
        // The floor probe runs 1.6 blocks ahead, from 1 above the feet to 2 below.
        Vec3 ahead = who.position().add(dir.scale(1.6));
        Vec3 high = ahead.add(0, 1, 0);
        BlockHitResult down = who.level().clip(new ClipContext(high, high.add(0, -3.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, who));
        // Over a gap with no floor, the slam lands in mid-air at the point ahead.
        return down.getType() == HitResult.Type.BLOCK ? down.getLocation() : ahead;
    }

    /**
     * The AOE splash of a player's slam. 70% falloff to the rim
     * (+2 vertical search range).
     */
    static void splash(Player player, Vec3 center, float main, double radius) {
        // The scan box is radius wide horizontally and reaches only 2 blocks up and down.
        AABB scan = new AABB(center, center).inflate(radius, 2.0, radius);
        applying = true;
        try {
            for (LivingEntity t : player.level().getEntitiesOfClass(LivingEntity.class, scan,
                    e -> e.isAlive() && e != player && !(e instanceof Player) && !e.isAlliedTo(player))) {
                // Distance is measured to the nearest point of the target's vertical span:
                // center.y clamped between its feet and head.
                double dist = Math.sqrt(t.distanceToSqr(center.x,
                        Math.max(t.getY(), Math.min(center.y, t.getY() + t.getBbHeight())), center.z));
                // Targets whose side is within radius still count, so reach extends by half their
                // width.
                if (dist > radius + t.getBbWidth() * 0.5) continue;
                double surf = Math.max(0.0, dist - t.getBbWidth() * 0.5);
                // Damage scales from full at contact to 30% at the rim. With radius 4 and a
                // surface gap of 2, falloff is 1 - 0.7 * 0.5 = 0.65.
                double falloff = 1.0 - 0.7 * Math.min(1.0, surf / radius);
                // Invulnerability frames are cleared so every caught target takes the splash, even
                // one hit moments ago.
                t.invulnerableTime = 0;
                // applying stays set while this runs, so defer lets these player-attack hits
                // through instead of cancelling them into CLICK.
                if (t.hurt(player.damageSources().playerAttack(player), (float) (main * falloff))) {
                    Vec3 kb = t.position().subtract(center);
                    // A 0.1 floor avoids dividing by zero for a target standing on the center.
                    double len = Math.max(0.1, Math.hypot(kb.x, kb.z));
                    // knockback pushes opposite its x/z arguments, so the negated offset sends
                    // targets away from the center.
                    t.knockback(0.8 * falloff, -kb.x / len, -kb.z / len);
                }
            }
        } finally {
            applying = false;
        }
    }

    /**
     * Catalogue hammers: every connecting player hit also damages the enemies
     * around the target, with 70% falloff over a 3-block radius.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void catalogueHammer(LivingIncomingDamageEvent event) {
        // Hits already cancelled, such as those cancelled by defer, are skipped. Hits raised by
        // this handler are skipped via applying.
        if (applying || event.isCanceled() || event.getEntity().level().isClientSide) return;
        if (!(event.getSource().getDirectEntity() instanceof Player player)) return;
        // Causer and direct entity must both be the player, which rules out projectiles.
        if (event.getSource().getEntity() != player) return;
        if (!(player.getMainHandItem().getItem() instanceof MeleeWeaponItem melee)
                || !"hammer".equals(melee.data.cat())) return;

        LivingEntity main = event.getEntity();
        Vec3 center = main.position();
        float dealt = event.getAmount();
        double radius = 3.0;

        // Without the guard, each secondary hurt would re-enter this handler and splash again.
        applying = true;
        try {
            for (LivingEntity t : player.level().getEntitiesOfClass(LivingEntity.class,
                    main.getBoundingBox().inflate(radius, 1.0, radius),
                    e -> e.isAlive() && e != player && e != main
                            && !(e instanceof Player) && !e.isAlliedTo(player))) {
                // Distance here runs from the main target's feet to the other entity's position.
                // Box corners lie beyond 3 blocks, where falloff clamps to 0.3. At 1.5 blocks it
                // is 0.65.
                double falloff = 1.0 - 0.7 * Math.min(1.0, Math.sqrt(t.distanceToSqr(center)) / radius);
                t.invulnerableTime = 0;
                t.hurt(player.damageSources().playerAttack(player), (float) (dealt * falloff));
            }
        } finally {
            applying = false;
        }
    }

    private record Pending(LivingEntity target, LivingEntity attacker,
                           DamageSource src, float amount, long due) {}

    private HammerDelay() {}

    /**
     * HIGHEST priority cancels hammer hits before lower-priority handlers act on them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void defer(LivingIncomingDamageEvent event) {
        // Hits raised while applying are the replayed or splash damage and must pass through.
        // Otherwise they would be deferred again.
        if (applying || event.getEntity().level().isClientSide) return;
        DamageSource src = event.getSource();
        if (!(src.getDirectEntity() instanceof LivingEntity attacker)) return;
        // Only hits where the causer is also the direct entity are deferred. Projectiles and other
        // indirect damage pass.
        if (src.getDirectEntity() != src.getEntity()) return; // not a direct melee hit
        boolean ok = attacker instanceof Player
                ? src.is(DamageTypes.PLAYER_ATTACK)
                : src.is(DamageTypes.MOB_ATTACK);
        if (!ok) return;
        if (!(attacker.getMainHandItem().getItem() instanceof SasquatchHammerItem)) return;
        if (attacker instanceof Player) {
            // Players deal their damage through the slam splash instead;
            // remember the strongest hit for it.
            CLICK.merge(attacker.getUUID(), event.getAmount(), Math::max);
            event.setCanceled(true);
            return;
        }
        // Source and amount are kept as they were so the strike can be replayed unchanged at its
        // landing tick.
        PENDING.add(new Pending(event.getEntity(), attacker, src,
                event.getAmount(), event.getEntity().level().getGameTime() + DELAY));
        event.setCanceled(true); // release the hit at its landing tick instead
    }

    /** Lands due slams and applies due NPC strikes. */
    @SubscribeEvent
    public static void land(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide) return;
        long now = event.getLevel().getGameTime();

        if (!SLAMS.isEmpty()) {
            List<Slam> due = new ArrayList<>();
            // Slams of removed entities are dropped. Slams of entities in another level wait for
            // that level's tick.
            SLAMS.removeIf(s -> {
                if (s.who().isRemoved()) {
                    CLICK.remove(s.who().getUUID());
                    return true;
                }
                if (s.who().level() != event.getLevel()) return false;
                // A slam due more than 40 ticks ahead can only follow game time moving back. It
                // lands at once rather than waiting.
                if (now < s.due() && s.due() - now <= 40) return false;
                due.add(s);
                return true;
            });
            for (Slam s : due) {
                // Dying or switching away from the hammer during the delay cancels the landing.
                if (!s.who().isAlive() || !(s.who().getMainHandItem().getItem() instanceof SasquatchHammerItem)) {
                    CLICK.remove(s.who().getUUID());
                    continue;
                }
                Vec3 point = slamPoint(s.who());
                impact(s.who(), point);
                if (s.who() instanceof Player sp) {
                    Float dmg = CLICK.remove(sp.getUUID());
                    // A swing that cancelled no hit splashes with the attack damage attribute.
                    splash(sp, point, dmg != null ? dmg : (float) sp.getAttributeValue(Attributes.ATTACK_DAMAGE), RADIUS);
                }
            }
        }
        if (PENDING.isEmpty()) return;
        List<Pending> due = new ArrayList<>();
        PENDING.removeIf(p -> {
            // A pending strike on a target in another level is kept until that target is removed.
            if (p.target().level() != event.getLevel()) return p.target().isRemoved();
            if (now < p.due()) return false;
            due.add(p);
            return true;
        });
        for (Pending p : due) {
            LivingEntity t = p.target();
            if (!t.isAlive() || p.attacker().isRemoved()) continue;
            // 64 is 8 blocks squared. Moving beyond that dodges the strike.
            if (t.distanceToSqr(p.attacker()) > 64.0) continue; // out-walked the heavy swing
            t.invulnerableTime = 0;
            // Without the guard, defer would cancel and re-queue this replayed hit indefinitely.
            applying = true; // NPC main hit passes the handlers untouched
            try {
                if (!(p.attacker() instanceof Player)) {
                    impact(p.attacker(), slamPoint(p.attacker()));
                }
                if (t.hurt(p.src(), p.amount())) {
                    // Yaw is converted to radians. Given the reversed knockback arguments, this
                    // pushes the target along the attacker's facing.
                    float a = p.attacker().getYRot() * Mth.DEG_TO_RAD;
                    t.knockback(0.6, Math.sin(a), -Math.cos(a));
                }
            } finally {
                applying = false;
            }
        }
    }
}
