/*
 * Runs the Songbird boss as static, server-side handlers on an ordinary CyberpsychoEntity that
 * carries a persistent-data flag. create places and finalizes a new entity, then hands it to
 * apply, which stamps the flag and calls enforce to set the name, stats and empty equipment. The
 * tick handler re-runs enforce every 20 ticks, suppresses the entity's own Sandevistan, refreshes
 * a boss bar and drives her attacks. Blackwall charge state lives in the entity's persistent data,
 * so tickQuickhacks, tickBlackwall, startBlackwall and stopBlackwall coordinate only through those
 * keys. Boss bars sit in a static map keyed by entity UUID and are dropped on death or when the
 * entity leaves its level; death also drops a chip.
 */
package jp.valrotix.sandevistan.psycho;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.entity.EntityLeaveLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.hack.ChipItem;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.MobQuickhacks;
import jp.valrotix.sandevistan.hack.QuickhackExtrasAccess;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Songbird — the boss Cyberpsycho.
 *
 * A weaponless caster that fights with quickhacks, periodic shockwave pulses and a
 * chargeable Blackwall strike. Base stats:
 *   HP 10000 • Armor 10 • Attack 4 • Speed 0.22 • Knockback resistance 0.8.
 *
 * Shown with a purple notched boss bar via {@link ServerBossEvent}; drops a Militech
 * Canto chip on death. Persistent, so she does not despawn.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Songbird {
    /**
     * Persistent-data flag that marks a cyberpsycho as Songbird; apply writes it and is() reads
     * it, and since getBoolean gives false for a missing key, an unmarked entity is not treated as
     * the boss.
     */
    public static final String TAG = "sandevistan.songbird";

    public static final double HEALTH = 10_000.0;
    public static final double ARMOR = 10.0;

    /**
     * Shared red dust at scale 1.8, used for her aura, teleport bursts, the hack line and the
     * pulse rings.
     */
    static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1.0f, 0.04f, 0.10f), 1.8f);

    /**
     * One boss bar per Songbird UUID, created lazily by bossBar and removed by leave or death; the
     * map is static, so bars from every level share it.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    /**
     * Reflective handles to CyberpsychoEntity's private Sandevistan fields, looked up together on
     * the first noSandevistan call and reused for every later entity.
     */
    private static Field sandeCooldown;
    private static Field sandeTicks;

    private Songbird() {}

    /**
     * Requires both the entity type and the flag; a cyberpsycho without the flag stays an ordinary
     * mob.
     */
    public static boolean is(Entity e) {
        return e instanceof CyberpsychoEntity && e.getPersistentData().getBoolean(TAG);
    }

    public static Component name() {
        return Component.translatable("psycho.sandevistan.songbird");
    }

    /** Spawn Songbird on the surface at the given column. */
    public static CyberpsychoEntity create(ServerLevel level, BlockPos pos) {
        // Returns null when the registered type does not produce a CyberpsychoEntity; the returned
        // entity is placed and finalized, but this method does not add it to the level.
        if (!(SandevistanMod.CYBERPSYCHO.get().create(level) instanceof CyberpsychoEntity c)) return null;
        // Surface height of the column ignoring leaves, so leaves do not lift her onto a canopy;
        // the +0.5 below centres her on the block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        c.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, level.random.nextFloat() * 360f, 0f);
        // Spawn finalization runs before apply, so the boss identity is stamped after it.
        EventHooks.finalizeMobSpawn(c, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.EVENT, null);
        apply(c);
        return c;
    }

    /** Stamp identity + base stats. */
    public static void apply(CyberpsychoEntity c) {
        c.getPersistentData().putBoolean(TAG, true);
        c.getPersistentData().putDouble("sandevistan.random_cyberpsycho_hp", HEALTH);
        c.setCustomName(name().copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        c.setCustomNameVisible(true);
        // Marks her persistent so the natural despawn check skips her.
        c.setPersistenceRequired();
        // enforce runs last so the first-call heal sees the raised max health.
        enforce(c);
    }

    /**
     * Re-applies the boss identity: name, base stats, empty equipment with no drops and
     * the weapon marker. On first call she is healed to full.
     */
    static void enforce(CyberpsychoEntity c) {
        // Re-assert the boss name if anything replaced it.
        if (!(c.getCustomName() != null
                && c.getCustomName().getContents() instanceof TranslatableContents tc
                && tc.getKey().equals("psycho.sandevistan.songbird"))) {
            // A null name, a literal name, or a translatable name with another key all fail the
            // check and are replaced with the styled boss name.
            c.setCustomName(name().copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            c.setCustomNameVisible(true);
        }
        // Max health is set before the heal at the end, so the first heal fills to 10000 rather
        // than to the old maximum.
        base(c, Attributes.MAX_HEALTH, HEALTH);
        base(c, Attributes.ARMOR, ARMOR);
        base(c, Attributes.ATTACK_DAMAGE, 4.0);   // CASTER: hacks, not a melee blade
        base(c, Attributes.MOVEMENT_SPEED, 0.22);
        base(c, Attributes.KNOCKBACK_RESISTANCE, 0.8);
        // Every slot is emptied and given a zero drop chance on each call, so gear gained later is
        // removed within 20 ticks and nothing she wears can drop.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (!c.getItemBySlot(s).isEmpty()) c.setItemSlot(s, ItemStack.EMPTY); // NO WEAPON
            c.setDropChance(s, 0f);
        }
        // The weapon marker is rewritten on every call, so any other value set in between is
        // replaced.
        c.getPersistentData().putString("sandevistan.cyberpsycho_weapon", "songbird");
        // The init flag limits the heal to once per entity; because it lives in persistent data,
        // reloading her from disk does not heal her again.
        if (!c.getPersistentData().getBoolean("sandevistan.songbird_init")) {
            c.getPersistentData().putBoolean("sandevistan.songbird_init", true);
            c.setHealth(c.getMaxHealth()); // arrive at full
        }
    }

    private static void base(LivingEntity c, Holder<Attribute> a, double v) {
        AttributeInstance i = c.getAttribute(a);
        // Writes only when the base differs from v, so repeated enforce calls leave matching
        // attributes alone; an entity without the attribute is silently skipped.
        if (i != null && i.getBaseValue() != v) i.setBaseValue(v);
    }

    // ── BOSS MUST NOT SANDEVISTAN (server-authoritative, reflective) ─────────
    /**
     * Songbird shares the CyberpsychoEntity AI, which would otherwise use Sandevistan.
     * Pins the private cooldown field at 1000 and cuts any active Sandevistan down to
     * one tick. Failures are ignored.
     */
    static void noSandevistan(CyberpsychoEntity c) {
        // Fields are looked up only while sandeCooldown is null; any exception, from a missing
        // field or a failed access, is swallowed so the boss tick carries on.
        try {
            if (sandeCooldown == null) {
                sandeCooldown = CyberpsychoEntity.class.getDeclaredField("sandevistanCooldown");
                sandeCooldown.setAccessible(true);
                sandeTicks = CyberpsychoEntity.class.getDeclaredField("sandevistanTicks");
                sandeTicks.setAccessible(true);
            }
            // The cooldown is rewritten to 1000 on every call rather than once, and an active
            // count above 1 is cut to 1.
            sandeCooldown.setInt(c, 1000);
            if (sandeTicks.getInt(c) > 1) sandeTicks.setInt(c, 1);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    // ── AI (server tick) ─────────────────────────────────────────────────────
    /** Range within which she engages her target. */
    private static final double TRACK_RANGE_SQ = 40.0 * 40.0;

    /**
     * Runs after each entity's own tick (Post), so noSandevistan acts on field values the entity's
     * tick has just updated.
     */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post e) {
        // Client copies, non-Songbird entities and dead bodies are skipped before any work.
        if (!(e.getEntity() instanceof CyberpsychoEntity c) || c.level().isClientSide || !is(c) || !c.isAlive())
            return;
        // Binds the ServerLevel needed for particles, sounds and entity lookup.
        if (!(c.level() instanceof ServerLevel level)) return;

        // The modulo fires on ticks 1, 21, 41 and so on; the init check also catches a flagged
        // entity that enforce has not yet initialised, on its first tick.
        if (c.tickCount % 20 == 1 || !c.getPersistentData().getBoolean("sandevistan.songbird_init")) enforce(c);

        noSandevistan(c); // BOSS RULE: NO SANDEVISTAN — ever

        // Three aura particles every 4th tick, five bursts a second.
        if (c.tickCount % 4 == 0)
            level.sendParticles(RED, c.getX(), c.getY() + 1.0, c.getZ(), 3, 0.4, 0.9, 0.4, 0.0);

        // bossBar throttles itself to every 10th tick.
        bossBar(level, c);

        // Against a live target within range she:
        //   - teleports away when the target gets close
        //   - fires her quickhack kit, with the Blackwall charge in between
        //   - sends a periodic shockwave pulse
        LivingEntity t = c.getTarget();
        // Without a live target within 40 blocks the fight logic is skipped, but a running
        // Blackwall charge is still ticked; that charge uses its own stored target and 48-block
        // limit, so it can complete even when getTarget() has changed or is null.
        if (t == null || !t.isAlive() || c.distanceToSqr(t) > TRACK_RANGE_SQ) {
            tickBlackwall(level, c);
            return;
        }

        // Turns toward the target at up to 30 degrees per tick in yaw and pitch.
        c.getLookControl().setLookAt(t, 30f, 30f);

        // Target within 5 blocks: blink to a spot around it, at most every 3 s.
        double dsq = c.distanceToSqr(t);
        // 25 is 5 squared; the tickCount % 60 == 0 check allows at most one blink attempt per 60
        // ticks even while the target stays close.
        if (dsq < 25.0 && c.tickCount % 60 == 0) {
            blink(level, c, t);
        }

        tickQuickhacks(level, c, t);

        // her signature every ~15 s: shockwave ring that knocks back and hurts everything near her
        if (c.tickCount % 300 == 150) pulse(level, c);
    }

    /** Red teleport to a random spot 9–13 blocks around the target, at a similar height. */
    static void blink(ServerLevel level, CyberpsychoEntity c, LivingEntity target) {
        // Up to 12 random tries; a spot whose surface is 6 or more blocks above or below her
        // current Y is rejected, and if all 12 fail she stays put with no effects. Angle 0 with r
        // 10 puts her 10 blocks east of the target.
        for (int k = 0; k < 12; k++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 9.0 + level.random.nextDouble() * 4.0;
            double tx = target.getX() + Math.cos(a) * r;
            double tz = target.getZ() + Math.sin(a) * r;
            // Height is sampled at the floored x and z; unlike create she is not centred, so she
            // lands at the exact random x and z on top of that column.
            int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(tx),
                    (int) Math.floor(tz));
            if (Math.abs(ty - c.getY()) < 6) {
                level.sendParticles(RED, c.getX(), c.getY() + 1.0, c.getZ(), 80, 0.4, 0.9, 0.4, 0.0);
                c.teleportTo(tx, ty, tz);
                level.sendParticles(RED, tx, ty + 1.0, tz, 80, 0.4, 0.9, 0.4, 0.0);
                // blockPosition is read after teleportTo, so the sound plays at the arrival point.
                level.playSound(null, c.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.6f);
                return;
            }
        }
    }

    /** BLACKWALL hit: red beam, damage of 12% max HP (at least 4), nausea and slowness. */
    static void blackwallHack(ServerLevel level, CyberpsychoEntity c, LivingEntity t) {
        // Line runs from 1.4 above her feet to 1.0 above the target's.
        QuickhackExtrasAccess.line(level, c.position().add(0, 1.4, 0), t.position().add(0, 1.0, 0), RED);
        level.sendParticles(RED, t.getX(), t.getY() + 1.0, t.getZ(), 120, 0.5, 0.9, 0.5, 0.0);
        level.playSound(null, t.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 1.6f);
        // Clearing invulnerableTime lets the hit land even right after other damage. A 20-HP
        // player takes max(4, 2.4) = 4; a target with 200 max HP takes 24.
        t.invulnerableTime = 0;
        t.hurt(hackDamage(level, c), Math.max(4f, t.getMaxHealth() * 0.12f));
        t.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0, false, false, true), c);
        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, false, true), c);
        // The true flag sends the message to the action bar instead of chat.
        if (t instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.translatable("message.sandevistan.songbird.blackwall")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
    }

    /** Registered damage type "sandevistan:quickhack". */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> QUICKHACK =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sandevistan", "quickhack"));

    /** Source for every quickhack damage; falls back to indirect magic if the type is missing. */
    static DamageSource hackDamage(ServerLevel level, LivingEntity attacker) {
        // Both lookups throw when the registry or key is absent, which sends control to the magic
        // fallback; she is both direct and causing entity, so the damage is credited to her.
        try {
            net.minecraft.core.Holder<net.minecraft.world.damagesource.DamageType> t = level.registryAccess()
                    .registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE).getHolderOrThrow(QUICKHACK);
            return new DamageSource(t, attacker, attacker);
        } catch (RuntimeException ignored) {}
        return level.damageSources().indirectMagic(attacker, attacker);
    }

    /** Shockwave: knockback + aoe damage to everything near her. */
    static void pulse(ServerLevel level, CyberpsychoEntity c) {
        level.playSound(null, c.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.5f);
        // Ten rings at radius 1 to 10, ring r holding 8r evenly spaced points, 440 particles in
        // all, each with a small random spread.
        for (int ring = 1; ring <= 10; ring++)
            for (int k = 0; k < ring * 8; k++) {
                double a = Math.PI * 2 * k / (ring * 8);
                level.sendParticles(RED, c.getX() + Math.cos(a) * ring, c.getY() + 0.3,
                        c.getZ() + Math.sin(a) * ring, 1, 0.05, 0.3, 0.05, 0.0);
            }
        // The search box is her bounding box grown by 10 in every direction, so corner targets
        // about 14 blocks away horizontally are still hit; every other living entity counts, mobs
        // included.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                c.getBoundingBox().inflate(10.0), v -> v != c && v.isAlive())) {
            // Each victim takes a flat 20 regardless of its hurt window.
            victim.invulnerableTime = 0;
            victim.hurt(hackDamage(level, c), 20f);
            // Horizontal direction away from her scaled to 1.4, plus 0.6 upward; a victim straight
            // above or below has a zero horizontal vector, which normalize keeps at zero, so it is
            // only lifted.
            Vec3 push = victim.position().subtract(c.position()).multiply(1, 0, 1).normalize().scale(1.4);
            victim.setDeltaMovement(victim.getDeltaMovement().add(push.x, 0.6, push.z));
            // hurtMarked makes the server send the new velocity to the client, which players need
            // to feel the push.
            victim.hurtMarked = true;
        }
    }

    /** Boss-bar: shown to players within 64 blocks, hidden beyond. */
    private static void bossBar(ServerLevel level, CyberpsychoEntity c) {
        // Limits progress updates and player scans to twice a second.
        if (c.tickCount % 10 != 0) return;
        // One bar per boss UUID. The entry stays in the map until she dies or leaves the level.
        ServerBossEvent bar = BARS.computeIfAbsent(c.getUUID(),
                id -> new ServerBossEvent(name().copy(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_20));
        // Clamped to the 0–1 range the bar takes; 7500 of 10000 HP gives 0.75.
        bar.setProgress(Math.max(0f, Math.min(1f, c.getHealth() / c.getMaxHealth())));
        // Iterates a copy because removePlayer changes the collection; players in another level or
        // removed are dropped here, since level.players() below covers only this level.
        for (ServerPlayer p : new ArrayList<>(bar.getPlayers()))
            if (p.level() != level || p.isRemoved()) bar.removePlayer(p);
        for (ServerPlayer p : level.players()) {
            // 4096 is 64 squared; players crossing that distance are added or removed on the next
            // 10-tick update.
            boolean near = p.distanceToSqr(c) < 64.0 * 64.0;
            if (near && !bar.getPlayers().contains(p)) bar.addPlayer(p);
            else if (!near && bar.getPlayers().contains(p)) bar.removePlayer(p);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        // Fires for every entity; only a Songbird UUID has an entry, so for others remove returns
        // null. If she returns to a level, bossBar recreates her bar.
        if (e.getLevel().isClientSide()) return;
        ServerBossEvent bar = BARS.remove(e.getEntity().getUUID());
        if (bar != null) bar.removeAllPlayers();
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof CyberpsychoEntity c) || !is(c) || c.level().isClientSide) return;
        // Clears the bar at death rather than when the body leaves the level.
        ServerBossEvent bar = BARS.remove(c.getUUID());
        if (bar != null) bar.removeAllPlayers();
        // Militech Canto chip: 30% chance of tier 5, otherwise tier 4.
        c.spawnAtLocation(ChipItem.create("militech_canto",
                c.getRandom().nextFloat() < 0.30f ? 5 : 4));
    }

    // ── QUICKHACK KIT ────────────────────────────────────────────────────────
    static final String[] HACKS = {"short_circuit", "overheat", "synapse_burnout", "contagion",
            "cripple_movement", "sonic_shock", "weapon_glitch", "reboot_optics", "cyberware_malfunction",
            "cryo_lance", "acid_overdrive", "cyberpsychosis", "suicide", "system_collapse"};
    /**
     * Passed to MobQuickhacks.run together with HACKS.
     */
    private static final int CLS = 4;

    private static final String UP_ID = "sandevistan.songbird_up_id";
    private static final String UP_T = "sandevistan.songbird_up_target";
    private static final String UP_END = "sandevistan.songbird_up_end";
    private static final String UP_LEN = "sandevistan.songbird_up_len";
    private static final String NEXT = "sandevistan.songbird_next_hack";

    /** BLACKWALL windup: every 20 s she marks a target and charges for 3 s; losing 5% of
     *  her max HP during the charge breaks it. */
    public static final int BW_CHARGE = 60;
    /**
     * At 20 ticks a second, 60 ticks is the 3 s charge and 400 the 20 s cycle; with BW_BREAK a
     * boss at 10000 max HP must lose 500 HP during the charge to break it.
     */
    public static final int BW_EVERY = 400;
    public static final float BW_BREAK = 0.05f;
    /**
     * Persistent keys for the marked target's UUID, the game time the charge ends and her health
     * when it began; BW_END's presence alone means a charge is running.
     */
    static final String BW_T = "sandevistan.songbird_bw_target";
    static final String BW_END = "sandevistan.songbird_bw_end";
    static final String BW_HP = "sandevistan.songbird_bw_hp";

    /** Casting loop: a running Blackwall charge takes precedence; otherwise the regular kit,
     *  and when no hack was cast a Blackwall charge may start. */
    static void tickQuickhacks(ServerLevel level, CyberpsychoEntity c, LivingEntity t) {
        // While a charge runs or has just struck, nothing else is cast this tick.
        if (tickBlackwall(level, c)) return;

        // A charge start is tried only when run reports no cast and tickCount % 400 == 200, so a
        // hack cast on exactly that tick pushes the next chance 400 ticks later.
        if (!MobQuickhacks.run(level, c, t, HACKS, CLS, 50, 30, hackDamage(level, c)))
            if (c.tickCount % BW_EVERY == BW_EVERY / 2) startBlackwall(level, c, t);
    }

    public static void startBlackwall(ServerLevel level, CyberpsychoEntity c, LivingEntity t) {
        // The end is stored as level game time, the same clock tickBlackwall measures left
        // against; the start health is the base for the break check.
        CompoundTag tag = c.getPersistentData();
        tag.putUUID(BW_T, t.getUUID());
        tag.putLong(BW_END, level.getGameTime() + BW_CHARGE);
        tag.putFloat(BW_HP, c.getHealth());
        level.playSound(null, c.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.5f);
        level.playSound(null, t.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.7f);
        if (t instanceof ServerPlayer sp) {
            // Times go first (fade-in 0, stay 70, fade-out 10 ticks), and the subtitle precedes
            // the title because the client shows a stored subtitle when a title arrives; the
            // 70-tick stay outlasts the 60-tick charge.
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(0, 70, 10));
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    Component.translatable("message.sandevistan.songbird.bw_warn").withStyle(ChatFormatting.RED)));
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    Component.literal("BLACKWALL").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD,
                            ChatFormatting.OBFUSCATED)));
        }
    }

    public static boolean blackwallCharging(CyberpsychoEntity c) {
        // Charging is defined by BW_END alone; only stopBlackwall clears it.
        return c.getPersistentData().contains(BW_END);
    }

    /** Runs a Blackwall charge. Returns true while charging; the charge is dropped if the
     *  target is gone, dead or beyond 48 blocks, or broken by damage to her. When the charge
     *  completes she strikes. */
    static boolean tickBlackwall(ServerLevel level, CyberpsychoEntity c) {
        CompoundTag tag = c.getPersistentData();
        if (!tag.contains(BW_END)) return false;
        // The target is resolved again from its stored UUID every tick; if it is in another level
        // or unloaded, getEntity finds nothing and the charge is dropped below.
        LivingEntity t = tag.hasUUID(BW_T) && level.getEntity(tag.getUUID(BW_T)) instanceof LivingEntity tt ? tt : null;
        // left can go below zero if ticks were missed; the later checks treat that like zero.
        long left = tag.getLong(BW_END) - level.getGameTime();
        // 2304 is 48 squared. Returning false lets tickQuickhacks run the regular kit in the same
        // tick.
        if (t == null || !t.isAlive() || c.distanceToSqr(t) > 48.0 * 48.0) {
            stopBlackwall(c);
            return false;
        }
        // Healing during the charge lowers hpGone. At 10000 max HP, starting at 8000 and now at
        // 7400 gives 600 gone, at least 500, so the charge breaks.
        float hpGone = tag.getFloat(BW_HP) - c.getHealth();
        if (hpGone >= c.getMaxHealth() * BW_BREAK) {
            stopBlackwall(c);
            level.playSound(null, c.blockPosition(), net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.6f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    c.getX(), c.getY() + 1.2, c.getZ(), 40, 0.5, 0.8, 0.5, 0.4);
            if (t instanceof ServerPlayer sp)
                sp.displayClientMessage(Component.translatable("message.sandevistan.songbird.bw_broken")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
            return false;
        }
        // Navigation is stopped on every charging tick, so she holds position for the whole
        // charge.
        c.getNavigation().stop();
        // With BW_CHARGE 60: left 60 gives 0, left 30 gives 0.5, left 0 or less gives 1.
        float prog = 1f - Math.max(0, left) / (float) BW_CHARGE; // 0 → 1 as the upload completes
        Vec3 src = c.getEyePosition().add(0, -0.3, 0), dst = center(t);
        // Beam grows thicker and steadier as the charge progresses.
        net.minecraft.core.particles.DustParticleOptions bw = new net.minecraft.core.particles.DustParticleOptions(
                new Vector3f(1.0f, 0.05f, 0.10f), 0.8f + 1.6f * prog);
        // About two points per block, clamped to 8–40; a 10-block beam gets 20 points.
        int steps = (int) Math.max(8, Math.min(40, src.distanceTo(dst) * 2.0));
        for (int k = 1; k <= steps; k++) {
            double f = k / (double) steps;
            Vec3 p = src.lerp(dst, f);
            // The wobble shrinks with (1 - prog) to zero at completion; the game-time term shifts
            // it every tick.
            double wig = Math.sin(f * Math.PI * 8 + level.getGameTime() * 0.6) * 0.12 * (1f - prog);
            level.sendParticles(bw, p.x + wig, p.y + wig, p.z - wig, 1, 0, 0, 0, 0);
        }
        // From 6 particles at the start to 36 at completion.
        level.sendParticles(RED, t.getX(), t.getY() + 1.0, t.getZ(), 6 + Math.round(30 * prog), 0.4, 0.8, 0.4, 0.0);
        // A charge begun in tickQuickhacks is first ticked one game tick later with left 59, so
        // the first message shows 8% (left 55) and the last 100% (left 0); the bass note rises
        // from about 0.58 to 1.5 pitch.
        if (t instanceof ServerPlayer sp && left % 5 == 0) {
            int pct = Math.round(prog * 100);
            sp.displayClientMessage(Component.translatable("message.sandevistan.songbird.bw_upload", pct)
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
            sp.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.5f + prog);
        }
        // Keys are cleared before the strike so the next tick finds no charge and the strike
        // happens once.
        if (left <= 0) {
            stopBlackwall(c);
            blackwallStrike(level, c, t);
        }
        // True on the strike tick as well, so no regular hack is cast alongside it.
        return true;
    }

    static void stopBlackwall(CyberpsychoEntity c) {
        // Removing all three keys ends the charge, since BW_END is what the checks test.
        CompoundTag tag = c.getPersistentData();
        tag.remove(BW_END);
        tag.remove(BW_T);
        tag.remove(BW_HP);
    }

    /** The charge completes: Blackwall hit, then a lethal strike on any target that is not
     *  a creative or spectator player. */
    public static void blackwallStrike(ServerLevel level, CyberpsychoEntity c, LivingEntity t) {
        // The hit lands first; the lethal part is then skipped if the target is already dead or is
        // a creative or spectator player.
        blackwallHack(level, c, t);
        level.playSound(null, t.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.4f);
        if (!t.isAlive() || t instanceof Player pr && (pr.isCreative() || pr.isSpectator())) return;
        // The hurt window and absorption hearts are cleared before the Float.MAX_VALUE hit.
        t.invulnerableTime = 0;
        t.setAbsorptionAmount(0);
        t.hurt(hackDamage(level, c), Float.MAX_VALUE);
    }

    private static void fxBeam(ServerLevel level, LivingEntity c, HackDef h, LivingEntity t, float size) {
        // Wavy dust line in the hack's category colour from her eyes to the target.
        Vec3 src = c.getEyePosition().add(0, -0.35, 0), dst = center(t);
        net.minecraft.core.particles.DustParticleOptions beam =
                new net.minecraft.core.particles.DustParticleOptions(color(h), size);
        // About 1.2 points per block, clamped to 6–24; the line starts 0.35 below her eyes and
        // ends at center(t).
        int steps = (int) Math.max(6, Math.min(24, src.distanceTo(dst) * 1.2));
        for (int k = 1; k <= steps; k++) {
            double f = k / (double) steps;
            Vec3 p = src.lerp(dst, f);
            // The phase advances one radian per game tick, so the 0.08-block wave shifts every
            // tick.
            double wig = Math.sin(f * Math.PI * 6 + level.getGameTime()) * 0.08;
            level.sendParticles(beam, p.x + wig, p.y + wig, p.z - wig, 1, 0, 0, 0, 0);
        }
    }

    private static Vec3 center(LivingEntity t) {
        // 60% of bounding-box height above the feet; a 1.8-tall player gives 1.08.
        return t.position().add(0, t.getBbHeight() * 0.6, 0);
    }

    private static Vector3f color(HackDef h) {
        // Categories are matched as exact strings; any other value gets the default colour.
        return switch (h.category()) {
            case "combat" -> new Vector3f(1.0f, 0.25f, 0.20f);
            case "covert" -> new Vector3f(0.30f, 1.00f, 0.50f);
            case "control" -> new Vector3f(0.25f, 0.70f, 1.00f);
            case "ultimate" -> new Vector3f(0.95f, 0.20f, 1.00f);
            default -> new Vector3f(1.0f, 0.85f, 0.10f);
        };
    }

    private static void fxComplete(ServerLevel level, HackDef h, LivingEntity t) {
        Vec3 c = center(t);
        net.minecraft.core.particles.DustParticleOptions col =
                new net.minecraft.core.particles.DustParticleOptions(color(h), 1.0f);
        for (int k = 0; k < 22; k++) {
            // acos(2u - 1) picks the polar angle so the 22 points spread evenly over directions
            // instead of bunching at the poles, at radius 0.6–1.5 around center(t).
            double a = level.random.nextDouble() * Math.PI * 2, th = Math.acos(2 * level.random.nextDouble() - 1);
            double r = 0.6 + level.random.nextDouble() * 0.9;
            level.sendParticles(col, c.x + r * Math.sin(th) * Math.cos(a), c.y + r * Math.cos(th),
                    c.z + r * Math.sin(th) * Math.sin(a), 1, 0, 0, 0, 0);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.4, 0.4, 0.4, 0.2);
        // control and covert add particles as well as a sound; ultimate and any other category get
        // only a sound.
        switch (h.category()) {
            case "control" -> {
                level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.4f);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, c.x, c.y, c.z, 3, 0.3, 0.3, 0.3, 0.02);
            }
            case "covert" -> {
                level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE,
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.6f);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT, c.x, c.y, c.z, 15, 0.5, 0.5, 0.5, 0.6);
            }
            case "ultimate" -> level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.6f);
            default -> level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.9f, 1.6f);
        }
    }

}
