/*
 * Checks the eddies balance two ways: using a held stack of three bills adds 300 and empties the
 * hand, and killing a mod enemy pays a bounty within bounds. Each test also checks that the
 * client's copy of the balance equals the server's. Both tests set the balance to zero first, so
 * the final balance is just what that action added.
 */
package jp.valrotix.sandevistan.eddies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.client.EddieClient;
import jp.valrotix.sandevistan.progress.PlayerReady;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Eddies: bills deposit 100 each, a kill pays its bounty, and the client gets the balance. */
class EddiesTest {

    @Test
    void billsDepositAndTheBalanceReachesTheClient() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        Eddies.set(p, 0);
        host.run("hold eddies 3");
        host.run("use");
        assertEquals(300, Eddies.balance(p));
        assertTrue(p.getMainHandItem().isEmpty());
        assertEquals(300, EddieClient.balance());
    }

    @Test
    void aKillPaysTheBountyOfTheModEnemy() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        Eddies.set(p, 0);
        String out = host.run("spawn scavenger 3 0 3");
        LivingEntity enemy = (LivingEntity) host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1")));
        // Example: max health 20, armor 2 and attack 3 give (20 + 4 + 9) * 15 = 495, so any
        // payment from 371 to 619 passes.
        double raw = (enemy.getMaxHealth() + enemy.getArmorValue() * 2 + enemy.getAttributeValue(Attributes.ATTACK_DAMAGE) * 3) * 15;
        enemy.hurt(p.damageSources().playerAttack(p), 1.0E7F);
        enemy.discard();
        long paid = Eddies.balance(p);
        // The accepted range is raw ±25%, rounded, then raised to at least 100 and capped at
        // 100,000.
        assertTrue(paid >= Math.max(100, Math.round(raw * 0.75)) && paid <= Math.min(100_000, Math.round(raw * 1.25)), "paid " + paid);
        assertEquals(paid, EddieClient.balance());
    }
}
