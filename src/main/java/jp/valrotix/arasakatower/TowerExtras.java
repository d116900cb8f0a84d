/*
 * Adds EXTRA_GUARDS more soldiers on the patrol routes of blueprint guards whose type is not
 * "mech". Each one is registered in the tower's pending map, and afterwards the tower's kill
 * target is capped at KILLS_FOR_KEY.
 */
package jp.valrotix.arasakatower;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.neoforge.event.EventHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/** 追加護衛: 既存護衛の巡回経路上に兵を追加で配置する。 */
public final class TowerExtras {

    public static final int EXTRA_GUARDS = 10;
    public static final int KILLS_FOR_KEY = 40;

    private TowerExtras() {}

    /**
     * 装甲以外の既存護衛の経路へ追加護衛を配置する。配備総数は KILLS_FOR_KEY までに制限する。
     */
    public static void spawnExtras(ServerLevel level, TowerData.Tower tower) {
        TowerBlueprint bp = TowerBuilder.blueprint();
        String[] types = {"rifleman", "heavy", "netrunner", "blade", "sniper"};
        List<TowerBlueprint.Guard> bases = new ArrayList<>();
        for (TowerBlueprint.Guard g : bp.guards) {
            if (!g.type().equals("mech")) bases.add(g);
        }
        if (bases.isEmpty()) return;
        int count = EXTRA_GUARDS;
        for (int i = 0; i < count; i++) {
            // Spreads the extras over the base guards with a stride of 7. With 5 bases, i = 0, 1
            // and 2 pick bases 3, 0 and 2.
            TowerBlueprint.Guard base = bases.get((i * 7 + 3) % bases.size());
            int[][] route = base.route();
            if (route.length == 0) continue;
            // 巡回経路の隣り合う 2 点の中間に配置する
            int first = (i * 3 + 1) % route.length;
            int[] a = route[first];
            int[] b = route[(first + 1) % route.length];
            // Takes the midpoint of the chosen waypoint and the next one, wrapping to the first,
            // at the first point's height. Integer division truncates, so points at x 3 and 6 give
            // 4.
            int x = (a[0] + b[0]) / 2;
            int y = a[1];
            int z = (a[2] + b[2]) / 2;
            // On floors 2 and below, each extra with i % 5 == 1 is a rifleman, replacing the heavy
            // that types[1] would give.
            String type = base.floor() <= 2 && i % 5 == 1
                ? "rifleman" : types[i % types.length];
            ArasakaSoldierEntity soldier = ArasakaTowerMod.guardType(type).create(level);
            if (soldier == null) continue;
            BlockPos pos = tower.placement.toWorld(x, y, z);
            Vec3 v = Vec3.atBottomCenterOf(pos);
            soldier.moveTo(v.x, v.y, v.z, level.random.nextFloat() * 360f, 0f);
            EventHooks.finalizeMobSpawn(soldier, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.STRUCTURE, null);
            List<BlockPos> worldRoute = new ArrayList<>();
            for (int[] d : route) worldRoute.add(tower.placement.toWorld(d[0], d[1], d[2]));
            // The patrol starts after the chosen waypoint, with direction -1 for even i and 1 for
            // odd i.
            soldier.bindToTower(tower.id, worldRoute, first + 1, i % 2 == 0 ? -1 : 1);
            level.addFreshEntity(soldier);
            tower.pending.put(soldier.getUUID(), pos);
        }
        // 討伐目標は KILLS_FOR_KEY を上限とする
        tower.total = Math.min(KILLS_FOR_KEY, tower.pending.size());
    }
}
