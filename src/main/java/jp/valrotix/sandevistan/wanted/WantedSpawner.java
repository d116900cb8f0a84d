/*
 * Places police around a wanted player. spawnWave puts officers on foot, and spawnVehicle places a
 * car or armored van with officers seated in it. Both pick spots through findSafeGround, which
 * samples a random ring around the player using the WantedRules spawn distances. The count methods
 * tally live officers or vehicles tagged with one offender UUID inside a box, or all live officers
 * in the level, so callers can compare them with the WantedRules caps before spawning. Every
 * spawned entity is tagged with the player's UUID as offender, which is the value the counts match
 * on.
 */
package jp.valrotix.sandevistan.wanted;

import java.util.UUID;

import jp.valrotix.sandevistan.ArmoredVanEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.PoliceCarRegistry;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * 手配中プレイヤーの周囲へ NCPD・警察車両を配備する。安全な地表に置けない場合は生成しない。
 */
public final class WantedSpawner {

    private WantedSpawner() {}

    /** 検出用 AABB 内の同 offender の生存 NCPD 数。 */
    public static int officersOf(ServerLevel level, UUID offender, AABB box) {
        // offender must be non-null. An entity whose offender() is null never matches and is not
        // counted.
        return level.getEntitiesOfClass(NcpdEntity.class, box,
                o -> o.isAlive() && offender.equals(o.offender())).size();
    }

    /** ワールド全体の offender を問わない NCPD 総数 (全追跡者合計の上限監視用)。 */
    public static int officersInWorld(ServerLevel level) {
        int n = 0;
        // Walks every entity in the level, so the cost grows with the entity count. Officers
        // chasing any player are included.
        for (Entity e : level.getAllEntities()) {
            if (e instanceof NcpdEntity o && o.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** 同 offender の警察車 (装甲車除く) 台数。 */
    public static int carsOf(ServerLevel level, UUID offender, AABB box) {
        return level.getEntitiesOfClass(PoliceCarEntity.class, box,
                c -> c.isAlive() && !(c instanceof ArmoredVanEntity) && offender.equals(c.offender())).size();
    }

    /** 同 offender の装甲車台数。 */
    public static int vansOf(ServerLevel level, UUID offender, AABB box) {
        return level.getEntitiesOfClass(ArmoredVanEntity.class, box,
                v -> v.isAlive() && offender.equals(v.offender())).size();
    }

    /**
     * 車両 1 台をプレイヤーの方を向けて配備し、座席数を上限に seats 人を乗せる。
     * 装甲車は最初の 8 回の試行で広めの空きを要求する。配置できなければ false。
     */
    public static boolean spawnVehicle(ServerLevel level, ServerPlayer player, boolean armored, int seats, int tier) {
        RandomSource r = level.getRandom();
        BlockPos pos = null;
        // Makes up to 16 attempts, each running findSafeGround's up to 24 samples, so the worst
        // case is 384 samples.
        for (int t = 0; t < 16 && pos == null; t++) {
            BlockPos spot = findSafeGround(level, player, r);
            if (spot == null) {
                continue;
            }
            // For the first 8 attempts, an armored van needs a 5×5 clear footprint. After that it,
            // like any car, falls back to 3×3.
            if (wideClear(level, spot, armored && t < 8 ? 2 : 1)) {
                pos = spot;
            }
        }
        if (pos == null) {
            return false;
        }
        PoliceCarEntity car = armored
                ? PoliceCarRegistry.ARMORED_VAN.create(level)
                : PoliceCarRegistry.POLICE_CAR.create(level);
        if (car == null) {
            return false;
        }
        car.setOffender(player.getUUID());
        double dx = player.getX() - (pos.getX() + 0.5);
        double dz = player.getZ() - (pos.getZ() + 0.5);
        // The yaw atan2(-dx, dz) points the vehicle at the player. With the player due east (dx >
        // 0, dz = 0), this gives -90°, which faces +X.
        car.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, (float) Math.toDegrees(Math.atan2(-dx, dz)), 0.0F);
        // The car is added before its officers so that startRiding targets an entity already in
        // the level.
        level.addFreshEntity(car);
        // Boards at most car.seats() officers. Officers that fail to create are skipped, yet the
        // method still returns true.
        int n = Math.min(seats, car.seats());
        for (int s = 0; s < n; s++) {
            NcpdEntity officer = SandevistanMod.NCPD.get().create(level) instanceof NcpdEntity o ? o : null;
            if (officer == null) {
                continue;
            }
            officer.setOffender(player.getUUID());
            officer.setTier(tier);
            officer.moveTo(car.getX(), car.getY(), car.getZ(), car.getYRot(), 0.0F);
            level.addFreshEntity(officer);
            // The true argument forces mounting.
            officer.startRiding(car, true);
        }
        return true;
    }

    /** 徒歩 NCPD を count 体、各自安全な地表に生成しプレイヤーを向かせる。生成できた数を返す。 */
    public static int spawnWave(ServerLevel level, ServerPlayer player, int count, int tier) {
        RandomSource r = level.getRandom();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            BlockPos pos = findSafeGround(level, player, r);
            if (pos == null) {
                continue;
            }
            NcpdEntity officer = SandevistanMod.NCPD.get().create(level) instanceof NcpdEntity o ? o : null;
            if (officer == null) {
                continue;
            }
            officer.setOffender(player.getUUID());
            officer.setTier(tier);
            // The random yaw is replaced by lookAt, which turns the officer toward the player's
            // eyes.
            officer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, r.nextFloat() * 360F, 0.0F);
            officer.lookAt(EntityAnchorArgument.Anchor.EYES,
                    player.getEyePosition());
            level.addFreshEntity(officer);
            spawned++;
        }
        // May be less than count when spots or entities fail. A count of 0 or less returns 0.
        return spawned;
    }

    /** pos を中心に水平 radius 範囲・高さ 2 マスが衝突形状も液体もなく空いているか。 */
    static boolean wideClear(ServerLevel level, BlockPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos p = pos.offset(dx, dy, dz);
                    // Checks pos and the block above across (2r+1)² columns: 18 blocks for radius
                    // 1, 50 for radius 2.
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                            || !level.getFluidState(p).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static BlockPos findSafeGround(ServerLevel level, ServerPlayer player, RandomSource r) {
        for (int t = 0; t < 24; t++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The distance is uniform between min and max, for example 24 to 40. When min equals
            // max, it is always exactly that distance.
            double ring = WantedRules.spawnDistanceMin()
                    + r.nextDouble() * (WantedRules.spawnDistanceMax() - WantedRules.spawnDistanceMin());
            int x = (int) Math.floor(player.getX() + Math.cos(a) * ring);
            int z = (int) Math.floor(player.getZ() + Math.sin(a) * ring);
            // Unloaded chunks are skipped, so sampling never triggers chunk loading. x >> 4 floors
            // negative coordinates correctly.
            if (!level.hasChunk(x >> 4, z >> 4)) {
                continue;
            }
            // The heightmap ignores leaves, so tree canopies are not taken as ground. y is the
            // first position above the surface block.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y, z);
            BlockPos below = ground.below();
            if (!level.getFluidState(below).isEmpty() || !level.getFluidState(ground).isEmpty()) {
                continue; // 水面・液体内を足場にしない
            }
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    || !level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()
                    || !level.getBlockState(ground.above()).getCollisionShape(level, ground.above()).isEmpty()) {
                continue; // 足場が固体でない／頭上が塞がる
            }
            // Example: with the player at Y 64, a spot at Y 77 is rejected.
            if (Math.abs(y - player.getY()) > 12.0) {
                continue; // 上下 12 ブロックを最大とする
            }
            return ground;
        }
        // Returns null after 24 failed samples, and callers then spawn nothing at this attempt.
        return null;
    }
}
