/*
 * Runs the Nekomata rifle on the server. handle dispatches client requests to fire, reload or set
 * the scope level, and two tick handlers finish reloads, apply the carry slowdown and draw shot
 * beams. Per-player state lives in static maps keyed by UUID: scope level, reload end time and
 * next allowed shot time. A shared list of beams is filled by fire and aged out by beamTick.
 * Reloads take time: startReload records an end time, and playerTick calls finishReload once it
 * passes, or cancels the reload if the rifle leaves the main hand.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.network.NekomataPayload;
import jp.valrotix.sandevistan.network.NekomataShotPayload;
import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.progress.ProgressXp;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ネコマタのサーバ側処理。
 *  - 射撃: 溜め時間に応じたダメージで、レイ上の生体を最大 3 体まで貫通する。
 *  - リロード: マガジン (4 発) を rifle_ammo から補充 (クリエイティブは消費なし)。
 *  - スコープ段階の保持と、所持中の移動速度ペナルティ。
 *  - 銃口から弾着までのビームをパーティクルで描く。
 */
@EventBusSubscriber(modid = "sandevistan")
public final class NekomataLogic {
    /**
     * Held ticks, after scaling by the bolt charge perk, at which charge reaches 1 and damage its
     * maximum.
     */
    public static final int CHARGE_TICKS = 25;
    /**
     * Reload length in ticks; 40 is two seconds at 20 ticks per second.
     */
    public static final int RELOAD_TICKS = 40;
    /** 最大ダメージ (フル溜め)。 */
    public static final float MAX_DAMAGE = 191f;
    public static final float HEADSHOT_MULTIPLIER = 4f;
    public static final double WEIGHT = 11.7;

    /**
     * Fixed id of the speed modifier, so playerTick can find, compare and replace its own modifier
     * each tick.
     */
    private static final ResourceLocation WEIGHT_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "nekomata_weight");
    /**
     * Trace length in blocks when walls do not stop the shot earlier.
     */
    private static final double RANGE = 160.0;
    /** スコープ段階: 0=なし, 1, 2。 */
    private static final Map<UUID, Integer> SCOPE = new HashMap<>();
    /** リロード完了の game time (リロード中 = エントリあり)  。 */
    private static final Map<UUID, Long> RELOAD_END = new HashMap<>();
    /** 次に射撃できる game time。 */
    private static final Map<UUID, Long> NEXT_SHOT = new HashMap<>();

    private NekomataLogic() {
    }

    public static Item item() {
        return BuiltInRegistries.ITEM.get(GunRegistry.NEKOMATA_ID);
    }

    static boolean holding(Player p) {
        // Only the main hand counts; a rifle in the off hand neither fires nor slows the player.
        return p.getMainHandItem().getItem() instanceof NekomataItem;
    }

    public static void handle(ServerPlayer player, NekomataPayload p) {
        // Requests that arrive without the rifle in the main hand are dropped, and they also clear
        // the scope level.
        if (!holding(player)) {
            SCOPE.remove(player.getUUID());
            return;
        }
        // Action 0 fires with value as the held ticks, 1 asks for a reload, and 2 sets the scope
        // level, clamped so 5 becomes 2 and -1 becomes 0. Other codes are ignored.
        switch (p.action()) {
            case 0 -> fire(player, p.value());
            case 1 -> startReload(player);
            case 2 -> SCOPE.put(player.getUUID(), Mth.clamp(p.value(), 0, 2));
            default -> {
            }
        }
    }

    private static boolean reloading(ServerPlayer p) {
        // A reload is in progress exactly while an entry exists, whether or not its end time has
        // passed.
        return RELOAD_END.containsKey(p.getUUID());
    }

    private static Item rifleAmmo() {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "rifle_ammo"));
    }

    /** 所持弾薬総数 (メインインベントリ)。 */
    private static int countAmmo(Player player) {
        // Only the main inventory list is scanned, so rounds in the off hand or armor slots do not
        // count.
        Item ammo = rifleAmmo();
        int total = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.is(ammo)) {
                total += s.getCount();
            }
        }
        return total;
    }

    /** リロード開始 (リロード要求・弾切れ時の射撃から呼ばれる)。 */
    static void startReload(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        // Does nothing while a reload runs or the magazine is full, so repeated requests cannot
        // restart the timer.
        if (reloading(player) || NekomataItem.getAmmo(stack) >= NekomataItem.MAGAZINE) {
            return;
        }
        // Players with instabuild skip the ammo check; everyone else needs at least one round in
        // the inventory.
        if (!player.getAbilities().instabuild && countAmmo(player) <= 0) {
            player.displayClientMessage(
                    Component.translatable("message.sandevistan.nekomata.no_ammo")
                            .withStyle(ChatFormatting.RED), true);
            player.playNotifySound(GunSounds.DRY, SoundSource.PLAYERS, 0.8F, 1.0F);
            return;
        }
        // No rounds are taken yet; finishReload consumes them when the end time passes, so a
        // cancelled reload costs nothing.
        RELOAD_END.put(player.getUUID(), player.level().getGameTime() + RELOAD_TICKS);
        player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                GunSounds.MAG_OUT, SoundSource.PLAYERS, 0.9F, 0.85F);
        player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                GunSounds.NEKOMATA_RELOAD, SoundSource.PLAYERS, 0.8F, 1.0F);
        player.displayClientMessage(Component.translatable("message.sandevistan.nekomata.reloading")
                .withStyle(ChatFormatting.AQUA), true);
    }

    /** リロード完了: 弾薬を実消費して装填 (クリエイティブは無消費で満タン化)。 */
    private static void finishReload(ServerPlayer player) {
        // The entry is removed first, so the reload ends even when the rifle is no longer in hand.
        RELOAD_END.remove(player.getUUID());
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof NekomataItem)) {
            return;
        }
        // Only the missing rounds are filled. With 1 loaded and 2 in the inventory, need is 3,
        // taken is 2 and the magazine ends at 3.
        int need = NekomataItem.MAGAZINE - NekomataItem.getAmmo(stack);
        int taken = 0;
        if (!player.getAbilities().instabuild) {
            Item ammo = rifleAmmo();
            // Stacks are drained in inventory order, each as far as the remaining need allows.
            for (ItemStack s : player.getInventory().items) {
                if (taken >= need) {
                    break;
                }
                if (s.is(ammo)) {
                    int take = Math.min(need - taken, s.getCount());
                    s.shrink(take);
                    taken += take;
                }
            }
        } else {
            taken = need;
        }
        // Adding to the current count gives a partial refill when the inventory runs short.
        NekomataItem.setAmmo(stack, NekomataItem.getAmmo(stack) + taken);
        player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                GunSounds.MAG_IN, SoundSource.PLAYERS, 1.0F, 0.85F);
        player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                GunSounds.BOLT, SoundSource.PLAYERS, 0.9F, 0.8F);
    }

    private static void fire(ServerPlayer player, int heldTicks) {
        ItemStack stack = player.getMainHandItem();
        long now = player.level().getGameTime();
        // A shot during a reload or within 10 ticks of the last one is dropped silently.
        if (reloading(player) || now < NEXT_SHOT.getOrDefault(player.getUUID(), 0L)) {
            return;
        }
        int ammo = NekomataItem.getAmmo(stack);
        if (ammo <= 0) {
            startReload(player); // 弾切れでトリガ → リロード開始
            return;
        }
        // The round is spent before the trace, so a miss still uses it.
        NekomataItem.setAmmo(stack, ammo - 1);
        NEXT_SHOT.put(player.getUUID(), now + 10L); // 射撃間隔 (0.5s)
        // Held ticks times the perk factor are clamped to 0..CHARGE_TICKS and scaled to 0..1. With
        // a factor of 1 and 10 ticks, charge is 0.4 and damage 191 × 0.58 ≈ 110.8, or about 443.1
        // on a headshot.
        float charge =
                Mth.clamp(heldTicks * PerkEffects.boltCharge(player), 0f, CHARGE_TICKS) / CHARGE_TICKS;
        // ダメージは溜め率で変化: タップで 30%、フル溜めで上限。
        float damage = MAX_DAMAGE * (0.30f + 0.70f * charge);
        int scope = SCOPE.getOrDefault(player.getUUID(), 0);
        double spread = scope == 2 ? 0.0 : scope == 1 ? 0.35 : 7.0; // スコープ段階が上がるほど拡散が小さい

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        if (spread > 0) {
            look = applySpread(look, spread, player);
        }

        // The shot can pass through up to 2 blocks of solid material in total before it stops.
        Result result = traceTech(player.level(), player, eye, look, RANGE);
        // flags: 1 = 命中, 2 = ヘッドショット
        int flags = 0;
        int shownDamage = 0;
        int hitCount = 0;
        // Hits come nearest first, so the three closest targets on the ray are the ones struck.
        for (Hit hit : result.hits) {
            // 最大 3 体まで貫通
            if (hitCount >= 3) {
                break;
            }
            LivingEntity target = hit.entity;
            boolean headshot = isHeadshot(target, hit.point);
            float dealt = headshot ? damage * HEADSHOT_MULTIPLIER : damage;
            if (headshot) {
                ProgressXp.markHeadshot(player, target);
            }
            // Clearing the invulnerability timer lets damage land even on a target hurt a moment
            // ago, such as by the previous shot.
            target.invulnerableTime = 0;
            // flags and shownDamage change only when hurt reports the damage applied; shownDamage
            // keeps the largest single hit, rounded.
            if (target.hurt(player.damageSources().playerAttack(player), dealt)) {
                flags |= 1;
                if (headshot) {
                    flags |= 2;
                }
                shownDamage = Math.max(shownDamage, Math.round(dealt));
            }
            // The pierce limit also counts targets that took no damage.
            hitCount++;
            if (player.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, hit.point.x, hit.point.y, hit.point.z,
                        headshot ? 30 : 14, 0.15, 0.15, 0.15, 0.25);
                if (headshot) {
                    serverLevel.sendParticles(ParticleTypes.CRIT, hit.point.x, hit.point.y, hit.point.z,
                            20, 0.2, 0.2, 0.2, 0.3);
                }
            }
        }
        if (player.level() instanceof ServerLevel serverLevel) {
            // The beam starts 1.4 blocks ahead of the eye along the aim and 0.2 lower. It runs to
            // the trace end, not the last target, because pierced targets do not stop it.
            Vec3 muzzle = eye.add(look.scale(1.4)).add(0.0, -0.2, 0.0);
            // Beam thickness grows with charge, from 1.1 for a tap to 2.1 at full charge.
            BEAMS.add(new Beam(serverLevel, muzzle, result.end, 1.1F + charge, serverLevel.getGameTime()));
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, result.end.x, result.end.y, result.end.z,
                    16, 0.2, 0.2, 0.2, 0.2);
            serverLevel.sendParticles(ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z, 1, 0.0, 0.0, 0.0, 0.0);
            // Volume rises from 1.6 to 2.2 and pitch falls from 1.0 to 0.9 as charge goes from 0
            // to 1.
            serverLevel.playSound(null, player.getX(), player.getEyeY(), player.getZ(), GunSounds.NEKOMATA_FIRE,
                    SoundSource.PLAYERS, 1.6F + 0.6F * charge, 1.0F - 0.1F * charge);
        }
        // The shooter always gets the hit and headshot bits and the largest damage, even for a
        // miss.
        PacketDistributor.sendToPlayer(player, new NekomataShotPayload(flags, shownDamage));
        if ((flags & 2) != 0) {
            player.displayClientMessage(Component.translatable("message.sandevistan.nekomata.headshot",
                    shownDamage).withStyle(ChatFormatting.GOLD), true);
        }
        // Uses the count before the shot, so emptying the magazine starts a reload at once, or
        // shows the no-ammo message if the inventory has none.
        if (ammo - 1 <= 0) {
            startReload(player); // 最後の一発を撃ったら自動リロード
        }
    }

    /** 視線を ±degrees 度の範囲でランダムにぶらす。 */
    private static Vec3 applySpread(Vec3 look, double degrees, Player p) {
        double rad = Math.toRadians(degrees);
        // Yaw and pitch offsets are drawn separately and uniformly within ±rad, so the scatter
        // fills a square of angles rather than a circle.
        double yaw = (p.getRandom().nextDouble() * 2 - 1) * rad;
        double pitch = (p.getRandom().nextDouble() * 2 - 1) * rad;
        return turn(look, yaw, pitch);
    }

    /** 向き{@code look}を、その向き自身を基準に左右 yaw・上下 pitch (ラジアン) だけ回す。どの方角を向いても同じぶれになる。 */
    static Vec3 turn(Vec3 look, double yaw, double pitch) {
        // Yaw is measured around Y from +Z, and pitch above the horizontal plane; the offsets are
        // added to these angles.
        double yawAngle = Math.atan2(look.x, look.z) + yaw;
        double pitchAngle = Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) + pitch;
        // With zero offsets this rebuilds the original direction as a unit vector.
        return new Vec3(Math.cos(pitchAngle) * Math.sin(yawAngle), Math.sin(pitchAngle),
                Math.cos(pitchAngle) * Math.cos(yawAngle)).normalize();
    }

    /** 目の高さから少し下〜当たり判定の上端付近までを頭とみなす (体の高さでスケール)。 */
    public static boolean isHeadshot(LivingEntity target, Vec3 hit) {
        // base is 1 for a 1.8-tall target and 0.5 for anything 0.9 or shorter. For a 1.8-tall
        // target, the head band runs from 0.28 below the eye to 0.05 above the box top.
        double base = Math.max(0.5, target.getBbHeight() / 1.8);
        return hit.y >= target.getEyeY() - 0.28 * base && hit.y <= target.getBoundingBox().maxY + 0.05;
    }

    /** レイの 1 ヒット: {entity, エントリ点, 距離}。 */
    public record Hit(LivingEntity entity, Vec3 point, double dist) {
    }

    /** トレースまとめ: 距離順のヒットリストと弾の終点。 */
    public record Result(List<Hit> hits, Vec3 end) {
    }

    /** 固体ブロックを累計 2 ブロック分まで貫通するトレース。 */
    public static Result traceTech(Level level, Entity owner, Vec3 eye, Vec3 look, double maxRange) {
        // Both fire and any other caller of traceTech get the same 2-block wall allowance.
        return trace(level, owner, eye, look, maxRange, 2.0);
    }

    /** 視線方向のレイ上にある生体を距離順に集める。 */
    public static Result trace(Level level, Entity owner, Vec3 eye, Vec3 look,
                               double maxRange, double maxThickness) {
        // 0.1 ブロック刻みで進み、固体ブロック内を通過した距離の累計が
        // maxThickness を超えた地点で弾が止まる。
        double thickness = 0.0;
        double end = maxRange;
        BlockPos lastBlock = null;
        boolean solid = false;
        // Each 0.1-block step inside a block with a non-empty collision shape adds 0.1 to
        // thickness, so about 2 blocks of solid stop the shot.
        for (double t = 0; t < maxRange; t += 0.1) {
            BlockPos pos = BlockPos.containing(eye.add(look.scale(t)));
            // The block is looked up only when the ray enters a new block position.
            if (!pos.equals(lastBlock)) {
                lastBlock = pos;
                solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            }
            if (solid) {
                thickness += 0.1;
            }
            // end becomes the step where the limit was crossed; otherwise it stays maxRange.
            if (thickness > maxThickness) {
                end = t;
                break;
            }
        }
        Vec3 endPoint = eye.add(look.scale(end));
        List<Hit> hits = new ArrayList<>();
        // Candidates come from the box spanning the eye and end point, grown by 1 block, with the
        // owner itself excluded. The filter skips dead and spectating entities, the owner's
        // vehicle, anything riding the owner, and anything sharing the owner's vehicle.
        for (Entity entity : level.getEntities(owner, new AABB(eye, endPoint).inflate(1.0),
                e -> e instanceof LivingEntity living && living.isAlive() && !e.isSpectator()
                        && (owner == null || (e != owner.getVehicle() && e.getVehicle() != owner
                        && (owner.getVehicle() == null || e.getVehicle() != owner.getVehicle()))))) {
            // Boxes are grown by 0.12 so near misses still count, and the point where the segment
            // enters the box becomes the hit. Walls before the end point do not shield entities.
            Optional<Vec3> clip = entity.getBoundingBox().inflate(0.12).clip(eye, endPoint);
            if (clip.isPresent()) {
                hits.add(new Hit((LivingEntity) entity, clip.get(), clip.get().distanceTo(eye)));
            }
        }
        // Sorted nearest first, which fire relies on for its three-target limit.
        hits.sort((a, b) -> Double.compare(a.dist, b.dist));
        return new Result(hits, endPoint);
    }

    /** 銃口から弾着までのビーム 1 本。 */
    private record Beam(ServerLevel level, Vec3 from, Vec3 to, float size, long born) {}

    /** 描画中のビーム。 */
    private static final java.util.List<Beam> BEAMS = new java.util.ArrayList<>();
    /**
     * Ticks for the beam head to travel from the muzzle to the impact point.
     */
    private static final int BEAM_HEAD_TICKS = 6;
    /**
     * Total lifetime; after the head arrives, the tail takes the remaining 20 ticks to reach the
     * end.
     */
    private static final int BEAM_TICKS = 26;
    /** ビームの色 (水色)。 */
    private static final Vector3f BEAM_COLOR = new Vector3f(0.35F, 0.9F, 1.0F);

    /** ビームを毎 tick 描く: 先端が BEAM_HEAD_TICKS で弾着に届き、その後は根元から消えていく。
     *  寿命を過ぎたビームは削除する。 */
    @SubscribeEvent
    public static void beamTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        var it = BEAMS.iterator();
        while (it.hasNext()) {
            var b = it.next();
            long age = now - b.born();
            // Expired beams are removed by whichever level ticks first, even if they belong to
            // another level; live beams of other levels are skipped.
            if (age > BEAM_TICKS) { it.remove(); continue; }
            if (b.level() != level || age < 0) continue;
            Vec3 dir = b.to().subtract(b.from());
            double len = dir.length();
            if (len < 1e-3) continue;
            dir = dir.scale(1.0 / len);
            // head reaches 1 at age 5, and tail grows after age 6. A 20-block beam draws dust from
            // 0 to 10 blocks at age 2 (21 particles), and from 10 to 20 at age 16.
            double head = Mth.clamp((age + 1) / (double) BEAM_HEAD_TICKS, 0, 1);
            double tail = Mth.clamp((age - BEAM_HEAD_TICKS) / (double) (BEAM_TICKS - BEAM_HEAD_TICKS), 0, 1);
            var dust = new DustParticleOptions(BEAM_COLOR, b.size());
            // 0.5 ブロック間隔でダストを並べる。
            for (double t = tail * len; t <= head * len; t += 0.5) {
                Vec3 p = b.from().add(dir.scale(t));
                level.sendParticles(dust, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
            // One burst of sparks marks the impact when the age equals BEAM_HEAD_TICKS.
            if (age == BEAM_HEAD_TICKS) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        b.to().x, b.to().y, b.to().z, 10, 0.15, 0.15, 0.15, 0.2);
            }
        }
    }

    /** リロード完了の監視と、所持中の移動速度ペナルティ・スプリント禁止。 */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        boolean hold = holding(p);
        Long end = RELOAD_END.get(p.getUUID());
        // Switching away from the rifle cancels the reload with no rounds used.
        if (end != null) {
            if (!hold) {
                RELOAD_END.remove(p.getUUID());
            } else if (p.level().getGameTime() >= end) {
                finishReload(p);
            }
        }
        // 武器を持っていなければスコープ状態を消す。
        if (!hold) {
            SCOPE.remove(p.getUUID());
        }
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        // 所持中は移動速度 -45%、スコープ中は -85%。
        double should = !hold ? 0.0
                : SCOPE.getOrDefault(p.getUUID(), 0) > 0 ? -0.85 : -0.45;
        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 + amount, so -0.45 leaves 55% and -0.85
        // leaves 15%.
        AttributeModifier current = speed.getModifier(WEIGHT_ID);
        // Switching away from the rifle removes the modifier on the next tick.
        if (should == 0.0) {
            if (current != null) {
                speed.removeModifier(WEIGHT_ID);
            }
        } else if (current == null || current.amount() != should) {
            speed.removeModifier(WEIGHT_ID);
            speed.addTransientModifier(new AttributeModifier(
                    WEIGHT_ID, should,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // 所持中はスプリント不可。
        if (hold && p.isSprinting()) {
            p.setSprinting(false);
        }
    }
}
