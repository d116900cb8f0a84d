/*
 * Checks passive implants on the shared player. Attribute modifiers must appear after ticks and
 * disappear once the implants are removed. Pain Editor, Fireproof Coating and Kill Recovery each
 * change what a hit does. install asserts each implant goes in. magicHit measures one
 * armour-bypassing hit from full health and resets hurt immunity so repeated measurements compare.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.sandevistan.CyberwareData.Type;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class PassiveCyberwareTest {
    private static void install(ServerPlayer p, Type... types) {
        for (Type type : types) {
            // The type's name is the failure message, so a refused install shows which implant
            // failed.
            assertTrue(CyberwareData.install(p, type, new ItemStack(type.item())), type.name());
        }
    }

    /** Health lost to one armour-bypassing hit of 10 from full health. */
    private static float magicHit(ServerPlayer p) {
        p.setHealth(p.getMaxHealth());
        // Without this, a hit within hurt immunity of an earlier one could be reduced or ignored
        // and skew the measurement.
        p.invulnerableTime = 0;
        float before = p.getHealth();
        p.hurt(p.damageSources().magic(), 10.0F);
        return before - p.getHealth();
    }

    @AfterEach
    void leaveAPlainPlayer() {
        SurgeryTest.fresh(Host.shared());
    }

    @Test
    void implantModifiersAreAppliedAndRemovedWithTheImplantOnTheTick() {
        Host host = Host.shared();
        ServerPlayer p = SurgeryTest.fresh(host);
        // Baselines are read before installing, so each check below is relative to the bare
        // player.
        double armor = p.getAttributeValue(Attributes.ARMOR);
        double attack = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double attackSpeed = p.getAttributeValue(Attributes.ATTACK_SPEED);
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        float health = p.getMaxHealth();

        install(p, Type.GORILLA_ARMS, Type.LEROY_TENDON_SYSTEM, Type.MICRO_ROTORS, Type.KIROSHI, Type.TRAUMA_COALESCER);
        // Modifiers are applied on a tick, not at install, so ticks must run before reading
        // attributes.
        host.run("tick 5");
        assertEquals(attack + 99.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(attackSpeed * 1.25, p.getAttributeValue(Attributes.ATTACK_SPEED), 1e-6);
        assertEquals(speed * 1.2, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        assertEquals(health + 4.0F + 10.0F, p.getMaxHealth());
        double implanted = p.getAttributeValue(Attributes.ARMOR);
        // Flat armour bonuses of 34 and 46 from the installed set.
        assertEquals(armor + 34.0 + 46.0, implanted, 0.01);
        // Trauma Coalescer's bonus follows health from tick to tick.
        p.setHealth(5.0F);
        host.run("tick 5");
        assertEquals(implanted * 1.22, p.getAttributeValue(Attributes.ARMOR), 0.01);
        p.setHealth(p.getMaxHealth());
        host.run("tick 5");
        assertEquals(implanted, p.getAttributeValue(Attributes.ARMOR), 1e-6);

        // Removes every known type, including ones never installed, and then ticks so the
        // modifiers are dropped.
        for (Type type : CyberwareData.TYPES) CyberwareData.remove(p, type);
        host.run("tick 5");
        assertEquals(armor, p.getAttributeValue(Attributes.ARMOR), 1e-6);
        assertEquals(attack, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(attackSpeed, p.getAttributeValue(Attributes.ATTACK_SPEED), 1e-6);
        assertEquals(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        assertEquals(health, p.getMaxHealth());
    }

    @Test
    void painEditorFireproofCoatingAndKillRecoveryChangeAHit() {
        Host host = Host.shared();
        ServerPlayer p = SurgeryTest.fresh(host);
        // Pain Editor takes a tenth off a hit; then, as PlayerCyberpsychoArmorAddon says, a player's
        // hit is scaled by (100 + cyberware armour) / 100 before armour over 30 cuts it by 30 / armour.
        AttributeModifier same = new AttributeModifier(ResourceLocation.fromNamespaceAndPath("coretest", "armor"), 148.0, AttributeModifier.Operation.ADD_VALUE);
        // A transient 148 armour equals what Pain Editor's install gives, so plain measures the
        // same armour without the implant. With it the hit is 0.9 × (100 + 148) / 100 = 0.9 × 2.48
        // of plain.
        p.getAttribute(Attributes.ARMOR).addTransientModifier(same);
        float plain = magicHit(p);
        // Removed before installing, so the 148 asserted next comes only from the implant.
        p.getAttribute(Attributes.ARMOR).removeModifier(same.id());
        install(p, Type.PAIN_EDITOR);
        assertEquals(148.0, p.getAttributeValue(Attributes.ARMOR), 0.01);
        assertEquals(plain * 0.9F * 2.48F, magicHit(p), 1e-3);

        install(p, Type.FIREPROOF_COATING);
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        // A fire hit of 6 must take no health at all.
        p.hurt(p.damageSources().onFire(), 6.0F);
        assertEquals(p.getMaxHealth(), p.getHealth());
        // 100 remaining fire ticks must be cleared within one tick.
        p.setRemainingFireTicks(100);
        host.run("tick 1");
        assertEquals(0, p.getRemainingFireTicks());

        install(p, Type.KILL_RECOVERY);
        p.setHealth(10.0F);
        String spawned = host.run("spawn minecraft:tropical_fish 32 0 30");
        // Takes the entity id from the second whitespace-separated token of the spawn verb's
        // output.
        LivingEntity victim = (LivingEntity) host.level.getEntity(Integer.parseInt(spawned.trim().split("\\s+")[1]));
        victim.hurt(p.damageSources().playerAttack(p), 1000.0F);
        assertTrue(victim.isDeadOrDying());
        // A kill heals 7.5% of max health: at a max of 20, 10 + 1.5 = 11.5.
        assertEquals(10.0F + p.getMaxHealth() * 0.075F, p.getHealth(), 1e-4);
    }
}
