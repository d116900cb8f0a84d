package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.network.GunPayload;
import jp.valrotix.sandevistan.network.MantisPayload;
import jp.valrotix.sandevistan.network.MonowirePayload;
import jp.valrotix.sandevistan.network.NekomataPayload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class GunsTest {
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
    void aCatalogGunFiresIntoTheMobAheadReloadsFromTheInventoryAndAims() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        p.getInventory().clearContent();
        host.run("hold unity");
        host.run("tick 20");                      // the draw time after taking the gun in hand
        LivingEntity target = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 6);
        float before = target.getHealth();

        PacketDistributor.sendToServer(new GunPayload(GunPayload.AIM, 1));
        assertTrue(GunLogic.isAiming(p));
        PacketDistributor.sendToServer(new GunPayload(GunPayload.FIRE, 100));
        assertTrue(target.getHealth() < before);
        ItemStack gun = p.getMainHandItem();
        assertEquals(GunLogic.Spec.UNITY.magazine - 1, GunLogic.getAmmo(gun, GunLogic.Spec.UNITY));

        host.run("give handgun_ammo 30");
        PacketDistributor.sendToServer(new GunPayload(GunPayload.RELOAD, 0));
        assertTrue(GunLogic.reloading(p));
        host.run("tick " + (GunLogic.Spec.UNITY.reloadTicks + 1));
        assertFalse(GunLogic.reloading(p));
        assertEquals(GunLogic.Spec.UNITY.magazine, GunLogic.getAmmo(p.getMainHandItem(), GunLogic.Spec.UNITY));
        assertEquals(29, count(p, "handgun_ammo"));
        PacketDistributor.sendToServer(new GunPayload(GunPayload.AIM, 0));
        assertFalse(GunLogic.isAiming(p));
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
        int rounds = NekomataItem.getAmmo(p.getMainHandItem());
        PacketDistributor.sendToServer(new NekomataPayload(NekomataPayload.SCOPE, 2));
        PacketDistributor.sendToServer(new NekomataPayload(NekomataPayload.FIRE, 40));
        assertTrue(target.getHealth() < before);
        assertEquals(rounds - 1, NekomataItem.getAmmo(p.getMainHandItem()));
        target.discard();
        host.run("hold minecraft:air");
    }

    @Test
    void mantisBladesAndMonowireCutTheMobInFront() {
        Host host = Host.shared();
        for (Type arms : new Type[]{Type.MANTIS_BLADES, Type.MONOWIRE}) {
            ServerPlayer p = SandevistanAbilityTest.with(host, arms);
            host.run("hold minecraft:air");
            LivingEntity target = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 2);
            float before = target.getHealth();
            PacketDistributor.sendToServer(arms == Type.MANTIS_BLADES
                    ? new MantisPayload(MantisPayload.SLASH, 0, target.getId())
                    : new MonowirePayload(0, target.getId()));
            assertTrue(target.getHealth() < before, arms.name());
            target.discard();
            host.run("tick 10");
        }
    }
}
