/*
 * Turns a dead player's hotbar and cyberdeck into a loadout for the cyberpsycho made from them,
 * runs that loadout in combat on each server tick, and hands the stored weapons back as loot.
 * inherit writes the weapons, grenade types, hack list and RAM cap into the mob's persistent data,
 * and arsenal and setArsenal read and rewrite the stored weapons. Per-mob counters such as ammo,
 * charges, RAM, cooldowns and a running upload live only in the in-memory STATE map. st creates
 * them lazily and drops clears them. tick recharges those counters, swaps weapons by range and
 * runs grenades and hacks. fireGun and consumeLauncher are public and not called from tick, and
 * applyHackFrom resolves a finished hack for any caster.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.gear.GrenadeItem;
import jp.valrotix.sandevistan.gear.GrenadeType;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.gear.SasquatchHammerItem;
import jp.valrotix.sandevistan.gear.ThrownGrenade;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.hack.HackRegistry;
import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gear for cyberpsychos made from players: the weapons and grenades taken from the player's
 * hotbar, plus the quickhacks of the player's cyberdeck.
 *
 * Guns keep a magazine and reload, grenades and the launcher recharge over time, and
 * quickhacks pay from a RAM pool that regenerates once a second.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class PsychoArsenal {

    private PsychoArsenal() {}

    /**
     * Keys in the mob's persistent data, all written by inherit: ARSENAL holds saved item stacks,
     * HACKS and GRENADES hold strings, and RAM_MAX holds an int.
     */
    static final String ARSENAL = "sandevistan.psycho_arsenal";
    static final String HACKS = "sandevistan.psycho_hacks";
    static final String RAM_MAX = "sandevistan.psycho_ram_max";
    static final String GRENADES = "sandevistan.psycho_grenades";

    /**
     * Runtime counters for one cyberpsycho, with times in game ticks compared against
     * level.getGameTime(). A value of -1 in nekoAmmo, grenades or launcher means not yet set up,
     * and a chargeStart of 0 means no Nekomata charge is under way. uploadDef is non-null only
     * while an upload runs, and uploadCls, uploadTarget (an entity id) and uploadEnd describe that
     * upload. cooldowns maps a hack id to the tick it can be used again.
     */
    static final class St {
        GunLogic.Spec spec;
        int ammo;
        int nekoAmmo = -1;
        long chargeStart;
        long nextShot;
        long reloadUntil;
        float grenades = -1, launcher = -1;
        long nextGrenade;
        float ram;
        long nextHack;
        HackDef uploadDef;
        int uploadCls;
        int uploadTarget;
        long uploadEnd;
        final Map<String, Long> cooldowns = new HashMap<>();
    }

    /**
     * Keyed by entity UUID and held only in memory, so a new entry starts with full charges and
     * RAM at the cap; drops removes a mob's entry.
     */
    private static final Map<UUID, St> STATE = new HashMap<>();

    /**
     * Creates the entry on first use, with every field at its declared default.
     */
    static St st(Mob m) {
        return STATE.computeIfAbsent(m.getUUID(), id -> new St());
    }

    // ====================================================== inheritance ============

    /**
     * Move the player's hotbar guns, one melee weapon and grenades onto the cyberpsycho, and
     * copy the cyberdeck programs and RAM.
     */
    public static void inherit(ServerPlayer player, CyberpsychoEntity corpse) {
        // equipped gear always drops on death
        for (EquipmentSlot s : EquipmentSlot.values()) {
            // A drop chance of 2 is above any roll in [0, 1), so every item the body already wears
            // or holds is marked to drop.
            if (!corpse.getItemBySlot(s).isEmpty()) corpse.setDropChance(s, 2f);
        }

        ListTag weapons = new ListTag();
        ListTag grenades = new ListTag();
        // Starts from what the corpse already holds, so a held melee weapon stops a second one
        // being taken from the hotbar.
        boolean hasFirearm = isGun(corpse.getMainHandItem()) || isGun(corpse.getOffhandItem());
        boolean hasMelee = isMelee(corpse.getMainHandItem());

        // Walks hotbar slots 0 to 8 only; each taken stack is cleared from the player, so
        // afterwards it exists only on the mob.
        for (int i = 0; i < 9; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            boolean takeIt = false;
            if (s.getItem() instanceof GrenadeItem g) {
                // Each grenade stack adds one type name whatever its count, so two stacks of one
                // type double that type's odds in the random pick in tickGrenades.
                grenades.add(StringTag.valueOf(g.type.name()));
                player.getInventory().setItem(i, ItemStack.EMPTY);
            } else if (isGun(s) && arsenalCount(weapons, true) < 3) {
                takeIt = true; // guns only while fewer than three weapons are stored
                hasFirearm = true;
            } else if (isMelee(s) && !hasMelee) {
                takeIt = true;
                hasMelee = true;
            }
            if (takeIt) {
                // The stack is saved through the mob's registry access, and arsenal parses it back
                // the same way.
                weapons.add(s.save(corpse.registryAccess()));
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        CompoundTag pd = corpse.getPersistentData();
        pd.put(ARSENAL, weapons);
        pd.put(GRENADES, grenades);

        if (CyberdeckLogic.hasDeck(player)) {
            ListTag hacks = new ListTag();
            // Entries are copied as strings; tickHacks later splits each on ":" into an id and an
            // optional class number.
            for (String id : DeckState.get(player).hacks()) {
                if (id != null && !id.isEmpty()) hacks.add(StringTag.valueOf(id));
            }
            pd.put(HACKS, hacks);
            // Without a deck neither HACKS nor RAM_MAX is written, so tickHacks finds an empty
            // list and RAM stays at 0.
            pd.putInt(RAM_MAX, CyberdeckLogic.maxRam(player));
        }
        // the body's arm element is part of the loadout too
        String element = player.getPersistentData().getString("sandevistan.arm_element");
        if (!element.isEmpty()) pd.putString("sandevistan.arm_element", element);
    }

    /**
     * Counts the compound entries, which in inherit means every weapon stored so far.
     */
    private static int arsenalCount(ListTag list, boolean ignore) {
        int n = 0;
        for (Tag t : list) if (t instanceof CompoundTag) n++;
        return n;
    }

    /**
     * A gun is any stack GunLogic has a spec for, plus the Nekomata, which fireGun handles on its
     * own path.
     */
    static boolean isGun(ItemStack s) {
        return !s.isEmpty() && (GunLogic.spec(s) != null || s.getItem() instanceof NekomataItem);
    }

    /**
     * Items outside these classes are neither gun nor melee and are never taken from the hotbar.
     */
    static boolean isMelee(ItemStack s) {
        if (s.isEmpty()) return false;
        Item it = s.getItem();
        return it instanceof SwordItem || it instanceof MeleeWeaponItem
                || it instanceof SasquatchHammerItem || it instanceof AxeItem
                || it instanceof MaceItem || it instanceof ThrowingKnifeItem
                || it instanceof TridentItem;
    }

    /**
     * Stacks that fail to parse are left out, so the list can be shorter than the stored tag. The
     * list is a fresh copy, and changes reach the mob only through setArsenal.
     */
    static List<ItemStack> arsenal(Mob m) {
        List<ItemStack> out = new ArrayList<>();
        ListTag list = m.getPersistentData().getList(ARSENAL, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack.parse(m.registryAccess(), list.getCompound(i)).ifPresent(out::add);
        }
        return out;
    }

    /**
     * Empty stacks are skipped, so holstering to a bare hand never stores an empty entry.
     */
    static void setArsenal(Mob m, List<ItemStack> list) {
        ListTag tag = new ListTag();
        for (ItemStack s : list) if (!s.isEmpty()) tag.add(s.save(m.registryAccess()));
        m.getPersistentData().put(ARSENAL, tag);
    }

    // ====================================================== runtime ================

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity psy)) return;
        if (!(psy.level() instanceof ServerLevel level)) return;
        // Only player-derived cyberpsychos that are alive on the server run this loop.
        if (!psy.isPlayerCyberpsycho() || !psy.isAlive()) return;

        St st = st(psy);
        long now = level.getGameTime();
        // gorilla-arm bodies hit with a base attack damage of 100, re-applied every two seconds
        if (psy.tickCount % 40 == 1) {
            // Runs on ticks 1, 41, 81 and so on, and the base value is written only when it
            // differs from 100.
            boolean heavy = PsychoSource.has(psy, CyberwareData.Type.GORILLA_ARMS)
                    || PsychoSource.has(psy, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                    || PsychoSource.has(psy, CyberwareData.Type.TOXIC_GORILLA_ARMS);
            AttributeInstance atk = psy.getAttribute(Attributes.ATTACK_DAMAGE);
            if (heavy && atk != null && atk.getBaseValue() != 100.0) atk.setBaseValue(100.0);
        }
        // The -1 default marks a fresh entry: both charges start full at 2, and RAM starts at the
        // cap, which is 0 when RAM_MAX is absent.
        if (st.grenades < 0) { st.grenades = 2f; st.launcher = 2f;
                               st.ram = psy.getPersistentData().getInt(RAM_MAX); }
        // recharge: one grenade every 30 seconds, one launcher charge every 12 seconds
        st.grenades = Math.min(2f, st.grenades + 0.0016666667f);
        st.launcher = Math.min(2f, st.launcher + 0.004166667f);
        // RAM gains 1 on ticks where game time is a multiple of 20, so once a second, up to a cap
        // read fresh each time.
        if (now % 20 == 0) {
            st.ram = Math.min(psy.getPersistentData().getInt(RAM_MAX), st.ram + 1f);
        }

        LivingEntity target = psy.getTarget();
        // Losing the target cancels any upload, and the RAM already paid for it is not returned.
        if (target == null || !target.isAlive()) {
            if (st.uploadDef != null) st.uploadDef = null;
            return;
        }
        // Weapon choice runs every 10 ticks, not on every tick.
        if (psy.tickCount % 10 == 0) {
            switchWeapon(psy, target);
        }
        // Recharging above runs even without a target, but grenades and hacks start only against a
        // live one.
        tickGrenades(psy, level, st, target, now);
        tickHacks(psy, level, st, target, now);
    }

    /** Cyberware that lets the body fight without a held weapon. */
    private static boolean barehandCyberware(CyberpsychoEntity psy) {
        // switchWeapon empties the main hand only when one of these arm types is present.
        return PsychoSource.has(psy, CyberwareData.Type.MANTIS_BLADES)
                || PsychoSource.has(psy, CyberwareData.Type.MONOWIRE)
                || PsychoSource.has(psy, CyberwareData.Type.GORILLA_ARMS)
                || PsychoSource.has(psy, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || PsychoSource.has(psy, CyberwareData.Type.TOXIC_GORILLA_ARMS);
    }

    /**
     * At 6 blocks or more a held non-gun is traded for the first stored gun. Under 4 blocks a held
     * gun is traded for the first stored melee weapon, or for an empty hand when the body has arm
     * cyberware. Between 4 and 6 blocks nothing changes, which keeps the mob from swapping back
     * and forth around one distance.
     */
    static void switchWeapon(CyberpsychoEntity psy, LivingEntity target) {
        double d = psy.distanceTo(target);
        ItemStack cur = psy.getMainHandItem();
        List<ItemStack> arsenal = arsenal(psy);
        ItemStack pick = null;
        if (d >= 6 && !isGun(cur)) {
            for (ItemStack s : arsenal) if (isGun(s)) { pick = s; break; }
        } else if (d < 4 && isGun(cur)) {
            for (ItemStack s : arsenal) if (isMelee(s)) { pick = s; break; }
            if (pick == null && barehandCyberware(psy)) pick = ItemStack.EMPTY;
        }
        if (pick == null) return;
        // The picked stack came from this list, so it leaves storage, and the stack that was held
        // takes its place, so no stack is lost or duplicated.
        arsenal.remove(pick);
        if (!cur.isEmpty()) arsenal.add(cur);
        psy.setItemSlot(EquipmentSlot.MAINHAND, pick);
        // Drop chance is set per slot, so it is set again here to make the new main-hand item drop
        // like the rest.
        psy.setDropChance(EquipmentSlot.MAINHAND, 2f);
        setArsenal(psy, arsenal);
        st(psy).nextShot = psy.level().getGameTime() + 8; // short delay after switching
        psy.level().playSound(null, psy.getX(), psy.getY(), psy.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 0.6f, 1.2f);
    }

    // ====================================================== angry gunplay ==========

    /** Shoot with the gun actually held, main hand first. */
    public static void fireGun(CyberpsychoEntity psy, LivingEntity target) {
        if (!(psy.level() instanceof ServerLevel level)) return;
        St st = st(psy);
        long now = level.getGameTime();
        // The main hand is used when it holds a gun with a spec or a Nekomata. Otherwise the off
        // hand is used, and if that holds no gun the spec lookup below is null and nothing fires.
        ItemStack held = GunLogic.spec(psy.getMainHandItem()) != null || psy.getMainHandItem().getItem() instanceof NekomataItem
                ? psy.getMainHandItem() : psy.getOffhandItem();
        // This compares references, so hand is MAIN_HAND exactly when the main-hand stack object
        // was chosen.
        InteractionHand hand = held == psy.getMainHandItem() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;

        // wait out the shot delay and any reload
        if (now < st.nextShot || now < st.reloadUntil) return;

        if (held.getItem() instanceof NekomataItem) {
            fireNekomata(psy, level, st, target, now, hand);
            return;
        }
        GunLogic.Spec spec = GunLogic.spec(held);
        if (spec == null) return;
        // A gun with a different spec starts with a full magazine, so swapping guns also refills
        // them.
        if (st.spec != spec) { st.spec = spec; st.ammo = spec.magazine; }
        // An empty magazine refills at once but blocks firing until reloadTicks pass. For example,
        // with a 40-tick reload at tick 1000, the next shot can come at tick 1040.
        if (st.ammo <= 0) {
            st.ammo = spec.magazine;
            st.reloadUntil = now + spec.reloadTicks;
            level.playSound(null, psy.getX(), psy.getY(), psy.getZ(),
                    GunSounds.MAG_OUT, SoundSource.HOSTILE, 0.9f, 1f);
            return;
        }
        shoot(psy, level, st, spec, target, hand);
        // The interval is rounded to whole ticks with a floor of 1: an interval of 2.4 gives a
        // shot every 2 ticks, and 0.3 gives one every tick.
        st.nextShot = now + Math.max(1, Math.round(spec.intervalFor(false)));
    }

    private static void shoot(CyberpsychoEntity psy, ServerLevel level, St st, GunLogic.Spec spec,
                              LivingEntity target, InteractionHand hand) {
        // One call spends up to spec.burst() rounds, or fewer if the magazine holds less; pellet
        // guns take ammo the same way even though their damage is counted per pellet.
        int burst = Math.min(st.ammo, spec.burst());
        st.ammo -= burst;
        double d = psy.distanceTo(target);
        Vec3 eye = psy.getEyePosition();
        DustParticleOptions streak = new DustParticleOptions(new Vector3f(1f, 0.75f, 0.35f), 0.5f);

        psy.swing(hand);
        level.playSound(null, psy.getX(), psy.getEyeY(), psy.getZ(), spec.sound,
                SoundSource.HOSTILE, 1.3f, spec.pitch());

        DamageSource src = spec.electric ? psy.damageSources().lightningBolt()
                : psy.damageSources().mobAttack(psy);
        // Full damage up to 8 blocks, then less in a straight line: 1 - 12/30 = 0.6 at 20 blocks,
        // reaching the 0.25 floor at 30.5 blocks.
        float falloff = (float) Math.max(0.25, Math.min(1.0, 1.0 - (d - 8.0) / 30.0));

        if (spec.pellets() > 1) {
            // The share of pellets that land shrinks with distance. For example, 8 pellets at 6
            // blocks give 8 × (1.3 - 0.5) = 6.4, rounded to 6, each worth 19 to 23 before falloff;
            // past 14.4 blocks the factor stays at 0.1.
            int hits = (int) Math.round(spec.pellets() * Math.max(0.1, Math.min(1.0, 1.3 - d / 12.0)));
            float pool = 0;
            for (int i = 0; i < hits; i++) pool += (19f + psy.getRandom().nextFloat() * 4f) * falloff;
            // One tracer is drawn for the whole volley, and the pooled damage lands as a single
            // hit.
            tracer(level, eye, target.getBoundingBox().getCenter(), streak);
            if (pool > 0) {
                // Clearing invulnerableTime lets the pooled hit land even right after other
                // damage.
                target.invulnerableTime = 0;
                EnemyGunHit.hurt(target, src, pool);
            }
        } else {
            for (int i = 0; i < burst; i++) {
                // Per-round hit chance is 0.9 for smart guns. Other guns use 0.85 minus 0.02 per
                // block with a floor of 0.25, e.g. 0.65 at 10 blocks, or 0.5 if the target is
                // sprinting.
                double chance = spec.smart ? 0.9 : Math.max(0.25, 0.85 - d * 0.02);
                if (target.isSprinting()) chance -= spec.smart ? 0 : 0.15;
                boolean hit = psy.getRandom().nextDouble() < chance;
                // Only hits roll for a headshot, which aims the tracer at the eyes and multiplies
                // damage by spec.headshot; misses scatter the tracer around the head.
                boolean head = hit && psy.getRandom().nextFloat() < (spec.smart ? 0.35f : 0.2f);
                tracer(level, eye, hit
                                ? (head ? target.getEyePosition() : target.getBoundingBox().getCenter())
                                : target.getEyePosition()
                                .add((psy.getRandom().nextDouble() - 0.5) * 2.2, (psy.getRandom().nextDouble() - 0.5) * 1.6,
                                        (psy.getRandom().nextDouble() - 0.5) * 2.2), streak);
                if (!hit) continue;
                target.invulnerableTime = 0; // let rapid bursts count
                // The stun and bleed rolls below happen only when EnemyGunHit.hurt returns true.
                if (EnemyGunHit.hurt(target, src, spec.damage * (head ? spec.headshot : 1f))) {
                    if (spec.electric && psy.getRandom().nextFloat() < 0.35f) {
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 2), psy);
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                target.getX(), target.getY() + 1, target.getZ(), 12, 0.3, 0.4, 0.3, 0.25);
                    }
                    if (spec.dismember && psy.getRandom().nextFloat() < 0.12f) {
                        target.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 160, 1), psy);
                    }
                }
            }
        }
        // muzzle flash just in front of the eyes
        level.sendParticles(ParticleTypes.FLASH, eye.x + psy.getLookAngle().x, eye.y - 0.2,
                eye.z + psy.getLookAngle().z, 1, 0, 0, 0, 0);
    }

    private static void fireNekomata(CyberpsychoEntity psy, ServerLevel level, St st,
                                     LivingEntity target, long now, InteractionHand hand) {
        // charge for 25 ticks, then fire; four shots per magazine, kept on the shooter's state
        if (st.spec != null || st.nekoAmmo < 0) { st.spec = null; st.nekoAmmo = NekomataItem.MAGAZINE; }
        // The refill is immediate but blocks fireGun until RELOAD_TICKS pass. Because any regular
        // gun sets st.spec, the line above also refills the Nekomata when it is picked up again.
        if (st.nekoAmmo <= 0) { st.nekoAmmo = NekomataItem.MAGAZINE; st.reloadUntil = now + NekomataLogic.RELOAD_TICKS; return; }
        // The first allowed call only starts the charge. Later calls return until CHARGE_TICKS
        // have passed since chargeStart.
        if (st.chargeStart <= 0) {
            st.chargeStart = now;
            level.playSound(null, psy.getX(), psy.getY(), psy.getZ(),
                    GunSounds.NEKOMATA_CHARGE, SoundSource.HOSTILE, 1f, 0.6f);
            return;
        }
        if (now - st.chargeStart < NekomataLogic.CHARGE_TICKS) return;
        // Resetting chargeStart means every shot needs a fresh charge, and nextShot adds 20 more
        // ticks before that charge can start.
        st.chargeStart = 0;
        st.nekoAmmo--;
        st.nextShot = now + 20;
        psy.swing(hand);
        tracer(level, psy.getEyePosition(), target.getBoundingBox().getCenter(),
                new DustParticleOptions(new Vector3f(0.35f, 0.6f, 1f), 0.9f));
        level.playSound(null, psy.getX(), psy.getY(), psy.getZ(),
                GunSounds.NEKOMATA_FIRE, SoundSource.HOSTILE, 1.4f, 1f);
        target.invulnerableTime = 0;
        // Each shot deals NekomataLogic.MAX_DAMAGE whatever the distance.
        EnemyGunHit.hurt(target, psy.damageSources().mobAttack(psy), NekomataLogic.MAX_DAMAGE);
    }

    /**
     * Places one dust particle every 0.8 blocks, starting 0.8 blocks out and stopping before the
     * end point, so a path shorter than 0.8 blocks draws nothing.
     */
    private static void tracer(ServerLevel level, Vec3 from, Vec3 to, DustParticleOptions dust) {
        double dist = from.distanceTo(to);
        Vec3 step = to.subtract(from).normalize();
        for (double p = 0.8; p < dist; p += 0.8) {
            Vec3 at = from.add(step.scale(p));
            level.sendParticles(dust, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    // ====================================================== grenades ===============

    /** Spend one launcher charge if one is ready. */
    public static boolean consumeLauncher(CyberpsychoEntity psy) {
        St st = st(psy);
        // Set up here too because this may run before tick has created the charges.
        if (st.launcher < 0) st.launcher = 2f;
        // Partial recharge is kept. For example, at 1.5 this returns true and leaves 0.5, and the
        // next success needs another 120 ticks.
        if (st.launcher < 1f) return false;
        st.launcher -= 1f;
        return true;
    }

    private static void tickGrenades(CyberpsychoEntity psy, ServerLevel level, St st,
                                     LivingEntity target, long now) {
        ListTag list = psy.getPersistentData().getList(GRENADES, Tag.TAG_STRING);
        // Needs a stored grenade type and one full charge; the 80-tick gap set below also spaces
        // out two throws from a full stock of 2.
        if (list.isEmpty() || st.grenades < 1f) return;
        if (now < st.nextGrenade) return;
        double d = psy.distanceTo(target);
        // Throws only at targets between 5 and 18 blocks away with a clear line of sight.
        if (d < 5 || d > 18 || !psy.hasLineOfSight(target)) return;

        GrenadeType type;
        try {
            // A random stored entry picks the type, and a name that is not a GrenadeType constant
            // falls back to FRAG.
            type = GrenadeType.valueOf(list.getString(psy.getRandom().nextInt(list.size())));
        } catch (IllegalArgumentException e) {
            type = GrenadeType.FRAG;
        }
        st.grenades -= 1f;
        st.nextGrenade = now + 80;

        ThrownGrenade nade = new ThrownGrenade(level, psy, type);
        nade.setItem(new ItemStack(PerkContent.grenade(type)));
        nade.setPos(psy.getX(), psy.getEyeY() - 0.1, psy.getZ());
        Vec3 flight = target.position().subtract(nade.position());
        double horizontal = Math.sqrt(flight.x * flight.x + flight.z * flight.z);
        // Aims at the target's position, lifted by a quarter of the horizontal distance for an
        // arc. Speed grows 0.05 per block from 0.5, so 10 blocks gives 1.0 and 18 blocks reaches
        // the 1.4 cap, with 3 as the spread.
        nade.shoot(flight.x, flight.y + horizontal * 0.25, flight.z,
                (float) Math.min(1.4, 0.5 + horizontal * 0.05), 3f);
        level.addFreshEntity(nade);
        psy.swing(InteractionHand.OFF_HAND);
        level.playSound(null, psy.getX(), psy.getY(), psy.getZ(),
                SoundEvents.SNOWBALL_THROW, SoundSource.HOSTILE, 0.8f, 0.6f);
    }

    // ====================================================== hacks ==================

    /** Hack effects a cyberpsycho can resolve against an entity. */
    static boolean supported(String effect) {
        // Lists the same 20 effects that applyHackFrom's switch handles; tickHacks skips any
        // program whose effect is not here.
        return switch (effect) {
            case "ping", "sonic_shock", "blackout", "blind", "cripple", "weapon_glitch",
                    "malfunction", "mind_lock", "gravity", "short_circuit", "overheat",
                    "contagion", "synapse", "acid", "cryo", "suicide", "collapse",
                    "psychosis", "detonate", "meltdown" -> true;
            default -> false;
        };
    }

    private static void tickHacks(CyberpsychoEntity psy, ServerLevel level, St st,
                                  LivingEntity target, long now) {
        ListTag list = psy.getPersistentData().getList(HACKS, Tag.TAG_STRING);
        if (list.isEmpty()) return;

        // an upload in progress
        if (st.uploadDef != null) {
            // The upload lasts only while the target keeps the same entity id and stays within the
            // hack's range plus 4 blocks; otherwise it is dropped with no RAM refund.
            boolean sameTarget = target.getId() == st.uploadTarget
                    && psy.distanceTo(target) <= st.uploadDef.range() + 4;
            if (!sameTarget) {
                st.uploadDef = null;
            } else if (now >= st.uploadEnd) {
                HackDef def = st.uploadDef;
                st.uploadDef = null;
                // The cooldown starts when the hack lands and lasts at least 60 ticks, even if the
                // definition asks for less.
                st.cooldowns.put(def.id(), now + Math.max(60, def.cooldownTicks()));
                applyHack(psy, level, def, st.uploadCls, target);
            } else if (now % 4 == 0) {
                tracer(level, psy.getEyePosition(), target.getEyePosition(),
                        new DustParticleOptions(new Vector3f(0.2f, 1f, 0.6f), 0.6f));
            }
            return;
        }

        if (now < st.nextHack) return;
        // hacking needs a clear sightline or Kiroshi optics
        if (!psy.hasLineOfSight(target) && !PsychoSource.has(psy, CyberwareData.Type.KIROSHI)) return;
        // This is set before any program is tried, so a pass that finds nothing usable still waits
        // 2 seconds.
        st.nextHack = now + 40;

        // try the stored programs in random order and start uploading the first usable one
        List<String> shuffled = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) shuffled.add(list.getString(i));
        Collections.shuffle(shuffled, new Random(psy.getRandom().nextLong()));
        for (String entry : shuffled) {
            String[] parts = entry.split(":");
            HackDef def = HackRegistry.get(parts[0]);
            // An entry with no ":" part uses class 0 before clampClass.
            int cls = HackDef.clampClass(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            // Skips unknown ids, programs that don't target entities, unsupported effects,
            // programs on cooldown, targets out of range and programs the current RAM can't pay
            // for; the first one that passes starts uploading.
            if (def == null || !def.targetsEntity() || !supported(def.effect())) continue;
            if (st.cooldowns.getOrDefault(def.id(), 0L) > now) continue;
            if (psy.distanceTo(target) > def.range()) continue;
            if (st.ram < def.ramCost(cls)) continue;

            // RAM is paid when the upload starts, not when it lands.
            st.ram -= def.ramCost(cls);
            st.uploadDef = def;
            st.uploadCls = cls;
            st.uploadTarget = target.getId();
            st.uploadEnd = now + def.uploadTicks(cls);
            // A player target gets a red action-bar warning that names the caster and the hack.
            if (target instanceof Player p) {
                p.displayClientMessage(Component.translatable("message.sandevistan.psycho_hack_incoming",
                                psy.getDisplayName(), Component.translatable("quickhack.sandevistan." + def.id()))
                        .withStyle(ChatFormatting.RED), true);
            }
            level.playSound(null, psy.getX(), psy.getY(), psy.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 1f, 1.8f);
            return;
        }
    }

    /** Entity types that the suicide hack treats like bosses. */
    private static boolean psychoSuicideBoss(LivingEntity target) {
        // Matched by registry id string; these count as bosses for suicide only.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
        return id.equals("sandevistan:maxtac_operator")
                || id.equals("sandevistan:max_tac")
                || id.equals("sandevistan:cyber_skeleton");
    }

    /** Resolve a hack against its mark with indirect magic damage from the cyberpsycho. */
    public static void applyHack(CyberpsychoEntity psy, ServerLevel level, HackDef def,
                                 int cls, LivingEntity target) {
        // The mob is both the direct and the causing entity of the indirect magic damage.
        applyHack(psy, level, def, cls, target, psy.damageSources().indirectMagic(psy, psy));
    }

    /** Resolve a hack against its mark with the given damage source. */
    public static void applyHack(CyberpsychoEntity psy, ServerLevel level, HackDef def,
                                 int cls, LivingEntity target, DamageSource source) {
        applyHackFrom(psy, level, def, cls, target, source);
    }

    /**
     * The shared resolver for any caster. {@code source} is used for all damage the hack deals.
     */
    public static void applyHackFrom(LivingEntity caster, ServerLevel level, HackDef def,
                                     int cls, LivingEntity target, DamageSource source) {
        // Duration and damage come from the definition at the given class, and each effect uses
        // only some of them. An effect not matched below applies nothing but still plays the
        // sparks and sound at the end.
        int dur = def.durationTicks(cls);
        float dmg = (float) def.damage(cls);
        boolean player = target instanceof Player;
        switch (def.effect()) {
            case "ping" -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, dur, 0), caster);
            case "sonic_shock" -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, 0), caster);
            case "blackout", "blind" -> target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, dur, 0), caster);
            case "cripple" -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, 5), caster);
            case "weapon_glitch" -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur, 2), caster);
            case "malfunction", "mind_lock" -> {
                // Mobs have their AI switched off through HackLogic. Any other target, players
                // included, gets strong slowness capped at 80 ticks plus mining fatigue for the
                // full duration.
                if (target instanceof Mob mob) {
                    HackLogic.disableAi(level, mob, dur);
                } else {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Math.min(dur, 80), 6), caster);
                    target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, dur, 2), caster);
                }
            }
            // Levitation is capped at 60 ticks whatever the duration.
            case "gravity" -> target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, Math.min(dur, 60), 0), caster);
            // double damage against mechanical targets
            case "short_circuit" -> target.hurt(source, PerkEffects.mechanical(target) ? dmg * 2f : dmg);
            // This sets fire ticks to the duration, replacing whatever burn was already running.
            case "overheat" -> target.setRemainingFireTicks(dur);
            case "contagion" -> {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, dur, 0), caster);
                // Entities within 4 blocks of the target's box, other than the target and the
                // caster, get poison for half the duration.
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(4), e -> e != target && e != caster && e.isAlive())) {
                    near.addEffect(new MobEffectInstance(MobEffects.POISON, dur / 2, 0), caster);
                }
            }
            // ramps with missing health
            case "synapse" -> target.hurt(source, dmg
                    * (1f + 2f * (1f - target.getHealth() / Math.max(1f, target.getMaxHealth()))));
            // Weakness III for the full duration and poison II for half of it, plus direct damage.
            case "acid" -> {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur, 2), caster);
                target.addEffect(new MobEffectInstance(MobEffects.POISON, dur / 2, 1), caster);
                target.hurt(source, dmg);
            }
            // slow and freeze, then damage
            case "cryo" -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, 3), caster);
                // Frozen ticks are set equal to the duration.
                target.setTicksFrozen(dur);
                target.hurt(source, dmg);
            }
            // Ordinary mobs die on the spot; players and bosses lose a tenth of their max health,
            // or die if they have no more than that left.
            case "suicide" -> {
                if (!player && !HackEffects.isBoss(target) && !psychoSuicideBoss(target)) {
                    target.invulnerableTime = 0;
                    target.hurt(source, 1E16F);
                } else {
                    // With 20 max health the chunk is 2. At 10 health the 0.01 hit registers
                    // damage from the source, then health drops from about 9.99 to about 7.99; at
                    // 2 or less the huge hit is used instead. The 0.01 floor keeps the direct set
                    // from reaching zero.
                    float chunk = target.getMaxHealth() * 0.1f;
                    target.invulnerableTime = 0;
                    if (target.getHealth() > chunk) {
                        target.hurt(source, 0.01f);
                        target.setHealth(Math.max(0.01f, target.getHealth() - chunk));
                    } else {
                        target.hurt(source, 1E16F);
                    }
                }
            }
            // players lose 35% of max health, bosses 6%, everything else dies
            case "collapse" -> {
                // Boss status here comes from HackEffects.isBoss only; psychoSuicideBoss is not
                // checked.
                target.invulnerableTime = 0;
                if (player) target.hurt(source, target.getMaxHealth() * 0.35f);
                else if (HackEffects.isBoss(target)) target.hurt(source, target.getMaxHealth() * 0.06f);
                else target.hurt(source, 1E08F);
            }
            // nausea and darkness, plus 15% of max health
            case "psychosis" -> {
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, dur, 0), caster);
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, dur, 0), caster);
                // This passes 3 for a target with 20 max health.
                target.hurt(source, target.getMaxHealth() * 0.15f);
            }
            // explosion at the target without block damage, then the hack damage
            case "detonate" -> {
                // Power 2.5, centred on the target, with ExplosionInteraction.NONE so no blocks
                // break, and the caster as the source entity.
                level.explode(caster, target.getX(), target.getY(), target.getZ(), 2.5f,
                        Level.ExplosionInteraction.NONE);
                target.hurt(source, dmg);
            }
            // hits everything alive around the mark, the mark included
            case "meltdown" -> {
                // Everything alive within 6 blocks of the target's box except the caster takes the
                // full hack damage.
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(6), e -> e != caster && e.isAlive())) {
                    near.hurt(source, dmg);
                }
            }
        }
        // Sparks and sound play after every effect, including unmatched ones.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1, target.getZ(),
                30, 0.4, 0.6, 0.4, 0.3);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1f, 1.6f);
    }

    // ====================================================== loot ===================

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity psy) || !psy.isPlayerCyberpsycho()) return;
        // Each stored weapon drops half a block above the body; the held weapon is not in storage
        // and drops through its equipment drop chance instead.
        for (ItemStack s : arsenal(psy)) {
            event.getDrops().add(new ItemEntity(psy.level(), psy.getX(), psy.getY() + 0.5, psy.getZ(), s));
        }
        // With the key and the runtime entry cleared, the stored weapons are handed out once and
        // the mob's counters are discarded.
        psy.getPersistentData().remove(ARSENAL);
        STATE.remove(psy.getUUID());
    }
}
