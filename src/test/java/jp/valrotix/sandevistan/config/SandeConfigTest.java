/*
 * Checks that the mod's container registers a server and a client config with the expected specs
 * and file names. It then changes one value of each and watches the code that reads it: the points
 * a villager kill adds to the wanted level, and the level line of the HUD. Both values are static
 * and shared with other tests, so each is restored in a finally block.
 */
package jp.valrotix.sandevistan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.valrotix.nf.fml.ModList;
import jp.valrotix.sandevistan.wanted.WantedAttachments;
import jp.valrotix.sandevistan.wanted.WantedRules;
import jp.valrotix.sandevistan.progress.PlayerReady;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Config: both specs register for the mod, and a changed value changes the job that reads it. */
class SandeConfigTest {

    @Test
    void theSpecsRegisterAndTheirValuesDriveTheJobs() {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        // orElseThrow fails the test at once if the mod is not in the list.
        List<ModConfig> configs = ModList.get().getModContainerById("sandevistan").orElseThrow().forge().getConfigs();
        assertTrue(configs.stream().anyMatch(c -> c.getType() == ModConfig.Type.SERVER && c.getSpec() == SandeConfig.SERVER_SPEC
                && c.getFileName().equals("sandevistan-server.toml")));
        assertTrue(configs.stream().anyMatch(c -> c.getType() == ModConfig.Type.CLIENT && c.getSpec() == SandeConfig.CLIENT_SPEC
                && c.getFileName().equals("sandevistan-client.toml")));

        // Server side: the points a villager kill adds.
        int points = SandeConfig.VILLAGER_KILL_POINTS.get();
        // Setting 6 must give exactly starsFor(6) stars, and more than the old value gives, so the
        // old value has to map to fewer stars.
        SandeConfig.VILLAGER_KILL_POINTS.set(6);
        try {
            // Clears the wanted state before the kill, so the stars come only from this kill.
            host.run("/ncpd clear");
            String out = host.run("spawn minecraft:villager 2 0 2");
            // The regex keeps only the digits after "spawned ", whatever text surrounds them.
            LivingEntity villager = (LivingEntity) host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1")));
            // A player attack of 1.0E7 kills the villager outright and credits the kill to p.
            villager.hurt(p.damageSources().playerAttack(p), 1.0E7F);
            villager.discard();
            assertEquals(WantedRules.starsFor(6), WantedAttachments.get(p).stars());
            assertTrue(WantedAttachments.get(p).stars() > WantedRules.starsFor(points));
        } finally {
            SandeConfig.VILLAGER_KILL_POINTS.set(points);
            host.run("/ncpd clear");
        }

        // Client side: the street-level HUD.
        host.run("/cyber reset");
        Minecraft.getInstance().setScreen(null);
        assertTrue(host.run("hud").contains("LV 1"));
        // Turning the setting off must drop the level line from the very next HUD text.
        SandeConfig.SHOW_LEVEL_HUD.set(false);
        try {
            assertFalse(host.run("hud").contains("LV 1"));
        } finally {
            SandeConfig.SHOW_LEVEL_HUD.set(true);
        }
    }
}
