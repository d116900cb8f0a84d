/*
 * Checks a tower's locks. The elevator panel turns the player away without the elevator key and
 * otherwise moves him between the bottom and top stops. Once every guard is dead, the panel gives
 * back a lost key. The 3-wide by 4-tall security door stays shut without the office key and clears
 * entirely with it.
 */
package jp.valrotix.arasakatower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ElevatorDoorTest {
    @AfterEach
    void leave() {
        TowerFixture.leave();
    }

    @Test
    void thePanelRefusesWithoutTheElevatorKeyAndTakesItsHolderUpAndDown() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -8000, -6000);
        TowerBlueprint bp = TowerBuilder.blueprint();
        BlockPos low = TowerFixture.at(tower, new int[]{34, 71, 44});
        BlockPos high = TowerFixture.at(tower, new int[]{34, 84, 44});
        assertTrue(host.level.getBlockState(low).is(ArasakaTowerMod.ELEVATOR_PANEL.get()));

        BlockPos start = host.player.blockPosition();
        // The refusal message carries the tower's guard total, and the player must not move.
        assertTrue(host.run("useon " + TowerFixture.xyz(low)).contains("message.arasakatower.elevator_locked[" + tower.total + "]"));
        assertEquals(start, host.player.blockPosition());
        host.run("give arasakatower:elevator_key");
        // With the key, the low panel shows the floor 7 title and puts the player on the
        // blueprint's elevatorTop cell.
        assertTrue(host.run("useon " + TowerFixture.xyz(low)).contains("[title] title.arasakatower.floor7"));
        assertEquals(TowerFixture.at(tower, bp.elevatorTop), host.player.blockPosition());
        // The high panel at view y 84 takes him back down to elevatorBottom.
        host.run("useon " + TowerFixture.xyz(high));
        assertEquals(TowerFixture.at(tower, bp.elevatorBottom), host.player.blockPosition());

        // A cleared tower's panel hands out a key its holder has lost.
        host.player.getInventory().clearContent();
        // Making killed equal to total marks the tower as cleared, and the next use must both
        // return the key and send him up.
        tower.killed = tower.total;
        host.run("useon " + TowerFixture.xyz(low));
        assertTrue(TowerLogic.hasItem(host.player, ArasakaTowerMod.ELEVATOR_KEY.get()));
        assertEquals(TowerFixture.at(tower, bp.elevatorTop), host.player.blockPosition());
    }

    @Test
    void theSecurityDoorStaysShutWithoutTheOfficeKeyAndOpensWholeWithIt() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -8500, -6000);
        List<BlockPos> door = new ArrayList<>();
        // The x loop is outer and the y loop inner, so the 12 cells are ordered x=18 y83..86, then
        // x=19. That makes index 4 view (19, 83, 30).
        for (int x = 18; x <= 20; x++) for (int y = 83; y <= 86; y++) door.add(TowerFixture.at(tower, new int[]{x, y, 30}));
        assertTrue(door.stream().allMatch(p -> host.level.getBlockState(p).is(ArasakaTowerMod.SECURITY_DOOR.get())));

        // Without the key, a click on one cell leaves all 12 door blocks in place.
        assertTrue(host.run("useon " + TowerFixture.xyz(door.get(4))).contains("message.arasakatower.door_locked"));
        assertTrue(door.stream().allMatch(p -> host.level.getBlockState(p).is(ArasakaTowerMod.SECURITY_DOOR.get())));
        host.run("give arasakatower:office_key");
        assertTrue(host.run("useon " + TowerFixture.xyz(door.get(4))).contains("message.arasakatower.door_open"));
        // With the key, one click turns every door cell to air, not just the one clicked.
        assertTrue(door.stream().allMatch(p -> host.level.getBlockState(p).isAir()));
        assertTrue(tower.doorOpened);
    }
}
