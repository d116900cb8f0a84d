/*
 * Turns a CyberpsychoEntity into one of a fixed roster of named bosses and runs its fight every
 * server tick. apply writes the roster id into the entity's persistent data and sets its stats and
 * gear. of reads that id back, and every event handler here ignores entities that lack it. The
 * tick handler keeps a per-entity state compound under the same key: it counts down a shared "Cd"
 * cooldown, runs the routine for the psycho's Style, adds the Trait routines on top, and then
 * stores the state again. Incoming damage is changed by traits, a UUID-keyed boss bar map is
 * refreshed during entity ticks and pruned on server ticks, and death drops the loot and removes
 * the bar.
 */
package jp.valrotix.sandevistan.psycho;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.EnemyGunHit;
import jp.valrotix.sandevistan.GunRegistry;
import jp.valrotix.sandevistan.GunSounds;
import jp.valrotix.sandevistan.MonowireLogic;
import jp.valrotix.sandevistan.ProjectileLauncherFireChargeEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.SelfIce;
import jp.valrotix.sandevistan.norris.JamesNorrisEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Named psychos: unique cyberpsychos with their own signature weapon,
 * health / resistances and a specific behaviour pattern.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class NamedPsychos {

    /**
     * Key of the persistent-data compound. It holds the roster "Id" written by apply, plus every
     * counter the behaviour routines keep between ticks ("Cd", "Burst", "Aim", "Seen", "GX" and so
     * on), so the whole fight state lives in one tag.
     */
    public static final String TAG = "sandevistan.named_psycho";

    /** Combat style — picks the weapon-behaviour routine in the tick. */
    public enum Style { BLADE, PISTOL, SHOTGUN, RIFLE, REVOLVER, SNIPER, BRAWLER, CLOAK, NETRUNNER, GRENADE, SPEED, TANK, KNIVES, FLAME, LAUNCHER, MONOWIRE, PACK }

    /** Extra trait layered ON TOP of a psycho's main style. */
    public enum Trait { SANDE, CAMO, ARMORED, HMG }

    /**
     * Roster entry: one constant per named psycho, carrying the base stats and gear that apply
     * installs and the loot that dropLoot spawns.
     */
    public enum Psycho {
        /**
         * Columns in order: id, style, max health, armour, movement speed, main-hand item id,
         * colour, loot item path under the sandevistan namespace, then optional traits. For
         * example, MATT_LIAW gets 150 health, 8 armour, speed 0.33, a sniper routine and the HMG
         * trait on top.
         */
        MATT_LIAW(        "matt_liaw",          Style.SNIPER,     150, 8,  0.33, "sandevistan:tsunami_nekomata", 0x2050A0, "tsunami_nekomata", Trait.HMG),
        /**
         * An empty weapon string makes apply clear the main hand instead of equipping an item.
         */
        NORRIS_JIGGWELL(  "norris_jiggwell",    Style.MONOWIRE,   160, 8,  0.34, "", 0xA020F0, "monowire"),
        RUSSELL_GRIN(     "russell_grin",       Style.BRAWLER,    240, 14, 0.31, "", 0x808080, "gorilla_arms"),
        LT_MOWER(         "lt_mower",           Style.CLOAK,      170, 10, 0.34, "", 0x4A5A30, "optical_camo", Trait.SANDE),
        GASTON_PHILLIPS(  "gaston_phillips",    Style.TANK,       260, 14, 0.30, "minecraft:mace", 0x1A3A80, "optical_camo", Trait.CAMO),
        ZARIA_HUGHES(     "zaria_hughes",       Style.BLADE,      160, 8,  0.36, "", 0xB01030, "mantis_blades", Trait.CAMO),
        YUSE_SHILT(       "yuse_shilt",         Style.RIFLE,      200, 14, 0.30, "sandevistan:aias", 0x505050, "aias"),
        NORBERT_GOODWIN(  "norbert_goodwin",    Style.SPEED,      150, 8,  0.42, "minecraft:diamond_sword", 0x40C0FF, "apogee_sandevistan", Trait.SANDE),
        ANTON_RABINOV(    "anton_rabinov",      Style.REVOLVER,   150, 8,  0.33, "sandevistan:overture", 0x303030, "overture"),
        DAO_HYUNH(        "dao_hyunh",          Style.KNIVES,     145, 6,  0.35, "sandevistan:stinger", 0x601060, "stinger"),
        CESAR_NAVARRO(    "cesar_navarro",      Style.NETRUNNER,  130, 6,  0.30, "", 0x30E0D0, "cyberware_circuit_board"),
        EDGAR_RIOS(       "edgar_rios",         Style.SHOTGUN,    230, 16, 0.27, "sandevistan:db2_testera", 0x7A4A20, "db2_testera", Trait.ARMORED),
        BART_MOSS(        "bart_moss",          Style.FLAME,      180, 10, 0.30, "minecraft:blaze_rod", 0xFF4010, "fireproof_coating"),
        GUY_FAWKES(       "guy_fawkes",         Style.BLADE,      180, 10, 0.35, "", 0x506020, "mantis_blades"),
        GIL_PEREZ(        "gil_perez",          Style.GRENADE,    170, 10, 0.30, "minecraft:tnt", 0xC08040, "rifle_ammo"),
        RUSS_ARTHUR(      "russ_arthur",        Style.PISTOL,     150, 8,  0.32, "sandevistan:lexington", 0xE0C040, "lexington"),
        MCDUFF(           "mcduff",             Style.PACK,       180, 10, 0.31, "minecraft:iron_axe", 0xFF4FD8, "maxdoc_mk5");

        /**
         * Translation-key suffix and persisted identifier. of matches stored tags against this
         * field, so renaming it orphans psychos that were already saved.
         */
        public final String id;
        public final Style style;
        final double health;
        final double armor;
        final double speed;
        final String weapon;
        final int color;
        /**
         * Path only: dropLoot joins it with the sandevistan namespace, and a path ending in "ammo"
         * raises the drop count to 32.
         */
        final String loot;
        /**
         * Empty set when no traits are given. Trait checks in tick and incoming are plain
         * contains() calls on it.
         */
        public final Set<Trait> traits;

        Psycho(String id, Style style, double health, double armor, double speed,
               String weapon, int color, String loot, Trait... traits) {
            // EnumSet.copyOf throws on an empty collection because it cannot infer the enum type,
            // so the no-trait case must go through noneOf.
            this.traits = traits.length == 0 ? EnumSet.noneOf(Trait.class) : EnumSet.copyOf(Arrays.asList(traits));
            this.id = id;
            this.style = style;
            this.health = health;
            this.armor = armor;
            this.speed = speed;
            this.weapon = weapon;
            this.color = color;
            this.loot = loot;
        }

        /**
         * Translation key "psycho.sandevistan.<id>". Used for the custom name tag and the boss bar
         * title.
         */
        public Component displayName() {
            return Component.translatable("psycho.sandevistan." + id);
        }

        /**
         * Translation key "psycho.sandevistan.<id>.job", built the same way as displayName.
         */
        public Component jobName() {
            return Component.translatable("psycho.sandevistan." + id + ".job");
        }
    }

    private NamedPsychos() {
    }

    /**
     * Resolves the roster entry from the stored tag by a linear scan over the constants. It
     * returns null both when the entity was never applied and when the stored id matches no
     * constant, and every handler treats null as "not a named psycho".
     */
    public static Psycho of(final LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(TAG)) {
            return null;
        }
        // A tag without an "Id" string reads as an empty string, which no constant uses, so the
        // scan falls through to null.
        String id = data.getCompound(TAG).getString("Id");
        for (Psycho psycho : Psycho.values()) {
            if (psycho.id.equals(id)) {
                return psycho;
            }
        }
        return null;
    }

    /**
     * Uniform pick: each of the constants has the same chance.
     */
    public static Psycho random(final RandomSource random) {
        Psycho[] all = Psycho.values();
        return all[random.nextInt(all.length)];
    }

    /**
     * Apply the identity, loadout and stats: any armour is stripped and the
     * signature weapon installed.
     */
    public static void apply(final CyberpsychoEntity cyber, final Psycho psycho) {
        // A new compound replaces any earlier state, so re-applying also resets every cooldown and
        // counter kept under TAG.
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", psycho.id);
        cyber.getPersistentData().put(TAG, tag);

        set(cyber, Attributes.MAX_HEALTH, psycho.health);
        set(cyber, Attributes.ARMOR, psycho.armor);
        set(cyber, Attributes.MOVEMENT_SPEED, psycho.speed);
        // Style-specific attribute overrides come after the common three, so they are not
        // overwritten.
        if (psycho.style == Style.TANK) {
            set(cyber, Attributes.KNOCKBACK_RESISTANCE, 1.0);
            set(cyber, Attributes.SCALE, 1.25); // tank reads as "the big one"
        }
        if (psycho.style == Style.BRAWLER) {
            set(cyber, Attributes.SCALE, 1.15); // the Grin is a wall
            set(cyber, Attributes.KNOCKBACK_RESISTANCE, 0.9);
        }
        // Max health is a base value change only, so current health is set explicitly; otherwise
        // the entity would keep its old health below or above the new cap.
        cyber.setHealth((float) psycho.health);
        cyber.setCustomName(psycho.displayName().copy().withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        cyber.setCustomNameVisible(true);
        // Keeps the named psycho from despawning naturally; cleanup still handles bars for
        // entities that unload.
        cyber.setPersistenceRequired();

        // Install the signature loadout cleanly: armour wiped, zero drops.
        cyber.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // All four armour slots are emptied here, and tick re-clears them every 40 ticks in case
        // something refills them later.
        cyber.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        cyber.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        cyber.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        if (!psycho.weapon.isEmpty()) {
            // An id that does not resolve gives AIR, and then the main hand is left as it was
            // rather than cleared.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(psycho.weapon));
            if (item != Items.AIR) {
                cyber.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
            }
        } else {
            cyber.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        // Zero drop chance on every slot, so the signature weapon never drops; rewards come only
        // from dropLoot.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            cyber.setDropChance(slot, 0f);
        }
        if (psycho.style == Style.TANK) {
            cyber.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1073741823, 0, false, false));
        }
    }

    /**
     * Sets only the base value, so modifiers already on the attribute still apply; an entity
     * without the attribute is skipped silently.
     */
    private static void set(final LivingEntity entity, final Holder<Attribute> attribute, final double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Builds a stack carrying the given colour in the dyed-colour data component, with the tooltip
     * flag off.
     */
    private static ItemStack dyed(final Item item, final int color) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color, false));
        return stack;
    }

    // ---- Behaviour ----

    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    /**
     * Per-entity server tick. It filters to live named psychos, does the armour upkeep, then runs
     * the style and trait routines against a valid target, and writes the state tag back last.
     */
    @SubscribeEvent
    public static void tick(final EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity cyber) || cyber.level().isClientSide || !cyber.isAlive()) {
            return;
        }
        Psycho psycho = of(cyber);
        if (psycho == null) {
            return;
        }
        ServerLevel level = (ServerLevel) cyber.level();

        // Named psychos wear no armour: clear any that shows up in the armour slots.
        if (cyber.tickCount % 40 == 3) {
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                if (!cyber.getItemBySlot(slot).isEmpty()) {
                    cyber.setItemSlot(slot, ItemStack.EMPTY);
                }
            }
        }

        // Knocked out → the whole psycho routine pauses.
        if (Knockout.knockedOut(cyber)) {
            // Returning here also skips bossBar, so a knocked-out psycho's bar keeps its last
            // progress until it recovers.
            return;
        }

        // Runs before the target check, so the bar stays visible and updated even while the psycho
        // has nothing to fight.
        bossBar(level, cyber, psycho);

        LivingEntity target = cyber.getTarget();
        // Creative and spectator players count as no target, so no attack routine fires at them.
        if (target == null || !target.isAlive()
                || (target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            // Without a valid target a cloaker stays invisible.
            if (psycho.style == Style.CLOAK) {
                // A 40-tick effect that is refreshed every tick, so it never lapses while there is
                // no target. The early return also skips the state write-back.
                cyber.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
            }
            return;
        }

        CompoundTag data = cyber.getPersistentData();
        // getCompound hands back a fresh tag when none is stored, so the state
        // is written back at the end.
        CompoundTag state = data.getCompound(TAG);
        // Counted down before the routines run, so a routine that just set "Cd" to 30 sees 29 on
        // the next tick. A cooldown of 1 with Sandevistan active lands at -1; every check treats
        // values at or below 0 as ready.
        int cd = state.getInt("Cd");
        // Cooldowns tick twice as fast while the psycho's own Sandevistan is active.
        if (cd > 0) state.putInt("Cd", cd - (cyber.isSandevistanActive() ? 2 : 1));

        // Straight-line distance and line of sight are measured once and shared by the style and
        // trait routines this tick.
        double dist = cyber.distanceTo(target);
        boolean los = cyber.hasLineOfSight(target);

        // Each style gets its own routine. burst is reused for three styles with different burst
        // size, delay, base cooldown, damage, accuracy, sound, tracer colour and maximum range.
        switch (psycho.style) {
            case BLADE -> blade(level, cyber, target, state, dist);
            // Pistol: 5 shots, 3 ticks apart, 3 damage, 0.88 base accuracy, used only between 3
            // and 28 blocks.
            case PISTOL -> burst(level, cyber, target, state, dist, los, 5, 3, 30, 3.0F, 0.88, GunSounds.LEXINGTON_FIRE, 0xFFD870, 28.0);
            case SHOTGUN -> shotgun(level, cyber, target, state, dist, los);
            case RIFLE -> burst(level, cyber, target, state, dist, los, 10, 3, 55, 3.2F, 0.80, GunSounds.AIAS_FIRE, 0xFFB840, 34.0);
            // Revolver: one 9-damage shot per trigger, so "Delay" matters only for the first shot.
            case REVOLVER -> burst(level, cyber, target, state, dist, los, 1, 1, 26, 9.0F, 0.92, GunSounds.OVERTURE_FIRE, 0xFFF4C0, 32.0);
            case SNIPER -> sniper(level, cyber, target, state, dist, los);
            case BRAWLER -> brawler(level, cyber, target, state, dist);
            case CLOAK -> {
                // The cloak updates "Seen" first. The slash below then sets it to 30, so the
                // psycho shows from the next tick whatever the cloak decided this tick.
                cloak(cyber, target, state);
                // Lt. Mower also slashes with a monowire at close range,
                // de-cloaking for the strike.
                if (psycho == Psycho.LT_MOWER && state.getInt("Cd") <= 0 && dist < 6.0) {
                    state.putInt("Cd", 35 + cyber.getRandom().nextInt(20));
                    state.putInt("Seen", 30); // de-cloak for the slash
                    cyber.removeEffect(MobEffects.INVISIBILITY);
                    int kind = cyber.getRandom().nextInt(3);
                    // Three slash kinds chosen uniformly; kind 2 deals 15 instead of 9. The 6.2
                    // argument matches the plain monowire style's value.
                    MonowireLogic.slash(cyber, kind, target, kind == 2 ? 15.0F : 9.0F, 6.2, cyber.damageSources().mobAttack(cyber));
                }
            }
            case NETRUNNER -> netrunner(level, cyber, target, state, dist, los);
            case GRENADE -> grenade(level, cyber, target, state, dist, los);
            case SPEED -> speed(level, cyber, target, state, dist);
            case TANK -> tank(level, cyber, target, state, dist);
            case KNIVES -> knives(level, cyber, target, state, dist, los);
            case FLAME -> flame(level, cyber, target, state, dist);
            case LAUNCHER -> launcher(level, cyber, target, state, dist, los);
            case MONOWIRE -> monowire(cyber, target, state, dist);
            case PACK -> pack(level, cyber, target, state);
        }

        // CAMO on a CLOAK psycho would run cloak twice and decrement "Seen" twice per tick, so it
        // is excluded.
        if (psycho.traits.contains(Trait.CAMO) && psycho.style != Style.CLOAK) {
            cloak(cyber, target, state);
        }
        // SPEED psychos already dash through speed(), so the SANDE dash is skipped for them.
        if (psycho.traits.contains(Trait.SANDE) && psycho.style != Style.SPEED) {
            sandeDash(level, cyber, target, state, dist);
        }
        if (psycho.traits.contains(Trait.HMG)) {
            hmg(level, cyber, target, state, dist, los);
        }
        // getCompound hands back a fresh tag when none is stored, so without this put every change
        // made this tick would be lost.
        data.put(TAG, state);
    }

    // ---- Trait routines (layered on top of the main style) ----

    /** Sandevistan trait: periodic dash toward a mid-range target. */
    private static void sandeDash(final ServerLevel level, final CyberpsychoEntity cyber,
                                  final LivingEntity target, final CompoundTag state, final double dist) {
        // Own cooldown key, decremented once per tick here and not sped up by Sandevistan like
        // "Cd". Example: set to 75, the next dash can come 75 ticks later at the earliest.
        int cd = state.getInt("SandeCd");
        if (cd > 0) {
            state.putInt("SandeCd", cd - 1);
            return;
        }
        // The dash only fires when the target is between 3.5 and 16 blocks away. Closer targets
        // are left to the style routine, and farther ones are out of reach.
        if (dist < 3.5 || dist > 16.0) {
            return;
        }
        state.putInt("SandeCd", 60 + cyber.getRandom().nextInt(40));
        // Unit vector including height difference; only its x and z are used, so a target far
        // above or below shortens the horizontal push.
        Vec3 dir = target.position().subtract(cyber.position()).normalize();
        cyber.setDeltaMovement(dir.x * 2.2, 0.2, dir.z * 2.2);
        // Flags the entity so the new velocity is sent to clients right away instead of waiting
        // for the normal movement sync.
        cyber.hurtMarked = true;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, cyber.getX(), cyber.getY() + 1.0, cyber.getZ(), 14, 0.3, 0.6, 0.3, 0.12);
        cyber.playSound(SoundEvents.BREEZE_JUMP, 1.0F, 1.6F);
    }

    /** HMG trait: a 16-shot suppression burst at a target in line of sight. */
    private static void hmg(final ServerLevel level, final CyberpsychoEntity cyber,
                            final LivingEntity target, final CompoundTag state, final double dist, final boolean los) {
        // "Hmg" holds the shots left. One shot fires on each even tickCount, so 16 shots spread
        // over about 32 ticks. While it is positive the cooldown below does not count down.
        int frames = state.getInt("Hmg");
        if (frames > 0) {
            if (cyber.tickCount % 2 == 0) {
                // 2.5 damage at 0.70 base accuracy. shoot rechecks line of sight per shot, so the
                // burst continues even after the target ducks behind cover.
                shoot(level, cyber, target, 2.5F, 0.70, GunSounds.AIAS_FIRE, 0xFFB040);
                state.putInt("Hmg", frames - 1);
            }
            return;
        }
        int cd = state.getInt("HmgCd");
        if (cd > 0) {
            state.putInt("HmgCd", cd - 1);
            return;
        }
        // The burst needs line of sight and a range strictly between 2 and 12 blocks.
        if (!los || dist >= 12.0 || dist <= 2.0) {
            return;
        }
        state.putInt("Hmg", 16);
        // The cooldown is set together with the burst but only starts counting down after the 16
        // shots are spent, so bursts start at least about 112 ticks apart.
        state.putInt("HmgCd", 80 + cyber.getRandom().nextInt(40));
        cyber.playSound(SoundEvents.PISTON_EXTEND, 1.0F, 0.6F); // deploy clamp
    }

    /**
     * Runs before damage is applied. SANDE can cancel the hit outright, and ARMORED rescales it by
     * damage type and by the angle it came from.
     */
    @SubscribeEvent
    public static void incoming(final LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity cyber) || cyber.level().isClientSide) {
            return;
        }
        Psycho psycho = of(cyber);
        if (psycho == null) {
            return;
        }
        DamageSource source = event.getSource();
        Vec3 origin = source.getSourcePosition();
        // Squared distance, so 16.0 means more than 4 blocks. A source with no position (for
        // example some environmental damage) never counts as far away.
        boolean farAway = origin != null && origin.distanceToSqr(cyber.position()) > 16.0;

        // Sandevistan trait: sidestep attacks coming from more than 4 blocks away.
        if (psycho.traits.contains(Trait.SANDE) && farAway && cyber.getRandom().nextFloat() < 0.4F) {
            // origin is non-null here because farAway is false whenever origin is null.
            Vec3 dir = origin.subtract(cyber.position()).normalize();
            // Lateral (perpendicular) dodge.
            double side = cyber.getRandom().nextBoolean() ? 1.0 : -1.0;
            // (x, z) rotated a quarter turn to (-z, x) gives a sideways push; side picks left or
            // right. For an attacker due north, dir ≈ (0, 0, -1) and the push is ±1.1 along x.
            cyber.setDeltaMovement(-dir.z * 1.1 * side, 0.2, dir.x * 1.1 * side);
            cyber.hurtMarked = true;
            ((ServerLevel) cyber.level()).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    cyber.getX(), cyber.getY() + 1.2, cyber.getZ(), 8, 0.3, 0.6, 0.3, 0.05);
            // Cancelling drops the whole hit. So a SANDE psycho takes no damage from 40% of ranged
            // hits that come from more than 4 blocks away.
            event.setCanceled(true);
            return;
        }

        // Armored trait: heavy frontal plating; magic and lightning tear through it.
        if (psycho.traits.contains(Trait.ARMORED)) {
            // These three damage types skip the facing test entirely and always deal 1.6 times
            // damage, for example 10 becomes 16.
            boolean piercing = source.is(DamageTypes.MAGIC) || source.is(DamageTypes.LIGHTNING_BOLT)
                    || source.is(DamageTypes.INDIRECT_MAGIC);
            if (piercing) {
                event.setAmount(event.getAmount() * 1.6F);
            } else if (origin != null) {
                // Frontal arc: compare the horizontal bearing of the hit with the facing.
                Vec3 look = cyber.getViewVector(1.0F);
                Vec3 toAttacker = origin.subtract(cyber.position());
                // Horizontal length of the attacker offset, used to turn the dot product below
                // into the cosine of the horizontal angle.
                double flat = Math.sqrt(toAttacker.x * toAttacker.x + toAttacker.z * toAttacker.z);
                // A source sitting on the psycho has no bearing; treat it as frontal.
                double facing = flat < 0.001 ? 1.0
                        : (toAttacker.x * look.x + toAttacker.z * look.z) / flat;
                if (facing > 0.2) {
                    event.setAmount(event.getAmount() * 0.25F);
                    ((ServerLevel) cyber.level()).sendParticles(ParticleTypes.CRIT,
                            cyber.getX(), cyber.getY() + 1.2, cyber.getZ(), 4, 0.3, 0.4, 0.3, 0.1);
                    cyber.playSound(SoundEvents.ANVIL_LAND, 0.4F, 1.8F);
                } else if (facing < -0.3) {
                    // Rear: +50% damage.
                    event.setAmount(event.getAmount() * 1.5F);
                    ((ServerLevel) cyber.level()).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            cyber.getX(), cyber.getY() + 1.3, cyber.getZ(), 12, 0.2, 0.3, 0.2, 0.1);
                }
            }
        }
    }

    /** Boss health bar so the encounter reads as "a named psycho". */
    private static void bossBar(final ServerLevel level, final CyberpsychoEntity cyber, final Psycho psycho) {
        // Every 10 ticks per entity, which caps the cost of the player scans below.
        if (cyber.tickCount % 10 != 0) {
            return;
        }
        // The bar title is fixed from displayName when the entry is first created.
        ServerBossEvent bar = BARS.computeIfAbsent(cyber.getUUID(),
                id -> new ServerBossEvent(psycho.displayName().copy(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
        // Fraction of max health, for example 90 of 180 shows a half-full bar.
        bar.setProgress(cyber.getHealth() / cyber.getMaxHealth());
        // Players who left this level or the server are taken off the bar.
        for (ServerPlayer viewer : bar.getPlayers().toArray(new ServerPlayer[0])) {
            if (viewer.isRemoved() || viewer.level() != level) {
                bar.removePlayer(viewer);
            }
        }
        // Only players in the psycho's level are checked; players elsewhere were already removed
        // by the loop above.
        for (ServerPlayer player : level.players()) {
            // Show the bar to players within 48 blocks.
            boolean near = player.distanceToSqr(cyber) < 48.0 * 48.0;
            if (near && !bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            } else if (!near && bar.getPlayers().contains(player)) {
                bar.removePlayer(player);
            }
        }
    }

    /**
     * Removes the bar entry and hides it from everyone. A UUID with no bar does nothing, so
     * calling it twice is harmless.
     */
    public static void dropBar(final UUID id) {
        ServerBossEvent bar = BARS.remove(id);
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }

    /** Periodically drop boss bars of psychos that despawned / unloaded. */
    @SubscribeEvent
    public static void cleanup(final ServerTickEvent.Post event) {
        // Runs every 40 server ticks and only while some bar exists.
        if (BARS.isEmpty() || event.getServer().getTickCount() % 40 != 0) {
            return;
        }
        // An entry survives if any level still holds a live entity with that UUID. Otherwise its
        // viewers are cleared and removeIf drops the entry; BARS.get still works inside the
        // predicate because removal happens after it returns true.
        BARS.keySet().removeIf(id -> {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                Entity entity = level.getEntity(id);
                if (entity != null && entity.isAlive()) {
                    return false;
                }
            }
            ServerBossEvent bar = BARS.get(id);
            if (bar != null) {
                bar.removeAllPlayers();
            }
            return true;
        });
    }

    /**
     * Approximate gun muzzle: 0.9 blocks ahead of the eyes along the look direction, 0.3 to the
     * right of the body yaw and 0.3 down. Yaw 0 faces +Z, so right is (-1, 0, 0) and the muzzle
     * shifts 0.3 toward -X.
     */
    private static Vec3 muzzle(final LivingEntity shooter) {
        float rad = shooter.yBodyRot * ((float) Math.PI / 180F);
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        return shooter.getEyePosition().add(shooter.getLookAngle().scale(0.9)).add(right.scale(0.30)).add(0, -0.30, 0);
    }

    private static void tracer(final ServerLevel level, final Vec3 from, final Vec3 to, final int color, final float size) {
        // Unpacks 0xRRGGBB into 0..1 float channels; size is the dust particle scale.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F), size);
        // About 1.5 particles per block with a floor of 4. Example: 10 blocks gives 15 dots, 2
        // blocks gives 3, which is raised to 4.
        int steps = Math.max(4, (int) (from.distanceTo(to) * 1.5));
        for (int i = 1; i <= steps; i++) {
            // Starts at i = 1, so no dot is drawn at the origin itself; the last dot sits exactly
            // on the end point.
            Vec3 point = from.lerp(to, (double) i / steps);
            level.sendParticles(dust, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }

    // ---- Firing: a hitscan whose accuracy falls off with range. A miss
    //      sends the tracer wide and never touches the target. ----

    private static void shoot(final ServerLevel level, final LivingEntity shooter, final LivingEntity target,
                              final float damage, final double baseAccuracy, final SoundEvent sound, final int color) {
        Vec3 from = muzzle(shooter);
        // Aims 0.35 below eye height, roughly at the upper torso.
        Vec3 aim = target.getEyePosition().add(0, -0.35, 0);
        double dist = from.distanceTo(aim);
        // Accuracy drops 0.018 per block with a floor of 0.20. Example: 0.88 at 20 blocks gives
        // 0.52; 0.80 at 40 blocks gives 0.08, which is raised to 0.20. The sniper's 1.20 gives a
        // certain hit within about 11 blocks.
        double hitChance = Math.max(0.20, baseAccuracy - dist * 0.018);
        // Line of sight is rechecked at the moment of the shot, so a target behind cover is always
        // missed no matter the roll.
        boolean hit = shooter.getRandom().nextDouble() < hitChance && shooter.hasLineOfSight(target);
        // A miss moves the tracer end up to ±1.1 horizontally and ±0.8 vertically around the aim
        // point; only the visual differs.
        Vec3 tip = hit ? aim : aim.add((shooter.getRandom().nextDouble() - 0.5) * 2.2,
                (shooter.getRandom().nextDouble() - 0.5) * 1.6, (shooter.getRandom().nextDouble() - 0.5) * 2.2);
        tracer(level, from, tip, color, 0.55F);
        level.sendParticles(ParticleTypes.SMALL_FLAME, from.x, from.y, from.z, 1, 0.02, 0.02, 0.02, 0.0);
        shooter.playSound(sound, 1.2F, 0.95F + shooter.getRandom().nextFloat() * 0.1F);
        shooter.swing(InteractionHand.MAIN_HAND);
        if (hit) {
            // Clearing invulnerability frames lets rapid shots land on consecutive ticks instead
            // of being absorbed by the post-hit immunity window.
            target.invulnerableTime = 0;
            EnemyGunHit.hurt(target, shooter.damageSources().mobAttack(shooter), damage);
        }
    }

    /** Generic burst shooter (pistol, rifle, revolver). Burst size, delay
     *  between shots and cooldown base are the caller's. */
    private static void burst(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                              final CompoundTag state, final double dist, final boolean los,
                              final int burstSize, final int delayBase, final int cdBase, final float damage,
                              final double accuracy, final SoundEvent sound, final int color, final double range) {
        // A non-zero "Burst" means shots are still owed. Trigger checks are skipped until it runs
        // out, even if the target leaves range or line of sight.
        int burst = state.getInt("Burst");
        if (burst > 0) {
            // Delay counts down to a shot, then resets to delayBase. With delayBase 3 the stored 3
            // goes to 2, 1, 0, so one shot every 3 ticks; the first comes on the tick after
            // triggering, because the trigger stores 1.
            int delay = state.getInt("Delay") - 1;
            if (delay <= 0) {
                shoot(level, cyber, target, damage, accuracy, sound, color);
                state.putInt("Burst", burst - 1);
                delay = delayBase;
            }
            state.putInt("Delay", delay);
            return;
        }
        // Needs an expired cooldown, line of sight, and a range strictly between 3 blocks and the
        // style's maximum.
        if (state.getInt("Cd") <= 0 && los && dist > 3.0 && dist < range) {
            state.putInt("Burst", burstSize);
            state.putInt("Delay", 1);
            // The cooldown starts with the burst and counts down while it fires. So a 5-shot
            // pistol burst lasting about 13 ticks uses part of its 30 to 44 tick cooldown.
            state.putInt("Cd", cdBase + cyber.getRandom().nextInt(15));
        }
    }

    private static void shotgun(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                                final CompoundTag state, final double dist, final boolean los) {
        // Fires only within 1.5 to 12 blocks with line of sight.
        if (state.getInt("Cd") > 0 || !los || dist > 12.0 || dist < 1.5) {
            return;
        }
        state.putInt("Cd", 32 + cyber.getRandom().nextInt(10));
        Vec3 from = muzzle(cyber);
        Vec3 center = target.getEyePosition().add(0, -0.4, 0);
        int hits = 0;
        for (int i = 0; i < 8; i++) {
            // The pellet spread grows with distance. At 10 blocks each pellet lands within a
            // 2.6-wide horizontal and 1.9-tall box around the aim centre.
            Vec3 aim = center.add((cyber.getRandom().nextDouble() - 0.5) * (0.4 + dist * 0.22),
                    (cyber.getRandom().nextDouble() - 0.5) * (0.3 + dist * 0.16),
                    (cyber.getRandom().nextDouble() - 0.5) * (0.4 + dist * 0.22));
            // Each pellet is a segment extended 0.5 past its aim point and tested against the
            // target's box widened by 0.15; it counts as a hit only if the segment crosses it.
            if (target.getBoundingBox().inflate(0.15).clip(from, aim.add(aim.subtract(from).normalize().scale(0.5))).isPresent()) {
                hits++;
            }
            // Only even pellets draw a tracer, so four lines show for eight pellets.
            if (i % 2 == 0) {
                tracer(level, from, aim, 0xFF9A40, 0.5F);
            }
        }
        // Full damage up to 4 blocks, then a drop of 1/12 per extra block. Example: at 10 blocks 8
        // hits deal 8 × 2.6 × 0.5 = 10.4.
        float falloff = (float) Math.max(0.3, 1.0 - Math.max(0.0, dist - 4.0) / 12.0);
        if (hits > 0) {
            target.invulnerableTime = 0;
            // All pellet hits are combined into one damage call, so invulnerability frames never
            // eat individual pellets.
            EnemyGunHit.hurt(target, cyber.damageSources().mobAttack(cyber), hits * 2.6F * falloff);
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y, from.z, 3, 0.05, 0.05, 0.05, 0.03);
        cyber.playSound(GunSounds.OVERTURE_FIRE, 1.6F, 0.6F);
        cyber.swing(InteractionHand.MAIN_HAND);
    }

    private static void sniper(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                               final CompoundTag state, final double dist, final boolean los) {
        // A target that gets close makes the sniper dash diagonally away, then
        // back off to keep its range before aiming again.
        int dashCd = state.getInt("DashCd");
        // The dash cooldown counts down every tick in this branch; only when it is zero can a
        // target within 10 blocks trigger a new dash.
        if (dashCd > 0) {
            state.putInt("DashCd", dashCd - 1);
        } else if (dist < 10.0) {
            Vec3 away = cyber.position().subtract(target.position());
            Vec3 flat = new Vec3(away.x, 0, away.z);
            // A target exactly above or below has no horizontal direction, so the code falls back
            // to +X to avoid normalising a zero vector.
            Vec3 dir = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize();
            double side = cyber.getRandom().nextBoolean() ? 0.5 : -0.5;
            // Adds half a perpendicular to the away direction, which angles the dash about 27
            // degrees to one side.
            Vec3 dashDir = dir.add(-dir.z * side, 0, dir.x * side).normalize();
            cyber.setDeltaMovement(dashDir.x * 2.0, 0.45, dashDir.z * 2.0);
            cyber.hurtMarked = true;
            state.putInt("DashCd", 45 + cyber.getRandom().nextInt(25));
            state.putInt("Aim", 0); // an interrupted aim is lost
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, cyber.getX(), cyber.getY() + 1.0, cyber.getZ(), 12, 0.3, 0.6, 0.3, 0.1);
            level.sendParticles(ParticleTypes.CLOUD, cyber.getX(), cyber.getY() + 0.1, cyber.getZ(), 6, 0.3, 0.05, 0.3, 0.02);
            cyber.playSound(SoundEvents.BREEZE_JUMP, 1.0F, 1.3F);
            return;
        }
        if (dist < 14.0 && state.getInt("Aim") <= 0) {
            // Picks a point 6 blocks farther from the target along the full 3D away vector and
            // walks there, skipped while aiming.
            Vec3 spot = cyber.position().subtract(target.position()).normalize().scale(6.0).add(cyber.position());
            cyber.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.3);
        }

        // "Aim" counts the wind-up ticks left; the shot resolves on the tick it reaches 0.
        int aim = state.getInt("Aim");
        if (aim > 0) {
            // Standing still while aiming, so the beam and the shot both come from a fixed spot.
            cyber.getNavigation().stop();
            // The sniper scope: a red beam tracks the target's head while aiming.
            tracer(level, muzzle(cyber), target.getEyePosition(), 0xFF1010, 0.35F);
            aim--;
            if (aim == 0) {
                // Line of sight lost during the wind-up: the aimed round is wasted,
                // only the report is heard.
                if (cyber.hasLineOfSight(target)) {
                    // 14 damage at accuracy 1.20, which shoot still reduces with range.
                    shoot(level, cyber, target, 14.0F, 1.20, GunSounds.NEKOMATA_FIRE, 0x80E0FF);
                } else {
                    cyber.playSound(GunSounds.NEKOMATA_FIRE, 1.4F, 1.0F);
                }
                // The cooldown starts only after the shot resolves, so a full cycle is the 30-tick
                // aim plus 90 to 129 ticks.
                state.putInt("Cd", 90 + cyber.getRandom().nextInt(40));
            }
            state.putInt("Aim", aim);
            return;
        }
        // The wind-up starts only from more than 6 blocks away, and targets between 6 and 10
        // blocks will usually trigger a dash first.
        if (state.getInt("Cd") <= 0 && los && dist > 6.0 && dist < 64.0) {
            state.putInt("Aim", 30); // ~1.5s of visible aiming = the counterplay window
            cyber.playSound(GunSounds.NEKOMATA_CHARGE, 1.2F, 1.0F);
            if (target instanceof ServerPlayer player) {
                // true shows the warning on the action bar instead of in chat.
                player.displayClientMessage(Component.translatable("message.sandevistan.psycho.sniper").withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /** Blade: dash in and LUNGE — a stab inside the lunge window lands hard and bleeds. */
    private static void blade(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                              final CompoundTag state, final double dist) {
        // Mid-lunge: short, tight window for the stab.
        int lunge = state.getInt("Lunge");
        // "Lunge" is the 10-tick window after launch in which contact can land the stab.
        if (lunge > 0) {
            state.putInt("Lunge", lunge - 1);
            // Reaching 2.6 blocks closes the window at once, so each lunge stabs at most once.
            if (dist < 2.6) {
                state.putInt("Lunge", 0);
                // Bleeding is added only if the hurt call reports damage taken, so a blocked or
                // immune hit does not bleed.
                if (target.hurt(cyber.damageSources().mobAttack(cyber), 14.0F)) {
                    target.addEffect(new MobEffectInstance(jp.valrotix.sandevistan.SandevistanMod.BLEEDING, 100, 1));
                }
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 1.0, target.getZ(), 2, 0.3, 0.3, 0.3, 0);
                level.sendParticles(jp.valrotix.sandevistan.GunRegistry.BLOOD_DROP,
                        target.getX(), target.getY() + 1.0, target.getZ(), 12, 0.25, 0.3, 0.25, 0.1);
                cyber.playSound(GunSounds.MANTIS_SLASH, 1.2F, 1.0F);
            }
            return;
        }
        // Lunges start only from 3 to 11 blocks away, with the cooldown expired.
        if (state.getInt("Cd") > 0 || dist < 3.0 || dist > 11.0) {
            return;
        }
        state.putInt("Cd", 60 + cyber.getRandom().nextInt(30));
        Vec3 toward = target.position().subtract(cyber.position()).normalize();
        // Horizontal speed 1.6 with a small hop; hurtMarked pushes the velocity to clients at
        // once.
        cyber.setDeltaMovement(toward.x * 1.6, 0.35, toward.z * 1.6);
        cyber.hurtMarked = true;
        cyber.playSound(GunSounds.MANTIS_DEPLOY, 1.0F, 1.0F); // blades out as it launches
        state.putInt("Lunge", 10);
    }

    /** Russell Grin: at close range he slams out a shockwave that hurts and
     *  launches everything around him. */
    private static void brawler(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                                final CompoundTag state, final double dist) {
        // The slam triggers within 4.5 blocks of its target, but hits everything in range, not
        // just the target.
        if (state.getInt("Cd") > 0 || dist > 4.5) {
            return;
        }
        state.putInt("Cd", 90 + cyber.getRandom().nextInt(40));
        Vec3 center = cyber.position();
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.2, center.z, 3, 1.0, 0.1, 1.0, 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.8F);
        // A box reaching 4 blocks sideways and 1.5 up and down from the psycho's own box. Every
        // other living entity in it is hit, other mobs included.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, cyber.getBoundingBox().inflate(4.0, 1.5, 4.0),
                e -> e != cyber && e.isAlive())) {
            if (entity.hurt(cyber.damageSources().mobAttack(cyber), 14.0F)) {
                // Outward direction from the psycho's feet. x and z come from a 3D unit vector, so
                // an entity directly above barely moves sideways.
                Vec3 push = entity.position().subtract(center).normalize();
                entity.setDeltaMovement(push.x * 1.0, 0.8, push.z * 1.0);
                entity.hurtMarked = true;
            }
        }
    }

    /** Lt. Mower / Zaria Hughes / Gaston Phillips — optical cloak. Drops out of
     *  stealth the instant they're struck (hurtTime) or start a strike
     *  (swingTime), then quietly vanishes again. */
    private static void cloak(final CyberpsychoEntity cyber, final LivingEntity target, final CompoundTag state) {
        // Swinging or being hurt reveals the psycho for 2 seconds.
        if (cyber.swingTime > 0 || cyber.hurtTime > 0) {
            // Refreshed every tick while the swing or hurt animation runs, so the 40 ticks count
            // from its last frame.
            state.putInt("Seen", 40);
        }
        int seen = state.getInt("Seen");
        if (seen > 0) {
            state.putInt("Seen", seen - 1);
            cyber.removeEffect(MobEffects.INVISIBILITY);
        } else {
            // A 40-tick invisibility renewed every hidden tick, so it never lapses while "Seen" is
            // zero.
            cyber.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
        }
    }

    /** Netrunner: remote quickhacks against a visible target. */
    private static void netrunner(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                                  final CompoundTag state, final double dist, final boolean los) {
        // Hacks need line of sight and at most 26 blocks of distance.
        if (state.getInt("Cd") > 0 || !los || dist > 26.0) {
            return;
        }
        // The cooldown is set before the SelfIce check, so a blocked hack still costs the full 110
        // to 159 ticks.
        state.putInt("Cd", 110 + cyber.getRandom().nextInt(50));
        // Self-ICE on the target can block the hack.
        tracer(level, cyber.getEyePosition(), target.getEyePosition(), 0x30E0D0, 0.4F);
        // The tracer is drawn first, so a blocked hack still shows its link line.
        if (SelfIce.tryBlock(target)) {
            return;
        }
        String trick;
        // Each of the three hacks has a 1-in-3 chance. Fire plus 4 magic, 7 magic, or blindness
        // plus Slowness II, each debuff lasting 60 ticks.
        switch (cyber.getRandom().nextInt(3)) {
            case 0 -> {
                target.igniteForSeconds(5.0F);
                target.hurt(cyber.damageSources().magic(), 4.0F);
                trick = "overheat";
            }
            case 1 -> {
                target.hurt(cyber.damageSources().magic(), 7.0F);
                trick = "short_circuit";
            }
            default -> {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                trick = "reboot_optics";
            }
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1.2, target.getZ(), 16, 0.3, 0.5, 0.3, 0.1);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.8F, 1.8F);
        if (target instanceof ServerPlayer player) {
            // The hack's own translated name is passed as the argument of the "hacked" message.
            player.displayClientMessage(Component.translatable("message.sandevistan.psycho.hacked",
                    Component.translatable("message.sandevistan.psycho.hack." + trick)).withStyle(ChatFormatting.AQUA), true);
        }
    }

    /** Grenadier: lobs a charge that sits, then cooks off. */
    private static void grenade(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                                final CompoundTag state, final double dist, final boolean los) {
        // "GX" present means a grenade is live. Its position is frozen at throw time, so a target
        // that moves away escapes it.
        if (state.contains("GX")) {
            // The fuse is stored at 24 and drops by 1 each tick, so the blast comes 24 ticks after
            // the throw.
            int fuse = state.getInt("Fuse") - 1;
            Vec3 spot = new Vec3(state.getDouble("GX"), state.getDouble("GY"), state.getDouble("GZ"));
            level.sendParticles(ParticleTypes.SMOKE, spot.x, spot.y + 0.2, spot.z, 2, 0.1, 0.05, 0.1, 0);
            if (fuse <= 0) {
                // Explosion power 2.6 credited to the psycho. The NONE interaction leaves blocks
                // unbroken.
                level.explode(cyber, spot.x, spot.y + 0.3, spot.z, 2.6F, Level.ExplosionInteraction.NONE);
                // Removing "GX" re-enables throwing, but a new throw still waits for "Cd", which
                // kept counting during the fuse.
                state.remove("GX");
            } else {
                state.putInt("Fuse", fuse);
            }
            return;
        }
        if (state.getInt("Cd") > 0 || !los || dist < 4.0 || dist > 22.0) {
            return;
        }
        state.putInt("Cd", 70 + cyber.getRandom().nextInt(40));
        // Landing spot within ±1 block of the target's feet on x and z, at the target's current
        // height.
        Vec3 spot = target.position().add((cyber.getRandom().nextDouble() - 0.5) * 2.0, 0,
                (cyber.getRandom().nextDouble() - 0.5) * 2.0);
        state.putDouble("GX", spot.x);
        state.putDouble("GY", spot.y);
        state.putDouble("GZ", spot.z);
        state.putInt("Fuse", 24);
        // Visual-only throw line.
        tracer(level, cyber.getEyePosition(), spot, 0x505050, 0.6F);
        cyber.swing(InteractionHand.MAIN_HAND);
        cyber.playSound(SoundEvents.SNOWBALL_THROW, 1.0F, 0.6F); // the toss
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.TNT_PRIMED, SoundSource.HOSTILE, 1.0F, 1.4F);
    }

    /** Norbert Goodwin: a rushing Sandevistan dash on the approach. */
    private static void speed(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                              final CompoundTag state, final double dist) {
        // Dashes trigger only when the target is 4 to 18 blocks away.
        if (state.getInt("Cd") > 0 || dist < 4.0 || dist > 18.0) {
            return;
        }
        state.putInt("Cd", 50 + cyber.getRandom().nextInt(30));
        Vec3 toward = target.position().subtract(cyber.position()).normalize();
        cyber.setDeltaMovement(toward.x * 2.2, 0.2, toward.z * 2.2);
        cyber.hurtMarked = true;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, cyber.getX(), cyber.getY() + 1.0, cyber.getZ(), 12, 0.3, 0.6, 0.3, 0.1);
        cyber.playSound(SoundEvents.BREEZE_JUMP, 1.0F, 1.5F);
    }

    /** Tank: a heavy close-range blow that launches the target. */
    private static void tank(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                             final CompoundTag state, final double dist) {
        // The blow lands only within 3.5 blocks, at most once per 120 to 159 ticks.
        if (state.getInt("Cd") > 0 || dist > 3.5) {
            return;
        }
        state.putInt("Cd", 120 + cyber.getRandom().nextInt(40));
        level.playSound(null, cyber.getX(), cyber.getY(), cyber.getZ(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.5F, 0.5F);
        Vec3 push = target.position().subtract(cyber.position()).normalize();
        // The 18-damage hit launches the target only if the hurt call reports that damage was
        // taken.
        if (target.hurt(cyber.damageSources().mobAttack(cyber), 18.0F)) {
            target.setDeltaMovement(push.x * 2.0, 0.6, push.z * 2.0);
            target.hurtMarked = true;
        }
    }

    /** Knife thrower: a volley of three knives, each with its own hit roll. */
    private static void knives(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                               final CompoundTag state, final double dist, final boolean los) {
        // Volleys need line of sight and 2.5 to 24 blocks of distance.
        if (state.getInt("Cd") > 0 || !los || dist < 2.5 || dist > 24.0) {
            return;
        }
        state.putInt("Cd", 34 + cyber.getRandom().nextInt(16));
        for (int knife = 0; knife < 3; knife++) {
            Vec3 from = muzzle(cyber);
            Vec3 aim = target.getEyePosition().add(0, -0.3, 0);
            // Each knife rolls on its own: 0.85 minus 0.02 per block, floor 0.3. Example: 0.65 at
            // 10 blocks, 0.37 at 24 blocks.
            boolean hit = cyber.getRandom().nextDouble() < Math.max(0.3, 0.85 - dist * 0.02);
            Vec3 tip = hit ? aim : aim.add((cyber.getRandom().nextDouble() - 0.5) * 2.0,
                    (cyber.getRandom().nextDouble() - 0.5) * 1.4, (cyber.getRandom().nextDouble() - 0.5) * 2.0);
            // Two crit particles per block of the knife's path, at least 4.
            int steps = (int) Math.max(4.0, from.distanceTo(tip) * 2.0);
            for (int i = 1; i <= steps; i++) {
                Vec3 point = from.lerp(tip, (double) i / steps);
                level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
            if (hit) {
                // Cleared before each knife so all three hits can land in the same tick.
                target.invulnerableTime = 0;
                EnemyGunHit.hurt(target, cyber.damageSources().mobAttack(cyber), 4.0F);
                // A 30% chance per hitting knife to apply level-0 bleeding for 80 ticks.
                if (cyber.getRandom().nextFloat() < 0.3F) {
                    target.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 80, 0));
                }
            }
        }
        cyber.swing(InteractionHand.MAIN_HAND);
        cyber.playSound(SoundEvents.TRIDENT_THROW.value(), 1.0F, 1.6F);
    }

    /** Bart Moss: a short-range flamethrower stream. */
    private static void flame(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                              final CompoundTag state, final double dist) {
        // Flames are drawn whenever the target is within 7 blocks, even without line of sight;
        // only the damage below checks it.
        if (dist > 7.0) {
            return;
        }
        Vec3 from = muzzle(cyber);
        Vec3 dir = target.getEyePosition().subtract(from).normalize();
        for (int i = 0; i < 6; i++) {
            Vec3 velocity = dir.scale(0.4 + cyber.getRandom().nextDouble() * 0.3)
                    .add((cyber.getRandom().nextDouble() - 0.5) * 0.12, (cyber.getRandom().nextDouble() - 0.5) * 0.12,
                            (cyber.getRandom().nextDouble() - 0.5) * 0.12);
            // With a count of 0 the offset arguments act as the particle's velocity, so each flame
            // flies along the jittered direction.
            level.sendParticles(ParticleTypes.FLAME, from.x, from.y, from.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
        }
        if (cyber.tickCount % 4 == 0) {
            cyber.playSound(SoundEvents.FIRECHARGE_USE, 0.6F, 0.6F);
        }
        // "Cd" of 10 limits burns to one every 10 ticks, or about every 5 with Sandevistan active.
        if (state.getInt("Cd") <= 0 && dist < 6.5 && cyber.hasLineOfSight(target)) {
            state.putInt("Cd", 10);
            target.igniteForSeconds(4.0F);
            // Clearing invulnerability lets the 3 fire damage land even right after other hits.
            target.invulnerableTime = 0;
            target.hurt(cyber.damageSources().onFire(), 3.0F);
        }
    }

    /** Launcher: fires a fire charge at the target. */
    private static void launcher(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                                 final CompoundTag state, final double dist, final boolean los) {
        // Fires only from 5 to 36 blocks away with line of sight, at most once per 80 to 129
        // ticks.
        if (state.getInt("Cd") > 0 || !los || dist < 5.0 || dist > 36.0) {
            return;
        }
        state.putInt("Cd", 80 + cyber.getRandom().nextInt(50));
        // Starts 0.2 above the normal muzzle and aims half a block below the target's eyes.
        Vec3 from = muzzle(cyber).add(0, 0.2, 0);
        Vec3 dir = target.getEyePosition().add(0, -0.5, 0).subtract(from).normalize();
        ProjectileLauncherFireChargeEntity charge = new ProjectileLauncherFireChargeEntity(level, cyber, dir);
        charge.setPos(from.x, from.y, from.z);
        level.addFreshEntity(charge);
        // Recorded in JamesNorrisEntity.LAUNCHED right after the charge is added to the level.
        JamesNorrisEntity.LAUNCHED.put(charge, Boolean.TRUE);
        cyber.playSound(SandevistanMod.PROJECTILE_LAUNCHER_FIRE.get(), 1.3F, 1.0F);
    }

    /** Monowire: a close-range whip slash. */
    private static void monowire(final CyberpsychoEntity cyber, final LivingEntity target,
                                 final CompoundTag state, final double dist) {
        // Slashes only within 6 blocks; a new slash can follow every 30 to 49 ticks.
        if (state.getInt("Cd") > 0 || dist > 6.0) {
            return;
        }
        state.putInt("Cd", 30 + cyber.getRandom().nextInt(20));
        int kind = cyber.getRandom().nextInt(3);
        // Kind 2 deals 16 and the other two kinds deal 10.
        MonowireLogic.slash(cyber, kind, target, kind == 2 ? 16.0F : 10.0F, 6.2, cyber.damageSources().mobAttack(cyber));
    }

    /** Pack leader: calls in three scavengers on first contact, and once more
     *  below half health. */
    private static void pack(final ServerLevel level, final CyberpsychoEntity cyber, final LivingEntity target,
                             final CompoundTag state) {
        // "Calls" goes 0 → 1 → 2. The first call happens on the first tick with a valid target;
        // the second only after health drops below half, for example under 90 of 180. After that
        // the routine does nothing.
        int calls = state.getInt("Calls");
        boolean secondCall = calls == 1 && cyber.getHealth() < cyber.getMaxHealth() * 0.5F;
        if (calls != 0 && !secondCall) {
            return;
        }
        // The counter goes up even if no scavengers spawn, so a failed call is not retried.
        state.putInt("Calls", calls + 1);
        for (int i = 0; i < 3; i++) {
            // Null-guarded: without a registered scavenger type each call spawns nothing but still
            // plays the horn.
            Mob mob = GunRegistry.SCAVENGER == null ? null : GunRegistry.SCAVENGER.create(level);
            if (mob != null) {
                double angle = cyber.getRandom().nextDouble() * Math.PI * 2.0;
                // A random point on a 4-block circle around the psycho, snapped to the block grid.
                BlockPos pos = BlockPos.containing(cyber.getX() + Math.cos(angle) * 4.0, cyber.getY(),
                        cyber.getZ() + Math.sin(angle) * 4.0);
                int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
                // Placed on the highest motion-blocking non-leaf surface, so the spot can sit far
                // above or below the psycho.
                mob.moveTo(pos.getX() + 0.5, height, pos.getZ() + 0.5, cyber.getRandom().nextFloat() * 360.0F, 0.0F);
                // The spawn is finalised as an EVENT spawn before targeting, and the target is set
                // before it is added to the level.
                EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
                mob.setTarget(target);
                level.addFreshEntity(mob);
                level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 1.0, mob.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
            }
        }
        cyber.playSound(SoundEvents.RAID_HORN.value(), 1.0F, 1.4F);
    }

    /**
     * On death of a named psycho on the server, hands off to dropLoot.
     */
    @SubscribeEvent
    public static void death(final LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity cyber) || cyber.level().isClientSide) {
            return;
        }
        Psycho psycho = of(cyber);
        if (psycho == null) {
            return;
        }
        dropLoot(cyber, psycho);
    }

    /** Removes the boss bar and drops the signature loot plus gold. */
    public static void dropLoot(final CyberpsychoEntity cyber, final Psycho psycho) {
        // The bar is removed first, so it disappears at once instead of waiting for cleanup.
        dropBar(cyber.getUUID());

        // A loot path that does not resolve gives AIR and no loot drop; the gold still drops.
        Item loot = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", psycho.loot));
        if (loot != Items.AIR) {
            // Knife throwers drop 12, ammo loot drops 32, everything else drops one item.
            cyber.spawnAtLocation(new ItemStack(loot, psycho.style == Style.KNIVES ? 12 : (psycho.loot.endsWith("ammo") ? 32 : 1)));
        }
        // Guaranteed gold payout.
        cyber.spawnAtLocation(new ItemStack(Items.GOLD_INGOT, 4 + cyber.getRandom().nextInt(5)));
    }
}
