/*
 * Plays through a built tower. Guards fire back once the player attacks one. Kills of bound guards
 * are counted, and the last kill hands the killer the elevator key. Tower blocks resist survival
 * breaking and outside explosions, though creative can still break them. Every test stands its
 * tower at its own spot, and TowerFixture clears its people afterwards.
 */
package jp.valrotix.arasakatower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class TowerRunTest {
    @AfterEach
    void leave() {
        TowerFixture.leave();
    }

    private static List<ArasakaSoldierEntity> guards(Host host, TowerData.Tower tower) {
        // Only guards bound to this tower count; a soldier with no tower has a negative id.
        return host.level.getEntitiesOfClass(ArasakaSoldierEntity.class, tower.placement.bounds(), s -> s.towerId() == tower.id);
    }

    @Test
    void guardsShootAPlayerInReachOnceHeStrikes() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -6000, -6000);
        host.run("tp " + TowerFixture.xyz(TowerFixture.at(tower, TowerBuilder.blueprint().lobbyReturn)));
        // Their rounds are scaled for a chromed player; a cushion keeps this one standing.
        host.player.setAbsorptionAmount(1000.0F);
        ArasakaSoldierEntity near = guards(host, tower).stream()
                .min(Comparator.comparingDouble(s -> s.distanceToSqr(host.player))).orElseThrow();
        // The strike goes to the guard nearest the player.
        host.run("attack " + near.getId());
        // Ticks run, up to 100, until a round first eats into the absorption.
        for (int i = 0; i < 100 && host.player.getAbsorptionAmount() >= 1000.0F; i++) host.tick(1);
        assertTrue(host.player.getAbsorptionAmount() < 1000.0F);
        // The struck guard must then have the player as its target.
        assertSame(host.player, near.getTarget());
        // The cushion is cleared because the same player is reused by later tests.
        host.player.setAbsorptionAmount(0.0F);
    }

    @Test
    void eachKillIsCountedAndTheLastGivesTheKillerTheElevatorKey() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -6500, -6000);
        DamageSource byPlayer = host.player.damageSources().playerAttack(host.player);
        List<ArasakaSoldierEntity> guards = guards(host, tower);

        // A soldier bound to no tower counts for nothing.
        host.run("spawn arasakatower:arasaka_soldier " + TowerFixture.xyz(TowerFixture.at(tower, TowerBuilder.blueprint().lobbyReturn)));
        // Killing the unbound soldier must leave the tower's count at 0.
        host.level.getEntitiesOfClass(ArasakaSoldierEntity.class, tower.placement.bounds(), s -> s.towerId() < 0)
                .forEach(s -> s.hurt(byPlayer, 1.0E6F));
        assertEquals(0, tower.killed);

        // Messages are read only from this point on, so earlier ones don't count.
        int seen = host.player.inbox.size();
        // Killing all but the last guard brings the count to total - 1 and gives no key.
        for (int i = 0; i < guards.size() - 1; i++) guards.get(i).hurt(byPlayer, 1.0E6F);
        assertEquals(tower.total - 1, tower.killed);
        assertFalse(TowerLogic.hasItem(host.player, ArasakaTowerMod.ELEVATOR_KEY.get()));
        guards.get(guards.size() - 1).hurt(byPlayer, 1.0E6F);
        assertEquals(tower.total, tower.killed);
        assertTrue(tower.elevatorKeyIssued && TowerLogic.hasItem(host.player, ArasakaTowerMod.ELEVATOR_KEY.get()));
        List<String> said = host.player.inbox.subList(seen, host.player.inbox.size());
        // The action bar shows total of total, and a chat line announces the key.
        assertTrue(said.contains("[action bar] message.arasakatower.kills[" + tower.total + ", " + tower.total + "]"));
        assertTrue(said.contains("message.arasakatower.got_elevator_key"));
    }

    @Test
    void towerBlocksHoldAgainstSurvivalBreaksAndExplosions() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -7000, -6000);
        BlockPos floor = TowerFixture.at(tower, new int[]{23, 4, 15});
        assertFalse(host.level.getBlockState(floor).isAir());
        // A survival break is refused with the armored message and leaves the block.
        assertTrue(host.run("break " + TowerFixture.xyz(floor)).contains("message.arasakatower.armored"));
        assertFalse(host.level.getBlockState(floor).isAir());
        host.player.setGameModeFlags(true, false);
        // A creative player can still break the same block.
        assertTrue(host.run("break " + TowerFixture.xyz(floor)).contains("break: broken"));
        assertTrue(host.level.getBlockState(floor).isAir());
        host.player.setGameModeFlags(false, false);

        // A blast on the tower's front face: the ground outside goes, the tower stays.
        BlockPos front = TowerFixture.at(tower, new int[]{23, 1, -6});
        // The tower faces south, so north of the front face lies outside its placement.
        BlockPos outside = front.north();
        assertFalse(tower.placement.contains(outside));
        // Stone outside gives the blast something to remove.
        host.level.setBlock(outside, Blocks.STONE.defaultBlockState(), 3);
        // The count box spans x and y ±3 around the front cell and reaches from its z three blocks
        // into the tower.
        String box = String.format("count %d %d %d %d %d %d", front.getX() - 3, front.getY() - 3, front.getZ(),
                front.getX() + 3, front.getY() + 3, front.getZ() + 3);
        String before = host.run(box);
        host.level.explode(null, outside.getX() + 0.5, outside.getY() + 0.5, outside.getZ() + 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        assertTrue(host.level.getBlockState(outside).isAir());
        // A box with no blocks would make the equality check below meaningless.
        assertFalse(before.equals("blocks 0\n"));
        // The tower part of the box is unchanged after the blast.
        assertEquals(before, host.run(box));
    }
}
