/*
 * Runs the server-side game flow of a built tower: players kill its soldiers, receive an elevator
 * key, fight a boss in an arena, take an office key to open a security door, and finish through a
 * dialogue that leads to a timed ending. Event listeners registered on the bus feed into shared
 * helpers, and state persists in TowerData.Tower records that are marked dirty after each change.
 * A server tick drives builder progress and pending endings every tick, and boss logic and audits
 * on a slower cadence. A player death inside an active tower, or the reset command, clears the
 * record and rebuilds it. Explosions and non-creative block breaking are blocked inside built
 * towers.
 */
package jp.valrotix.arasakatower;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.arasakatower.net.FadePayload;
import jp.valrotix.arasakatower.net.OpenDialoguePayload;
import jp.valrotix.nf.bus.api.IEventBus;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.level.BlockEvent;
import jp.valrotix.nf.neoforge.event.level.ExplosionEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.hack.FrenzyHooks;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Runtime glue shared by block and entity: counting, keys, elevator, boss state machine. */
public final class TowerLogic {
    /**
     * Entity tag placed on the spawned boss; reset, death handling and the arena search all find
     * the boss by this tag rather than by type alone.
     */
    public static final String BOSS_TAG = "arasakatower_boss";

    private TowerLogic() {}

    /**
     * Every gameplay hook is wired here, so a listener method that is not added below never runs.
     */
    public static void registerListeners(IEventBus bus) {
        bus.addListener(ServerTickEvent.Post.class, TowerLogic::onServerTick);
        bus.addListener(LivingDeathEvent.class, TowerLogic::onDeath);
        bus.addListener(ExplosionEvent.Detonate.class, TowerLogic::onExplosion);
        bus.addListener(BlockEvent.BreakEvent.class, TowerLogic::onBreak);
        bus.addListener(RegisterCommandsEvent.class, TowerLogic::onCommands);

        bus.addListener(LivingIncomingDamageEvent.class, TowerLogic::onIncomingDamage);
        bus.addListener(LivingChangeTargetEvent.class, TowerLogic::onChangeTarget);
    }

    // -- inventory / placement helpers -----------------------------------

    static boolean hasItem(Player player, Item item) {
        // Only the main inventory and offhand are scanned, so a key held in an armour slot or in
        // crafting slots does not count as carried.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) return true;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(item)) return true;
        }
        return false;
    }

    static void give(Player player, Item item) {
        ItemStack stack = new ItemStack(item);
        // Inventory.add returns false when the stack could not be fully stored; whatever remains
        // in the stack is then dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        // A null first argument plays the sound to every nearby player, the receiver included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /**
     * Spectators are skipped, but dead players standing in the placement are still included,
     * unlike playersOn7F.
     */
    static List<ServerPlayer> playersInside(ServerLevel level, TowerData.Tower tower) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (tower.placement.contains(player.blockPosition())) result.add(player);
        }
        return result;
    }

    /**
     * Collects living, non-spectator players inside the fixed view-space box passed to inViewBox;
     * the boss tick and the defeat handler both use this set.
     */
    static List<ServerPlayer> playersOn7F(ServerLevel level, TowerData.Tower tower) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            if (tower.placement.inViewBox(player.blockPosition(), 4, 83, 4, 43, 106, 43)) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Timing and subtitle go out before the title text, so they are already set when the title
     * packet makes the title appear.
     */
    static void title(ServerPlayer player, Component title, Component subtitle, int in, int stay, int out) {
        player.connection.send(new ClientboundSetTitlesAnimationPacket(in, stay, out));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    /**
     * The view coordinates and yaw are tower-local; the placement turns them into a world position
     * and a world yaw. Clearing fallDistance stops a fall in progress from hurting the player
     * after arrival.
     */
    static void teleport(ServerPlayer player, ServerLevel level, TowerData.Tower tower, int[] view, float viewYaw) {
        Vec3 pos = tower.placement.feet(view);
        player.teleportTo(level, pos.x, pos.y, pos.z, tower.placement.yaw(viewYaw), 0.0F);
        player.fallDistance = 0.0F;
    }

    // -- tower lifecycle --------------------------------------------------

    public static TowerData.Tower buildTower(ServerLevel level, BlockPos origin, Direction facing, ServerPlayer player) {
        // Registers the record first so the builder can work on a tower that TowerData already
        // knows.
        TowerData.Tower tower = TowerData.get(level).create(TowerPlacement.facingPlayer(origin, facing));
        TowerBuilder.start(level, tower, player);
        return tower;
    }

    /**
     * Clears the tower and rebuilds it; requester may be null, as it is when a player death
     * triggers the reset.
     */
    static void resetTower(ServerLevel level, TowerData.Tower tower, ServerPlayer requester) {
        AABB box = tower.placement.bounds();
        // Only soldiers, Yorinobu and boss-tagged entities inside the tower bounds are discarded;
        // players and other mobs are left alone.
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box, candidate ->
                candidate instanceof ArasakaSoldierEntity
                        || candidate instanceof YorinobuEntity
                        || candidate.getTags().contains(BOSS_TAG))) {
            entity.discard();
        }
        // Every progress flag goes back to its starting value, so status and the key checks treat
        // the tower as new until the builder finishes again.
        tower.built = false;
        tower.killed = 0;
        tower.pending.clear();
        tower.missingAudits.clear();
        tower.elevatorKeyIssued = false;
        tower.adamDefeated = false;
        tower.adamUuid = null;
        tower.officeKeyIssued = false;
        tower.doorOpened = false;
        tower.completed = false;
        TowerData.get(level).setDirty();
        TowerBuilder.start(level, tower, requester, true);
    }

    // -- big tick ---------------------------------------------------------

    private static void onServerTick(ServerTickEvent.Post event) {
        // Builder work and endings run on every tick; the tower checks below run only on every
        // tenth tick.
        MinecraftServer server = event.getServer();
        TowerBuilder.tick(server);
        tickEndings(server);
        // With the counter at 10, 20 or 30 only bossTick runs; at 40, 80 and so on the audit runs
        // as well, since those values also pass the check for every tenth tick.
        if (++tickCounter % 10 != 0) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (TowerData.Tower tower : TowerData.get(level).towers()) {
                // Towers that are unbuilt or still being built get no boss or audit logic.
                if (!tower.built || TowerBuilder.isBuilding(tower)) continue;
                // Towers far from every player are skipped, so unloaded or distant towers cost
                // little each tick.
                if (!anyPlayerNear(level, tower)) continue;
                bossTick(level, tower);
                if (tickCounter % 40 == 0) audit(level, tower);
            }
        }
    }

    /**
     * Compares horizontal distance only, so height and spectator mode do not matter. For example,
     * a player 60 blocks east and 70 south gives 3600 + 4900 = 8500, under 9216, so the tower
     * counts as near.
     */
    private static boolean anyPlayerNear(ServerLevel level, TowerData.Tower tower) {
        Vec3 c = tower.placement.center();
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - c.x;
            double dz = player.getZ() - c.z;
            if (dx * dx + dz * dz < 96 * 96) return true;
        }
        return false;
    }

    // -- death handling ---------------------------------------------------

    private static void onDeath(LivingDeathEvent event) {
        Entity victim = event.getEntity();
        // Client-side deaths are ignored; all tower state lives on the server level.
        if (!(victim.level() instanceof ServerLevel level)) return;

        if (victim instanceof ServerPlayer player) {
            TowerData.Tower tower = TowerData.get(level).at(player.blockPosition());
            // Deaths outside towers, in unbuilt or completed towers, or during a build do not
            // reset anything.
            if (tower == null || !tower.built || tower.completed || TowerBuilder.isBuilding(tower)) return;
            // A death inside an active tower strips the keys and resets the attempt.
            player.getInventory().clearOrCountMatchingItems(stack ->
                    stack.is(ArasakaTowerMod.ELEVATOR_KEY.get())
                            || stack.is(ArasakaTowerMod.OFFICE_KEY.get()), -1, player.inventoryMenu.getCraftSlots());
            // The failure message goes to the player who died and to everyone standing inside the
            // tower.
            for (ServerPlayer other : level.players()) {
                if (other == player || tower.placement.contains(other.blockPosition())) {
                    other.displayClientMessage(Component.translatable("message.arasakatower.attempt_failed")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
                }
            }
            resetTower(level, tower, null);
            return;
        }

        // A negative towerId marks a soldier that belongs to no tower, and its death is not
        // counted.
        if (victim instanceof ArasakaSoldierEntity soldier && soldier.towerId() >= 0) {
            TowerData.Tower tower = TowerData.get(level).byId(soldier.towerId());
            if (tower == null) return;
            // Only a player killer is passed along; mob or environmental kills still count, but
            // with no killer to receive the key.
            ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer player ? player : null;
            countKill(level, tower, soldier.getUUID(), killer);
            return;
        }

        // The tower is found by the boss's death position, and the adamDefeated check stops a boss
        // defeat that bossTick already handled from being handled twice.
        if (victim.getTags().contains(BOSS_TAG)) {
            TowerData.Tower tower = TowerData.get(level).at(victim.blockPosition());
            if (tower != null && !tower.adamDefeated) defeatAdam(level, tower);
        }
    }

    /**
     * Called both for real deaths and by the audit. Removing from pending first makes a second
     * report for the same soldier return early, so one soldier never counts twice.
     */
    static void countKill(ServerLevel level, TowerData.Tower tower, UUID soldier, ServerPlayer killer) {
        if (tower.pending.remove(soldier) == null) return;
        tower.missingAudits.remove(soldier);
        // killed is capped at total, so the progress bar never reads above the maximum.
        tower.killed = Math.min(tower.total, tower.killed + 1);
        TowerData.get(level).setDirty();

        List<ServerPlayer> inside = playersInside(level, tower);
        Component bar = Component.translatable("message.arasakatower.kills", tower.killed, tower.total)
                .withStyle(ChatFormatting.RED);
        for (ServerPlayer player : inside) player.displayClientMessage(bar, true);
        // A killer who is outside the tower, for example shooting in from beyond the bounds, still
        // sees the updated count.
        if (killer != null && !inside.contains(killer)) killer.displayClientMessage(bar, true);

        // The key is issued once per attempt, and elevatorKeyIssued blocks later kills from
        // issuing it again.
        if (tower.cleared() && !tower.elevatorKeyIssued) {
            // The killer is preferred. With no killer, as in audit kills, the first player inside
            // the tower receives the key; if nobody is inside, no key is given here and
            // useElevator issues one on demand.
            ServerPlayer recipient = killer != null ? killer : (inside.isEmpty() ? null : inside.get(0));
            if (recipient != null) {
                give(recipient, ArasakaTowerMod.ELEVATOR_KEY.get());
                tower.elevatorKeyIssued = true;
                TowerData.get(level).setDirty();
            }
            // Everyone inside hears the announcement; if nobody is inside, only the recipient
            // does.
            List<ServerPlayer> announce = inside.isEmpty() ? (recipient != null ? List.of(recipient) : List.of()) : inside;
            for (ServerPlayer player : announce) {
                title(player, Component.translatable("title.arasakatower.cleared")
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                        Component.translatable("title.arasakatower.cleared_sub"), 10, 70, 20);
                player.displayClientMessage(Component.translatable("message.arasakatower.got_elevator_key")
                        .withStyle(ChatFormatting.GOLD), false);
            }
        }
    }

    // -- no friendly fire between tower mobs ------------------------------

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // When FrenzyHooks claims the event, the soldier and boss rules below are not applied.
        if (FrenzyHooks.skipDamage(event)) return;
        if (!(event.getEntity() instanceof ArasakaSoldierEntity)) return;
        Entity attacker = event.getSource().getEntity();
        // Damage to a soldier from another soldier or from the boss is cancelled. Damage from
        // players and other sources still lands.
        if (attacker instanceof AdamSmasherEntity || attacker instanceof ArasakaSoldierEntity) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels targeting in both directions between the boss and soldiers, so they never pick each
     * other as a target.
     */
    private static void onChangeTarget(LivingChangeTargetEvent event) {
        if (FrenzyHooks.skipTarget(event)) return;
        if (event.getEntity() instanceof AdamSmasherEntity
                && event.getNewAboutToBeSetTarget() instanceof ArasakaSoldierEntity) {
            event.setCanceled(true);
        }
        if (event.getEntity() instanceof ArasakaSoldierEntity
                && event.getNewAboutToBeSetTarget() instanceof AdamSmasherEntity) {
            event.setCanceled(true);
        }
    }

    // -- armoured shell ---------------------------------------------------

    private static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<TowerData.Tower> towers = TowerData.get(level).towers();
        if (towers.isEmpty()) return;
        // Positions inside any built tower are dropped from the blast list, so explosions still
        // happen but leave the tower's blocks standing.
        event.getAffectedBlocks().removeIf(pos -> {
            for (TowerData.Tower tower : towers) {
                if (tower.built && tower.placement.contains(pos)) return true;
            }
            return false;
        });
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        // Creative players and breaks with no player are let through, so admins can still edit the
        // structure.
        if (player == null || player.isCreative()) return;
        TowerData.Tower tower = TowerData.get(level).at(event.getPos());
        if (tower != null && tower.built) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.arasakatower.armored")
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    // -- sanity audit -----------------------------------------------------

    private static void audit(ServerLevel level, TowerData.Tower tower) {
        // Waits 200 game ticks after the build before auditing, giving freshly spawned soldiers
        // time to load before they can be counted as missing.
        if (level.getGameTime() - tower.builtTime < 200) return; // grace after spawn
        List<UUID> dead = new ArrayList<>();
        // Dead soldiers are only collected during this walk and counted afterwards, because
        // countKill removes entries from pending and the map must stay unchanged while its entries
        // are iterated.
        for (var entry : tower.pending.entrySet()) {
            Entity entity = level.getEntity(entry.getKey());
            if (entity != null) {
                if (entity.isAlive()) {
                    // The last known position is kept current so that a later chunk check looks
                    // where the soldier actually went.
                    entry.setValue(entity.blockPosition());
                    tower.missingAudits.remove(entry.getKey());
                } else {
                    dead.add(entry.getKey());
                }
                continue;
            }
            // A soldier can only be judged missing when the 3x3 chunks around its last position
            // all have entities loaded; otherwise it may simply be in an unloaded chunk.
            ChunkPos chunk = new ChunkPos(entry.getValue());
            boolean all = true;
            for (int dx = -1; dx <= 1 && all; dx++) {
                for (int dz = -1; dz <= 1 && all; dz++) {
                    all = level.areEntitiesLoaded(ChunkPos.asLong(chunk.x + dx, chunk.z + dz));
                }
            }
            if (!all) continue;
            // The miss count must reach 3 before the soldier is counted dead. Audits run every 40
            // ticks, so this takes roughly three audits of absence in loaded chunks; a sighting in
            // between clears the count.
            if (tower.missingAudits.merge(entry.getKey(), 1, Integer::sum) >= 3) dead.add(entry.getKey());
        }
        for (UUID uuid : dead) countKill(level, tower, uuid, null);
    }

    // -- elevator ---------------------------------------------------------

    public static void useElevator(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        TowerData.Tower tower = TowerData.get(level).at(clicked);
        if (tower == null || !tower.built) return;
        // The clicked block is turned into tower-local view coordinates, and the height coordinate
        // selects the panel. For example, view[1] = 5 takes the lower branch and needs a key,
        // while view[1] = 90 takes the upper branch and sends the player down with no key check.
        int[] view = tower.placement.toView(clicked);
        TowerBlueprint blueprint = TowerBuilder.blueprint();
        if (view[1] < 80) {
            // Main panel on floor 1: issue the key if missing (belt & suspenders).
            boolean carrying = hasItem(player, ArasakaTowerMod.ELEVATOR_KEY.get());
            // A cleared tower issues a key on demand, so a player who lost theirs or missed the
            // automatic hand-out can still ride up.
            if (!carrying && tower.cleared()) {
                give(player, ArasakaTowerMod.ELEVATOR_KEY.get());
                tower.elevatorKeyIssued = true;
                TowerData.get(level).setDirty();
                carrying = true;
            }
            if (!carrying) {
                // The locked message shows how many soldiers remain, total minus killed; with 30
                // of 40 killed it shows 10.
                player.displayClientMessage(Component.translatable("message.arasakatower.elevator_locked",
                        tower.total - tower.killed).withStyle(ChatFormatting.RED), true);
                level.playSound(null, clicked, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.6F);
                return;
            }
            level.playSound(null, clicked, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.7F, 1.6F);
            // Arrival uses the blueprint's top elevator point with a view yaw of 180, turned by
            // the placement into a world facing.
            teleport(player, level, tower, blueprint.elevatorTop, 180.0F);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8F, 1.4F);
            // The arrival title is shown only while the boss is undefeated.
            if (!tower.adamDefeated) {
                title(player, Component.translatable("title.arasakatower.floor7")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                        Component.translatable("title.arasakatower.floor7_sub"), 10, 50, 20);
            }
        } else {
            level.playSound(null, clicked, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.7F, 1.6F);
            teleport(player, level, tower, blueprint.elevatorBottom, 180.0F);
        }
    }

    // -- boss encounter ---------------------------------------------------

    private static void bossTick(ServerLevel level, TowerData.Tower tower) {
        // Runs every 10 ticks for a built tower with a player near, and stops for good once the
        // boss is defeated.
        if (tower.adamDefeated) return;
        List<ServerPlayer> on7f = playersOn7F(level, tower);

        Entity existing = tower.adamUuid != null ? level.getEntity(tower.adamUuid) : null;
        // An entity that resolves to the boss drives the rest of this tick; a null lookup, which
        // includes a boss in an unloaded chunk, falls through to the arena logic.
        if (existing instanceof AdamSmasherEntity adam) {
            if (adam.isAlive()) {
                // Being knocked down or tamed counts as a defeat while the boss is still alive.
                if (adam.isKnockedDown() || adam.isTamed()) {
                    defeatAdam(level, tower);
                    return;
                }
                // If no valid player holds aggro, target the nearest non-creative player on 7F.
                if (!on7f.isEmpty()) {
                    // Aggro counts as held only if the target is a living player in survival or
                    // adventure, so targets who died or switched to creative or spectator mode are
                    // replaced.
                    boolean holding = adam.getTarget() instanceof Player p && p.isAlive()
                            && !p.isCreative() && !p.isSpectator();
                    if (!holding) {
                        ServerPlayer nearest = null;
                        double best = Double.MAX_VALUE;
                        for (ServerPlayer player : on7f) {
                            // Creative players are never chosen, so with only creative players
                            // present the current target is left unchanged.
                            if (player.isCreative()) continue;
                            double d = player.distanceToSqr(adam);
                            if (d < best) { best = d; nearest = player; }
                        }
                        if (nearest != null) adam.setTarget(nearest);
                    }
                }
                return;
            }
            // Only an actual kill counts as a defeat.
            if (adam.getRemovalReason() == Entity.RemovalReason.KILLED) {
                defeatAdam(level, tower);
                return;
            }
            // Any other removal reason falls through to re-track or respawn below.
        }

        // Leaving the arena box resets the wait, so the entry delay starts again when players
        // return.
        if (on7f.isEmpty()) {
            tower.arenaTicks = 0;
            return;
        }
        // Each call adds 10 because bossTick runs every tenth tick. The fourth consecutive call
        // with players present reaches 40 and proceeds.
        tower.arenaTicks += 10;
        if (tower.arenaTicks < 40) return;

        int[] a = TowerBlueprint.ARENA;
        AABB arena = tower.placement.viewBox(a[0], a[1], a[2], a[3], a[4], a[5]);
        // Looks for a tagged boss already inside the arena before spawning, so a boss whose stored
        // UUID no longer resolves is adopted rather than duplicated.
        List<AdamSmasherEntity> tracked = level.getEntitiesOfClass(AdamSmasherEntity.class, arena,
                adam -> adam.getTags().contains(BOSS_TAG));
        if (!tracked.isEmpty()) {
            tower.adamUuid = tracked.get(0).getUUID();
            TowerData.get(level).setDirty();
            return;
        }

        // A null result means the spawn chunk was not ready or creation failed; the next bossTick
        // tries again.
        AdamSmasherEntity adam = spawnAdam(level, tower);
        if (adam == null) return;
        ServerPlayer first = null;
        for (ServerPlayer player : on7f) {
            // The first non-creative player in the list becomes the new boss's target, while every
            // player on the floor gets the title and sound.
            if (first == null && !player.isCreative()) first = player;
            title(player, Component.translatable("title.arasakatower.adam")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.translatable("title.arasakatower.adam_sub").withStyle(ChatFormatting.GRAY),
                    5, 50, 15);
            player.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.6F, 0.7F);
        }
        if (first != null) adam.setTarget(first);
    }

    static AdamSmasherEntity spawnAdam(ServerLevel level, TowerData.Tower tower) {
        BlockPos pos = tower.placement.toWorld(TowerBuilder.blueprint().adamSpawn[0],
                TowerBuilder.blueprint().adamSpawn[1], TowerBuilder.blueprint().adamSpawn[2]);
        // Returns null until entities in the spawn chunk are loaded, so the boss is not added to a
        // chunk that cannot hold it yet.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(pos))) return null; // retry later
        AdamSmasherEntity adam = SandevistanMod.ADAM_SMASHER.get().create(level);
        if (adam == null) return null;
        Vec3 feet = Vec3.atBottomCenterOf(pos);
        // The boss faces view yaw 0, turned into a world yaw by the placement.
        float yaw = tower.placement.yaw(0);
        adam.moveTo(feet.x, feet.y, feet.z, yaw, 0);
        adam.setYHeadRot(yaw);
        // Runs the normal spawn finalisation with an EVENT spawn type before the tag and
        // persistence are set.
        EventHooks.finalizeMobSpawn(adam, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        adam.addTag(BOSS_TAG);
        // Marked persistent so that the usual mob despawning does not remove the boss.
        adam.setPersistenceRequired();
        level.addFreshEntity(adam);
        // Stores the UUID so later ticks can find this boss by lookup instead of by searching the
        // arena.
        tower.adamUuid = adam.getUUID();
        TowerData.get(level).setDirty();
        return adam;
    }

    /**
     * Applies the same knocked-down or tamed test as bossTick on demand, and is reached from the
     * debugcheck command.
     */
    static void checkAdam(ServerLevel level, TowerData.Tower tower) {
        Entity entity = tower.adamUuid != null ? level.getEntity(tower.adamUuid) : null;
        if (entity instanceof AdamSmasherEntity adam && adam.isAlive() && (adam.isKnockedDown() || adam.isTamed())
                && !tower.adamDefeated) {
            defeatAdam(level, tower);
        }
    }

    static void defeatAdam(ServerLevel level, TowerData.Tower tower) {
        // The flag is set first, so the boss tick and death handler skip this tower from now on
        // even if nobody is present to receive the key.
        tower.adamDefeated = true;
        TowerData.get(level).setDirty();
        List<ServerPlayer> on7f = playersOn7F(level, tower);
        // Falls back to everyone inside the tower when no living player is in the arena box.
        if (on7f.isEmpty()) on7f = playersInside(level, tower); // tower-wide fallback
        boolean given = false;
        for (ServerPlayer player : on7f) {
            title(player, Component.translatable("title.arasakatower.adam_down")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.translatable("title.arasakatower.adam_down_sub"), 10, 60, 20);
            // At most one office key is handed out here, to the first listed player who does not
            // already hold one.
            if (!given && !hasItem(player, ArasakaTowerMod.OFFICE_KEY.get())) {
                give(player, ArasakaTowerMod.OFFICE_KEY.get());
                given = true;
                tower.officeKeyIssued = true;
            }
            player.displayClientMessage(Component.translatable("message.arasakatower.got_office_key")
                    .withStyle(ChatFormatting.GOLD), false);
        }
    }

    // -- security door ----------------------------------------------------

    public static void useSecurityDoor(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        // The tower lookup may be null; a player already holding an office key can still open
        // doors outside any tower.
        TowerData.Tower tower = TowerData.get(level).at(clicked);
        boolean carrying = hasItem(player, ArasakaTowerMod.OFFICE_KEY.get());
        // After the boss is defeated, the door issues a key to anyone arriving without one.
        if (!carrying && tower != null && tower.adamDefeated) {
            give(player, ArasakaTowerMod.OFFICE_KEY.get());
            carrying = true;
        }
        if (!carrying) {
            player.displayClientMessage(Component.translatable("message.arasakatower.door_locked")
                    .withStyle(ChatFormatting.RED), true);
            level.playSound(null, clicked, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.5F);
            return;
        }
        // BFS over connected security-door blocks, capped at 64 removals.
        Deque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(clicked);
        seen.add(clicked);
        int opened = 0;
        // Flood fill over the six face neighbours. Non-door positions are visited but not
        // expanded, so only door blocks connected to the clicked one are removed, and no more than
        // 64 of them.
        while (!queue.isEmpty() && opened < 64) {
            BlockPos pos = queue.poll();
            if (!level.getBlockState(pos).is(ArasakaTowerMod.SECURITY_DOOR.get())) continue;
            // Flag 3 updates neighbouring blocks and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            opened++;
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                // The seen set stops a position from being queued twice, which would otherwise
                // happen because neighbouring doors share neighbours.
                if (seen.add(next)) queue.add(next);
            }
        }
        level.playSound(null, clicked, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.2F, 0.6F);
        level.playSound(null, clicked, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.0F, 0.7F);
        player.displayClientMessage(Component.translatable("message.arasakatower.door_open")
                .withStyle(ChatFormatting.GOLD), true);
        if (tower != null) {
            tower.doorOpened = true;
            TowerData.get(level).setDirty();
        }
    }

    // -- yorinobu dialogue ------------------------------------------------

    public static void talk(ServerPlayer player, YorinobuEntity yorinobu) {
        // A player with an ending already running cannot reopen the dialogue.
        for (Ending ending : ENDINGS) {
            if (ending.player.equals(player.getUUID())) return;
        }
        PacketDistributor.sendToPlayer(player, new OpenDialoguePayload(yorinobu.getId()));
    }

    /**
     * Runs when the client reports the dialogue done. The entity must be a Yorinobu within 10
     * blocks, which is squared distance 100, and the player must not already have an ending
     * running.
     */
    public static void dialogueFinished(ServerPlayer player, int entityId) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof YorinobuEntity) || entity.distanceToSqr(player) > 100.0) return;
        for (Ending ending : ENDINGS) {
            if (ending.player.equals(player.getUUID())) return;
        }
        TowerData.Tower tower = TowerData.get(level).at(entity.blockPosition());
        // A tower id of -1 records an ending with no tower; that ending still shows the final
        // title, but it neither teleports the player nor marks a tower completed.
        ENDINGS.add(new Ending(player.getUUID(), level, tower == null ? -1 : tower.id));
        // Starts the client fade with the same tick spans that tickEndings counts against.
        PacketDistributor.sendToPlayer(player, new FadePayload(FADE_OUT, HOLD, FADE_IN));
    }

    /**
     * Per-player ending timer; ticks counts server ticks since the dialogue finished.
     */
    private static final class Ending {
        final UUID player;
        final ServerLevel level;
        final int towerId;
        int ticks;

        Ending(UUID player, ServerLevel level, int towerId) {
            this.player = player;
            this.level = level;
            this.towerId = towerId;
        }
    }

    /**
     * Shared between dialogue handling and the tick loop, and holds at most one entry per player
     * because of the checks in talk and dialogueFinished.
     */
    private static final List<Ending> ENDINGS = new ArrayList<>();
    /**
     * Counts server ticks and sets the 10-tick and 40-tick cadence in onServerTick.
     */
    private static int tickCounter;
    /**
     * Tick lengths of the fade stages: darken, hold dark, then brighten.
     */
    private static final int FADE_OUT = 50;
    private static final int HOLD = 40;
    private static final int FADE_IN = 40;

    private static void tickEndings(MinecraftServer server) {
        for (var iterator = ENDINGS.iterator(); iterator.hasNext(); ) {
            Ending ending = iterator.next();
            ending.ticks++;
            // An ending whose player has gone offline is dropped without completing the tower.
            ServerPlayer player = server.getPlayerList().getPlayer(ending.player);
            if (player == null) {
                iterator.remove();
                continue;
            }
            TowerData.Tower tower = ending.towerId < 0 ? null
                    : TowerData.get(ending.level).byId(ending.towerId);
            // At 50 + 40/2 = 70 ticks, halfway through the hold span, the player is moved to the
            // lobby return point and the tower is marked completed.
            if (ending.ticks == FADE_OUT + HOLD / 2 && tower != null) {
                teleport(player, ending.level, tower, TowerBuilder.blueprint().lobbyReturn, 180.0F);
                tower.completed = true;
                TowerData.get(ending.level).setDirty();
            }
            // At 50 + 40 + 40 = 130 ticks the fade has ended; the final title and sound play, the
            // advancement is granted, and the entry is removed.
            if (ending.ticks == FADE_OUT + HOLD + FADE_IN) {
                title(player, Component.literal("MISSION COMPLETE")
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.translatable("title.arasakatower.complete_sub").withStyle(ChatFormatting.WHITE),
                        10, 100, 30);
                player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1.0F, 1.0F);
                var holder = server.getAdvancements()
                        .get(ResourceLocation.fromNamespaceAndPath("arasakatower", "reaper_route"));
                // The advancement is granted only if it exists on the server, through its
                // criterion named complete.
                if (holder != null) player.getAdvancements().award(holder, "complete");
                iterator.remove();
            }
        }
    }

    // -- commands ----------------------------------------------------------

    private static void onCommands(RegisterCommandsEvent event) {
        // Every subcommand needs permission level 2; the debug ones are also hidden unless the
        // arasakatower.debug system property is true.
        event.getDispatcher().register(Commands.literal("arasakatower")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("build")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // The tower is placed at the player's feet, facing the direction the
                            // player is looking.
                            buildTower(player.serverLevel(), player.blockPosition(), player.getDirection(), player);
                            ctx.getSource().sendSuccess(() -> Component.translatable("message.arasakatower.build_started"), false);
                            return 1;
                        }))
                .then(Commands.literal("buildat")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("facing", StringArgumentType.word())
                                        .executes(ctx -> {
                                            BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
                                            Direction facing = Direction.byName(StringArgumentType.getString(ctx, "facing"));
                                            // An unknown name or up/down falls back to SOUTH, so
                                            // the placement always gets a horizontal facing.
                                            if (facing == null || facing.getAxis().isVertical()) facing = Direction.SOUTH;
                                            // The source may be a console with no player, so
                                            // getPlayer can pass null to the builder here.
                                            buildTower(ctx.getSource().getLevel(), pos, facing, ctx.getSource().getPlayer());
                                            ctx.getSource().sendSuccess(() -> Component.translatable("message.arasakatower.build_started"), true);
                                            return 1;
                                        }))))
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            ServerLevel level = ctx.getSource().getLevel();
                            ServerPlayer player = ctx.getSource().getPlayer();
                            List<TowerData.Tower> towers = new ArrayList<>();
                            // A player sees only the tower they stand in; a source with no player
                            // sees every tower in its level.
                            if (player != null) {
                                TowerData.Tower tower = TowerData.get(level).at(player.blockPosition());
                                if (tower != null) towers.add(tower);
                            } else {
                                towers.addAll(TowerData.get(level).towers());
                            }
                            if (towers.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("message.arasakatower.no_tower"));
                                return 0;
                            }
                            for (TowerData.Tower tower : towers) {
                                ctx.getSource().sendSuccess(() -> Component.translatable("message.arasakatower.status",
                                        tower.id, tower.killed, tower.total, yesNo(tower.cleared()),
                                        yesNo(tower.adamDefeated), yesNo(tower.doorOpened), yesNo(tower.completed)), false);
                            }
                            // Returns the number of towers reported, which is 0 on failure.
                            return towers.size();
                        }))
                .then(Commands.literal("debugboss")
                        .requires(s -> Boolean.getBoolean("arasakatower.debug"))
                        .executes(ctx -> {
                            for (TowerData.Tower tower : TowerData.get(ctx.getSource().getLevel()).towers()) {
                                // Spawns a boss in every tower of the level without checking its
                                // state; the message reports null when the chunk was not loaded or
                                // creation failed.
                                AdamSmasherEntity adam = spawnAdam(ctx.getSource().getLevel(), tower);
                                ctx.getSource().sendSuccess(() -> Component.literal("spawned adam " + (adam == null ? "null" : adam.getStringUUID() + " at " + adam.blockPosition())), false);
                            }
                            return 1;
                        }))
                .then(Commands.literal("debugcheck")
                        .requires(s -> Boolean.getBoolean("arasakatower.debug"))
                        .executes(ctx -> {
                            for (TowerData.Tower tower : TowerData.get(ctx.getSource().getLevel()).towers()) {
                                checkAdam(ctx.getSource().getLevel(), tower);
                            }
                            return 1;
                        }))
                .then(Commands.literal("reset")
                        .executes(ctx -> {
                            // Needs a player source, because the tower is found by the player's
                            // position and the rebuild is credited to them.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            TowerData.Tower tower = TowerData.get(player.serverLevel()).at(player.blockPosition());
                            if (tower == null) {
                                ctx.getSource().sendFailure(Component.translatable("message.arasakatower.no_tower"));
                                return 0;
                            }
                            resetTower(player.serverLevel(), tower, player);
                            ctx.getSource().sendSuccess(() -> Component.translatable("message.arasakatower.reset"), false);
                            return 1;
                        })));
    }

    /**
     * Maps a flag to a translated yes or no for the status line.
     */
    private static Component yesNo(boolean value) {
        return Component.translatable(value ? "message.arasakatower.yes" : "message.arasakatower.no");
    }

    static boolean isClient(Level level) {
        return level.isClientSide;
    }
}
