/*
 * Checks the boss stage of a tower. Taking the elevator up brings out Adam Smasher, tagged as the
 * tower's boss, with a title. Knocking him down then hands the player the office key.
 */
package jp.valrotix.arasakatower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.valrotix.sandevistan.AdamSmasherEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class BossTest {
    @AfterEach
    void leave() {
        TowerFixture.leave();
    }

    @Test
    void standingOnTheTopFloorBringsAdamSmasherAndHisDefeatGivesTheOfficeKey() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -9000, -6000);
        // Using the elevator panel at view (34, 71, 44) with its key carries the player up to the
        // top floor.
        host.run("give arasakatower:elevator_key");
        host.run("useon " + TowerFixture.xyz(TowerFixture.at(tower, new int[]{34, 71, 44})));

        StringBuilder said = new StringBuilder();
        List<AdamSmasherEntity> adam = List.of();
        // The loop ticks one at a time, for at most 60 ticks, until a boss-tagged Adam appears in
        // the tower's bounds. It gathers all output so the title can be found afterwards.
        for (int i = 0; i < 60 && adam.isEmpty(); i++) {
            said.append(host.run("tick 1"));
            adam = host.level.getEntitiesOfClass(AdamSmasherEntity.class, tower.placement.bounds(),
                    a -> a.getTags().contains(TowerLogic.BOSS_TAG));
        }
        assertEquals(1, adam.size());
        // The boss must be the very entity whose UUID the tower recorded.
        assertEquals(tower.adamUuid, adam.get(0).getUUID());
        assertTrue(said.toString().contains("[title] title.arasakatower.adam"));
        // Reaching him must not already grant the office key.
        assertFalse(TowerLogic.hasItem(host.player, ArasakaTowerMod.OFFICE_KEY.get()));

        // A huge hit leaves him knocked down rather than removed.
        adam.get(0).hurt(host.player.damageSources().playerAttack(host.player), 1.0E6F);
        assertTrue(adam.get(0).isKnockedDown());
        // The defeat and the key are handed out over the following ticks.
        String down = host.run("tick 10");
        assertTrue(tower.adamDefeated && TowerLogic.hasItem(host.player, ArasakaTowerMod.OFFICE_KEY.get()));
        assertTrue(down.contains("message.arasakatower.got_office_key"));
    }
}
