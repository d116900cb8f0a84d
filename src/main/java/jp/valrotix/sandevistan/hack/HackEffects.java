package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves a hack's effect against its world target and the world-level
 * daemons/devices — the content layer on top of {@link HackLogic}'s engine.
 */
public final class HackEffects {
    private HackEffects() {}

    /** Daemon ids resolved by {@link #daemon}. */
    public static final List<String> DAEMONS = List.of("ice_pick", "mass_vulnerability", "neural_noise");

    /** Fraction of max HP a boss loses to "suicide" instead of dying. */
    public static final float BOSS_SUICIDE_FRACTION = 0.08f;

    /** Entity types treated as bosses. */
    static final List<ResourceLocation> BOSSES = List.of(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "adam_smasher"),
            ResourceLocation.fromNamespaceAndPath("arasakatower", "yorinobu"),
            ResourceLocation.fromNamespaceAndPath("arasakatower", "arasaka_mech"),
            ResourceLocation.fromNamespaceAndPath("sandevistan", "james_norris"),
            ResourceLocation.fromNamespaceAndPath("sandevistan", "maxtac_operator"));

    /** Damage dealt to a boss: the hack's damage, but at least 30% of the boss's max HP. */
    static float bossHit(HackDef def, int tier, LivingEntity boss) {
        // Worked example: a 200 HP boss hit by a hack dealing 20 takes max(20, 60) = 60, so weak
        // hacks still make visible progress on bosses.
        return (float) Math.max(def.damage(tier), boss.getMaxHealth() * 0.30);
    }

    /** Members of the boss family: the listed types + entities tagged as the Sasquatch or the Songbird. */
    public static boolean isBoss(Entity e) {
        // The persistent-data flags let entities of any type count as bosses, so a type check
        // alone is not enough to exclude them.
        return BOSSES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))
                || e.getPersistentData().getBoolean("sandevistan.sasquatch")
                || e.getPersistentData().getBoolean("sandevistan.songbird");
    }

    /** Any living entity that is alive and not an armor stand can be the target of an entity-bound hack. */
    public static boolean hackableEntity(Entity e) {
        return e instanceof LivingEntity le && le.isAlive() && !(e instanceof ArmorStand);
    }

    /** Hackable hostile: any living entity that isn't a player, an animal, or a villager. */
    public static boolean hostile(Entity e) {
        // "Hostile" here means anything living that is not excluded by class, not a mob's own
        // aggression, so neutral non-animal mobs also qualify.
        return e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof Animal)
                && !(e instanceof AbstractVillager);
    }

    /** Hostiles within {@code r} blocks of a point. */
    private static List<LivingEntity> near(ServerLevel level, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // The box query returns a cube of half-side r. The distance test below trims it to a
        // sphere: with r = 8, a corner entity about 13.9 blocks away is dropped.
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(c, c).inflate(r),
                HackEffects::hostile)) {
            if (le.position().distanceTo(c) <= r) out.add(le);
        }
        return out;
    }

    /** Apply one quickhack's effect. {@code entity} is the linked world entity
     * (nullable), {@code pos} the linked device (nullable). */
    public static void apply(ServerPlayer p, ServerLevel level, HackDef def, int tier,
                             LivingEntity entity, BlockPos pos) {
        // SELF-ICE: if the targeted player protected themselves with ICE, an
        // attacker's entity-bound hack is blocked and consumes the charge.
        if (entity instanceof ServerPlayer victim && victim != p
                && jp.valrotix.sandevistan.SelfIce.tryBlock(victim)) {
            p.displayClientMessage(Component.translatable(
                    "message.sandevistan.self_ice.target_blocked"), true);
            return;
        }
        // JAMES NORRIS: his own ICE may stop the hack; "psychosis" doesn't
        // work on him; "suicide" only shaves 8% of his max HP + sparks.
        if (entity instanceof jp.valrotix.sandevistan.norris.JamesNorrisEntity norris) {
            // A blocked or refused hack returns before HackPerks.begin, so no perk window is
            // opened and no extras run.
            if (norris.tryIce(p)) return;
            if ("psychosis".equals(def.effect())) {
                p.displayClientMessage(Component.translatable(
                        "message.sandevistan.norris.no_psychosis")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                return;
            }
            if ("suicide".equals(def.effect())) {
                // The 8% is computed here, separately from BOSS_SUICIDE_FRACTION. A 500 HP Norris
                // loses 40, and that rounded value is what the message shows.
                float shaved = norris.getMaxHealth() * 0.08f;
                // Clearing invulnerability frames makes this hit land even if he was damaged a
                // moment ago.
                norris.invulnerableTime = 0;
                norris.hurt(level.damageSources().magic(), shaved);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        norris.getX(), norris.getY() + 1.5, norris.getZ(), 40, 0.5, 0.8, 0.5, 0.3);
                p.displayClientMessage(Component.translatable(
                        "message.sandevistan.norris.suicide", Math.round(shaved))
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
                return;
            }
        }
        // begin/end bracket both the effect and the extras, so perk state set here is visible to
        // both. The finally block closes the window even if either one throws.
        jp.valrotix.sandevistan.progress.HackPerks.begin(p, def);
        try {
            applyEffect(p, level, def, tier, entity, pos);
            QuickhackExtras.after(p, level, def, tier, entity);
        } finally {
            jp.valrotix.sandevistan.progress.HackPerks.end();
        }
    }

    private static void applyEffect(ServerPlayer p, ServerLevel level, HackDef def, int tier,
                             LivingEntity entity, BlockPos pos) {
        // Worked example: a 100-tick base with a 1.25 perk multiplier gives 125 ticks. This must
        // run after HackPerks.begin, which apply guarantees.
        int dur = (int) Math.round(def.durationTicks(tier) * jp.valrotix.sandevistan.progress.HackPerks.durationMult(p, def, entity));
        double dmg = def.damage(tier);
        // Area effects centre on the linked entity, else the device block's centre, else the
        // player.
        Vec3 c = entity != null ? entity.position()
                : pos != null ? Vec3.atCenterOf(pos) : p.position();
        double range = def.rangeFor(tier);
        switch (def.effect()) {
            case "breach" -> { /* no direct effect */ }
            case "neuro_shutdown" -> {
                jp.valrotix.sandevistan.extra.RelicCapri.key(p);
            }

            case "ping" -> {            // highlight hostiles in range
                for (LivingEntity le : near(level, c, range))
                    le.addEffect(new MobEffectInstance(MobEffects.GLOWING, dur, 0, false, false, true));
            }
            case "memory_wipe" -> {     // every mob in range targeting you forgets you
                for (LivingEntity le : near(level, c, range)) {
                    if (le instanceof Mob m && m.getTarget() == p) {
                        m.setTarget(null);
                        m.getNavigation().stop();
                    }
                }
            }
            case "sonic_shock" -> {     // area: drop aggro on you + slow
                for (LivingEntity le : near(level, c, range)) {
                    if (le instanceof Mob m && m.getTarget() == p) m.setTarget(null);
                    le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, 0, false, false, true));
                }
            }

            case "distract" -> {
                // bait: if the device is a note block, fire its block event,
                // then bait nearby hostiles toward the area.
                if (pos != null) {
                    BlockState bs = level.getBlockState(pos);
                    if (bs.getBlock() instanceof net.minecraft.world.level.block.NoteBlock) {
                        level.blockEvent(pos, bs.getBlock(), 0, 0);
                    }
                }   // baits mobs only
                // The bait radius is half the hack range but never under 8: range 10 gives 8,
                // range 30 gives 15. Each mob walks to a random point within ±3 blocks of the
                // centre on x and z.
                for (LivingEntity le : near(level, c, Math.max(8, range / 2))) {
                    if (le instanceof Mob m) {
                        m.setTarget(null);
                        m.getNavigation().moveTo(c.x + (level.random.nextDouble() - .5) * 6,
                                c.y, c.z + (level.random.nextDouble() - .5) * 6, 1.1);
                    }
                }
            }
            case "blackout" -> {        // area blindness
                for (LivingEntity le : near(level, c, range))
                    le.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, dur, 0, false, false, true));
            }
            case "blind" -> {
                if (entity != null) entity.addEffect(new MobEffectInstance(
                        MobEffects.BLINDNESS, dur, 0, false, false, true));
            }
            case "cripple" -> {
                if (entity != null) entity.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, dur, 5, false, false, true));
            }
            case "weapon_glitch" -> {
                // weakens the target's attacks (Weakness)
                if (entity != null) entity.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, dur, 2, false, false, true));
            }
            case "malfunction" -> {
                if (entity instanceof Mob m) HackLogic.disableAi(level, m, dur);
            }
            case "mind_lock" -> {
                if (entity instanceof Mob m) {
                    m.setTarget(null);
                    HackLogic.disableAi(level, m, dur);
                }
            }
            case "gravity" -> {         // levitation in place
                if (entity != null) entity.addEffect(new MobEffectInstance(
                        MobEffects.LEVITATION, dur, 0, false, false, true));
            }
            case "short_circuit" -> {
                if (entity != null) {
                    // mechs, drones and cyber skeletons take double damage
                    boolean mech = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath()
                            .matches(".*(mech|drone|cyber_skeleton).*");
                    entity.hurt(level.damageSources().magic(), (float) (mech ? dmg * 2 : dmg));
                }
            }
            case "overheat" -> {        // fire damage over time
                if (entity != null) {
                    // Max keeps a longer burn already on the target instead of shortening it.
                    entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), dur));
                    QuickhackExtras.dot(p, entity, "overheat", (float) dmg, dur, tier);
                }
            }
            case "contagion" -> {
                if (entity != null) QuickhackExtras.contagion(p, level, entity, (float) dmg, dur, tier);
            }
            case "canto" -> {
                if (entity != null) QuickhackExtras.canto(p, level, def, tier, entity);
            }
            case "synapse" -> {         // damage ×1-3, rising with the target's missing HP
                if (entity != null) {
                    // Worked example: dmg 20 at 25/100 HP gives missing 0.75, so 20 × 2.5 = 50.
                    // The max(1.0, …) keeps a zero max-health entity from dividing by zero.
                    double missing = 1.0 - entity.getHealth() / Math.max(1.0, entity.getMaxHealth());
                    entity.hurt(level.damageSources().magic(),
                            (float) (dmg * (1 + 2 * missing)));
                }
            }
            case "acid" -> {
                if (entity != null) {
                    entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur, 2, false, false, true));
                    // Poison lasts half as long as the weakness.
                    entity.addEffect(new MobEffectInstance(MobEffects.POISON, dur / 2, 1, false, false, true));
                    entity.hurt(level.damageSources().magic(), (float) dmg);
                }
            }
            case "cryo" -> {
                if (entity != null) {
                    entity.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, dur, 3, false, false, true));
                    entity.setTicksFrozen(dur); // visual freeze
                    entity.hurt(level.damageSources().magic(), (float) dmg);
                }
            }
            case "lure" -> {            // the target mob walks toward you
                if (entity instanceof Mob m) m.getNavigation().moveTo(p, 1.2);
            }
            case "reinforce" -> {       // send the nearest other hostile mob toward the target
                if (entity instanceof Mob) {
                    Mob help = null; double best = Double.MAX_VALUE;
                    // near() already filters for hostiles. The extra checks keep the target itself
                    // and any player out of the candidates.
                    for (LivingEntity le : near(level, entity.position(), range)) {
                        if (le != entity && le instanceof Mob cand && hostile(cand)
                                && !(le instanceof Player)) {
                            double ds = le.distanceToSqr(entity);
                            if (ds < best) { best = ds; help = cand; }
                        }
                    }
                    if (help != null) {
                        help.setTarget(null);
                        help.getNavigation().moveTo(entity, 1.2);
                    }
                }
            }
            case "suicide" -> {         // kills the target — a boss only loses a fraction of its max HP
                if (entity != null && isBoss(entity)) {
                    entity.invulnerableTime = 0;
                    entity.hurt(level.damageSources().magic(), entity.getMaxHealth() * BOSS_SUICIDE_FRACTION);
                } else if (entity != null) {
                    entity.invulnerableTime = 0;
                    // An overkill amount paired with an indirect source credits the player with
                    // the kill. Zeroing invulnerability frames first keeps a recent hit from
                    // absorbing it.
                    entity.hurt(level.damageSources().indirectMagic(p, p), 1.0e16f);
                }
            }
            case "collapse" -> {        // boss: only shaves 6% of max HP; others collapse
                if (entity != null) {
                    entity.invulnerableTime = 0;
                    if (isBoss(entity)) {
                        // Worked example: a 300 HP boss loses 18 HP here. Invulnerability frames
                        // were cleared above for both branches.
                        entity.hurt(level.damageSources().indirectMagic(p, p), entity.getMaxHealth() * 0.06f);
                    } else {
                        entity.hurt(level.damageSources().indirectMagic(p, p), 1.0e8f);
                    }
                }
            }
            case "psychosis" -> {       // mob: frenzy; boss: heavy damage instead
                if (entity != null && isBoss(entity)) {
                    entity.hurt(level.damageSources().magic(), bossHit(def, tier, entity));
                } else if (entity instanceof Mob m) {
                    // The frenzy receives the base tier duration, not dur, so the perk multiplier
                    // does not stretch it.
                    PsychoFrenzy.start(m, def.durationTicks(tier));
                    // if there is another hostile mob nearby, the two fight each other
                    for (LivingEntity le : near(level, entity.position(), range / 2)) {
                        if (le == entity || !(le instanceof Mob other)) continue;
                        other.setTarget(m);
                        m.setTarget(other);
                        break;
                    }
                }
            }
            case "detonate" -> {        // explosion at the target (no block damage) + damage
                if (entity != null) {
                    // The null source and ExplosionInteraction.NONE give knockback and blast
                    // damage without breaking blocks.
                    level.explode(null, entity.getX(), entity.getY(), entity.getZ(),
                            2.5f, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
                    entity.hurt(level.damageSources().magic(), (float) dmg);
                }
            }
            case "meltdown" -> {        // damage every hostile within 6 blocks
                // The radius is a fixed 6 blocks, independent of the hack's tier range.
                for (LivingEntity le : near(level, c, 6)) {
                    le.hurt(level.damageSources().magic(), (float) dmg);
                }
            }
            case "device_toggle" -> {   // a door or a redstone lamp
                if (pos != null) {
                    BlockState bs = level.getBlockState(pos);
                    if (bs.getBlock() instanceof DoorBlock door
                            && bs.hasProperty(BlockStateProperties.OPEN)) {
                        // This return leaves only applyEffect, so QuickhackExtras.after still
                        // runs.
                        door.setOpen(p, level, bs, pos, !bs.getValue(BlockStateProperties.OPEN));
                        return;
                    }
                    if (bs.getBlock() instanceof RedstoneLampBlock
                            && bs.hasProperty(BlockStateProperties.LIT)) {
                        // Flag 3 notifies neighbours and sends the change to clients, so the lamp
                        // visibly updates.
                        level.setBlock(pos, bs.setValue(BlockStateProperties.LIT,
                                !bs.getValue(BlockStateProperties.LIT)), 3);
                    }
                }
            }
            default -> { }
        }
    }

    // ---------------------------------------------------------------- daemons

    /** Instantly resolve one daemon in the NetRunner's area. */
    public static void daemon(String which, ServerPlayer p, ServerLevel level, Vec3 a) {
        // Any id not matched below, including unknown ones, resolves as neural_noise.
        switch (which) {
            case "ice_pick" -> {
                HackLogic.icePick(p);
            }
            case "mass_vulnerability" -> {
                for (LivingEntity le : near(level, a, 12)) {
                    // 300 ticks is 15 seconds at 20 ticks per second.
                    HackLogic.vulnerable(le, 300);
                }
            }
            default -> {                // neural_noise: slow + blind in area
                for (LivingEntity le : near(level, a, 8)) {
                    le.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, false, true));
                    le.addEffect(new MobEffectInstance(
                            MobEffects.BLINDNESS, 60, 0, false, false, true));
                }
            }
        }
    }

    /** Does this block suit a quickhack meant for a device? (used to filter
     *  useless "device" focuses when picking a block) */
    public static boolean blockFits(String effect, BlockState bs) {
        // Only device-style effects accept a block here. Every other effect id returns false, so
        // it cannot pick a block focus.
        return switch (effect) {
            case "device_toggle" -> (bs.getBlock() instanceof DoorBlock
                    && bs.hasProperty(BlockStateProperties.OPEN))
                    || (bs.getBlock() instanceof RedstoneLampBlock
                    && bs.hasProperty(BlockStateProperties.LIT));
            // distract targets only note blocks
            case "distract" -> bs.getBlock() instanceof net.minecraft.world.level.block.NoteBlock;
            // neuro-shutdown can be aimed at any block
            case "neuro_shutdown" -> true;
            default -> false;
        };
    }
}
