/*
 * Server-side event handlers turn player activity into progression XP: kills, crafting, ore
 * mining, jumps, sprinting and newly installed cyberware each feed award, which scales base XP and
 * per-skill XP by config multipliers and applies both in one ProgressAttachments.update. Kill
 * rewards route skill XP by weapon category and active abilities, plus a headshot bonus set
 * earlier by the projectile damage handler. Shared state is a static map of each player's last
 * headshot and two keys in each player's persistent NBT. levelUp shows the title, sound and
 * particles for a new level.
 */
package jp.valrotix.sandevistan.progress;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.level.BlockEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.BerserkAbility;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.NewSandevistanRuntime;
import jp.valrotix.sandevistan.SandevistanAbility;
import jp.valrotix.sandevistan.config.SandeConfig;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.Tags;

@EventBusSubscriber(modid = "sandevistan")
public final class ProgressXp {
    /**
     * Persistent-data key holding the cyberware-type count last seen by tick, so only increases
     * are rewarded.
     */
    private static final String CYBERWARE_COUNT = "sandevistan.progress_cw_count";
    /**
     * Persistent-data key holding the game time of the last rewarded jump.
     */
    private static final String LAST_JUMP = "sandevistan.progress_last_jump";
    /**
     * One entry per player as {target entity id, game time}; each new headshot overwrites it, and
     * recentHeadshot reads it.
     */
    private static final Map<UUID, long[]> LAST_HEADSHOT = new HashMap<>();
    /**
     * Entity type ids that earn boss XP and relic points, matched by registry key equality.
     */
    private static final ResourceLocation[] BOSSES = {
            ResourceLocation.fromNamespaceAndPath("sandevistan", "adam_smasher"),
            ResourceLocation.fromNamespaceAndPath("arasakatower", "yorinobu"),
            ResourceLocation.fromNamespaceAndPath("arasakatower", "arasaka_mech")
    };

    private ProgressXp() {}

    /**
     * Base XP is multiplied and rounded, e.g. 10 × 1.5 gives 15, and a result of 0 or less adds
     * nothing. A null array awards base XP only, and entries past SKILL_COUNT are ignored. Each
     * skill entry is scaled and rounded on its own, so with a skill multiplier of 0.4 an entry of
     * 5 adds 2 but an entry of 1 rounds to 0 and is skipped.
     */
    public static void award(ServerPlayer player, double baseXp, int[] skillXp) {
        double multiplier = SandeConfig.d(SandeConfig.XP_MULTIPLIER);
        double skillMultiplier = SandeConfig.d(SandeConfig.SKILL_XP_MULTIPLIER);
        int scaled = (int) Math.round(baseXp * multiplier);
        ProgressAttachments.update(player, data -> {
            ProgressData updated = scaled > 0 ? data.addXp(scaled) : data;
            if (skillXp == null) return updated;
            for (int index = 0; index < skillXp.length && index < ProgressData.SKILL_COUNT; index++) {
                int amount = (int) Math.round(skillXp[index] * skillMultiplier);
                if (amount > 0) updated = updated.addSkillXp(index, amount);
            }
            return updated;
        });
    }

    /**
     * index must lie in 0..SKILL_COUNT-1 or the array store throws; base XP is 0, so only skill XP
     * changes.
     */
    public static void skill(ServerPlayer player, int index, int amount) {
        int[] values = new int[ProgressData.SKILL_COUNT];
        values[index] = amount;
        award(player, 0.0, values);
    }

    static void levelUp(ServerPlayer player, int newLevel) {
        boolean max = newLevel >= 60;
        // The timing is sent before the texts: fade in 5, stay 40, fade out 15 ticks. Levels 60
        // and above read LEVEL MAX.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(max ? "LEVEL MAX" : "LEVEL " + newLevel).withStyle(ChatFormatting.AQUA)));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("STREET LEVEL UP").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9F, 0.8F);
        if (player.level() instanceof ServerLevel serverLevel) {
            for (int index = 0; index < 24; index++) {
                // 24 END_ROD particles at 15-degree steps form a ring of radius 1.2 around the
                // player's feet.
                double angle = (Math.PI * 2.0 * index) / 24.0;
                serverLevel.sendParticles(ParticleTypes.END_ROD, player.getX() + Math.cos(angle) * 1.2, player.getY() + 0.2, player.getZ() + Math.sin(angle) * 1.2, 1, 0.0, 0.15, 0.0, 0.05);
            }
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.4, 0.6, 0.4, 0.3);
        }
        player.displayClientMessage(Component.translatableWithFallback("message.sandevistan.level_points", "能力ポイント+1・パークポイント+1").withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Catching Throwable makes any failure in the ability lookups count as inactive instead of
     * aborting the kill handler.
     */
    public static boolean sandevistanActive(ServerPlayer player) { try { return SandevistanAbility.isActive(player) || NewSandevistanRuntime.active(player); } catch (Throwable ignored) { return false; } }

    public static boolean berserkActive(ServerPlayer player) { try { return BerserkAbility.isActive(player); } catch (Throwable ignored) { return false; } }

    public static boolean camoActive(ServerPlayer player) { try { return SandevistanAbility.isOpticalCamoActive(player); } catch (Throwable ignored) { return false; } }

    public static void markHeadshot(ServerPlayer player, LivingEntity target) {
        // Stores the target's entity id and the current tick, then grants 3 Headhunter skill XP
        // before the multiplier.
        LAST_HEADSHOT.put(player.getUUID(), new long[]{ target.getId(), player.level().getGameTime() });
        skill(player, SkillDefs.HEADHUNTER, 3);
    }

    public static boolean recentHeadshot(ServerPlayer player, LivingEntity target) {
        long[] mark = LAST_HEADSHOT.get(player.getUUID());
        // True only for the same target within one tick of the mark, e.g. a mark at tick 1000
        // matches a kill at 1000 or 1001 but not 1002.
        return mark != null && mark[0] == target.getId() && player.level().getGameTime() - mark[1] <= 1;
    }

    /**
     * High priority runs this ahead of normal-priority listeners of the same damage event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projectileHeadshot(LivingIncomingDamageEvent event) {
        // Only projectiles owned by a player count; thrown knives are excluded.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !(event.getSource().getDirectEntity() instanceof Projectile projectile)
                || projectile instanceof ThrownKnifeEntity) return;
        LivingEntity target = event.getEntity();
        // A hit in the top quarter of the target's bounding box counts as a headshot
        if (projectile.getY() >= target.getY() + target.getBbHeight() * 0.75) markHeadshot(player, target);
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Killing players, including oneself, gives nothing, and of the rest only Enemy mobs are
        // rewarded.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || target == player || target instanceof Player) return;
        if (target instanceof Enemy) {
            double maxHealth = target.getMaxHealth();
            // XP grows with max health but never drops below 1, e.g. 20 health at 0.5 per point
            // gives 10.
            double xp = Math.max(1.0, maxHealth * SandeConfig.d(SandeConfig.KILL_XP_PER_HEALTH));
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            // Each boss match adds BOSS_XP to the kill XP, and relic points go in their own
            // update, unaffected by the XP multiplier.
            for (ResourceLocation boss : BOSSES) {
                if (boss.equals(type)) {
                    xp += SandeConfig.i(SandeConfig.BOSS_XP);
                    int relic = SandeConfig.i(SandeConfig.RELIC_PER_BOSS);
                    if (relic > 0) {
                        ProgressAttachments.update(player, data -> data.addRelicPoints(relic));
                        player.displayClientMessage(Component.translatableWithFallback("message.sandevistan.relic_points", "Relicポイント+" + relic, relic).withStyle(ChatFormatting.LIGHT_PURPLE), false);
                    }
                }
            }
            // Skill XP also grows with max health: 20 health gives round(8 + 3) = 11, and each
            // half bonus below is 11 / 2 = 5 by integer division.
            int amount = (int) Math.round(8.0 + maxHealth * 0.15);
            int[] values = new int[ProgressData.SKILL_COUNT];
            WeaponCategory category = WeaponCategory.of(player, event.getSource());
            // Each category feeds one skill, except TECH, which gives Engineer the full amount and
            // Headhunter half; unlisted categories give no category skill XP.
            switch (category) {
                case SHOTGUN, LMG, BLUNT, UNARMED, GORILLA -> values[SkillDefs.SOLO] += amount;
                case ASSAULT_RIFLE, SMG, BLADE -> values[SkillDefs.SHINOBI] += amount;
                case EXPLOSIVE -> values[SkillDefs.ENGINEER] += amount;
                case TECH -> {
                    values[SkillDefs.ENGINEER] += amount;
                    values[SkillDefs.HEADHUNTER] += amount / 2;
                }
                case PISTOL, REVOLVER, PRECISION, SNIPER, THROWN -> values[SkillDefs.HEADHUNTER] += amount;
                case MONOWIRE -> values[SkillDefs.NETRUNNER] += amount;
                default -> {}
            }
            // These bonuses stack with the category amount and with each other, so a Sandevistan
            // headshot kill by a crouching player adds two Headhunter halves and one Shinobi half.
            if (berserkActive(player)) values[SkillDefs.SOLO] += amount / 2;
            if (sandevistanActive(player)) values[SkillDefs.SHINOBI] += amount / 2;
            if (camoActive(player) || player.isCrouching()) values[SkillDefs.HEADHUNTER] += amount / 2;
            if (recentHeadshot(player, target)) values[SkillDefs.HEADHUNTER] += amount / 2;
            award(player, xp, values);
            // Progress is read after award, so PerkEffects sees the XP from this kill.
            PerkEffects.onKill(player, ProgressAttachments.get(player), target, category);
        }
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            int[] values = new int[ProgressData.SKILL_COUNT];
            // Each craft event gives 3 Engineer skill XP plus the configured base XP.
            values[SkillDefs.ENGINEER] = 3;
            award(player, SandeConfig.i(SandeConfig.CRAFT_XP), values);
        }
    }

    @SubscribeEvent
    public static void mined(BlockEvent.BreakEvent event) {
        // Creative mode and blocks outside the ore tag give nothing, and ore breaks give base XP
        // only.
        if (event.getPlayer() instanceof ServerPlayer player && !player.isCreative() && event.getState().is(Tags.Blocks.ORES)) {
            award(player, SandeConfig.i(SandeConfig.MINE_ORE_XP), null);
        }
    }

    @SubscribeEvent
    public static void jumped(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag data = player.getPersistentData();
            // A missing key reads as 0, so the first jump counts once game time reaches 40. The
            // new time is stored before the reward.
            long now = player.level().getGameTime();
            // At most one jump reward every 40 ticks
            if (now - data.getLong(LAST_JUMP) >= 40) {
                data.putLong(LAST_JUMP, now);
                skill(player, SkillDefs.SHINOBI, 1);
            }
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Work runs every 40 ticks. The sprint check also needs a multiple of 120, so it passes on
        // every third run and only if the player is sprinting at that tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 0) return;
        if (player.isSprinting() && player.tickCount % 120 == 0) skill(player, SkillDefs.SHINOBI, 2);
        int count = 0;
        for (CyberwareData.Type type : CyberwareData.TYPES) {
            if (CyberwareData.installed(player, type)) count++;
        }
        CompoundTag data = player.getPersistentData();
        // The first check only records a baseline, so cyberware already installed at that point
        // earns nothing.
        if (!data.contains(CYBERWARE_COUNT)) {
            data.putInt(CYBERWARE_COUNT, count);
            return;
        }
        int previous = data.getInt(CYBERWARE_COUNT);
        // A drop only lowers the stored count, so reinstalling later counts as an increase again.
        if (count != previous) {
            data.putInt(CYBERWARE_COUNT, count);
            if (count > previous) {
                // E.g. going from 2 to 4 installed types gives delta 2, which awards 40 Engineer
                // skill XP and twice CYBERWARE_USE_XP as base XP.
                int delta = count - previous;
                int[] values = new int[ProgressData.SKILL_COUNT];
                values[SkillDefs.ENGINEER] = 20 * delta;
                award(player, SandeConfig.i(SandeConfig.CYBERWARE_USE_XP) * delta, values);
            }
        }
    }
}
