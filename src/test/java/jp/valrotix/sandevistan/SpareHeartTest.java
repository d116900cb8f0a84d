/*
 * With only Spare Heart installed, a lethal hit leaves the player alive at 1 health in a revival
 * stage, and further hits are blocked. After 60 ticks, health is full and the pose is standing on
 * both server and client. The hud verb refreshes the client player's pose from the revival stage.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.CyberwareData.Type;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class SpareHeartTest {
    @AfterEach
    void tidy() {
        SandevistanAbilityTest.clear();
    }

    @Test
    void aLethalHitLeavesThePlayerDownAtOneHealthThenRevivesThemFull() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.SPARE_HEART);

        // 1000 is far above max health, so this hit would otherwise kill.
        p.hurt(p.damageSources().generic(), 1000.0F);
        assertTrue(p.isAlive());
        assertEquals(1.0F, p.getHealth());
        assertTrue(SpareHeartAbility.isReviving(p));
        host.run("hud");                          // the client poses the player as its stage says
        assertEquals(Pose.SLEEPING, host.clientPlayer.getPose());
        // Hits during the revival are blocked.
        p.hurt(p.damageSources().generic(), 1000.0F);
        assertTrue(p.isAlive());

        // 60 ticks let the revival run to its end.
        host.run("tick 60");
        assertFalse(SpareHeartAbility.isReviving(p));
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(Pose.STANDING, p.getPose());
        host.run("hud");
        assertEquals(Pose.STANDING, host.clientPlayer.getPose());
    }
}
