/*
 * Presses mouse buttons and keys through the shared Host, so guns, the Nekomata rifle and arm
 * implants run through their client input handling before reaching the server. The checks read
 * GunLogic ammo, aiming and reloading state, and the health of villagers spawned ahead on +Z by
 * SandevistanAbilityTest.spawn. One test instead calls NekomataLogic.applySpread by reflection to
 * compare its vertical spread across facings. SandevistanAbilityTest.clear runs after each test,
 * leaving an empty-handed player with no implants.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import jp.valrotix.sandevistan.CyberwareData.Type;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Guns and arm blades, fired and aimed by the player's mouse and keys through the client's own code. */
class GunsTest {
    /**
     * Sums the stack counts for the mod item with this id over the main inventory list; for
     * example, stacks of 16 and 4 give 20.
     */
    private static int count(ServerPlayer p, String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", id));
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    @AfterEach
    void tidy() {
        SandevistanAbilityTest.clear();
    }

    @Test
    void aCatalogGunAimsFiresIntoTheMobAheadIsRefusedEmptyAndReloadsFromTheInventory() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        // Emptying the inventory first means the ammo count below depends only on the 30 rounds
        // given later.
        p.getInventory().clearContent();
        host.run("hold unity");
        host.run("tick 20");                      // the draw time after taking the gun in hand
        LivingEntity target = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 6);
        float before = target.getHealth();

        host.run("mouse right");
        assertTrue(GunLogic.isAiming(p));
        host.run("mouse left");
        assertTrue(target.getHealth() < before);
        // A single left click spends exactly one round from this gun's magazine.
        assertEquals(GunLogic.Spec.UNITY.magazine - 1, GunLogic.getAmmo(p.getMainHandItem(), GunLogic.Spec.UNITY));
        host.run("mouse right");
        assertFalse(GunLogic.isAiming(p));

        // Empties the magazine directly so the next pull is dry.
        GunLogic.setAmmo(p.getMainHandItem(), GunLogic.Spec.UNITY, 0);
        assertTrue(host.run("mouse left").contains("message.sandevistan.gun.no_ammo.unity"), "a dry pull with no rounds to load");
        host.run("give handgun_ammo 30");
        host.run("tick " + (GunLogic.Spec.UNITY.reloadTicks + 5));   // the client's own reload timer of the dry pull runs out
        host.run("key key.sandevistan.projectile_launcher_c");
        assertTrue(GunLogic.reloading(p));
        // One tick past reloadTicks lets the reload finish: the magazine is full again, and
        // exactly one magazine's worth is taken from the 30 rounds.
        host.run("tick " + (GunLogic.Spec.UNITY.reloadTicks + 1));
        assertFalse(GunLogic.reloading(p));
        assertEquals(GunLogic.Spec.UNITY.magazine, GunLogic.getAmmo(p.getMainHandItem(), GunLogic.Spec.UNITY));
        assertEquals(30 - GunLogic.Spec.UNITY.magazine, count(p, "handgun_ammo"));
        target.discard();

        host.run("hold saratoga");                // an automatic: one press fires its cadence
        host.run("tick 20");
        target = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 4);
        before = target.getHealth();
        host.run("mouse right");                  // aimed, its spread stays on the mob
        host.run("mouse left");
        assertTrue(target.getHealth() < before);
        // Only checks that some rounds were spent, since the number fired in one cadence is not
        // fixed here.
        assertTrue(GunLogic.getAmmo(p.getMainHandItem(), GunLogic.Spec.SARATOGA) < GunLogic.Spec.SARATOGA.magazine);
        target.discard();
        p.getInventory().clearContent();
    }

    @Test
    void theNekomataScopedShotHitsTheMobAheadAndUsesARound() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        host.run("hold tsunami_nekomata");
        host.run("tick 20");
        LivingEntity target = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 10);
        float before = target.getHealth();
        // Read before firing, so the test can check that exactly one round is used.
        int rounds = NekomataItem.getAmmo(p.getMainHandItem());
        host.run("mouse right");
        host.run("mouse right");                  // 2x, then 4x
        host.run("mouse left");
        host.run("tick 1");                       // it fires on the release
        assertTrue(target.getHealth() < before);
        assertEquals(rounds - 1, NekomataItem.getAmmo(p.getMainHandItem()));
        target.discard();
        // Emptying the hand ends the rifle's scoped state along with the test.
        host.run("hold minecraft:air");
    }

    @Test
    void mantisBladesAndMonowireCutTheMobInFrontOnALeftClick() {
        Host host = Host.shared();
        // Each arm implant in turn; with() removes the previous one first, so only one is active
        // per pass.
        for (Type arms : new Type[]{Type.MANTIS_BLADES, Type.MONOWIRE}) {
            SandevistanAbilityTest.with(host, arms);
            host.run("hold minecraft:air");
            LivingEntity target = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 2);
            float before = target.getHealth();
            host.run("tick 20");
            host.run("mouse left");
            // More than the bare fist's 1, which is what the press would do if nothing took it.
            assertTrue(before - target.getHealth() > 1.0F, arms.name());
            target.discard();
            host.run("tick 10");
        }
    }

    @Test
    void aShotFacingEastSpreadsUpAndDownAsMuchAsOneFacingSouth() throws Exception {
        // The method is private and static: setAccessible opens it, and it is invoked with a null
        // receiver.
        Method spread = NekomataLogic.class.getDeclaredMethod("applySpread", Vec3.class, double.class, Player.class);
        spread.setAccessible(true);
        double east = 0, south = 0;
        // Takes the largest absolute y over 200 random samples for each facing as an estimate of
        // the full vertical range; the two must agree within 0.02.
        for (int i = 0; i < 200; i++) {
            east = Math.max(east, Math.abs(((Vec3) spread.invoke(null, new Vec3(1, 0, 0), 7.0, Host.shared().player)).y));
            south = Math.max(south, Math.abs(((Vec3) spread.invoke(null, new Vec3(0, 0, 1), 7.0, Host.shared().player)).y));
        }
        assertEquals(south, east, 0.02);
    }
}
