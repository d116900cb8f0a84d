/*
 * Drives each activated cyberware ability end to end on the shared Host. A test equips one Type
 * through SandevistanAbilityTest.with, then triggers the ability with a key command run on the
 * host or by sending its payload straight to the server. It advances ticks and checks effects,
 * motion, entity state or the messages the player received. tidy calls
 * SandevistanAbilityTest.clear after every test, and tests discard the mobs they spawn, because
 * the host and its level are shared between tests.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.hack.TimeSkip;
import jp.valrotix.sandevistan.network.ActivateKereznikovPayload;
import jp.valrotix.sandevistan.network.ActivateOpticalCamoPayload;
import jp.valrotix.sandevistan.network.ActivateProjectileLauncherPayload;
import jp.valrotix.sandevistan.network.DoubleJumpPayload;
import jp.valrotix.sandevistan.progress.PerkGear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ActivatedCyberwareTest {
    /**
     * Reads the newest message from the end of the player's inbox; on an empty inbox List.get(-1)
     * would throw.
     */
    private static String last(ServerPlayer p) {
        return p.inbox.get(p.inbox.size() - 1);
    }

    @AfterEach
    void tidy() {
        SandevistanAbilityTest.clear();
    }

    @Test
    void theXKeyTurnsOpticalCamoOnAndOffThenItMustRecharge() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.OPTICAL_CAMO);
        // The first press turns invisibility on, and it is still on 40 ticks later.
        host.run("key key.sandevistan.optical_camo");
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
        host.run("tick 40");
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
        // The second press turns it off again.
        host.run("key key.sandevistan.optical_camo");
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY));
        // A third press is refused until the charge refills (sent as the X key builds it: the key
        // code would also start the client's camo display, which then holds back other skill keys).
        PacketDistributor.sendToServer(new ActivateOpticalCamoPayload());
        // The refusal shows up as the camo_cooldown key in the newest message, and invisibility
        // stays off.
        assertTrue(last(p).contains("message.sandevistan.camo_cooldown"));
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void theKKeyGivesNightVisionAndMakesNearbyEnemiesGlow() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.KIROSHI);
        // Night vision is removed first, so the check below proves that the toggle granted it.
        p.removeEffect(MobEffects.NIGHT_VISION);
        // The cyberpsycho 12 blocks away must glow while the villager 4 blocks away must not, so
        // glowing depends on the kind of mob and not on being closest.
        LivingEntity psycho = (LivingEntity) SandevistanAbilityTest.spawn(host, "cyberpsycho", 12);
        LivingEntity villager = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 4);
        host.run("key key.sandevistan.kiroshi_toggle");
        assertTrue(p.hasEffect(MobEffects.NIGHT_VISION));
        assertTrue(psycho.hasEffect(MobEffects.GLOWING));
        assertFalse(villager.hasEffect(MobEffects.GLOWING));
        // A second press while the ability is active is refused with kiroshi_already_active
        // instead of switching it off.
        assertTrue(host.run("key key.sandevistan.kiroshi_toggle").contains("kiroshi_already_active"));
        psycho.discard();
        villager.discard();
    }

    @Test
    void kereznikovSlowsTheWorldForItsDurationAndThenCoolsDown() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.KEREZNIKOV);
        Entity villager = SandevistanAbilityTest.spawn(host, "minecraft:villager", 3);
        PacketDistributor.sendToServer(new ActivateKereznikovPayload());
        // The checks come after one tick, once the nearby villager's time scale has dropped below
        // 1.0.
        host.run("tick 1");
        assertTrue(KereznikovAbility.isActive(p));
        assertTrue(TimeSkip.scaleOf(villager) < 1.0);
        // Pressing again while the ability is active reports kereznikov_cooldown.
        PacketDistributor.sendToServer(new ActivateKereznikovPayload());
        assertTrue(last(p).contains("kereznikov_cooldown"));
        // After 200 more ticks the ability has ended and the villager's scale is back to exactly
        // 1.0.
        host.run("tick 200");
        assertFalse(KereznikovAbility.isActive(p));
        assertEquals(1.0, TimeSkip.scaleOf(villager));
        villager.discard();
    }

    @Test
    void reinforcedTendonsJumpOnceInTheAir() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.REINFORCED_TENDON);
        // A downward speed of -0.3 sets up a fall, so the jump is judged by y turning above 0.4.
        p.setDeltaMovement(0, -0.3, 0);
        PacketDistributor.sendToServer(new DoubleJumpPayload());
        assertTrue(p.getDeltaMovement().y > 0.4);
        p.setDeltaMovement(0, -0.3, 0);
        // A second jump without landing is ignored: y stays at -0.3 within 1e-9.
        PacketDistributor.sendToServer(new DoubleJumpPayload());
        assertEquals(-0.3, p.getDeltaMovement().y, 1e-9);
        // Motion is zeroed so the shared player does not carry this fall into later tests.
        p.setDeltaMovement(Vec3.ZERO);
    }

    @Test
    void gorillaArmsGrabTheMobInViewAndThrowItHurtingIt() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.GORILLA_ARMS);
        LivingEntity villager = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 2);
        // The first press grabs the villager 2 blocks ahead; 2 ticks later it hangs 1.15 above the
        // player's feet.
        assertTrue(host.run("key key.sandevistan.gorilla_throw").contains("gorilla_grab"));
        host.run("tick 2");
        assertEquals(p.getY() + 1.15, villager.getY(), 1e-6);
        // The second press throws it, and within 45 ticks the impact has cost it health.
        assertTrue(host.run("key key.sandevistan.gorilla_throw").contains("gorilla_throw"));
        float before = villager.getHealth();
        host.run("tick 45");
        assertTrue(villager.getHealth() < before);
        villager.discard();
    }

    @Test
    void aThrownMobGrabbedAgainIsHeldUnhurt() {
        Host host = Host.shared();
        SandevistanAbilityTest.with(host, Type.GORILLA_ARMS);
        LivingEntity villager = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 2);
        host.run("key key.sandevistan.gorilla_throw");
        host.run("tick 2");
        host.run("key key.sandevistan.gorilla_throw");
        // Grab, wait 2 ticks, throw, then press again at once: the thrown villager is grabbed
        // back, and being held for 5 ticks leaves its health unchanged.
        assertTrue(host.run("key key.sandevistan.gorilla_throw").contains("gorilla_grab"));
        float before = villager.getHealth();
        host.run("tick 5");
        assertEquals(before, villager.getHealth());
        villager.discard();
    }

    @Test
    void theProjectileLauncherFiresAFireChargeForOneCharge() {
        Host host = Host.shared();
        // The ambidextrous perk is granted before the launcher is equipped and revoked at the end,
        // so later tests see the shared player without it.
        host.run("/cyber perk grant ambidextrous");
        ServerPlayer p = SandevistanAbilityTest.with(host, Type.PROJECTILE_LAUNCHER);
        float charges = PerkGear.launcherCharges(p);
        // Fire charges within 8 blocks are counted before and after, so the check works on the
        // difference, e.g. 2 existing charges must become 3.
        int before = host.level.getEntitiesOfClass(ProjectileLauncherFireChargeEntity.class, p.getBoundingBox().inflate(8)).size();
        // The payload with true fires one fire charge and uses one launcher charge; the same
        // payload with false leaves the launcher charges unchanged.
        PacketDistributor.sendToServer(new ActivateProjectileLauncherPayload(true));
        assertEquals(before + 1, host.level.getEntitiesOfClass(ProjectileLauncherFireChargeEntity.class, p.getBoundingBox().inflate(8)).size());
        assertEquals(charges - 1, PerkGear.launcherCharges(p));
        PacketDistributor.sendToServer(new ActivateProjectileLauncherPayload(false));
        assertEquals(charges - 1, PerkGear.launcherCharges(p));
        host.run("/cyber perk revoke ambidextrous");
    }
}
