package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class CyberSkeletonTest {
    @AfterEach
    void tidy() {
        SandevistanAbilityTest.clear();
    }

    @Test
    void theDeployerPlacesTheMechThePlayerRidesItAndItsActionsAct() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        host.run("hold cyber_skeleton_deployer");
        host.run("use");
        CyberSkeletonEntity mech = host.level.getEntitiesOfClass(CyberSkeletonEntity.class, p.getBoundingBox().inflate(6)).get(0);
        assertTrue(p.getMainHandItem().isEmpty());
        host.run("interact " + mech.getId());
        assertSame(mech, p.getVehicle());

        host.run("key key.sandevistan.cyber_skeleton_flight");   // the pilot's keys, sent as the client rides it too
        assertTrue(mech.isFlying());
        host.run("key key.sandevistan.cyber_skeleton_slam");     // in the air: a dive
        assertFalse(mech.isFlying());
        assertTrue(mech.getDeltaMovement().y < -2.0);
        host.run("tick 25");

        // On the ground (saved and loaded so, as the stand-in has no ground physics): a leap.
        CompoundTag tag = mech.saveWithoutId(new CompoundTag());
        tag.putBoolean("OnGround", true);
        mech.load(tag);
        host.run("key key.jump down");
        host.run("key key.jump up");
        assertTrue(mech.getDeltaMovement().y > 0);
        host.run("tick 15");

        // The magnet pulls a gun lying near into a free mount.
        ItemEntity gun = new ItemEntity(host.level, mech.getX() + 2, mech.getY(), mech.getZ() + 2, new ItemStack(SandevistanMod.LEXINGTON.get()));
        host.level.addFreshEntity(gun);
        host.run("key key.sandevistan.cyber_skeleton_magnet");
        assertEquals(1, mech.gunCount());
        assertTrue(gun.isRemoved());

        // Crush: a gravity well on the ground 20 blocks ahead pulls in and hurts what stands there.
        BlockPos ground = BlockPos.containing(p.getX(), mech.getY() - 1, p.getZ() + 20);
        host.level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        LivingEntity villager = (LivingEntity) SandevistanAbilityTest.spawn(host, "minecraft:villager", 18);
        float before = villager.getHealth();
        host.run("key key.sandevistan.cyber_skeleton_crush");
        assertFalse(host.run("tick 30").contains("failed"));    // its impact shakes the client's screen too
        assertTrue(villager.getHealth() < before);
        host.level.setBlock(ground, Blocks.AIR.defaultBlockState(), 3);

        p.stopRiding();
        mech.discard();
        villager.discard();
    }

    @Test
    void aMechBreaksOnlyOnABlowThatIsLethalAfterItsArmourAndHurtImmunity() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        CyberSkeletonEntity mech = (CyberSkeletonEntity) SandevistanAbilityTest.spawn(host, "cyber_skeleton", 4);
        host.run("tick 1");
        mech.setHealth(20.0F);
        assertTrue(mech.hurt(p.damageSources().playerAttack(p), 50.0F));  // its armour takes most of it
        assertFalse(mech.isBroken());
        assertTrue(mech.getHealth() > 1.0F && mech.getHealth() < 20.0F);
        mech.hurt(p.damageSources().playerAttack(p), 50.0F);             // within its hurt immunity
        assertFalse(mech.isBroken());
        assertTrue(mech.hurt(p.damageSources().playerAttack(p), 500.0F));
        assertTrue(mech.isBroken());
        assertEquals(1.0F, mech.getHealth());
        mech.discard();
    }
}
