package jp.valrotix.arasakatower;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;

import standin.Host;

/** Puts the shared player back to a plain start and stands a tower where a test wants one. */
final class TowerFixture {
    private TowerFixture() {}

    private static Vec3 from;

    static Host player() {
        Host host = Host.shared();
        if (host.player.isDeadOrDying()) host.run("respawn");
        from = host.player.position();
        host.player.setGameModeFlags(false, false);
        host.player.getInventory().clearContent();
        host.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.player.setHealth(host.player.getMaxHealth());
        return host;
    }

    /** Builds a tower at (x, 64, z) facing south by the command and runs the server until it stands. */
    static TowerData.Tower build(Host host, int x, int z) {
        // The player waits out front, away from whatever other tests left about the spawn.
        host.run("tp " + (x + 0.5) + " 64 " + (z - 20.5));
        host.run("/arasakatower buildat " + x + " 64 " + z + " south");
        List<TowerData.Tower> towers = TowerData.get(host.level).towers();
        TowerData.Tower tower = towers.get(towers.size() - 1);
        // 19 ticks place the blueprint; a few more age the guards past their spawn handling.
        host.tick(25);
        assertTrue(tower.built);
        return tower;
    }

    /** Clears every tower's people away and puts the player back where the test found him, out of their reach. */
    static void leave() {
        Host host = Host.shared();
        for (TowerData.Tower tower : TowerData.get(host.level).towers()) {
            host.level.getEntitiesOfClass(Entity.class, tower.placement.bounds(), e -> !(e instanceof Player)).forEach(Entity::discard);
        }
        if (from != null) host.run("tp " + from.x + " " + from.y + " " + from.z);
    }

    static BlockPos at(TowerData.Tower tower, int[] view) {
        return tower.placement.toWorld(view[0], view[1], view[2]);
    }

    static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
