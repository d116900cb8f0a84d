/*
 * Runs villager quests on the server. Every 200 ticks for each player, it expires offers on nearby
 * villagers, clears them from shops and marks new ones with a gold name tag. A main-hand click on
 * an offering villager rolls a quest type, spawns tagged targets near a street site and stores the
 * quest. Quests are compound tags in the player's persistent data, keyed by the decimal string of
 * each quest's random long id. Every reader goes through all(), so the map exists after any read.
 * Deaths and knockouts of tagged mobs lower Left, and at zero the quest pays out. Abandon, expiry,
 * giver death, login and logout remove quests and discard their tagged mobs.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.hack.PsychoFrenzy;
import jp.valrotix.sandevistan.norris.JamesNorrisEntity;
import jp.valrotix.sandevistan.norris.JamesNorrisEvent;
import jp.valrotix.sandevistan.progress.ProgressXp;
import jp.valrotix.sandevistan.psycho.NamedPsychos;
import jp.valrotix.sandevistan.psycho.Sasquatch;
import jp.valrotix.sandevistan.psycho.Songbird;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class VillageQuests {
    private VillageQuests() {}

    /**
     * Villager key holding the game time at which the offer expires. Any value above zero marks an
     * open offer, and a missing key reads as zero through getLong.
     */
    private static final String OFFER = "sandevistan.quest_offer_until";
    /**
     * Set on a villager to the accepting player's UUID; while present, giverSafe cancels most
     * damage to that villager.
     */
    private static final String GIVER_FOR = "sandevistan.quest_giver_for";
    // Stored quests live in a map keyed by quest id; the old single-quest key is
    // migrated in on first read.
    private static final String LEGACY_QUEST = "sandevistan.quest";
    /**
     * Player key of the compound map from quest id string to quest tag.
     */
    private static final String QUESTS = "sandevistan.quests";
    /**
     * Mob key of a small tag holding the quest Id and Owner UUID, written by tagTarget and read by
     * targetDown, staleTargets and removeQuest.
     */
    private static final String TARGET = "sandevistan.quest_target";
    /**
     * At 20 ticks a second, 20 * 60 * 10 = 12000 ticks that an offer stays open.
     */
    private static final int OFFER_TICKS = 20 * 60 * 10;
    /**
     * 36000 ticks, thirty minutes after Start, before an unfinished quest expires in tick.
     */
    private static final int QUEST_TICKS = 20 * 60 * 30;
    /**
     * Values stored in a quest's Type. accept and statusKey also use the bare number 4, and
     * statusKey gives the shared gig key to 10 and above.
     */
    public static final int TYPE_PSYCHO = 0;

    public static final int TYPE_SCAVENGERS = 1;
    public static final int TYPE_NORRIS = 2;
    public static final int TYPE_SASQUATCH = 3;
    /**
     * The roll bands in accept are: below 0.01 gives TYPE_NORRIS, below 0.02 TYPE_SASQUATCH, below
     * 0.03 type 4, below 0.12 TYPE_PSYCHO, and anything else TYPE_SCAVENGERS.
     */
    public static final float SASQUATCH_CHANCE = 0.01f;
    public static final float NORRIS_CHANCE = 0.01f;
    public static final float NAMED_CHANCE = 0.09f;
    /**
     * Cap on stored quests per player, checked in interact before accept and shown in the count
     * messages.
     */
    public static final int MAX_QUESTS = 50;

    /**
     * Returns the live map, not a copy, so puts and removes on it change the player's data.
     * getCompound yields a fresh empty tag when the key is missing, which is why the map is put
     * back under QUESTS on every call. A legacy quest moves in under its Id string and its old key
     * is removed, so this migration runs at most once.
     */
    private static CompoundTag all(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag map = root.getCompound(QUESTS);
        if (root.contains(LEGACY_QUEST)) {
            CompoundTag old = root.getCompound(LEGACY_QUEST);
            if (!old.isEmpty()) map.put(Long.toString(old.getLong("Id")), old);
            root.remove(LEGACY_QUEST);
        }
        root.put(QUESTS, map);
        return map;
    }

    public static List<CompoundTag> quests(ServerPlayer player) {
        CompoundTag map = all(player);
        List<CompoundTag> list = new ArrayList<>();
        // The result is a separate list, so callers such as tick, clearAll and abandon can remove
        // quests from the map while looping over it. The tags in it are the stored instances.
        for (String key : new ArrayList<>(map.getAllKeys())) {
            CompoundTag q = map.getCompound(key);
            if (!q.isEmpty()) list.add(q);
        }
        return list;
    }

    /** Snapshot copies of this player's quests. */
    public static List<CompoundTag> gigs(ServerPlayer player) {
        // Copies let callers read or edit tags without touching stored state; an edited copy only
        // persists if passed to save.
        List<CompoundTag> copy = new ArrayList<>();
        for (CompoundTag g : quests(player)) copy.add(g.copy());
        return copy;
    }

    public static void save(ServerPlayer player, CompoundTag quest) {
        // Replaces any quest stored under the same id; a tag without Id lands under the key 0.
        all(player).put(Long.toString(quest.getLong("Id")), quest);
    }

    private static void drop(ServerPlayer player, CompoundTag quest) {
        all(player).remove(Long.toString(quest.getLong("Id")));
    }

    /**
     * Returns the first match in the map's key order, or null. giverDied calls it repeatedly until
     * null to catch every quest from one giver.
     */
    private static CompoundTag byGiver(ServerPlayer player, UUID giver) {
        for (CompoundTag q : quests(player)) {
            if (q.hasUUID("Giver") && giver.equals(q.getUUID("Giver"))) return q;
        }
        return null;
    }

    private static CompoundTag byId(ServerPlayer player, long id) {
        for (CompoundTag q : quests(player)) if (q.getLong("Id") == id) return q;
        return null;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // PsychoFrenzy.tick runs on every tick of every server player, before the throttle below.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PsychoFrenzy.tick(player.serverLevel());
        // Remainder 77 of 200 runs the rest once every ten seconds per player, for example at
        // tickCount 77, 277 and 477.
        if (player.tickCount % 200 != 77) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Shop NPCs and vendor-tagged villagers within 100 blocks lose any offer they hold, so
        // offers stay only on villagers that pass eligible.
        for (AbstractVillager v : level.getEntitiesOfClass(AbstractVillager.class,
                player.getBoundingBox().inflate(100.0), v -> (isShopNpc(v) || v.getTags().contains("sande_vendor"))
                        && v.getPersistentData().getLong(OFFER) > 0L)) {
            clearTag(v);
        }
        List<AbstractVillager> villagers = level.getEntitiesOfClass(AbstractVillager.class,
                player.getBoundingBox().inflate(100.0), VillageQuests::eligible);
        int tagged = 0;
        for (AbstractVillager v : villagers) {
            long expires = v.getPersistentData().getLong(OFFER);
            // Expired offers are cleared; unexpired ones count toward the cap of 20.
            if (expires > 0L && now > expires) clearTag(v);
            else if (expires > 0L) tagged++;
        }
        // A new offer is made only while fewer than 20 nearby villagers hold one, with a 35%
        // chance per pass, so at most one offer is added every ten seconds per player.
        if (tagged < 20 && !villagers.isEmpty() && level.random.nextFloat() < 0.35f) {
            List<AbstractVillager> vendors = villagers.stream().filter(VillageQuests::isShopNpc)
                    .filter(v -> v.getPersistentData().getLong(OFFER) == 0L).toList();
            AbstractVillager v = !vendors.isEmpty() && level.random.nextFloat() < 0.6f
                    ? vendors.get(level.random.nextInt(vendors.size()))
                    : villagers.get(level.random.nextInt(villagers.size()));
            // A villager that already has an offer or any custom name is skipped, so a name set
            // elsewhere is never overwritten by the offer tag.
            if (v.getPersistentData().getLong(OFFER) == 0L && !v.hasCustomName()) {
                v.getPersistentData().putLong(OFFER, now + OFFER_TICKS);
                v.setCustomName(Component.translatable("quest.sandevistan.tag.offer")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                v.setCustomNameVisible(true);
            }
        }
        for (CompoundTag q : quests(player)) {
            // Only quests with targets left expire; a finished quest with Left at 0 stays until it
            // is turned in.
            if (now - q.getLong("Start") > QUEST_TICKS && q.getInt("Left") > 0) {
                removeQuest(player, q, true);
                player.displayClientMessage(Component.translatable("quest.sandevistan.expired").withStyle(ChatFormatting.GRAY), false);
            }
        }
    }

    private static boolean eligible(AbstractVillager v) {
        // Only living adult Villager instances qualify, so other AbstractVillager subclasses, shop
        // NPCs and vendor-tagged villagers never get offers.
        return v.isAlive() && !v.isBaby() && v instanceof Villager
                && !isShopNpc(v) && !v.getTags().contains("sande_vendor");
    }

    /** Shop NPCs: ripperdocs, arms dealers and netrunners. */
    static boolean isShopNpc(Entity e) {
        return e instanceof RipperdocEntity || e instanceof ArmsDealerEntity
                || e instanceof NetrunnerEntity;
    }

    /**
     * Removes both keys, but clears the name only when it is a translatable name under
     * quest.sandevistan.tag., such as the offer or waiting tags, so other names are kept.
     */
    private static void clearTag(AbstractVillager v) {
        v.getPersistentData().remove(OFFER);
        v.getPersistentData().remove(GIVER_FOR);
        if (v.hasCustomName() && v.getCustomName() != null
                && v.getCustomName().getContents() instanceof TranslatableContents tc
                && tc.getKey().startsWith("quest.sandevistan.tag.")) {
            v.setCustomName(null);
            v.setCustomNameVisible(false);
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        Player player = event.getEntity();
        // Off-hand clicks, client-side players and non-villager targets fall through, but a
        // villager with an open offer still cancels them so the normal interaction does not run.
        if (!(target instanceof AbstractVillager villager) || !(player instanceof ServerPlayer sp)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            // Villagers with an open offer swallow every other interaction
            if (event.getTarget() instanceof AbstractVillager offerer && isQuestVillager(offerer)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // Looks up only this player's quest from this villager; other players' quests with the
        // same giver are not seen here.
        CompoundTag mine = byGiver(sp, villager.getUUID());
        if (mine != null && sp.isShiftKeyDown() && mine.getInt("Left") > 0) {
            removeQuest(sp, mine, true);
            sp.displayClientMessage(Component.translatable("quest.sandevistan.abandoned").withStyle(ChatFormatting.GRAY), false);
            sp.serverLevel().playSound(null, sp.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 0.8f, 1.0f);
            cancel(event);
            return;
        }
        if (mine != null && mine.getInt("Left") <= 0) {
            reward(sp, villager, mine);
            cancel(event);
            return;
        }
        // With no open offer, a giver shows the player's quest status. Shop NPCs and villagers
        // with no quest from this player keep their normal interaction.
        if (villager.getPersistentData().getLong(OFFER) <= 0L) {
            if (mine != null && !isShopNpc(villager)) {
                status(sp, mine);
                cancel(event);
            }
            return;
        }
        // The click is consumed before the cap check, so a player at MAX_QUESTS gets the busy
        // message instead of the normal interaction.
        cancel(event);
        if (quests(sp).size() >= MAX_QUESTS) {
            sp.displayClientMessage(Component.translatable("quest.sandevistan.busy").withStyle(ChatFormatting.YELLOW), false);
            return;
        }
        accept(sp, villager);
    }

    private static void cancel(PlayerInteractEvent.EntityInteract event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** True while the villager has an open quest offer. */
    private static boolean isQuestVillager(AbstractVillager v) {
        return v.getPersistentData().getLong(OFFER) > 0L;
    }

    private static void accept(ServerPlayer player, AbstractVillager villager) {
        ServerLevel level = player.serverLevel();
        float roll = level.random.nextFloat();
        // One float picks the type: for example 0.015 gives TYPE_SASQUATCH, 0.025 gives 4, 0.08
        // gives TYPE_PSYCHO and 0.5 gives TYPE_SCAVENGERS.
        int type = roll < NORRIS_CHANCE ? TYPE_NORRIS : roll < NORRIS_CHANCE + SASQUATCH_CHANCE ? TYPE_SASQUATCH
                : roll < 0.03f ? 4
                : roll < 0.12f ? TYPE_PSYCHO : TYPE_SCAVENGERS;
        // Scavenger quests spawn 3 to 10 mobs (3 + nextInt(8)). The three single-entity types
        // reset count to 0 below, so the spawn loop is skipped for them.
        int count = type == TYPE_SCAVENGERS ? 3 + level.random.nextInt(8) : 1;
        var site = findSite(level, villager.blockPosition());
        // For a scavenger roll with a site, 70% of the time Gigs.citizen is tried first. If it
        // returns true, nothing is stored here; otherwise the normal spawn follows.
        if (site != null && type == TYPE_SCAVENGERS && level.random.nextFloat() < 0.70f
                && Gigs.citizen(player, villager, site)) {
            level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0f, 1.0f);
            return;
        }
        // With no site after 30 tries, the offer stays open for another click and the message goes
        // to the action bar.
        if (site == null) {
            player.displayClientMessage(Component.translatable("quest.sandevistan.no_site").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The random id links the stored quest to its tagged mobs through the Id in each TARGET
        // tag.
        long id = level.random.nextLong();
        int spawned = 0;
        if (type == TYPE_NORRIS) {
            // The entity returned for TYPE_NORRIS is tagged but not passed to addFreshEntity here,
            // unlike the type 4 and TYPE_SASQUATCH branches below.
            JamesNorrisEntity norris = JamesNorrisEvent.start(level, player, site);
            if (norris != null) {
                tagTarget(norris, id, player);
                spawned = 1;
            }
            count = 0;
        }
        if (type == 4) {
            var bird = Songbird.create(level, site);
            if (bird != null) {
                tagTarget(bird, id, player);
                level.addFreshEntity(bird);
                spawned = 1;
            }
            count = 0;
        }
        if (type == TYPE_SASQUATCH) {
            var beast = Sasquatch.create(level, site);
            if (beast != null) {
                tagTarget(beast, id, player);
                level.addFreshEntity(beast);
                spawned = 1;
            }
            count = 0;
        }
        // One named psycho is picked per quest and applied to every CyberpsychoEntity spawned in
        // the loop.
        NamedPsychos.Psycho named = type == TYPE_PSYCHO
                ? NamedPsychos.random(level.random) : null;
        for (int i = 0; i < count; i++) {
            Entity e = type == TYPE_PSYCHO ? SandevistanMod.CYBERPSYCHO.get().create(level) : GunRegistry.SCAVENGER.create(level);
            if (!(e instanceof Mob mob)) continue;
            // Each mob lands within 3 blocks of the site on x and z. For example, offset 2.7 on
            // site x 100 floors to block 102 and is placed at its center, 102.5, on top of the
            // heightmap.
            double ox = (level.random.nextDouble() - 0.5) * 6.0;
            double oz = (level.random.nextDouble() - 0.5) * 6.0;
            int ax = (int) Math.floor(site.getX() + ox);
            int az = (int) Math.floor(site.getZ() + oz);
            double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ax, az);
            mob.moveTo(ax + 0.5, y, az + 0.5, level.random.nextFloat() * 360f, 0f);
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(site), MobSpawnType.EVENT, null);
            if (named != null && mob instanceof CyberpsychoEntity cy) {
                NamedPsychos.apply(cy, named);
            }
            // Keeps the target from despawning while the quest runs.
            mob.setPersistenceRequired();
            tagTarget(mob, id, player);
            level.addFreshEntity(mob);
            spawned++;
        }
        // If nothing spawned, no quest is stored and the offer stays on the villager.
        if (spawned == 0) return;
        // Payout by type: 4 gives 120000 to 150000, TYPE_SASQUATCH 80000 to 100000, TYPE_NORRIS
        // 60000 to 80000, a named psycho 30000 to 45000 and a plain psycho 15000 to 22000.
        // Scavengers pay 2000 plus 1500 per spawned mob, so 5 mobs pay 9500.
        int reward = type == 4
                ? 120_000 + level.random.nextInt(30_001)
                : type == TYPE_SASQUATCH ? 80_000 + level.random.nextInt(20_001)
                : type == TYPE_NORRIS ? 60_000 + level.random.nextInt(20_001)
                : named != null ? 30_000 + level.random.nextInt(15_001)
                : type == TYPE_PSYCHO ? 15_000 + level.random.nextInt(7_001) : 2_000 + spawned * 1_500;
        // Total and Left start at the number actually spawned, so mobs that failed to create are
        // not counted.
        CompoundTag quest = new CompoundTag();
        quest.putLong("Id", id);
        quest.putInt("Type", type);
        quest.putInt("Total", spawned);
        quest.putInt("Left", spawned);
        quest.putInt("Reward", reward);
        quest.putUUID("Giver", villager.getUUID());
        quest.putLong("Start", level.getGameTime());
        quest.putLong("Site", site.asLong());
        if (named != null) quest.putString("Named", named.id);
        save(player, quest);
        // The offer becomes a grey waiting tag plus GIVER_FOR, which keeps giverSafe protecting
        // the villager; clearTag later removes that name because it shares the tag prefix.
        villager.getPersistentData().remove(OFFER);
        villager.setCustomName(Component.translatable("quest.sandevistan.tag.waiting").withStyle(ChatFormatting.GRAY));
        villager.setCustomNameVisible(true);
        villager.getPersistentData().putUUID(GIVER_FOR, player.getUUID());
        if (named != null) {
            player.displayClientMessage(Component.translatable("quest.sandevistan.accept.named", spawned,
                    Eddies.format(reward), named.jobName(), named.displayName())
                    .withStyle(ChatFormatting.GOLD), false);
        } else {
            player.displayClientMessage(Component.translatable(
                    type == 4
                            ? "quest.sandevistan.accept.songbird"
                            : type == TYPE_SASQUATCH ? "quest.sandevistan.accept.sasquatch"
                            : type == TYPE_NORRIS ? "quest.sandevistan.accept.norris"
                            : type == TYPE_PSYCHO ? "quest.sandevistan.accept.psycho" : "quest.sandevistan.accept.scavengers",
                    spawned, Eddies.format(reward)).withStyle(ChatFormatting.GOLD), false);
        }
        player.displayClientMessage(direction(player, site).withStyle(ChatFormatting.YELLOW), false);
        // The count is read after save, so it includes the new quest.
        player.displayClientMessage(Component.translatable("quest.sandevistan.count", quests(player).size(), MAX_QUESTS)
                .withStyle(ChatFormatting.DARK_GRAY), false);
        player.displayClientMessage(Component.translatable("quest.sandevistan.abandon_hint")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Marks the mob as a target of the given quest and its owner. */
    public static void tagTarget(Mob mob, long questId, ServerPlayer owner) {
        // Only the id and owner are stored; a second call replaces any earlier tag on the mob.
        CompoundTag tag = new CompoundTag();
        tag.putLong("Id", questId);
        tag.putUUID("Owner", owner.getUUID());
        mob.getPersistentData().put(TARGET, tag);
    }

    private static MutableComponent direction(ServerPlayer player, BlockPos site) {
        // Uses horizontal distance and the nearest horizontal direction only, since y is passed as
        // 0. For example, a delta of (30, -40) gives 50 blocks and north.
        Vec3 delta = Vec3.atCenterOf(site).subtract(player.position());
        double distance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        String dir = Direction.getNearest(delta.x, 0, delta.z).getName();
        return Component.translatable("quest.sandevistan.where",
                Component.translatable("quest.sandevistan.dir." + dir), (int) distance);
    }

    /** Ring-radius site search, land only, street spots. Null when no spot is found. */
    public static BlockPos findSite(ServerLevel level, BlockPos origin) {
        // Tries up to 30 random points 40 to 80 blocks from the origin; points in chunks that are
        // not loaded are skipped rather than loaded.
        for (int attempt = 0; attempt < 30; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double dist = 40.0 + level.random.nextDouble() * 40.0;
            int x = origin.getX() + (int) (Math.cos(angle) * dist);
            int z = origin.getZ() + (int) (Math.sin(angle) * dist);
            // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives, so
            // x = -1 checks chunk -1.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Accepts a point whose block under the surface holds no fluid and whose surface block
            // is air; the position returned is whatever CityGen.streetSpot gives for it.
            if (level.getFluidState(pos.below()).isEmpty() && level.getBlockState(pos).isAir()) {
                return CityGen.streetSpot(level, pos);
            }
        }
        return null;
    }

    private static String statusKey(CompoundTag quest) {
        int type = quest.getInt("Type");
        // Types 10 and above share one gig key. Below that, any type other than 0, 2, 3 or 4 falls
        // to the scavenger key.
        if (type >= 10) return "gig.sandevistan.status";
        return type == 4 ? "quest.sandevistan.status.songbird"
                : type == TYPE_SASQUATCH ? "quest.sandevistan.status.sasquatch"
                : type == TYPE_NORRIS ? "quest.sandevistan.status.norris"
                : type == TYPE_PSYCHO ? "quest.sandevistan.status.psycho" : "quest.sandevistan.status.scavengers";
    }

    private static void status(ServerPlayer player, CompoundTag quest) {
        // Shows done over total, so Total 5 and Left 2 shows 3 of 5; the direction and abandon
        // hint appear only while targets remain.
        int total = quest.getInt("Total");
        int left = quest.getInt("Left");
        player.displayClientMessage(Component.translatable(statusKey(quest),
                total - left, total).withStyle(ChatFormatting.YELLOW), false);
        if (left > 0) {
            player.displayClientMessage(direction(player, BlockPos.of(quest.getLong("Site")))
                    .withStyle(ChatFormatting.GRAY), false);
            player.displayClientMessage(Component.translatable("quest.sandevistan.abandon_hint")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
    }

    private static void removeQuest(ServerPlayer player, CompoundTag quest, boolean discardTargets) {
        // Gigs cleans up first and the quest leaves the map. Every entity in every level is then
        // scanned: the giver loses its quest tags, and with discardTargets any mob tagged with
        // this id and this owner is discarded. Every caller in this class passes true.
        Gigs.cleanup(player, quest);
        drop(player, quest);
        long id = quest.getLong("Id");
        UUID giver = quest.hasUUID("Giver") ? quest.getUUID("Giver") : null;
        for (ServerLevel level : player.server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (giver != null && e instanceof AbstractVillager v && v.getUUID().equals(giver)) clearTag(v);
                if (discardTargets && e instanceof Mob mob && mob.getPersistentData().contains(TARGET)) {
                    CompoundTag t = mob.getPersistentData().getCompound(TARGET);
                    if (t.getLong("Id") == id && t.hasUUID("Owner") && t.getUUID("Owner").equals(player.getUUID())) {
                        mob.discard();
                    }
                }
            }
        }
    }

    /** Drops target tags whose owner or quest is gone, and long glow effects on untagged mobs. */
    @SubscribeEvent
    public static void staleTargets(EntityTickEvent.Post event) {
        // Runs every 40 ticks per mob (remainder 7), on the server only.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide
                || (mob.tickCount % 40) != 7) return;
        if (mob.getPersistentData().contains(TARGET)) {
            CompoundTag t = mob.getPersistentData().getCompound(TARGET);
            ServerPlayer owner = t.hasUUID("Owner") && mob.getServer() != null
                    ? mob.getServer().getPlayerList().getPlayer(t.getUUID("Owner")) : null;
            // A target whose owner is offline, or whose owner no longer holds the quest, loses its
            // tag and glow, so it no longer counts for anyone.
            if (owner == null || byId(owner, t.getLong("Id")) == null) {
                mob.getPersistentData().remove(TARGET);
                mob.removeEffect(MobEffects.GLOWING);
            }
        } else {
            MobEffectInstance glow = mob.getEffect(MobEffects.GLOWING);
            // Untagged non-villager mobs with more than 6000 ticks of glowing left lose it;
            // shorter glows are kept.
            if (glow != null && glow.getDuration() > 6000 && !(mob instanceof AbstractVillager)) {
                mob.removeEffect(MobEffects.GLOWING);
            }
        }
    }

    /** All quests end when the player leaves. */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Goes through removeQuest, so tagged mobs are discarded as well as the stored quests.
        if (event.getEntity() instanceof ServerPlayer sp) clearAll(sp);
    }

    /** Also clears any quests left over when the player logs in. */
    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Quests still stored in the player's saved data are removed here, so no quest carries
        // over a relog.
        if (event.getEntity() instanceof ServerPlayer sp) clearAll(sp);
    }

    private static void clearAll(ServerPlayer player) {
        // Safe to remove while looping, because quests returns a list separate from the map.
        for (CompoundTag q : quests(player)) removeQuest(player, q, true);
    }

    /** Abandons one specific quest. */
    public static void abandonOne(ServerPlayer player, CompoundTag quest) {
        removeQuest(player, quest, true);
        player.displayClientMessage(Component.translatable("quest.sandevistan.abandoned")
                .withStyle(ChatFormatting.GRAY), false);
    }

    /** Quest givers and offering villagers take no damage unless it bypasses invulnerability. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void giverSafe(LivingIncomingDamageEvent event) {
        // HIGHEST priority lets this cancel come ahead of normal-priority handlers of the same
        // event.
        if (event.getEntity() instanceof AbstractVillager v
                && (v.getPersistentData().contains(GIVER_FOR)
                        || v.getPersistentData().getLong(OFFER) > 0L)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    /** Abandons everything for this player. Returns true if there was anything. */
    public static boolean abandon(ServerPlayer player) {
        List<CompoundTag> quests = quests(player);
        if (quests.isEmpty()) {
            player.displayClientMessage(Component.translatable("quest.sandevistan.no_quest").withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        // Each quest is removed with its targets, but only one message and one sound follow.
        for (CompoundTag q : quests) removeQuest(player, q, true);
        player.displayClientMessage(Component.translatable("quest.sandevistan.abandoned").withStyle(ChatFormatting.GRAY), false);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 0.8f, 1.0f);
        return true;
    }

    private static int list(ServerPlayer player) {
        // Returns 1 when quests exist and 0 when none do; the command passes this back as its
        // result.
        List<CompoundTag> quests = quests(player);
        if (quests.isEmpty()) {
            player.displayClientMessage(Component.translatable("quest.sandevistan.no_quest").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        player.displayClientMessage(Component.translatable("quest.sandevistan.count", quests.size(), MAX_QUESTS)
                .withStyle(ChatFormatting.GOLD), false);
        for (CompoundTag q : quests) {
            int total = q.getInt("Total");
            int left = q.getInt("Left");
            player.displayClientMessage(Component.translatable(statusKey(q),
                    total - left, total).withStyle(ChatFormatting.YELLOW), false);
            if (left > 0) {
                player.displayClientMessage(direction(player, BlockPos.of(q.getLong("Site")))
                        .withStyle(ChatFormatting.GRAY), false);
            } else {
                player.displayClientMessage(Component.translatable("quest.sandevistan.complete")
                        .withStyle(ChatFormatting.GREEN), false);
            }
        }
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // getPlayerOrException makes both subcommands fail for sources that are not players.
        event.getDispatcher().register(Commands.literal("quest")
                .then(Commands.literal("abandon").executes(ctx -> abandon(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("list").executes(ctx -> list(ctx.getSource().getPlayerOrException()))));
    }

    private static void reward(ServerPlayer player, AbstractVillager villager, CompoundTag quest) {
        int amount = quest.getInt("Reward");
        // Every target knocked out rather than killed: pays 50% more
        boolean clean = quest.getInt("Total") > 0 && quest.getInt("KO") >= quest.getInt("Total");
        if (clean) {
            amount = (int) Math.ceil(amount * 1.5);
            player.displayClientMessage(Component.translatable("quest.sandevistan.nonlethal_bonus")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        }
        // Amounts under a thousand are taken as thousands of eddies.
        if (amount < 1000) amount *= 1000;
        Eddies.add(player, amount);
        // XP is 100 plus one per 40 eddies, capped at 600: 9500 gives 100 + 237 = 337, and any
        // amount of 20000 or more gives 600.
        int xp = 100 + Math.min(500, amount / 40);
        ProgressXp.award(player, xp, null);
        player.displayClientMessage(Component.translatable("quest.sandevistan.reward_xp",
                xp).withStyle(ChatFormatting.GREEN), false);
        // Removes the quest from the map after paying, so later clicks on the giver find nothing
        // to pay again; targets are not discarded here.
        drop(player, quest);
        ServerLevel level = player.serverLevel();
        // villager is null when the giver was not found in the player's current level; payment has
        // already happened either way.
        if (villager != null) {
            clearTag(villager);
            villager.removeEffect(MobEffects.GLOWING);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, villager.getX(), villager.getY() + 2.0,
                    villager.getZ(), 15, 0.4, 0.4, 0.4, 0);
            level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.4f);
        player.displayClientMessage(Component.translatable("quest.sandevistan.reward", Eddies.format(amount))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Every living death passes through: a villager's death ends its quests, and a tagged mob
        // counts as a lethal takedown.
        if (dead instanceof AbstractVillager v && !v.level().isClientSide) giverDied(v);
        targetDown(dead, false);
    }

    /** A quest giver that dies takes the quests down with them. */
    private static void giverDied(AbstractVillager villager) {
        MinecraftServer server = villager.getServer();
        if (server == null) return;
        UUID id = villager.getUUID();
        // Loops over a copy of the player list. The while loop removes each of a player's quests
        // from this giver, with one message per quest.
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            CompoundTag q;
            while ((q = byGiver(player, id)) != null) {
                removeQuest(player, q, true);
                player.displayClientMessage(Component.translatable("quest.sandevistan.giver_died")
                        .withStyle(ChatFormatting.RED), false);
            }
        }
        // The keys are removed directly rather than through clearTag, so the villager's name is
        // left as it is.
        villager.getPersistentData().remove(OFFER);
        villager.getPersistentData().remove(GIVER_FOR);
    }

    /** Marks the quest done and hands over the payout immediately. */
    public static void taskDone(ServerPlayer player, CompoundTag quest) {
        // Sets Left to 0 and saves before reward, which then drops the quest from the map.
        Gigs.cleanup(player, quest);
        quest.putInt("Left", 0);
        save(player, quest);
        player.displayClientMessage(Component.translatable("quest.sandevistan.complete_now")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
        // The giver is looked up only in the player's current level; if it is not there, reward
        // gets null and skips the villager effects.
        AbstractVillager giver = quest.hasUUID("Giver")
                && player.serverLevel().getEntity(quest.getUUID("Giver")) instanceof AbstractVillager v
                ? v : null;
        reward(player, giver, quest);
    }

    /** A knocked-out target counts as down, and as a non-lethal takedown. */
    public static void knockedOut(LivingEntity target) {
        targetDown(target, true);
    }

    /** Counts a tagged target as down for its owner's quest and pays out when none are left. */
    private static void targetDown(LivingEntity target, boolean knockout) {
        // Client-side and untagged entities are ignored.
        if (target.level().isClientSide || !target.getPersistentData().contains(TARGET)) return;
        CompoundTag t = target.getPersistentData().getCompound(TARGET);
        UUID ownerId = t.getUUID("Owner");
        ServerPlayer player = target.getServer() == null ? null
                : target.getServer().getPlayerList().getPlayer(ownerId);
        // With the owner offline, nothing is counted and the tag stays, so staleTargets strips it
        // later.
        if (player == null) return;
        CompoundTag quest = byId(player, t.getLong("Id"));
        // A missing quest or Left already at 0 stops further counting.
        if (quest == null || quest.getInt("Left") <= 0) return;
        int left = quest.getInt("Left") - 1;
        quest.putInt("Left", left);
        if (knockout) quest.putInt("KO", quest.getInt("KO") + 1);
        // The tag is removed after counting, so the same mob cannot count twice, for example by a
        // knockout followed by its death.
        target.getPersistentData().remove(TARGET);
        save(player, quest);
        int total = quest.getInt("Total");
        // Progress goes to the action bar: Total 4 with Left 1 shows 3 of 4.
        player.displayClientMessage(Component.translatable(statusKey(quest),
                total - left, total).withStyle(ChatFormatting.YELLOW), true);
        if (left <= 0) {
            player.displayClientMessage(Component.translatable("quest.sandevistan.complete_now")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
            player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
            // The payout happens at once wherever the player is; the giver only gets the effects
            // if it is in the player's current level.
            AbstractVillager giver = player.serverLevel().getEntity(quest.getUUID("Giver")) instanceof AbstractVillager v
                    ? v : null;
            reward(player, giver, quest);
        }
    }

}
