/*
 * Runs the Militech berserk through its whole span on the shared Host: activation by the
 * any-berserk payload, damage taken, damage dealt scaled by missing health, and expiry after
 * MILITECH_DURATION_TICKS. It also checks that the client HUD flag follows the server state and
 * that the Sandevistan runtime is not started alongside. The villagers are discarded and the
 * player's health is restored at the end, so later tests start from full health.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.client.SandevistanHud;
import jp.valrotix.sandevistan.network.ActivateAnyBerserkPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class BerserkTest {
    @AfterEach
    void tidy() {
        SandevistanAbilityTest.clear();
    }

    @Test
    void militechBerserkBlocksDamageTakenRaisesDamageDealtAndEndsAfterItsDuration() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.BERSERK);
        LivingEntity villager = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 2);
        // The second villager takes a baseline hit while the player is still at full health.
        LivingEntity other = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 3);

        PacketDistributor.sendToServer(new ActivateAnyBerserkPayload());
        assertTrue(BerserkAbility.isMilitechActive(p));
        assertFalse(NewSandevistanRuntime.active(p));
        assertTrue(SandevistanHud.isBerserkActive(host.clientPlayer));

        // Taken: nothing gets through.
        p.hurt(p.damageSources().mobAttack(villager), 6.0F);
        assertEquals(p.getMaxHealth(), p.getHealth());
        // Dealt: more the more health is missing (0.625 per missing fraction), read after the
        // melee heal of 1 that the hit gives (ExtraEvents).
        other.hurt(p.damageSources().playerAttack(p), 2.0F);
        // With no health missing the multiplier is 1, so full is the plain damage of a 2.0 hit.
        float full = other.getMaxHealth() - other.getHealth();
        // At 40% health the player is missing 0.6 of it before the next hit.
        p.setHealth(p.getMaxHealth() * 0.4F);
        float before = villager.getHealth();
        villager.hurt(p.damageSources().playerAttack(p), 2.0F);
        assertEquals(p.getMaxHealth() * 0.4F + 1.0F, p.getHealth());
        // E.g. with 20 max health: 8 plus the heal of 1 makes 9, so 0.55 is missing and the
        // expected damage is full × (1 + 0.55 × 0.625) = full × 1.34375.
        assertEquals(full * (1.0F + (1.0F - p.getHealth() / p.getMaxHealth()) * 0.625F), before - villager.getHealth(), 1e-3);

        // Ticking exactly the duration ends the ability on the server and clears the HUD flag.
        host.run("tick " + BerserkAbility.MILITECH_DURATION_TICKS);
        assertFalse(BerserkAbility.isActive(p));
        assertFalse(SandevistanHud.isBerserkActive(host.clientPlayer));
        villager.discard();
        other.discard();
        p.setHealth(p.getMaxHealth());
    }
}
