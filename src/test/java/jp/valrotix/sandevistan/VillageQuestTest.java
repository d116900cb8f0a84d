/*
 * Checks village content on the shared host: villagers offer quests whose targets spawn and whose
 * last kill pays, /quest list and abandon report on them, and shop NPCs appear beside a village as
 * its trades allow. village() moves the player to a new spot, abandons any quest, clears nearby
 * mobs and spawns one villager. take() then ticks until that villager holds an offer and accepts
 * it by interacting. Quest targets are found through a TARGET compound on each mob whose Id
 * matches the quest's Id. Each attempt moves 1000 blocks along x, so attempts never share a
 * village.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.VillageShops;
import jp.valrotix.sandevistan.progress.ProgressAttachments;
import jp.valrotix.sandevistan.progress.ProgressData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Villages: quests offered and paid by villagers, /quest, and the shops built beside a village. */
class VillageQuestTest {
    /**
     * A villager's OFFER value stays zero until it offers a quest and is positive while it does;
     * TARGET tags a mob with the quest it belongs to.
     */
    static final String OFFER = "sandevistan.quest_offer_until", TARGET = "sandevistan.quest_target";

    /**
     * Entities of the given class within r blocks horizontally and 100 vertically of the block.
     */
    static List<Entity> near(Host host, BlockPos at, double r, Class<? extends Entity> type) {
        return host.level.getEntities((Entity) null, new AABB(at).inflate(r, 100, r), type::isInstance);
    }

    /**
     * Only living mobs within 200 blocks of the player count, so an empty list means every target
     * is dead or none spawned.
     */
    static List<Mob> targets(Host host, long id) {
        return host.level.getEntities((Entity) null, new AABB(host.player.blockPosition()).inflate(200, 200, 200),
                e -> e instanceof Mob m && m.getPersistentData().getCompound(TARGET).getLong("Id") == id && m.isAlive())
                .stream().map(Mob.class::cast).toList();
    }

    /** A villager at a village spot of its own, with the player beside it and no quests running. */
    static Villager village(Host host, int x, int z) {
        ServerPlayer p = host.player;
        p.teleportTo(x + 0.5, 0.0, z + 0.5);
        host.run("village " + x + " " + z);
        // Any quest from an earlier attempt is abandoned and every mob within 150 blocks
        // discarded, so only the new villager can offer.
        host.run("/quest abandon");
        for (Entity e : near(host, p.blockPosition(), 150, Mob.class)) e.discard();
        String out = host.run("spawn minecraft:villager " + (x + 3) + " 0 " + z);
        // The spawned entity's id is read from the number after "spawned" in the host's output.
        return (Villager) host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1")));
    }

    /** Waits for the villager's offer (a chance every 200 ticks), then takes it; the quest taken or null. */
    static CompoundTag take(Host host, Villager v) {
        // Up to 60 single ticks; the loop stops as soon as OFFER turns nonzero.
        for (int i = 0; i < 60 && v.getPersistentData().getLong(OFFER) == 0L; i++) {
            host.player.tickCount = 76;           // the offers come round every 200 ticks
            host.run("tick 1");
        }
        assertTrue(v.getPersistentData().getLong(OFFER) > 0L, "the villager offers a quest");
        // Interacting with the offering villager accepts the quest; null is returned if none was
        // added.
        host.run("interact " + v.getId());
        List<CompoundTag> quests = VillageQuests.quests(host.player);
        return quests.isEmpty() ? null : quests.get(0);
    }

    @Test
    void anAcceptedQuestSpawnsItsTargetsAndTheLastOneDownPays() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        CompoundTag quest = null;
        Villager v = null;
        // Up to 20 villages are tried until a quest is taken whose Type is below 10 and whose
        // targets are alive.
        for (int i = 0; i < 20 && (quest == null || quest.getInt("Type") >= 10 || targets(host, quest.getLong("Id")).isEmpty()); i++) {
            v = village(host, 7000 + 1000 * i, 7000);   // a fixer's gig may take the offer instead: try another
            quest = take(host, v);
        }
        assertNotNull(quest);
        List<Mob> targets = targets(host, quest.getLong("Id"));
        // The quest's Total equals the number of living targets spawned for it.
        assertEquals(quest.getInt("Total"), targets.size());
        String list = host.run("/quest list");
        assertTrue(list.contains("quest.sandevistan.count"), list);

        long eddies = Eddies.balance(p);
        ProgressData progress = ProgressAttachments.get(p);
        // Balance, progress and inbox size are kept first, so only what the kills add is checked.
        int seen = p.inbox.size();
        for (Mob m : targets) {
            // Invulnerability frames are cleared so each hit lands; a 1.0E6 blow from the player
            // kills at once and counts for the quest.
            m.invulnerableTime = 0;
            m.hurt(p.damageSources().playerAttack(p), 1.0E6F);
        }
        assertTrue(VillageQuests.quests(p).isEmpty(), "the finished quest is paid and dropped");
        assertTrue(p.inbox.subList(seen, p.inbox.size()).stream().anyMatch(m -> m.startsWith("quest.sandevistan.reward[")));
        // At least the quest's Reward is added; more is allowed.
        assertTrue(Eddies.balance(p) >= eddies + quest.getInt("Reward"));
        assertNotEquals(progress, ProgressAttachments.get(p), "and it gave XP");
        host.run("/quest abandon");
        v.discard();
    }

    @Test
    void questAbandonDropsTheQuestAndItsTargets() {
        Host host = Host.shared();
        CompoundTag quest = null;
        for (int i = 0; i < 20 && quest == null; i++) quest = take(host, village(host, 7000 + 1000 * i, 9000));
        assertNotNull(quest);
        // abandon answers result 1 when it dropped a quest and result 0 on the second call, with
        // none left.
        assertTrue(host.run("/quest abandon").contains("result 1"));
        assertTrue(VillageQuests.quests(host.player).isEmpty());
        // The quest's targets go with it.
        assertTrue(targets(host, quest.getLong("Id")).isEmpty());
        assertTrue(host.run("/quest list").contains("quest.sandevistan.no_quest"));
        assertTrue(host.run("/quest abandon").contains("result 0"));
    }

    /**
     * Each ordinal (0, 1, 2) is both the shop index passed to VillageShops.allowed and the index
     * into found.
     */
    enum Shop { CLINIC, GUNS, DEN }

    @Test
    void theVillagesShopsAreBuiltBesideIt() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        Set<Shop> seen = EnumSet.noneOf(Shop.class);
        // Up to 8 villages, stopping once all three shops have been seen.
        for (int i = 0; i < 8 && seen.size() < 3; i++) {
            BlockPos at = new BlockPos(7000 + 1000 * i, 0, 11000);
            p.teleportTo(at.getX() + 0.5, 0.0, at.getZ() + 0.5);
            host.run("village " + at.getX() + " " + at.getZ());
            for (int phase : new int[] {399, 199, 299}) {      // the clinic, gun shop and den rounds
                // Setting tickCount before a one-tick step makes that tick fall on one shop kind's
                // round.
                p.tickCount = phase;
                host.run("tick 1");
            }
            // The order here must match the Shop ordinals.
            List<List<Entity>> found = List.of(near(host, at, 96, RipperdocEntity.class),
                    near(host, at, 96, ArmsDealerEntity.class), near(host, at, 96, NetrunnerEntity.class));
            for (Shop shop : Shop.values()) {
                boolean on = VillageShops.allowed(host.level, at, shop.ordinal());
                // Exactly one shopkeeper of a kind when the village allows it, none otherwise.
                assertEquals(on ? 1 : 0, found.get(shop.ordinal()).size(), shop + " as the village's trades say");
                if (on) seen.add(shop);
            }
            // Counts blocks in a 128-square box from y -64 to -40 around the village; the pattern
            // needs three or more digits with a nonzero first digit, so 100 or more.
            assertTrue(host.run("count " + (at.getX() - 64) + " -64 " + (at.getZ() - 64) + " " + (at.getX() + 64) + " -40 "
                    + (at.getZ() + 64)).matches("(?s).*blocks [1-9]\\d{2,}.*"), "the buildings stand");
            found.forEach(l -> l.forEach(Entity::discard));
        }
        // Over all villages, every shop kind was allowed at least once.
        assertEquals(EnumSet.allOf(Shop.class), seen);
    }
}
