/*
 * Slows entities around players on the server and tells clients which entities are slowed. At the
 * start of each server tick, server() clears and recomputes each player's own scale, then mark()
 * records nearby slowable entities in SLOWED with a scale, an expiry three game ticks ahead and an
 * accumulator. The entity tick handlers read SLOWED: a living entity has whole ticks cancelled
 * until its accumulator reaches 1.0, while a non-living entity has its position and velocity saved
 * in PRE before its tick and the change scaled down afterwards. On every second tick, serverPost()
 * sends each player a Sync of entity ids and scales ×1000, and freeze, unfreeze, frozen and
 * scaleOf let other code set or read the same SLOWED state.
 */
package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.EnemyBullet;
import jp.valrotix.sandevistan.KereznikovAbility;
import jp.valrotix.sandevistan.NewSandevistanRuntime;
import jp.valrotix.sandevistan.client.TimeSkipClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 発動者周辺のエンティティの tick 頻度を下げる。生物は tick を間引き、
 * 非生物は1tick分の移動量と速度をスケール倍に縮める。状態はクライアントへ同期する。
 */
@EventBusSubscriber(modid = "sandevistan")
public final class TimeSkip {

    /**
     * Only static state and handlers; the class is never instantiated.
     */
    private TimeSkip() {}

    /** 対象ごとの [スケール(0-1), 有効期限のgameTime, 生物用の累積]。 */
    private static final Map<Entity, double[]> SLOWED = new WeakHashMap<>();

    /** プレイヤー自身のスケール（1.0未満のときだけ記録）。 */
    private static final Map<ServerPlayer, Double> SELF = new WeakHashMap<>();

    /** プレイヤー自身のスケール。記録がなければ等倍。 */
    public static double selfScale(ServerPlayer player) {
        // An entry exists only when server() found a scale below 1.0 this tick, because SELF is
        // cleared at the start of every tick.
        Double s = SELF.get(player);
        return s == null ? 1.0 : s;
    }

    /** プレイヤー自身のスケールを計算する。NewSandevistan作動中は常に等倍、それ以外は該当する中で最も低い値。 */
    static double computeSelf(ServerPlayer player, Set<UUID> set) {
        // An active NewSandevistan overrides every other source, so the result is 1.0 even if the
        // player is also in the slow set.
        if (NewSandevistanRuntime.active(player)) return 1.0;
        double s = 1.0;
        if (KereznikovAbility.isActive(player)) {
            // Taking the minimum lets the strongest slow win; for example, a Kereznikov scale of
            // 0.3 plus slow-set membership gives 0.05.
            s = Math.min(s, KereznikovAbility.slowScale(player));
        }
        // 0.05 is the same fixed scale that server() applies to entities around slow-set players.
        if (set.contains(player.getUUID())) s = Math.min(s, 0.05);
        return s;
    }

    /**
     * スローの対象になるか: 生存していて、プレイヤーでも発動者の乗り物でもなく、
     * プレイヤーを乗せていないエンティティ。
     */
    static boolean slowable(ServerPlayer player, Entity e) {
        // Dead entities, every player and the activator's own vehicle are never slowed.
        if (!e.isAlive() || e instanceof Player
            || e == player.getVehicle()) return false;
        // A player riding the entity as a passenger exempts it, whichever player that is.
        for (Entity passenger : e.getPassengers()) {
            if (passenger instanceof Player) return false;
        }
        // プレイヤーが操縦しているCyberSkeletonは対象外
        if (e instanceof CyberSkeletonEntity skeleton
            && skeleton.getControllingPassenger() instanceof Player) {
            return false;
        }
        return true;
    }

    /** 半径内の対象に3tick有効なスケールを付ける。既に有効な値があれば低い方と長い期限を採る。 */
    private static void mark(ServerPlayer player, double radius, double scale, long now) {
        // The box query is only a coarse filter; passing the player as the excluded entity keeps
        // it out of the results.
        for (Entity e : player.serverLevel().getEntities(player,
                player.getBoundingBox().inflate(radius), e -> slowable(player, e))) {
            // The inflated box is a cube, so its corners are dropped here; with radius 30, only
            // squared distances up to 900 are kept.
            if (player.distanceToSqr(e) > radius * radius) continue;
            double[] cur = SLOWED.get(e);
            // A new or expired entry restarts with this scale and a 3-tick expiry but keeps the
            // old accumulator, so a living entity's progress toward its next real tick is not
            // lost.
            if (cur == null || cur[1] < now) {
                SLOWED.put(e, new double[] {scale, now + 3, cur == null ? 0.0 : cur[2]});
            } else {
                // An entry that is still live, whether from another player this tick or from
                // freeze(), keeps the lower scale and the later expiry; two marks of 0.5 and 0.05
                // give 0.05.
                cur[0] = Math.min(cur[0], scale);
                cur[1] = Math.max(cur[1], now + 3);
            }
        }
    }

    /** 毎tick、各プレイヤーの自身のスケールと周辺へのスローを更新する。 */
    @SubscribeEvent
    public static void server(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        var set = HackLogic.slowPlayers();
        // Clearing first means a player whose ability has ended reads 1.0 from selfScale on this
        // tick.
        SELF.clear();
        for (var player : server.getPlayerList().getPlayers()) {
            // Each level keeps its own game time, so expiries use the clock of the player's
            // current level.
            long now = player.serverLevel().getGameTime();
            double self = computeSelf(player, set);
            if (self < 1.0) SELF.put(player, self);
            if (NewSandevistanRuntime.active(player)) {
                double worldScale = NewSandevistanRuntime.selectiveWorldScale(player);
                // NewSandevistan only slows the world when its selective scale is below 1.0, over
                // a radius of 100 blocks.
                if (worldScale < 1.0) mark(player, 100.0, worldScale, now);
            }
            if (KereznikovAbility.isActive(player)) {
                mark(player, 100.0, KereznikovAbility.slowScale(player), now);
            }
            if (set.contains(player.getUUID())) {
                // Slow-set players use a smaller radius of 30 and the fixed scale 0.05; they are
                // themselves players, so mark() never adds them to SLOWED.
                mark(player, 30.0, 0.05, now);
            }
        }
    }

    /** 2tickに1回、各プレイヤーへ128ブロック内のスロー対象と自身のスケールを送る。 */
    @SubscribeEvent
    public static void serverPost(ServerTickEvent.Post event) {
        // SLOWED may still hold expired entries at this point; the expiry check below filters them
        // out of the packet.
        if (SLOWED.isEmpty() && SELF.isEmpty()) return;
        if (event.getServer().getTickCount() % 2 != 0) return; // 2tickに1回だけ送る
        for (var player : event.getServer().getPlayerList().getPlayers()) {
            long now = player.serverLevel().getGameTime();
            List<Integer> ids = new ArrayList<>();
            List<Integer> scales = new ArrayList<>();
            // The loop runs over a snapshot of the entries rather than the live map.
            for (var entry : new ArrayList<>(SLOWED.entrySet())) {
                Entity e = entry.getKey();
                // Entities in another level, with an expired entry, or 128 or more blocks away
                // (squared distance 16384 or more) are not sent.
                if (e.level() != player.level() || entry.getValue()[1] < now
                    || e.distanceToSqr(player) >= 128 * 128) continue;
                ids.add(e.getId());
                // Scales travel as integer thousandths, so 0.05 becomes 50 and 0.333 becomes 333.
                scales.add((int) Math.round(entry.getValue()[0] * 1000));
            }
            double self = selfScale(player);
            if (self < 1.0) {
                ids.add(player.getId()); // 発動者自身も同じ同期で送る
                scales.add((int) Math.round(self * 1000));
            }
            // No packet is sent when the list is empty or the player has no connection.
            if (ids.isEmpty() || player.connection == null) continue;
            PacketDistributor.sendToPlayer(player,
                new Sync(ids, scales));
        }
    }

    /**
     * 該当エンティティの状態を返す。
     * 無ければ/期限切れなら除去して null（=処理しない）。
     */
    private static double[] active(Entity e) {
        // Entries expire lazily: one stays in SLOWED until its entity next ticks through here, or
        // until the weak key is collected.
        double[] state = SLOWED.get(e);
        if (state == null) return null;
        // The entry counts as live up to and including its expiry tick, measured in the entity's
        // own level.
        if (state[1] < e.level().getGameTime()) {
            SLOWED.remove(e);
            return null;
        }
        return state;
    }

    /**
     * スロー中の生物は累積がスケール分ずつ貯まり、1.0に満ちたtickだけ動かす。
     * 非生物はtick前の位置・速度を保存する。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityPre(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        // 弾はスローの対象外
        if (e instanceof EnemyBullet) return;
        // Slowing happens only on the server, and the empty check skips the lookup when nothing is
        // slowed.
        if (e.level().isClientSide || SLOWED.isEmpty()) return;
        double[] s = active(e);
        if (s == null) return; // スロー中ではない → 通常通り更新する
        if (e instanceof LivingEntity) {
            // With scale 0.25 the accumulator reads 0.25, 0.5 and 0.75 on three cancelled ticks,
            // then reaches 1.0 and runs with 1.0 subtracted, giving one real tick in four; at
            // scale 0 every tick is cancelled.
            s[2] += s[0];
            if (s[2] < 1.0) {
                // Cancelling skips the entity's entire tick for this game tick.
                event.setCanceled(true);
                if (e instanceof LivingEntity le) {
                    // キャンセルでhurt系カウンタまで止まるため手動で進める
                    if (le.invulnerableTime > 0) le.invulnerableTime--;
                    if (le.hurtTime > 0) le.hurtTime--;
                }
            } else s[2] -= 1.0;
        } else {
            // The snapshot is consumed by entityPost in the same tick; living entities never get
            // one.
            savePre(PRE, e);
        }
    }

    /** スロー中の非生物エンティティの1tick分の移動と速度変化をスケール倍に縮める。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entityPost(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        if (e instanceof EnemyBullet) return; // 弾は対象外（entityPreと同じ）
        // PRE only gets entries from non-living slowed entities, so an empty map means there is
        // nothing to scale.
        if (e.level().isClientSide || PRE.isEmpty()) return;
        double[] s = active(e);
        if (s == null) return;
        // Living entities are skipped here because entityPre already slowed them by dropping
        // ticks.
        if (!(e instanceof LivingEntity)) applyScaled(PRE, e, s[0]);
    }

    /**
     * Before-tick snapshots taken by entityPre and removed by applyScaled later in the same tick;
     * weak keys let dropped entities leave the map.
     */
    private static final Map<Entity, double[]> PRE = new WeakHashMap<>();

    /** [x,y,z,dx,dy,dz] を tick 前に保存する。 */
    static void savePre(Map<Entity, double[]> map, Entity e) {
        // The caller passes in the map, so code outside this class can keep its own snapshots
        // through TimeSkipAccess.
        var v = e.getDeltaMovement();
        map.put(e, new double[] {e.getX(), e.getY(), e.getZ(), v.x, v.y, v.z});
    }

    /** 保存した [x,y,z,dx,dy,dz] からの移動量と速度変化をスケール倍にする。 */
    static void applyScaled(Map<Entity, double[]> map, Entity e, double scale) {
        // Removing the snapshot means it is applied at most once; a missing snapshot or a removed
        // entity leaves the entity untouched.
        double[] s = map.remove(e);
        if (s != null && !e.isRemoved()) {
            var v = e.getDeltaMovement();
            // Position is interpolated from the saved start; x going from 10 to 12 at scale 0.25
            // lands at 10.5.
            double tx = s[0] + (e.getX() - s[0]) * scale;
            double ty = s[1] + (e.getY() - s[1]) * scale;
            double tz = s[2] + (e.getZ() - s[2]) * scale;
            // テレポート的な大きな移動は補間しない
            if (Math.abs(e.getX() - s[0]) + Math.abs(e.getY() - s[1]) + Math.abs(e.getZ() - s[2]) < 16) {
                e.setPos(tx, ty, tz);
            }
            // Velocity change is scaled whether or not the position was; a dy going from 0 to
            // -0.08 at scale 0.5 becomes -0.04.
            e.setDeltaMovement(s[3] + (v.x - s[3]) * scale, s[4] + (v.y - s[4]) * scale,
                    s[5] + (v.z - s[5]) * scale);
        }
    }

    /** スケール0で指定のgameTimeまで完全停止させる。 */
    public static void freeze(Entity e, long until) {
        // This replaces any existing entry, accumulator included; while it is live, mark() cannot
        // raise a 0 scale because it keeps the minimum.
        SLOWED.put(e, new double[] {0.0, until, 0.0});
    }

    /** {@link #freeze}の解除。スケールが0より大きいスローは外さない。 */
    public static void unfreeze(Entity e) {
        double[] s = SLOWED.get(e);
        // Only entries with scale 0 or below are removed, so a slow set by mark() survives the
        // call.
        if (s != null && s[0] <= 0.0) SLOWED.remove(e);
    }

    /** {@link #freeze}で完全停止中かどうか（期限内）。 */
    public static boolean frozen(Entity e) {
        double[] s = SLOWED.get(e);
        // An expired freeze reads false here even before active() has removed it.
        return s != null && s[0] <= 0.0 && s[1] >= e.level().getGameTime();
    }

    /** 現在のスケール。スロー中でなければ1.0。 */
    public static double scaleOf(Entity e) {
        double[] s = SLOWED.get(e);
        // An expired entry reads 1.0 without being removed.
        return s == null || s[1] < e.level().getGameTime() ? 1.0 : s[0];
    }

    public static void register(PayloadRegistrar r) {
        // The handler hands the ids and scales to TimeSkipClient.apply through enqueueWork rather
        // than calling it directly from the packet callback.
        r.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (sync, ctx) -> ctx.enqueueWork(
            () -> TimeSkipClient.apply(sync.ids(), sync.scales())));
    }

    /** スロー中エンティティのIDとスケール(×1000)をクライアントへ送る。 */
    public record Sync(List<Integer> ids, List<Integer> scales) implements CustomPacketPayload {
        /**
         * Registered as sandevistan:time_skip.
         */
        public static final CustomPacketPayload.Type<Sync> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "time_skip"));
        /**
         * Two var-int lists are written ids first, then scales, and are read back in the same
         * order; entries pair by index, as built in serverPost.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Sync::ids,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Sync::scales, Sync::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
