/*
 * Exercises gear items through the shared Host. It covers grenades, the thrown stinger and charged
 * katana slash against a spawned scavenger, two guards who deflect, spawn eggs, element modules,
 * the car and apartment keys, and the PointBlank health modifier. Tests work at far-off spots from
 * x 6000 to 6400, where at() teleports the player, faces it along +Z, heals it and discards
 * everything else within 16 blocks. near, spawn and count find, create and tally entities by
 * registry id for the assertions.
 */
package jp.valrotix.sandevistan.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.neoforge.common.NeoForge;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import jp.valrotix.sandevistan.extra.PointBlankCompat;
import jp.valrotix.sandevistan.progress.PerkElements;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Gear: grenades, the stinger, the katana, the car and apartment keys, spawn eggs and element modules. */
class GearTest {
    /** The player alone at a spot of its own, looking along +Z, with full health. */
    static ServerPlayer at(Host host, int x, int z) {
        ServerPlayer p = host.player;
        // Puts the player on the block's centre at y 0; yaw 0 faces +Z.
        p.teleportTo(x + 0.5, 0.0, z + 0.5);
        p.setYRot(0.0F);
        p.setXRot(0.0F);
        p.setHealth(p.getMaxHealth());
        // Discards every other entity within 16 blocks, so counts and hits come only from this
        // test.
        for (Entity e : near(host, x, z, 16)) if (e != p) e.discard();
        return p;
    }

    static List<Entity> near(Host host, int x, int z, double r) {
        // The box spans r each way horizontally and y from -70 to 100; the predicate keeps
        // everything.
        return host.level.getEntities((Entity) null, new AABB(x - r, -70, z - r, x + r, 100, z + r), e -> true);
    }

    static LivingEntity spawn(Host host, String type, int x, int z) {
        // Spawns at the block's centre and parses the id that follows "spawned " in the reply.
        String out = host.run("spawn " + type + " " + (x + 0.5) + " 0 " + (z + 0.5));
        return (LivingEntity) host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1")));
    }

    static long count(Host host, int x, int z, String type) {
        // Compares the full "namespace:path" id, so the type must be given with its namespace.
        return near(host, x, z, 16).stream()
                .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)).count();
    }

    @Test
    void aFragHurtsWhatItHitsAndAFlashBlindsAHostile() {
        Host host = Host.shared();
        at(host, 6000, 6000);
        LivingEntity target = spawn(host, "sandevistan:scavenger", 6000, 6008);   // beyond the blast's reach of the thrower
        host.run("tick 1");
        // The starting health is read after one tick so the spawn has settled before the throw.
        float health = target.getHealth();
        host.run("hold frag_grenade");
        host.run("use");
        host.run("tick 10");
        assertTrue(target.getHealth() < health, "the frag's blast hurt the target");
        // No thrown grenade left within 16 blocks means the frag has gone off.
        assertEquals(0, count(host, 6000, 6000, "sandevistan:thrown_grenade"));

        host.run("tick 15");
        host.run("hold flash_grenade");
        host.run("use");
        host.run("tick 10");
        // The flash must leave both blindness and slowness on the target.
        assertTrue(target.hasEffect(MobEffects.BLINDNESS));
        assertTrue(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        target.discard();
    }

    @Test
    void aStingerThrownHitsAndAChargedKatanaSlashHurts() {
        Host host = Host.shared();
        at(host, 6100, 6000);
        LivingEntity target = spawn(host, "sandevistan:scavenger", 6100, 6004);
        host.run("tick 1");
        float health = target.getHealth();
        host.run("hold stinger 3");
        host.run("use");
        // Twenty ticks of holding before release make the throw.
        host.run("tick 20");
        host.run("release");
        host.run("tick 5");
        assertTrue(target.getHealth() < health, "the thrown stinger hit");
        // One throw uses one of the three stingers.
        assertEquals(2, host.player.getMainHandItem().getCount());

        health = target.getHealth();
        host.run("hold katana");
        // Removing the katana's cooldown entry lets the slash go off at once.
        host.player.getPersistentData().remove("sandevistan.katana_cd");
        // No screen in the way of the attack key (the lifepath picker is asked for at most every 200 ticks).
        host.player.getPersistentData().putLong("sande_lp_asked", host.level.getGameTime() + 200);
        Minecraft.getInstance().setScreen(null);
        KeyMapping attack = Minecraft.getInstance().options.keyAttack;
        attack.setDown(true);                     // held for the full charge, then let go
        // Thirty ticks of the attack key held down make the full charge.
        host.run("tick 30");
        attack.setDown(false);
        host.run("tick 1");
        assertTrue(target.getHealth() < health, "the charged slash hurt the target");
        target.discard();
    }

    @Test
    void twoGuardsWhoDeflectSendAShotBackOnlyOnce() {
        Host host = Host.shared();
        ServerPlayer a = at(host, 6400, 6000);
        // A second player with its own packet listener, eight blocks ahead along +Z.
        ServerPlayer b = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Guard"));
        b.connection = new ServerGamePacketListenerImpl(host.server, b);
        b.teleportTo(6400.5, 0.0, 6008.5);
        host.level.addFreshEntity(b);
        for (ServerPlayer guard : List.of(a, b)) {
            guard.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "katana"))));
            guard.setShiftKeyDown(true);
            // Both guards hold a katana, crouch and have lead_and_steel at level 2 plus
            // bullet_deflect.
            ProgressAttachments.update(guard, d -> d.withPerkLevel("lead_and_steel", 2, 0, 0).grantPerk("bullet_deflect"));
        }
        int[] hits = {0};
        // A listener at HIGHEST priority counts every incoming damage event before others can
        // cancel it; the one-element array lets the lambda change the count.
        NeoForge.GAME.addListener(EventPriority.HIGHEST, LivingIncomingDamageEvent.class, e -> hits[0]++);
        a.hurt(a.damageSources().playerAttack(b), 4.0F);
        // Expected: one event for b's hit on a, one for the hit sent back; more would mean the
        // shot kept bouncing between them.
        int taken = hits[0];
        b.discard();
        a.setShiftKeyDown(false);
        host.run("/cyber reset");
        host.run("hold minecraft:air");
        assertEquals(2, taken, "the shot, and the one hit sent back");
        // a keeps full health, so the deflect took the whole hit.
        assertEquals(a.getMaxHealth(), a.getHealth());
    }

    @Test
    void eggsSpawnTheirEntitiesAndAnElementModuleSetsTheArm() {
        Host host = Host.shared();
        at(host, 6200, 6000);
        // Pairs each egg item with the entity type it must spawn.
        String[][] eggs = {{"sasquatch_spawn_egg", "sandevistan:cyberpsycho"}, {"songbird_spawn_egg", "sandevistan:cyberpsycho"},
                {"matt_liaw_spawn_egg", "sandevistan:cyberpsycho"}, {"civilian_spawn_egg", "sandevistan:civilian"},
                {"maelstrom_spawn_egg", "sandevistan:scavenger"}};
        for (String[] egg : eggs) {
            long before = count(host, 6200, 6000, egg[1]);
            host.run("hold " + egg[0]);
            // Uses the egg on the block under y 0, two blocks along x and z from the spot.
            host.run("useon 6202 -1 6002");
            // The count must rise by exactly one for each egg.
            assertEquals(before + 1, count(host, 6200, 6000, egg[1]), egg[0]);
        }
        // Clears the spawned entities so later tests at this spot start empty.
        for (Entity e : near(host, 6200, 6000, 16)) if (e != host.player) e.discard();

        host.run("hold element_module_thermal");
        host.run("use");
        assertEquals(PerkElements.THERMAL, PerkElements.element(host.player));
        host.run("hold element_module_physical");
        host.run("use");
        assertEquals(PerkElements.PHYSICAL, PerkElements.element(host.player));
    }

    @Test
    void theCarKeySummonsTheOwnedCarAndTheApartmentKeyGoesToTheFlatAndBack() {
        Host host = Host.shared();
        ServerPlayer p = at(host, 6300, 6000);
        // Sets an owned model in persistent data so the key has a car to summon.
        p.getPersistentData().putInt("sandevistan.car_model", 1);
        host.run("hold car_key");
        host.run("use");
        // Matches on the path "street_car" only, whatever its namespace, within 8 blocks.
        List<Entity> cars = near(host, 6300, 6000, 8).stream()
                .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("street_car")).toList();
        assertEquals(1, cars.size());
        // More than 3 blocks further along +Z, the way the player faces.
        assertTrue(cars.get(0).getZ() > p.getZ() + 3, "the car stands ahead of the player");
        cars.get(0).discard();

        host.run("hold apartment_key");
        // At most 40 tries, each a use followed by 41 ticks, while the player is still within 1
        // block (distance squared below 1) of its start.
        for (int i = 0; i < 40 && p.distanceToSqr(6300.5, 0, 6000.5) < 1; i++) {
            host.run("use");                      // waits while the flat's block is still being built
            host.run("tick 41");
        }
        // A distance squared above 100 means more than 10 blocks from the start.
        assertTrue(p.distanceToSqr(6300.5, 0, 6000.5) > 100, "the key moved the player to the flat");
        // Another 41 ticks pass before the return use, as between the tries above.
        host.run("tick 41");
        host.run("use");
        assertTrue(p.distanceToSqr(6300.5, 0, 6000.5) < 1, "and back");
        // The key is still in hand after both trips.
        assertFalse(p.getMainHandItem().isEmpty());
    }

    @Test
    void withoutPointBlankItsBalanceStaysOff() {
        Host host = Host.shared();
        at(host, 6400, 6000);
        LivingEntity enemy = spawn(host, "sandevistan:scavenger", 6400, 6004);
        host.run("tick 2");
        assertFalse(PointBlankCompat.active());
        // Without PointBlank, a scavenger given two ticks must carry no PointBlank health
        // modifier.
        assertFalse(enemy.getAttribute(Attributes.MAX_HEALTH)
                .hasModifier(ResourceLocation.fromNamespaceAndPath("sandevistan", "pointblank_health")));
        enemy.discard();
    }
}
