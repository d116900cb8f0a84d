/*
 * Spawns the mod's creatures and merchants on the shared Host and checks their behavior: a
 * cyberpsycho's weapon roll and its attack, Adam Smasher's knockdown, taming and out-of-combat
 * healing, the Sasquatch boss bar, Songbird's blackwall, and the offer lists of three merchant
 * types. Mobs are spawned at a given distance through SandevistanAbilityTest.spawn, and bosses
 * through hatch, which uses their spawn eggs. tidy clears the ability state after each test, and
 * each test discards what it spawned.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import jp.valrotix.sandevistan.client.ShopScreen;
import jp.valrotix.sandevistan.psycho.Sasquatch;
import jp.valrotix.sandevistan.psycho.Songbird;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class CreaturesTest {
    @AfterEach
    void tidy() {
        SandevistanAbilityTest.clear();
    }

    @Test
    void aSpawnedCyberpsychoGetsItsLoadoutAndAttacksThePlayerInReach() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        CyberpsychoEntity psycho = (CyberpsychoEntity) SandevistanAbilityTest.spawn(host, "cyberpsycho", 1.5);
        // The spawn rolls a weapon and records it in persistent data, so both the done flag and a
        // non-empty weapon name are set.
        assertTrue(psycho.getPersistentData().getBoolean("sandevistan.cyberpsycho_weapon_roll_done"));
        assertFalse(psycho.getPersistentData().getString("sandevistan.cyberpsycho_weapon").isEmpty());
        // Its hits can kill outright: the shared player gets a deep pool of health for this test.
        AttributeModifier buffer = new AttributeModifier(ResourceLocation.fromNamespaceAndPath("test", "buffer"), 1000.0, AttributeModifier.Operation.ADD_VALUE);
        // A transient +1000 max health modifier keeps the player alive; it is removed by its id at
        // the end.
        p.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(buffer);
        p.setHealth(p.getMaxHealth());
        float health = p.getHealth();
        // Ticks at most 100 times, stopping at the first tick on which the player's health drops.
        for (int i = 0; i < 100 && p.getHealth() == health; i++) {
            host.run("tick 1");
        }
        // The psycho is discarded before the assertions, so a failing assertion does not leave it
        // in the shared level.
        psycho.discard();
        assertSame(p, psycho.getTarget());
        assertTrue(p.getHealth() < health);
        p.getAttribute(Attributes.MAX_HEALTH).removeModifier(buffer.id());
        p.setHealth(p.getMaxHealth());
    }

    @Test
    void adamSmashersFirstDeathIsAKnockdownAndTenIronIngotsTameIt() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        AdamSmasherEntity adam = (AdamSmasherEntity) SandevistanAbilityTest.spawn(host, "adam_smasher", 3);
        // A generic hit of 100000 would kill outright, yet the first death leaves him alive,
        // knocked down, at 1 health.
        adam.hurt(p.damageSources().generic(), 100000.0F);
        assertTrue(adam.isAlive());
        assertTrue(adam.isKnockedDown());
        assertEquals(1.0F, adam.getHealth());

        // Nine ingots are refused with adam_repair_needs_iron; ten tame him to the player, end the
        // knockdown and use up the whole stack, leaving the hand empty.
        host.run("hold minecraft:iron_ingot 9");
        assertTrue(host.run("interact " + adam.getId()).contains("adam_repair_needs_iron"));
        assertFalse(adam.isTamed());
        host.run("hold minecraft:iron_ingot 10");
        host.run("interact " + adam.getId());
        assertTrue(adam.isTamed());
        assertTrue(adam.isOwnedBy(p));
        assertFalse(adam.isKnockedDown());
        assertTrue(p.getMainHandItem().isEmpty());
        adam.discard();
    }

    @Test
    void adamSmasherHealsOnlyOnceTenSecondsHavePassedOutOfCombat() {
        Host host = Host.shared();
        SandevistanAbilityTest.with(host);
        AdamSmasherEntity adam = (AdamSmasherEntity) SandevistanAbilityTest.spawn(host, "adam_smasher", 30);
        host.run("tick 1");                        // his buffs fill him up on the tick after he joins
        adam.setHealth(50.0F);
        adam.heal(10.0F);
        assertEquals(50.0F, adam.getHealth());    // his combat clock starts as he arrives
        // Two hundred ticks are ten seconds at 20 ticks a second, after which the same heal raises
        // him above 50.
        host.run("tick 200");
        adam.heal(10.0F);
        assertTrue(adam.getHealth() > 50.0F);
        adam.discard();
    }

    /** A boss hatched from its spawn egg, used on the ground five blocks in front of the player. */
    private static CyberpsychoEntity hatch(Host host, String egg) {
        ServerPlayer p = host.player;
        // The ground block sits one below the player's feet and five blocks along +Z; it is made
        // stone for the egg and turned back to air afterwards.
        String ground = p.getBlockX() + " " + (p.getBlockY() - 1) + " " + (p.getBlockZ() + 5);
        host.run("fill " + ground + " " + ground + " minecraft:stone");
        host.run("hold " + egg);
        host.run("useon " + ground);
        host.run("fill " + ground + " " + ground + " minecraft:air");
        // The first CyberpsychoEntity within 8 blocks of the player is taken as the hatched boss.
        return host.level.getEntitiesOfClass(CyberpsychoEntity.class, p.getBoundingBox().inflate(8)).get(0);
    }

    @Test
    void aSasquatchTakenAwayTakesHerBarOffThePlayersScreen() throws Exception {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        CyberpsychoEntity sasquatch = hatch(host, "sasquatch_spawn_egg");
        // After 10 ticks the nearby player is expected on her bar.
        host.run("tick 10");
        // BARS is read by reflection as a map from entity UUID to boss bar, to get this
        // Sasquatch's bar.
        Field bars = Sasquatch.class.getDeclaredField("BARS");
        bars.setAccessible(true);
        ServerBossEvent bar = ((Map<?, ServerBossEvent>) bars.get(null)).get(sasquatch.getUUID());
        assertTrue(bar.getPlayers().contains(p));
        // Discarding her is enough to empty the bar's player list.
        sasquatch.discard();
        assertTrue(bar.getPlayers().isEmpty());
    }

    @Test
    void songbirdsBlackwallIsDroppedWhenHerTargetRunsFarAway() {
        Host host = Host.shared();
        ServerPlayer p = SandevistanAbilityTest.with(host);
        CyberpsychoEntity songbird = hatch(host, "songbird_spawn_egg");
        songbird.setTarget(p);
        // The charge is started directly against the player, who then teleports 60 blocks along Z
        // for 70 ticks and comes back; by then the charge has been dropped.
        Songbird.startBlackwall(host.level, songbird, p);
        double x = p.getX(), y = p.getY(), z = p.getZ();
        host.run("tp " + x + " " + y + " " + (z + 60));
        host.run("tick 70");
        host.run("tp " + x + " " + y + " " + z);
        assertFalse(Songbird.blackwallCharging(songbird));
        songbird.discard();
    }

    @Test
    void ripperdocArmsDealerAndNetrunnerListTheirOffersWhenSpokenTo() throws Exception {
        Host host = Host.shared();
        SandevistanAbilityTest.with(host);
        host.run("hold minecraft:air");
        // ShopScreen's entries field is read by reflection to check that the open shop lists
        // offers.
        Field entries = ShopScreen.class.getDeclaredField("entries");
        entries.setAccessible(true);
        for (String type : new String[]{"ripperdoc", "arms_dealer", "netrunner"}) {
            Entity merchant = SandevistanAbilityTest.spawn(host, type, 2);
            // The interact output names the screen it opened; the merchant type serves as the
            // assertion message.
            assertTrue(host.run("interact " + merchant.getId()).contains("screen: ShopScreen"), type);
            Screen shop = Minecraft.getInstance().screen;
            assertFalse(((List<?>) entries.get(shop)).isEmpty(), type);
            merchant.discard();
            // The merchant is discarded and the screen closed before the next type, so each check
            // sees only its own shop.
            Minecraft.getInstance().setScreen(null);
        }
    }
}
