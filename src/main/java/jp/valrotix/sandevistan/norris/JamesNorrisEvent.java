/*
 * Stages a scripted encounter around a block position: it spawns the boss, then up to three
 * vehicles on a ring around it, then six to eight police mobs that target the boss. Every
 * placement goes through ground, which tries a few angles on a circle to find a loaded, dry, open
 * surface near the center's height. A slot with no spot or no entity is skipped, and the rest of
 * the event still runs. The boss is added first so its UUID exists when the police are told to
 * target it.
 */
package jp.valrotix.sandevistan.norris;

import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.PoliceCarRegistry;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;

/** 詹姆斯.諾里斯事件：召喚諾里斯、警車編隊與警察包圍。 */
public final class JamesNorrisEvent {

    private JamesNorrisEvent() {}

    /** 在指定位置召喚諾里斯、警車編隊與警察。server 端執行；無法生成時回 null。 */
    public static JamesNorrisEntity start(ServerLevel level, ServerPlayer player, BlockPos center) {
        var type = NorrisRegistry.JAMES_NORRIS;
        // The type field is filled only once registration has run, so null here means nothing can
        // be spawned.
        if (type == null) return null;

        // 諾里斯本體，朝向隨機
        JamesNorrisEntity boss = type.create(level);
        if (boss == null) return null;
        boss.moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5,
                level.random.nextFloat() * 360F, 0F);
        // The boss is finalized as an EVENT spawn using the local difficulty before it is added,
        // and the triggering player becomes its owner.
        EventHooks.finalizeMobSpawn(boss, level, level.getCurrentDifficultyAt(center), MobSpawnType.EVENT, null);
        boss.setOwner(player.getUUID());
        level.addFreshEntity(boss);

        // 警車編隊：2 輛警車 + 1 輛裝甲貨車，環繞中心擺放
        // POLICE_CAR is listed twice to place two cars. A null registry entry only skips its slot.
        var cruisers = new net.minecraft.world.entity.EntityType<?>[] {
                PoliceCarRegistry.POLICE_CAR, PoliceCarRegistry.POLICE_CAR, PoliceCarRegistry.ARMORED_VAN };
        for (int i = 0; i < cruisers.length; i++) {
            if (cruisers[i] == null) continue;
            // Slots are spread evenly around the circle and shifted by up to 0.6 radians. With
            // three slots the angles start near 0°, 120° and 240°, and each car sits 11 to 14
            // blocks out.
            double ang = (i / (double) cruisers.length) * Math.PI * 2 + level.random.nextDouble() * 0.6;
            BlockPos pos = ground(level, center, ang, 11 + level.random.nextInt(4));
            if (pos == null) continue;
            Entity car = cruisers[i].create(level);
            if (car == null) continue;
            // Yaw is the placement angle in degrees plus 90, give or take 20, which points each
            // car roughly back toward the center.
            car.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    (float) Math.toDegrees(ang) + 90F + (level.random.nextFloat() - 0.5F) * 40F, 0F);
            level.addFreshEntity(car);
        }

        // 警察包圍圈（6–8），以諾里斯為目標
        int cops = 6 + level.random.nextInt(3);
        for (int i = 0; i < cops; i++) {
            // A created entity that is not an NcpdEntity is dropped. Each cop stands 9 to 14
            // blocks out at a random angle.
            if (!(SandevistanMod.NCPD.get().create(level) instanceof NcpdEntity cop)) continue;
            BlockPos pos = ground(level, center, level.random.nextDouble() * Math.PI * 2, 9 + level.random.nextInt(6));
            if (pos == null) continue;
            cop.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360F, 0F);
            // The index counts attempts, not successful spawns. Only attempts 0 and 1 get tier 3,
            // so a skipped early attempt uses up a tier-3 slot.
            cop.setTier(i < 2 ? 3 : 2);
            cop.setMobTarget(boss.getUUID());
            // Persistence keeps the cops from despawning once the player moves away.
            cop.setPersistenceRequired();
            level.addFreshEntity(cop);
        }
        return boss;
    }

    /** 沿角度找一個已載入、高低差不大、非水面且空著的地面位置；找不到回 null。 */
    private static BlockPos ground(ServerLevel level, BlockPos center, double ang, double dist) {
        // Up to six tries are made, each turning 0.5 radians further at the same radius. A column
        // is accepted only if its chunk is loaded, its top surface (ignoring leaves) is within 5
        // blocks of the center's Y, the block beneath holds no fluid, and the surface block is
        // air.
        for (int step = 0; step < 6; step++) {
            double a = ang + step * 0.5;
            int x = (int) Math.floor(center.getX() + Math.cos(a) * dist);
            int z = (int) Math.floor(center.getZ() + Math.sin(a) * dist);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (Math.abs(y - center.getY()) <= 5 && level.getFluidState(pos.below()).isEmpty()
                    && level.getBlockState(pos).isAir()) return pos;
        }
        return null;
    }
}
