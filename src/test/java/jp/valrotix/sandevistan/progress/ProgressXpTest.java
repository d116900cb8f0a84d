/*
 * Drives progression through the shared test host. Console commands set up XP, levels and relic
 * points, and payloads sent as if from the client spend and refund points. After each step the
 * player's progress attachment is read back. Each test that changes progress starts and ends with
 * /cyber reset, so the shared player carries no levels or perks into other tests.
 */
package jp.valrotix.sandevistan.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.valrotix.nf.neoforge.network.PacketDistributor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Host;

/** XP and levels: kill XP, level-up points, spending and refunding under the tree's rules, respec, the terminal. */
class ProgressXpTest {

    /**
     * Spawns three blocks off the origin and takes the entity id from the reply's "spawned <id>"
     * text; a reply without it makes parseInt throw.
     */
    static LivingEntity spawn(Host host, String type) {
        String out = host.run("spawn " + type + " 3 0 3");
        int id = Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1"));
        return (LivingEntity) host.level.getEntity(id);
    }

    /**
     * 1.0E7 player-attack damage kills in one hit, so the death counts as the player's kill.
     */
    static void kill(Host host, LivingEntity target) {
        ServerPlayer p = host.player;
        target.hurt(p.damageSources().playerAttack(p), 1.0E7F);
    }

    @Test
    void killingEnemiesGivesXpByHealthAndLevelsUpWithPoints() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/cyber reset");
        host.run("/cyber xp 99");                       // one short of level 2
        LivingEntity enemy = spawn(host, "scavenger");
        // Kill XP is half the max health, at least 1, rounded: a max health of 20 gives 10, and 1
        // gives max(1.0, 0.5) = 1.
        long xp = Math.round(Math.max(1.0, enemy.getMaxHealth() * 0.5));
        kill(host, enemy);
        assertTrue(enemy.isDeadOrDying());
        enemy.discard();
        // Replays the same gains on the default data, so the expected level and leftover XP come
        // from ProgressData's own thresholds.
        ProgressData expected = ProgressData.DEFAULT.addXp(99).addXp(xp);
        ProgressData d = ProgressAttachments.get(p);
        assertTrue(d.level() >= 2);
        assertEquals(expected.level(), d.level());
        assertEquals(expected.xp(), d.xp());
        // Each level above 1 grants one attribute point and one perk point, so level 2 means 1 of
        // each.
        assertEquals(d.level() - 1, d.attributePoints());
        assertEquals(d.level() - 1, d.perkPoints());
        host.run("/cyber reset");
    }

    @Test
    void payloadsSpendAndRefundPointsUnderTheTreeRulesAndTheShardRespecs() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/cyber reset");
        // Level 5 gives 4 attribute and 4 perk points; 2 relic points are one short of jailbreak's
        // cost.
        host.run("/cyber level set 5");
        host.run("/cyber relic add 2");

        // Attribute 0 goes from its default to 4, which is what lets painkiller's Body 4
        // requirement pass below.
        PacketDistributor.sendToServer(new ProgressNetwork.AllocatePayload(0));
        assertEquals(4, ProgressAttachments.get(p).attribute(0));
        assertEquals(3, ProgressAttachments.get(p).attributePoints());

        PacketDistributor.sendToServer(new ProgressNetwork.BuyPerkPayload("painkiller"));     // tier 0: needs Body 4
        PacketDistributor.sendToServer(new ProgressNetwork.BuyPerkPayload("die_die_die"));    // tier 1: needs Body 9
        PacketDistributor.sendToServer(new ProgressNetwork.BuyPerkPayload("comeback_kid"));   // child of painkiller
        PacketDistributor.sendToServer(new ProgressNetwork.BuyPerkPayload("jailbreak"));      // relic root: 3 relic
        // Only painkiller and its child went through, costing 2 of 4 perk points; die_die_die
        // fails on Body and jailbreak fails on relic points.
        ProgressData d = ProgressAttachments.get(p);
        assertEquals(1, d.perkLevel("painkiller"));
        assertEquals(0, d.perkLevel("die_die_die"));
        assertEquals(1, d.perkLevel("comeback_kid"));
        assertEquals(0, d.perkLevel("jailbreak"));
        assertEquals(2, d.perkPoints());

        PacketDistributor.sendToServer(new ProgressNetwork.RefundPerkPayload("painkiller"));  // its child is owned
        // The refund is refused while a child is owned; refunding the child first returns its
        // point, 2 + 1 = 3.
        assertEquals(1, ProgressAttachments.get(p).perkLevel("painkiller"));
        PacketDistributor.sendToServer(new ProgressNetwork.RefundPerkPayload("comeback_kid"));
        assertEquals(0, ProgressAttachments.get(p).perkLevel("comeback_kid"));
        assertEquals(3, ProgressAttachments.get(p).perkPoints());

        host.run("/cyber relic add 1");
        PacketDistributor.sendToServer(new ProgressNetwork.BuyPerkPayload("jailbreak"));
        assertEquals(1, ProgressAttachments.get(p).perkLevel("jailbreak"));
        assertEquals(0, ProgressAttachments.get(p).relicPoints());

        // The shard resets attributes and returns all spent points (perks 3 + 1 = 4), but the
        // relic perk stays and the shard is used up.
        host.run("hold respec_shard");
        host.run("use");
        d = ProgressAttachments.get(p);
        assertEquals(ProgressData.DEFAULT.attributes(), d.attributes());
        assertEquals(4, d.attributePoints());
        assertEquals(4, d.perkPoints());
        assertEquals(0, d.perkLevel("painkiller"));
        assertEquals(1, d.perkLevel("jailbreak"));
        assertTrue(p.getMainHandItem().isEmpty());
        host.run("/cyber reset");
    }

    @Test
    void theDataTerminalGivesItsRelicPointsOnce() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        host.run("/cyber reset");
        BlockPos pos = new BlockPos(6, 0, 6);
        host.run("hold militech_data_terminal");
        host.run("useon 6 0 6");
        assertTrue(host.level.getBlockState(pos).is(ProgressItems.TERMINAL));
        host.run("useon 6 0 6");
        host.run("useon 6 0 6");
        // Three uses give only one relic point, and the block ends in its USED state.
        assertEquals(1, ProgressAttachments.get(p).relicPoints());
        assertTrue(host.level.getBlockState(pos).getValue(ProgressItems.TerminalBlock.USED));
        // Flag 3 updates neighbours and clients; removing the block keeps the shared level clear.
        host.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
