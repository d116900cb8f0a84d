/*
 * Lets selected mob types cast quickhacks on their current target, driven from a per-tick server
 * event. tick() picks a hack pool and tier from the mob's registry id, then hands off to run().
 * run() keeps an upload state machine in the caster's persistent NBT: it waits for the NEXT
 * cooldown, starts an upload with a random in-range hack, and cancels it if the target changes or
 * leaves range or sight. When the upload's end time is reached, it applies the hack through
 * PsychoArsenal.applyHackFrom. The remaining helpers emit server-side particles and sounds for the
 * start, progress and completion of an upload.
 */
package jp.valrotix.sandevistan.hack;

import java.lang.reflect.Field;

import jp.valrotix.nf.bus.api.SubscribeEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Quickhack driver for netrunner mobs. Reads their target, runs an upload timer (cancelled if the
 * target leaves range or line of sight) and on completion applies the hack through PsychoArsenal.
 */
@jp.valrotix.nf.fml.common.EventBusSubscriber(modid = "sandevistan")
public final class MobQuickhacks {
    /**
     * Not instantiable; every member is static.
     */
    private MobQuickhacks() {
    }

    /**
     * hackDamage resolves this key against the level's damage-type registry each time it is
     * called.
     */
    public static final ResourceKey<DamageType> QUICKHACK = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("sandevistan", "quickhack"));

    // Quickhack ids each netrunner type picks from.
    static final String[] ARASAKA = {"overheat", "short_circuit", "reboot_optics", "cripple_movement", "weapon_glitch", "sonic_shock", "synapse_burnout"};
    /**
     * Scavengers draw from the Arasaka list minus synapse_burnout. Ids are looked up in
     * HackRegistry when an upload starts, and an unknown id only wastes that draw.
     */
    static final String[] SCAV = {"overheat", "short_circuit", "reboot_optics", "cripple_movement", "weapon_glitch", "sonic_shock"};
    static final String[] MAXTAC = {"overheat", "short_circuit", "synapse_burnout", "contagion", "cripple_movement", "cyberware_malfunction", "reboot_optics", "cryo_lance", "acid_overdrive", "system_collapse"};

    /**
     * UP_ID is the only key read to tell idle from uploading; an empty or missing string means
     * idle. The other three UP_ keys are read only while it is set.
     */
    private static final String UP_ID = "sandevistan.mh_up_id";
    private static final String UP_T = "sandevistan.mh_up_target";
    private static final String UP_END = "sandevistan.mh_up_end";
    private static final String UP_LEN = "sandevistan.mh_up_len";
    /**
     * Game time before which no new upload may start. A missing key reads as 0, so a fresh caster
     * may start at once.
     */
    private static final String NEXT = "sandevistan.mh_next";

    /**
     * The attacker is both the direct and the causing entity. Any runtime failure in the orThrow
     * lookups falls back to indirect magic damage from the same attacker.
     */
    public static DamageSource hackDamage(ServerLevel sl, LivingEntity attacker) {
        try {
            return new DamageSource(sl.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(QUICKHACK), attacker, attacker);
        } catch (RuntimeException ignored) {
            return sl.damageSources().indirectMagic(attacker, attacker);
        }
    }

    /** Drives quickhacks for netrunner mobs each tick. */
    @SubscribeEvent
    public static void tick(jp.valrotix.nf.neoforge.event.tick.EntityTickEvent.Post e) {
        // Only server-side, living Mob instances in a ServerLevel go on.
        if (!(e.getEntity() instanceof Mob m) || m.level().isClientSide || !m.isAlive() || !(m.level() instanceof ServerLevel sl)) return;
        // Mobs are matched by registry id string, not by class, so mobs from another namespace can
        // be matched too.
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString();
        String[] pool;
        int tier;
        if (id.equals("arasakatower:arasaka_netrunner")) {
            pool = ARASAKA;
            tier = 2;
            // Keep the mob's own hack loop idle and drop any upload it started; hacks run through here instead.
            silence(m, "hackCooldown", 1000);
            silence(m, "upload", 0);
        } else if (id.equals("sandevistan:scavenger")) {
            CompoundTag td = m.getPersistentData();
            // Netrunner status is rolled once per scavenger (25% chance) and stored, so later
            // ticks reuse it. The name is set only if the mob has no custom name yet.
            if (!td.contains("sandevistan.scav_nr")) {
                boolean nr = m.getRandom().nextFloat() < 0.25f;
                td.putBoolean("sandevistan.scav_nr", nr);
                if (nr && !m.hasCustomName()) m.setCustomName(net.minecraft.network.chat.Component.translatable("entity.sandevistan.scavenger_netrunner").withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
            }
            // Scavengers that are not netrunners return here on every tick after the first.
            if (!td.getBoolean("sandevistan.scav_nr")) return;
            pool = SCAV;
            tier = 1;
        } else if (id.equals("sandevistan:maxtac_operator")) {
            // Only the netrunner role hacks; its own special-ability cooldown is held so it never fires.
            if (role(m) != 1) return;
            silence(m, "special", 1000);
            pool = MAXTAC;
            tier = 4;
        } else return;

        LivingEntity t = m.getTarget();
        // 40 * 40 is the squared form of 40 blocks. Only UP_ID is cleared, so the cooldown in NEXT
        // still applies when a target returns.
        if (t == null || !t.isAlive() || m.distanceToSqr(t) > 40 * 40) { m.getPersistentData().remove(UP_ID); return; }
        // The base cooldown is 100 ticks for tier 1 and 70 otherwise, and jitter 40 adds 0 to 39
        // more.
        run(sl, m, t, pool, tier, tier <= 1 ? 100 : 70, 40, hackDamage(sl, m));
    }

    /**
     * Calls a public no-arg role() by reflection. Any failure, including a missing method or a
     * non-int result, gives -1, which tick treats as not the hacking role.
     */
    private static int role(Mob m) { try { return (int) m.getClass().getMethod("role").invoke(m); } catch (ReflectiveOperationException | RuntimeException e) { return -1; } }

    /** Sets an int field on the mob by name; mobs without that field are left alone. */
    private static void silence(Mob m, String field, int value) { try { Field f = m.getClass().getDeclaredField(field); f.setAccessible(true); f.setInt(m, value); } catch (ReflectiveOperationException | RuntimeException ignored) {} }

    /**
     * Advances the hack state machine for one caster/target pair: continues a running upload, or
     * starts a new one once the cooldown has passed. Returns true while an upload is in progress.
     */
    public static boolean run(ServerLevel sl, LivingEntity m, LivingEntity t, String[] pool, int tier, int baseCooldown, int jitter, DamageSource ds) {
        // All upload state sits in the caster's own data, so a caster runs at most one upload at a
        // time.
        CompoundTag td = m.getPersistentData();
        // Blocked, frozen or relic-protected: drop any upload and do nothing.
        if (jp.valrotix.sandevistan.extra.RelicCapri.enemyHacksBlocked(t) || TimeSkip.frozen(m) || jp.valrotix.sandevistan.extra.RelicCapri.equipped(t)) { td.remove(UP_ID); return false; }
        long now = sl.getGameTime();
        String upId = td.getString(UP_ID);
        if (!upId.isEmpty()) {
            // tier 4 and above ignores line of sight
            jp.valrotix.sandevistan.hack.HackDef up = jp.valrotix.sandevistan.hack.HackRegistry.get(upId);
            // If the stored target id differs (the caster switched targets), the upload is dropped
            // with no extra cooldown.
            if (up == null || td.getInt(UP_T) != t.getId()) { td.remove(UP_ID); return false; }
            // Range is checked against the running hack's rangeFor(tier), not against the 40-block
            // limit in tick.
            boolean outRange = m.distanceTo(t) > up.rangeFor(tier);
            boolean noSight = tier < 4 && !m.hasLineOfSight(t);
            if (outRange || noSight) {
                // This overwrites the cooldown set at start. Example: an upload started at 1000
                // with NEXT 1090 and cut at 1010 gets NEXT 1050.
                td.remove(UP_ID); td.putLong(NEXT, now + 40);
                // tell the player why the upload was cut: out of range vs cover
                if (t instanceof net.minecraft.server.level.ServerPlayer nrp) { nrp.displayClientMessage(net.minecraft.network.chat.Component.translatable(outRange ? "message.sandevistan.mobhack.cut_range" : "message.sandevistan.mobhack.cut_cover").withStyle(net.minecraft.ChatFormatting.AQUA), true); sl.playSound(null, t.getX(), t.getY(), t.getZ(), net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 1.7f); }
                return false;
            }
            long end = td.getLong(UP_END);
            // Flooring at 1 keeps the progress division below from dividing by zero.
            int len = Math.max(1, td.getInt(UP_LEN));
            // UP_ID is cleared before the hack is applied, so the next call sees the caster idle;
            // the NEXT value set at start still gates the next upload.
            if (now >= end) {
                td.remove(UP_ID);
                fxComplete(sl, up, t); // completion impact
                jp.valrotix.sandevistan.PsychoArsenal.applyHackFrom(m, sl, up, tier, t, ds); // apply the hack
                if (t instanceof net.minecraft.server.level.ServerPlayer tp) tp.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.mobhack.hacked", m.getDisplayName(), net.minecraft.network.chat.Component.translatable("quickhack.sandevistan." + up.id())).withStyle(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD), true);
                return false;
            }
            // Progress effects and messages are throttled to every fifth game tick.
            if (now % 5 == 0) {
                fxBeam(sl, m, up, t, 0.6f); // animated beam each visual tick
                // upload hum that rises in pitch as progress ticks up
                Vec3 c = center(t);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 2, 0.3, 0.3, 0.3, 0.05);
                // Example: len 20, end 1020, now 1010 gives 1 - 10/20 = 0.5. That is pitch 0.8 +
                // 0.6 = 1.4, shown as 50 percent.
                float prog = 1f - (float) (end - now) / (float) len;
                sl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, net.minecraft.sounds.SoundSource.HOSTILE, 0.5f, 0.8f + 1.2f * prog);
                if (t instanceof net.minecraft.server.level.ServerPlayer tp) tp.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.mobhack.uploading", m.getDisplayName(), net.minecraft.network.chat.Component.translatable("quickhack.sandevistan." + up.id()), Math.round(prog * 100f)).withStyle(net.minecraft.ChatFormatting.RED), true);
            }
            return true;
        }
        // Idle path: wait out the cooldown first.
        if (now < td.getLong(NEXT)) return false;
        // Mob casters check sight through their sensing component; other living entities cast a
        // direct sight check.
        if (tier < 4 && !(m instanceof Mob em ? em.getSensing().hasLineOfSight(t) : m.hasLineOfSight(t))) return false;
        // The cooldown is committed before a hack is picked, so an out-of-range miss or an ICE
        // block still waits a full cooldown. Example: base 70 and jitter 40 gives the next try 70
        // to 109 ticks later. Math.max keeps nextInt's bound positive.
        td.putLong(NEXT, now + baseCooldown + sl.random.nextInt(Math.max(1, jitter)));
        // Up to six random draws, with repeats possible. If every draw is unknown or out of range,
        // nothing starts and false is returned.
        for (int i = 0; i < 6; i++) {
            jp.valrotix.sandevistan.hack.HackDef hp = jp.valrotix.sandevistan.hack.HackRegistry.get(pool[sl.random.nextInt(pool.length)]);
            if (hp == null || m.distanceTo(t) > hp.rangeFor(tier)) continue;
            // The ICE check applies only to player targets, and a block consumes the cooldown set
            // above.
            if (t instanceof net.minecraft.server.level.ServerPlayer && jp.valrotix.sandevistan.SelfIce.tryBlock(t)) return false; // ICE repels the hack
            // Example: uploadTicks 60 becomes 40, and 5 becomes 10.
            int ticks = Math.max(10, Math.min(40, hp.uploadTicks(tier))); // upload time clamped to 10..40 ticks
            td.putString(UP_ID, hp.id());
            // The entity id is stored so a later target switch can be detected.
            td.putInt(UP_T, t.getId());
            td.putLong(UP_END, now + ticks);
            td.putInt(UP_LEN, ticks);
            sl.playSound(null, m.getX(), m.getY(), m.getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.9f);
            fxBeam(sl, m, hp, t, 0.7f); // color-coded start beam
            if (t instanceof net.minecraft.server.level.ServerPlayer tp) tp.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.sandevistan.psycho_hack_incoming", m.getDisplayName(), net.minecraft.network.chat.Component.translatable("quickhack.sandevistan." + hp.id())).withStyle(net.minecraft.ChatFormatting.RED), true);
            return true;
        }
        return false;
    }

    // ---- mob hack visual FX (server-side sendParticles) ----------------------------------------

    private static Vec3 center(LivingEntity e) { return e.position().add(0, e.getBbHeight() * 0.6, 0); }

    /** Quickhack category → particle tint. */
    private static org.joml.Vector3f color(HackDef hp) {
        // A new vector is built on each call; any category string other than the four listed gets
        // the default tint.
        return switch (hp.category()) {
            case "combat" -> new org.joml.Vector3f(1.0f, 0.25f, 0.2f);   // red
            case "control" -> new org.joml.Vector3f(0.25f, 0.7f, 1.0f);  // blue
            case "covert" -> new org.joml.Vector3f(0.3f, 1.0f, 0.5f);    // green
            case "ultimate" -> new org.joml.Vector3f(0.95f, 0.2f, 1.0f); // violet
            default -> new org.joml.Vector3f(1.0f, 0.85f, 0.1f);         // gold
        };
    }

    /** Animated color-coded beam from the caster's eyes to the victim. */
    private static void fxBeam(ServerLevel sl, LivingEntity src, HackDef hp, LivingEntity victim, float size) {
        // The beam starts 0.35 below eye height and ends at 60% of the victim's height.
        Vec3 from = src.getEyePosition().add(0, -0.35, 0);
        Vec3 to = center(victim);
        net.minecraft.core.particles.DustParticleOptions dust = new net.minecraft.core.particles.DustParticleOptions(color(hp), size);
        // Example: 10 blocks gives 12 steps, clamped to 6..24. The loop starts at 1, so no
        // particle sits on the caster and the last one lands on the victim.
        int steps = (int) Math.max(6, Math.min(24, from.distanceTo(to) * 1.2));
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / steps;
            Vec3 p = from.lerp(to, f);
            // The phase shifts with game time, so beams on successive ticks move. The 0.08 offset
            // is added to x and y and subtracted from z.
            double wobble = Math.sin(f * Math.PI * 6 + sl.getGameTime()) * 0.08; // animated wiggle
            sl.sendParticles(dust, p.x + wobble, p.y + wobble, p.z - wobble, 1, 0, 0, 0, 0);
        }
    }

    /** Completion impact: sphere of dust + sparks + the category's confirm sound. */
    private static void fxComplete(ServerLevel sl, HackDef hp, LivingEntity victim) {
        Vec3 c = center(victim);
        net.minecraft.core.particles.DustParticleOptions dust = new net.minecraft.core.particles.DustParticleOptions(color(hp), 1.0f);
        for (int i = 0; i < 22; i++) { // random points in a spherical shell
            // th is a uniform azimuth, and acos(2u - 1) spreads directions evenly over the sphere.
            // The radius falls between 0.6 and 1.5.
            double th = sl.random.nextDouble() * Math.PI * 2, ph = Math.acos(2 * sl.random.nextDouble() - 1), r = 0.6 + sl.random.nextDouble() * 0.9;
            sl.sendParticles(dust, c.x + r * Math.sin(ph) * Math.cos(th), c.y + r * Math.cos(ph), c.z + r * Math.sin(ph) * Math.sin(th), 1, 0, 0, 0, 0);
        }
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.4, 0.4, 0.4, 0.2); // sparks
        // per-category confirm sound
        switch (hp.category()) {
            case "control" -> { sl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.4f);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, c.x, c.y, c.z, 3, 0.3, 0.3, 0.3, 0.02); }
            case "covert" -> { sl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.6f);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT, c.x, c.y, c.z, 15, 0.5, 0.5, 0.5, 0.6); }
            case "ultimate" -> sl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_CHARGE, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.6f);
            default -> sl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 0.9f, 1.6f);
        }
    }
}
